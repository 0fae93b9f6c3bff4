// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.event.world;

import org.bukkit.World;

public abstract class WorldEvent {
  private final World world;

  protected WorldEvent(World world) {
    this.world = world;
  }

  public final World getWorld() {
    return world;
  }
}
