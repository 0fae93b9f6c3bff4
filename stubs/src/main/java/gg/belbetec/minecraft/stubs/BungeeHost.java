// Stands in for a BungeeCord/Waterfall proxy, which no registry here serves. The real
// bungeecord-api's PluginManager finds servr.jar in the plugins folder by its bungee.yml, loads
// and enables it, and dispatches events and commands; this example supplies the ProxyServer and
// the players, and carries no traffic. Start: BungeeHost SERVR_JAR WORKING_FOLDER
package gg.belbetec.minecraft.stubs;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class BungeeHost extends Console {
  private final Map<String, ServerInfo> servers = new LinkedHashMap<String, ServerInfo>();
  private final Map<String, Online> players = new LinkedHashMap<String, Online>();
  private final File plugins;
  private final Bungee proxy = new Bungee();
  private final Logger log = logger("BungeeCord", "");
  private final PluginManager manager;
  private final CommandSender console = fake(CommandSender.class, (method, args) -> {
    if (method.equals("sendMessage")) say(null, text(args[0]));
    return method.equals("hasPermission") ? Boolean.TRUE : method.equals("getName") ? "CONSOLE" : null;
  });
  private final ProxyConfig config = fake(ProxyConfig.class, (method, args) ->
      method.equals("getListeners") ? Collections.singletonList(new ListenerInfo(
          new InetSocketAddress("127.0.0.1", 25577), "&bA BungeeCord proxy &7for servr", 100, 60,
          new ArrayList<String>(servers.keySet()), false, new LinkedHashMap<String, String>(),
          "GLOBAL_PING", true, false, 25577, false))
      : method.equals("getPlayerLimit") ? -1
      : method.equals("getDisabledCommands") ? Collections.emptyList()
      : method.equals("getServers") ? servers
      : null);

  public BungeeHost(File jar, File folder) throws Exception {
    for (String name : new String[] {"lobby", "survival"}) servers.put(name, server(name));

    plugins = new File(folder, "plugins");
    plugins.mkdirs();
    // BungeeCord loads what lies in its plugins folder, so the jar is put there first.
    Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    ProxyServer.setInstance(proxy);
    manager = new PluginManager(proxy);
    manager.detectPlugins(plugins);
    manager.loadPlugins();
    manager.enablePlugins();
  }

  public static void main(String[] args) throws Exception {
    serve(new BungeeHost(new File(args[0]), new File(args[1])));
  }

  @Override
  protected void command(String player, String[] args) {
    String line = "servr" + (args.length == 0 ? "" : " " + String.join(" ", args));
    if (!manager.dispatchCommand(sender(player), line)) say(player, "Unknown command: /servr");
  }

  @Override
  protected List<String> complete(String player, String[] args) {
    List<String> matches = new ArrayList<String>();
    manager.dispatchCommand(sender(player), "servr " + String.join(" ", args), matches);
    return matches;
  }

  @Override
  protected void join(String name, String room) {
    ServerInfo target = room == null ? servers.values().iterator().next() : find(room);
    Online player = new Online(name);
    players.put(name, player);
    // Only PostLoginEvent and then ServerSwitchEvent with no previous server are fired. BungeeCord
    // also fires ServerConnectEvent and ServerConnectedEvent while a player reaches a backend.
    manager.callEvent(new PostLoginEvent(player.proxied, target, (event, error) -> { }));
    player.server = target;
    manager.callEvent(new ServerSwitchEvent(player.proxied, null));
  }

  @Override
  protected void move(String name, String room) {
    Online player = online(name);
    ServerInfo from = player.server;
    player.server = find(room);
    manager.callEvent(new ServerSwitchEvent(player.proxied, from));
  }

  @Override
  protected void quit(String name) {
    manager.callEvent(new PlayerDisconnectEvent(online(name).proxied));
    players.remove(name);
  }

  @Override
  protected void stop() {
    for (Plugin plugin : manager.getPlugins()) plugin.onDisable();
  }

  private CommandSender sender(String player) {
    if (player == null) return console;
    // A name not online still runs the command, as the player it names.
    return (players.containsKey(player) ? players.get(player) : new Online(player)).proxied;
  }

  private Online online(String name) {
    return named(players, name, name + " is not online");
  }

  private ServerInfo find(String name) {
    return named(servers, name, "no server " + name);
  }

  private static ServerInfo server(String name) {
    return fake(ServerInfo.class, (method, args) -> method.equals("getName") ? name : null);
  }

  /** A chat message as plain text, whichever form the plugin sent it in. */
  private static String text(Object message) {
    if (message instanceof BaseComponent) return ((BaseComponent) message).toPlainText();
    if (message instanceof BaseComponent[]) return BaseComponent.toPlainText((BaseComponent[]) message);
    return String.valueOf(message);
  }

  /**
   * An object of an API interface that answers the calls it is given, and nothing or zero to all
   * others.
   */
  @SuppressWarnings("unchecked")
  private static <T> T fake(final Class<T> type, final BiFunction<String, Object[], Object> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
      switch (method.getName()) {
        case "equals":
          return self == args[0];
        case "hashCode":
          return System.identityHashCode(self);
        case "toString":
          return type.getSimpleName();
        default:
          Object answer = answers.apply(method.getName(), args == null ? new Object[0] : args);
          Class<?> returns = method.getReturnType();
          return answer != null || !returns.isPrimitive() || returns == void.class
              ? answer : Array.get(Array.newInstance(returns, 1), 0);
      }
    });
  }

  /** A connected player, and the backend server they are on. */
  private final class Online {
    final String name;
    final UUID id;
    volatile ServerInfo server;
    final ProxiedPlayer proxied;

    Online(String name) {
      this.name = name;
      this.id = id(name);
      Server connection = fake(Server.class, (method, args) -> method.equals("getInfo") ? server : null);
      PendingConnection pending = fake(PendingConnection.class, (method, args) ->
          method.equals("getVirtualHost") ? InetSocketAddress.createUnresolved(ADDRESS, 25565) : null);
      // BungeeCord grants players no permission of its own; op NAME grants them all.
      this.proxied = fake(ProxiedPlayer.class, (method, args) -> {
        switch (method) {
          case "getName":
            return this.name;
          case "getUniqueId":
            return id;
          case "getServer":
            return server == null ? null : connection;
          case "getPendingConnection":
            return pending;
          case "hasPermission":
            return isOp(this.name);
          case "sendMessage":
            say(this.name, text(args[0]));
            return null;
          default:
            return null;
        }
      });
    }
  }

  /** The proxy's own facts, in the form BungeeCord gives them. */
  private final class Bungee extends ProxyServer {
    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "git:BungeeCord-Bootstrap:1.21-R0.4:5e2b4f1:1900"; }
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return log; }
    @Override public Collection<ProxiedPlayer> getPlayers() {
      List<ProxiedPlayer> all = new ArrayList<ProxiedPlayer>();
      for (Online player : players.values()) all.add(player.proxied);
      return all;
    }
    @Override public ProxiedPlayer getPlayer(String name) { return players.containsKey(name) ? players.get(name).proxied : null; }
    /**
     * Always null, so a lookup by id never finds anyone; BungeeCord returns the online player with
     * that id.
     */
    @Override public ProxiedPlayer getPlayer(UUID id) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return manager; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    /**
     * Stopping does nothing here, unlike BungeeCord, which shuts the proxy down.
     */
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    /**
     * Channels are not recorded, so getChannels stays empty; BungeeCord keeps each registered
     * channel.
     */
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return Collections.emptyList(); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    /**
     * The address, MOTD and restricted flag are dropped. The ServerInfo returned answers only
     * getName and gives null or zero to every other call, while BungeeCord's keeps them all.
     */
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return server(name); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return server(name); }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return plugins; }
    /**
     * Null here, so a plugin that schedules tasks through the proxy gets no scheduler, while
     * BungeeCord always supplies one.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Broadcasts are passed to say as console output and not sent to each player, unlike
     * BungeeCord, which delivers them to every online player.
     */
    @Override public void broadcast(String message) { say(null, message); }
    @Override public void broadcast(BaseComponent... message) { say(null, text(message)); }
    @Override public void broadcast(BaseComponent message) { say(null, text(message)); }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return config; }
    /**
     * Always empty, unlike BungeeCord, which returns the online players whose names match.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return Collections.emptyList(); }
    /**
     * createTitle and unsafe return null, where BungeeCord returns working objects.
     */
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
  }
}
