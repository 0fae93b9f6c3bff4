// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
  UUID getUniqueId();

  String getName();

  World getWorld();
}
