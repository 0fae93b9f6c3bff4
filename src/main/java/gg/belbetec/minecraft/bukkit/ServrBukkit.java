package gg.belbetec.minecraft.bukkit;

import gg.belbetec.minecraft.core.Host;
import gg.belbetec.minecraft.core.Sender;
import gg.belbetec.minecraft.core.Servr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit/Spigot/Paper adapter: Bukkit's events onto the Servr core, and Bukkit's worlds
 * and TPS onto its host facts.
 */
public final class ServrBukkit extends JavaPlugin implements Listener, Host {
  /**
   * Captures what sits inside "(MC: ...)": for "git-Paper-123 (MC: 1.20.4)" group 1 is "1.20.4".
   */
  private static final Pattern MINECRAFT_VERSION = Pattern.compile("\\(MC: ([^)]+)\\)");
  /**
   * An optional "git-" and an optional "digits-" prefix, then the first run of letters that ends
   * in "-": "git-Paper-123" and "3456-Spigot-x" give "Paper" and "Spigot".
   */
  private static final Pattern FORK = Pattern.compile("^(?:git-)?(?:\\d+-)?([A-Za-z]+)-");

  /** Room names, in world-load order, without duplicates. */
  private final List<String> worlds = new CopyOnWriteArrayList<String>();

  /** The address each player joined by, recorded at login. Cleared on quit. */
  private final Map<UUID, String> joinedAs = new ConcurrentHashMap<UUID, String>();

  private Servr servr;
  private String software;
  /** Resolved by reflection; null when the server has no usable getTPS. */
  private volatile Method tps;

  @Override
  public void onEnable() {
    Server server = getServer();
    software = describe(server.getName(), server.getVersion(), server.getBukkitVersion());
    // Looked up and probed once here; tps() drops it for good after a failed call.
    tps = findTps(server);

    for (World world : server.getWorlds()) worlds.add(world.getName());

    // Built before any handler is registered, since every handler calls servr.
    servr = new Servr(this, getDataFolder(), getDescription().getVersion());

    // Players already online (e.g. after a reload) are seeded rather than reported as new joins.
    for (Player player : server.getOnlinePlayers()) {
      // Seeded before the listener is registered, so an online player is never also reported
      // through onJoin.
      servr.seed(player, player.getUniqueId(), player.getName(), player.getWorld().getName());
    }

    server.getPluginManager().registerEvents(this, this);
    // Started only after seeding and registration.
    servr.start();
  }

  @Override
  public void onDisable() {
    // Null when onEnable failed before servr was built.
    if (servr != null) servr.stop();
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onLogin(PlayerLoginEvent event) {
    String host = Servr.joinAddress(event.getHostname());
    // Only a non-null join address is kept. The entry lives until onQuit.
    if (host != null) joinedAs.put(event.getPlayer().getUniqueId(), host);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    servr.joined(player, player.getUniqueId(), player.getName(), player.getWorld().getName());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    servr.left(player, player.getUniqueId());
    joinedAs.remove(player.getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onChangedWorld(PlayerChangedWorldEvent event) {
    Player player = event.getPlayer();
    servr.moved(player, player.getUniqueId(), player.getWorld().getName());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onWorldLoad(WorldLoadEvent event) {
    String name = event.getWorld().getName();
    if (!worlds.contains(name)) worlds.add(name);
  }

  /**
   * A cancelled unload leaves the world loaded, so its name stays in the list.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onWorldUnload(WorldUnloadEvent event) {
    worlds.remove(event.getWorld().getName());
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    servr.command(sender(sender), args);
    // Always true, so Bukkit never prints the command's usage text.
    return true;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] args) {
    return servr.complete(sender(sender), args);
  }

  private Sender sender(final CommandSender sender) {
    return new Sender() {
      public UUID player() {
        // Null for the console and any other sender that is not a player.
        return sender instanceof Player ? ((Player) sender).getUniqueId() : null;
      }

      public boolean isAdmin() {
        return sender.hasPermission("servr.admin");
      }

      public boolean mayHide() {
        return sender.hasPermission("servr.hide");
      }

      public void reply(String message) {
        sender.sendMessage(message);
      }

      public String joinedAs() {
        return sender instanceof Player
            ? joinedAs.get(((Player) sender).getUniqueId())
            : null;
      }
    };
  }

  public String software() {
    return software;
  }

  public String motd() {
    return Servr.plain(getServer().getMotd());
  }

  public int maxPlayers() {
    return getServer().getMaxPlayers();
  }

  public List<String> rooms() {
    // A copy of the names tracked from world load and unload events.
    return new ArrayList<String>(worlds);
  }

  public Double tps() {
    // Read once into a local, because a failed call on another thread may set the field to null.
    Method method = tps;
    if (method == null) return null;
    try {
      double lastMinute = ((double[]) method.invoke(getServer()))[0];
      if (Double.isNaN(lastMinute) || Double.isInfinite(lastMinute)) return null;
      // Capped at 20 and rounded to two decimals.
      return Math.min(20.0, Math.round(lastMinute * 100.0) / 100.0);
    } catch (Throwable unavailable) {
      // No further reflective calls after any failure.
      tps = null;
      return null;
    }
  }

  public void info(String message) {
    getLogger().info(message);
  }

  public void warn(String message) {
    getLogger().warning(message);
  }

  /**
   * "name version" from the server's version strings: the Minecraft version from the
   * "(MC: ...)" part of {@code getVersion()}, else from the Bukkit version, and the fork's
   * name in place of "CraftBukkit" when the version string names one.
   */
  static String describe(String name, String version, String bukkitVersion) {
    Matcher minecraft = MINECRAFT_VERSION.matcher(version);
    // The fallback keeps everything before the first "-": "1.20.4-R0.1-SNAPSHOT" gives "1.20.4".
    String number = minecraft.find() ? minecraft.group(1).trim() : bukkitVersion.split("-")[0];

    if (name.equals("CraftBukkit")) {
      Matcher fork = FORK.matcher(version);
      // A match of "Bukkit" leaves the name as "CraftBukkit".
      if (fork.find() && !fork.group(1).equals("Bukkit")) name = fork.group(1);
    }

    return name + " " + number;
  }

  /**
   * The server's getTPS method, looked up by reflection and called once as a probe; any
   * failure means no TPS is reported.
   */
  private static Method findTps(Server server) {
    try {
      Method method = server.getClass().getMethod("getTPS");
      // tps() casts the result to double[], so any other return type is refused here.
      if (method.getReturnType() != double[].class) return null;
      // A method that exists but throws when called is refused here rather than on every report.
      method.invoke(server);
      return method;
    } catch (Throwable absent) {
      return null;
    }
  }
}
