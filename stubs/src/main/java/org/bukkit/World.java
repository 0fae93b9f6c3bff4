// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit;

public interface World {
  String getName();
}
