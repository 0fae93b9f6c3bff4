// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.event;

public enum EventPriority {
  NORMAL,
  MONITOR
}
