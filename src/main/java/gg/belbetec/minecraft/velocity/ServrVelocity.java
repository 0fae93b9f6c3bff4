/*
 * Connects the Velocity proxy to the shared Servr core. Proxy lifecycle and player events are
 * forwarded to one Servr instance, and the proxy answers Servr's Host queries about software,
 * MOTD, player cap, server list and logging. The Servr is built on proxy initialization, seeded
 * with players already online, and then started. The other handlers and the command use it
 * afterwards and assume it exists. Each /servr invocation reaches Servr wrapped in a Sender that
 * maps Velocity permissions, identity and chat output.
 */
package gg.belbetec.minecraft.velocity;

import com.google.inject.Inject;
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
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import gg.belbetec.minecraft.core.Host;
import gg.belbetec.minecraft.core.Sender;
import gg.belbetec.minecraft.core.Servr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Servr for Velocity. */
public final class ServrVelocity implements Host {
    private final ProxyServer proxy;
    private final Path folder;
    private final Logger logger = LoggerFactory.getLogger("servr");
    private Servr servr;
    /**
     * Filled in by onStart and null before it, so software() only has a value once the proxy has
     * initialized.
     */
    private String software;

    @Inject
    public ServrVelocity(ProxyServer proxy, @DataDirectory Path folder) {
        this.proxy = proxy;
        this.folder = folder;
    }

    @Subscribe
    public void onStart(ProxyInitializeEvent event) {
        String version = proxy.getVersion().getVersion();
        // Trims any parenthesized build details, so "3.3.0 (abc)" becomes "3.3.0". A string
        // starting with " (" gives index 0 and is kept whole.
        int details = version.indexOf(" (");
        software = proxy.getVersion().getName() + " " + (details > 0 ? version.substring(0, details) : version);
        // This plugin's own declared version, or "unknown" when the container or its version is
        // absent.
        String ours = proxy.getPluginManager().fromInstance(this)
            .map(PluginContainer::getDescription)
            .flatMap(PluginDescription::getVersion)
            .orElse("unknown");
        servr = new Servr(this, folder.toFile(), ours);
        // Seed the players already online.
        for (Player player : proxy.getAllPlayers())
            servr.seed(player, player.getUniqueId(), player.getUsername(), serverOf(player));
        // Registered before start so the command is available as soon as Servr runs.
        proxy.getCommandManager().register(
            proxy.getCommandManager().metaBuilder("servr").plugin(this).build(),
            new ServrCommand());
        servr.start();
    }

    @Subscribe
    public void onStop(ProxyShutdownEvent event) {
        // Guards against a shutdown that arrives without a prior initialization, when servr was
        // never created.
        if (servr != null)
            servr.stop();
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        // No backend server is known at post-login, so null is passed and onServer reports the
        // real one once the player connects.
        servr.joined(player, player.getUniqueId(), player.getUsername(), null);
    }

    @Subscribe
    public void onServer(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        // Fires on every backend connection, including later switches between servers.
        servr.moved(player, player.getUniqueId(), event.getServer().getServerInfo().getName());
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        servr.left(player, player.getUniqueId());
    }

    private static String serverOf(Player player) {
        return player.getCurrentServer().map(connection -> connection.getServerInfo().getName()).orElse(null);
    }

    @Override
    public String software() { return software; }

    @Override
    public String motd() {
        // The MOTD component is flattened to plain text and trimmed, so formatting and surrounding
        // whitespace are dropped.
        return PlainTextComponentSerializer.plainText().serialize(proxy.getConfiguration().getMotd()).trim();
    }

    @Override
    public int maxPlayers() { return proxy.getConfiguration().getShowMaxPlayers(); }

    @Override
    public List<String> rooms() {
        // Sorted by name so the list order does not depend on how the proxy stores its servers.
        List<String> names = new ArrayList<>();
        for (RegisteredServer server : proxy.getAllServers())
            names.add(server.getServerInfo().getName());
        Collections.sort(names);
        return names;
    }

    @Override
    public Double tps() { return null; }

    @Override
    public void info(String message) { logger.info(message); }

    @Override
    public void warn(String message) { logger.warn(message); }

    private final class ServrCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            servr.command(sender(invocation.source()), invocation.arguments());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            return servr.complete(sender(invocation.source()), invocation.arguments());
        }
    }

    private static Sender sender(CommandSource source) {
        return new Sender() {
            @Override
            public UUID player() { return source instanceof Player ? ((Player) source).getUniqueId() : null; }

            @Override
            public boolean isAdmin() { return source.hasPermission("servr.admin"); }

            // Allowed unless the permission is explicitly set to false, so an unset value counts
            // as allowed. isAdmin instead requires an actual grant.
            @Override
            public boolean mayHide() { return source.getPermissionValue("servr.hide") != Tristate.FALSE; }

            @Override
            public void reply(String message) { source.sendMessage(Component.text(message)); }

            @Override
            public String joinedAs() {
                // Builds "host:port" from the address the player connected with and passes it
                // through Servr.joinAddress. Returns null for non-players or when no virtual host
                // is known.
                if (!(source instanceof Player)) return null;
                return ((Player) source).getVirtualHost()
                    .map(address -> Servr.joinAddress(address.getHostString() + ":" + address.getPort()))
                    .orElse(null);
            }

            @Override
            public void replyLink(String before, String url, String after) {
                // Only the url part is underlined and opens the link when clicked; the surrounding
                // text stays plain.
                source.sendMessage(Component.text(before)
                    .append(Component.text(url).clickEvent(ClickEvent.openUrl(url)).decorate(TextDecoration.UNDERLINED))
                    .append(Component.text(after)));
            }
        };
    }
}
