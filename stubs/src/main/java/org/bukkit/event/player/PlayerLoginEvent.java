// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
  private final String hostname;

  /** The hostname is the address the player typed, with its port, as the client sent it. */
  public PlayerLoginEvent(Player player, String hostname) {
    super(player);
    this.hostname = hostname;
  }

  public String getHostname() {
    return hostname;
  }
}
