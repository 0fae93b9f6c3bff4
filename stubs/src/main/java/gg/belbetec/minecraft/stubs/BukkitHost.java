// Stands in for a Bukkit/Spigot/Paper server, which no registry here serves. It loads servr.jar
// from its plugin.yml as the server does, answers the server's facts, fires its events and runs
// /servr; nothing of Minecraft runs. Start: BukkitHost SERVR_JAR WORKING_FOLDER
package gg.belbetec.minecraft.stubs;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class BukkitHost extends Console {
  private final List<World> worlds = new CopyOnWriteArrayList<World>();
  private final Map<String, Online> players = new LinkedHashMap<String, Online>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /** Each permission plugin.yml declares, and its default: true, false, op or not op. */
  private final Map<String, String> defaults = new HashMap<String, String>();
  private final Collection<String> commands;
  private final JavaPlugin plugin;
  private final Command command = new Command() {
  };

  @SuppressWarnings("unchecked")
  public BukkitHost(File jar, File folder) throws Exception {
    for (String name : new String[] {"world", "world_nether", "world_the_end"}) worlds.add(world(name));

    URLClassLoader loader = open(jar);
    Map<String, Object> yml = new Yaml().load(descriptor(loader, "plugin.yml"));
    Map<String, Object> declared = (Map<String, Object>) yml.get("commands");
    commands = declared == null ? Collections.<String>emptySet() : declared.keySet();
    Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.get("permissions");
    if (permissions != null) {
      for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet()) {
        // Only the spellings true, op and not op count later. A permission declared without a
        // default is stored as the text null, so it is denied to everyone. Bukkit accepts more
        // spellings, such as notop or !op, and gives a permission with no default to operators.
        defaults.put(entry.getKey(), String.valueOf(entry.getValue().get("default")));
      }
    }

    String name = String.valueOf(yml.get("name"));
    plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
    plugin.init(new CraftServer(), new PluginDescriptionFile(String.valueOf(yml.get("version"))),
        new File(folder, "plugins/" + name), logger(name, "[" + name + "] "));
    plugin.onEnable();
  }

  public static void main(String[] args) throws Exception {
    serve(new BukkitHost(new File(args[0]), new File(args[1])));
  }

  @Override
  protected void command(String player, String[] args) {
    if (!commands.contains("servr")) throw new IllegalStateException("plugin.yml has no servr command");
    plugin.onCommand(sender(player), command, "servr", args);
  }

  @Override
  protected List<String> complete(String player, String[] args) {
    return plugin.onTabComplete(sender(player), command, "servr", args);
  }

  @Override
  protected void join(String name, String room) {
    Online player = new Online(name, room == null ? worlds.get(0) : find(room));
    fire(new PlayerLoginEvent(player, ADDRESS + ":25565"));
    players.put(name, player);
    fire(new PlayerJoinEvent(player));
  }

  @Override
  protected void move(String name, String room) {
    Online player = online(name);
    player.world = find(room);
    fire(new PlayerChangedWorldEvent(player));
  }

  @Override
  protected void quit(String name) {
    fire(new PlayerQuitEvent(online(name)));
    players.remove(name);
  }

  @Override
  protected boolean other(String[] words) {
    if (words.length < 2) return false;
    if (words[0].equals("load")) {
      World world = world(words[1]);
      worlds.add(world);
      fire(new WorldLoadEvent(world));
    } else if (words[0].equals("unload")) {
      World world = find(words[1]);
      worlds.remove(world);
      fire(new WorldUnloadEvent(world));
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void stop() {
    plugin.onDisable();
  }

  private void fire(Object event) {
    for (Listener listener : listeners) fire(listener, EventHandler.class, event);
  }

  private CommandSender sender(final String player) {
    // A name not online still runs the command, as the player it names.
    if (player != null) return players.containsKey(player) ? players.get(player) : new Online(player, worlds.get(0));
    return new CommandSender() {
      public void sendMessage(String message) {
        say(null, message);
      }

      // The console holds every permission here, even one declared with default false. Bukkit's
      // console is an operator, so it is refused such a permission unless it is set.
      public boolean hasPermission(String name) {
        return true;
      }
    };
  }

  private Online online(String name) {
    return named(players, name, name + " is not online");
  }

  private World find(String name) {
    for (World world : worlds) if (world.getName().equals(name)) return world;
    throw new IllegalArgumentException("no world " + name);
  }

  private static World world(final String name) {
    return new World() {
      public String getName() {
        return name;
      }
    };
  }

  /** The server's own facts, in the form a Paper server gives them. */
  public final class CraftServer implements Server {
    public String getName() {
      return "CraftBukkit";
    }

    public String getVersion() {
      return "git-Paper-123 (MC: 1.20.4)";
    }

    public String getBukkitVersion() {
      return "1.20.4-R0.1-SNAPSHOT";
    }

    public List<World> getWorlds() {
      return new ArrayList<World>(worlds);
    }

    public Collection<? extends Player> getOnlinePlayers() {
      return new ArrayList<Online>(players.values());
    }

    public PluginManager getPluginManager() {
      // The plugin argument is ignored, whereas Bukkit records each listener against the plugin
      // passed to registerEvents.
      return (listener, plugin) -> listeners.add(listener);
    }

    public String getMotd() {
      return "\u00a7aA Paper server \u00a77for servr";
    }

    public int getMaxPlayers() {
      return 20;
    }

    /** Paper's: the last 1, 5 and 15 minutes. Nothing ticks here, so it is always full speed. */
    public double[] getTPS() {
      return new double[] {20.0, 20.0, 20.0};
    }
  }

  private final class Online implements Player {
    private final String name;
    private final UUID id;
    private volatile World world;

    Online(String name, World world) {
      this.name = name;
      this.id = id(name);
      this.world = world;
    }

    public UUID getUniqueId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public World getWorld() {
      return world;
    }

    public void sendMessage(String message) {
      say(name, message);
    }

    /** As Bukkit gives a permission's default: unknown ones go to operators. */
    public boolean hasPermission(String permission) {
      String given = defaults.containsKey(permission) ? defaults.get(permission) : "op";
      return given.equalsIgnoreCase("true") || given.equalsIgnoreCase(isOp(name) ? "op" : "not op");
    }
  }
}
