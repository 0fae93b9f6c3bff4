// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** The running server. Paper's getTPS is not declared here: the plugin finds it by reflection. */
public interface Server {
  String getName();

  String getVersion();

  String getBukkitVersion();

  List<World> getWorlds();

  Collection<? extends Player> getOnlinePlayers();

  PluginManager getPluginManager();

  String getMotd();

  int getMaxPlayers();
}
