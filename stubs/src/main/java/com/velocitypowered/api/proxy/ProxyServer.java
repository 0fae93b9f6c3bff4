// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

public interface ProxyServer {
  ProxyVersion getVersion();

  PluginManager getPluginManager();

  Collection<Player> getAllPlayers();

  CommandManager getCommandManager();

  ProxyConfig getConfiguration();

  Collection<RegisteredServer> getAllServers();
}
