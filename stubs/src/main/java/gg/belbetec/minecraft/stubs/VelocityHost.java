// Stands in for a Velocity proxy, which no registry here serves. It reads servr.jar's
// velocity-plugin.json, builds the main class through its @Inject constructor with Guice as
// Velocity does, hands it its events and runs /servr; it carries no traffic.
// Start: VelocityHost SERVR_JAR WORKING_FOLDER
package gg.belbetec.minecraft.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Builds the plugin once at start, then turns each console word into the Velocity event or command
 * call it stands for, keeping two fixed backends and the online players in insertion-ordered maps
 * that the proxy facade and the player objects read.
 */
public final class VelocityHost extends Console {
  static {
    // Velocity prints plugin logs on its console; so does this example.
    System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
  }

  private final Map<String, RegisteredServer> servers = new LinkedHashMap<String, RegisteredServer>();
  private final Map<String, Online> players = new LinkedHashMap<String, Online>();
  private final Map<String, Command> commands = new HashMap<String, Command>();
  private final Object plugin;
  private final PluginContainer container;
  private final CommandSource console = new CommandSource() {
    public boolean hasPermission(String permission) {
      return true;
    }

    public Tristate getPermissionValue(String permission) {
      return Tristate.TRUE;
    }

    @Override public void sendMessage(Component message) {
      say(null, plain(message));
    }
  };

  public VelocityHost(File jar, File folder) throws Exception {
    for (String name : new String[] {"lobby", "survival"}) {
      ServerInfo info = new ServerInfo(name);
      servers.put(name, () -> info);
    }

    URLClassLoader loader = open(jar);
    JsonObject json = JsonParser.parseReader(
        new InputStreamReader(descriptor(loader, "velocity-plugin.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    Optional<String> version = Optional.ofNullable(json.get("version")).map(v -> v.getAsString());
    container = () -> () -> version;

    Class<?> main = loader.loadClass(json.get("main").getAsString());
    Path data = new File(folder, "plugins/" + json.get("id").getAsString()).toPath();
    ProxyServer proxy = new Velocity();
    // Only the proxy and the @DataDirectory path are bound here; Velocity also binds the plugin's
    // logger and container, so a constructor asking for those fails in this stub.
    plugin = Guice.createInjector(binder -> {
      binder.bind(ProxyServer.class).toInstance(proxy);
      binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(data);
    }).getInstance(main);
    fire(plugin, Subscribe.class, new ProxyInitializeEvent());
  }

  public static void main(String[] args) throws Exception {
    serve(new VelocityHost(new File(args[0]), new File(args[1])));
  }

  @Override
  protected void command(String player, String[] args) {
    command().execute(invocation(player, args));
  }

  @Override
  protected List<String> complete(String player, String[] args) {
    return command().suggest(invocation(player, args));
  }

  @Override
  protected void join(String name, String room) {
    RegisteredServer target = room == null ? servers.values().iterator().next() : find(room);
    Online player = new Online(name);
    players.put(name, player);
    fire(plugin, Subscribe.class, new PostLoginEvent(player));
    connect(player, target);
  }

  @Override
  protected void move(String name, String room) {
    connect(online(name), find(room));
  }

  @Override
  protected void quit(String name) {
    fire(plugin, Subscribe.class, new DisconnectEvent(online(name)));
    players.remove(name);
  }

  @Override
  protected void stop() {
    fire(plugin, Subscribe.class, new ProxyShutdownEvent());
  }

  private void connect(Online player, RegisteredServer server) {
    fire(plugin, Subscribe.class, new ServerConnectedEvent(player, server));
    player.server = server;
  }

  private SimpleCommand command() {
    Command command = commands.get("servr");
    if (command == null) throw new IllegalStateException("no servr command registered");
    // Only a SimpleCommand can run here; Velocity also accepts raw and Brigadier commands.
    return (SimpleCommand) command;
  }

  private SimpleCommand.Invocation invocation(String player, String[] args) {
    // A name not online still runs the command, as the player it names.
    CommandSource source = player == null ? console : players.containsKey(player) ? players.get(player) : new Online(player);
    return new SimpleCommand.Invocation() {
      public CommandSource source() {
        return source;
      }

      public String[] arguments() {
        return args;
      }
    };
  }

  private Online online(String name) {
    return named(players, name, name + " is not online");
  }

  private RegisteredServer find(String name) {
    return named(servers, name, "no server " + name);
  }

  private static String plain(Component message) {
    return PlainTextComponentSerializer.plainText().serialize(message);
  }

  private final class Online implements Player {
    private final String name;
    private final UUID id;
    private volatile RegisteredServer server;

    Online(String name) {
      this.name = name;
      this.id = id(name);
    }

    public UUID getUniqueId() {
      return id;
    }

    public String getUsername() {
      return name;
    }

    public Optional<ServerConnection> getCurrentServer() {
      RegisteredServer on = server;
      return on == null ? Optional.empty() : Optional.of(on::getServerInfo);
    }

    public Optional<InetSocketAddress> getVirtualHost() {
      // Always this fixed host and the default port; Velocity gives the address the client
      // connected with, or empty when it is unknown.
      return Optional.of(InetSocketAddress.createUnresolved(ADDRESS, 25565));
    }

    /** Velocity leaves a player's permissions unset; op NAME sets them all. */
    public Tristate getPermissionValue(String permission) {
      return isOp(name) ? Tristate.TRUE : Tristate.UNDEFINED;
    }

    public boolean hasPermission(String permission) {
      return getPermissionValue(permission) == Tristate.TRUE;
    }

    @Override public void sendMessage(Component message) {
      say(name, plain(message));
    }
  }

  /** The proxy's own facts, in the form Velocity gives them. */
  private final class Velocity implements ProxyServer {
    public ProxyVersion getVersion() {
      // A fixed version, where Velocity reports the build it runs.
      return new ProxyVersion("Velocity", "3.3.0 (build 7)");
    }

    public PluginManager getPluginManager() {
      return instance -> instance == plugin ? Optional.of(container) : Optional.empty();
    }

    public Collection<Player> getAllPlayers() {
      return new ArrayList<Player>(players.values());
    }

    public CommandManager getCommandManager() {
      return new CommandManager() {
        public CommandMeta.Builder metaBuilder(String alias) {
          return new Meta(alias);
        }

        public void register(CommandMeta meta, Command command) {
          // Only the alias the builder was made with is kept, and the plugin passed to the builder
          // is ignored, unlike Velocity.
          commands.put(((Meta) meta).alias, command);
        }
      };
    }

    public ProxyConfig getConfiguration() {
      return new ProxyConfig() {
        public Component getMotd() {
          return Component.text("A Velocity proxy ", NamedTextColor.AQUA)
              .append(Component.text("for servr", NamedTextColor.GRAY));
        }

        public int getShowMaxPlayers() {
          // Fixed here; Velocity takes this from its show-max-players setting.
          return 500;
        }
      };
    }

    public Collection<RegisteredServer> getAllServers() {
      return new ArrayList<RegisteredServer>(servers.values());
    }
  }

  private static final class Meta implements CommandMeta, CommandMeta.Builder {
    final String alias;

    Meta(String alias) {
      this.alias = alias;
    }

    public CommandMeta.Builder plugin(Object plugin) {
      return this;
    }

    public CommandMeta build() {
      return this;
    }
  }
}
