// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.Tristate;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: the console or a player. Messages are real adventure Components. */
public interface CommandSource extends Audience {
  boolean hasPermission(String permission);

  Tristate getPermissionValue(String permission);
}
