// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.command;

public interface CommandSender {
  void sendMessage(String message);

  boolean hasPermission(String name);
}
