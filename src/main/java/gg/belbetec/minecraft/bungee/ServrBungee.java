/*
 * Connects a BungeeCord proxy to the Servr core. The proxy's player events become seed, joined,
 * moved and left calls, and its configuration answers the Host questions. onEnable builds the
 * Servr, seeds players who are already connected, registers the listener and the "servr" command,
 * and only then starts the core. A player's room is the name of their backend server, which is
 * null until a ServerSwitch event names it. Commands and tab completion go through ServrCommand,
 * which wraps each Bungee sender in a Sender.
 */
package gg.belbetec.minecraft.bungee;

import gg.belbetec.minecraft.core.Host;
import gg.belbetec.minecraft.core.Sender;
import gg.belbetec.minecraft.core.Servr;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/**
 * BungeeCord and Waterfall adapter: Bungee's events onto the Servr core, and the proxy's
 * backend servers onto its host facts.
 */
public final class ServrBungee extends Plugin implements Listener, Host {
  private Servr servr;
  private String software;

  @Override
  public void onEnable() {
    ProxyServer proxy = getProxy();
    // Computed once at enable; version() keeps only the release part of a "git:" version string.
    software = proxy.getName() + " " + version(proxy.getVersion());

    servr = new Servr(this, getDataFolder(), getDescription().getVersion());

    // Players already online are seeded. The backend server name is null until the player
    // lands on one, then ServerSwitch names it.
    for (ProxiedPlayer player : proxy.getPlayers()) {
      servr.seed(player, player.getUniqueId(), player.getName(), serverOf(player));
    }

    // Listener and command are registered after seeding and before start(), so the core is fully
    // set up before any event or command reaches it.
    proxy.getPluginManager().registerListener(this, this);
    proxy.getPluginManager().registerCommand(this, new ServrCommand());
    servr.start();
  }

  @Override
  public void onDisable() {
    // servr is still null if onEnable failed before building it, so stop is skipped then.
    if (servr != null) servr.stop();
  }

  @EventHandler
  public void onLogin(PostLoginEvent event) {
    ProxiedPlayer player = event.getPlayer();
    // The backend is named by ServerSwitch, below.
    servr.joined(player, player.getUniqueId(), player.getName(), null);
  }

  @EventHandler
  public void onSwitch(ServerSwitchEvent event) {
    ProxiedPlayer player = event.getPlayer();
    // getServer() is already the new backend by the time the switch is announced.
    servr.moved(player, player.getUniqueId(), serverOf(player));
  }

  @EventHandler
  public void onDisconnect(PlayerDisconnectEvent event) {
    ProxiedPlayer player = event.getPlayer();
    // Unlike the Bukkit adapter, nothing is kept per player here; joinedAs is read live from the
    // connection.
    servr.left(player, player.getUniqueId());
  }

  private static String serverOf(ProxiedPlayer player) {
    Server server = player.getServer();
    // Null while the player has no backend connection yet, as right after PostLoginEvent.
    return server == null ? null : server.getInfo().getName();
  }

  /**
   * The release out of a "git:..." version string (its third part); any other version string
   * is returned as it is.
   */
  static String version(String raw) {
    // Example: "git:a:b:c" splits into four parts and starts with "git", so "b" is returned; "1.0"
    // has one part and comes back unchanged.
    String[] parts = raw.split(":");
    return parts.length >= 3 && parts[0].equals("git") ? parts[2] : raw;
  }

  @Override
  public String software() {
    return software;
  }

  public String motd() {
    // Only the first configured listener is consulted; with none, the MOTD is null.
    ListenerInfo listener = firstListener();
    // The configured MOTD uses & colour codes.
    return listener == null ? null : Servr.plainFromAmpersand(listener.getMotd());
  }

  public int maxPlayers() {
    ListenerInfo listener = firstListener();
    // With no listeners, the proxy-wide player limit is used instead.
    return listener == null ? getProxy().getConfig().getPlayerLimit() : listener.getMaxPlayers();
  }

  public List<String> rooms() {
    // The backend servers are the proxy's rooms.
    return new ArrayList<String>(getProxy().getServers().keySet());
  }

  public Double tps() {
    // The proxy has no tick rate to report, and Host treats null as no answer.
    return null;
  }

  public void info(String message) {
    getLogger().info(message);
  }

  public void warn(String message) {
    getLogger().warning(message);
  }

  private ListenerInfo firstListener() {
    Iterator<ListenerInfo> listeners = getProxy().getConfig().getListeners().iterator();
    return listeners.hasNext() ? listeners.next() : null;
  }

  private final class ServrCommand extends Command implements TabExecutor {
    ServrCommand() {
      // Registered with only a name, so Bungee does no permission check itself; the core checks
      // isAdmin on the wrapped sender.
      super("servr");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
      servr.command(sender(sender), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
      return servr.complete(sender(sender), args);
    }
  }

  private static Sender sender(final CommandSender sender) {
    return new Sender() {
      public UUID player() {
        // Console and other non-player senders have no UUID.
        return sender instanceof ProxiedPlayer ? ((ProxiedPlayer) sender).getUniqueId() : null;
      }

      public boolean isAdmin() {
        return sender.hasPermission("servr.admin");
      }

      public boolean mayHide() {
        // No permission check on the proxy: any sender may hide.
        return true;
      }

      public void reply(String message) {
        sender.sendMessage(new TextComponent(message));
      }

      public String joinedAs() {
        if (!(sender instanceof ProxiedPlayer)) return null;
        // Example: virtual host "h" on port 25565 becomes "h:25565" before Servr.joinAddress
        // normalises it; a missing virtual host gives null.
        InetSocketAddress address = ((ProxiedPlayer) sender).getPendingConnection().getVirtualHost();
        return address == null ? null : Servr.joinAddress(address.getHostString() + ":" + address.getPort());
      }

      public void replyLink(String before, String url, String after) {
        // The URL is both the visible text and the click target, sent together with the plain text
        // around it as one message.
        TextComponent link = new TextComponent(url);
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        link.setUnderlined(true);
        sender.sendMessage(
            new TextComponent(new BaseComponent[] {new TextComponent(before), link, new TextComponent(after)}));
      }
    };
  }
}
