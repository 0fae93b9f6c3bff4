// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {
  UUID getUniqueId();

  String getUsername();

  /** Empty until the player is on a backend server. */
  Optional<ServerConnection> getCurrentServer();

  /** The address the player typed to connect, where the client sent one. */
  Optional<InetSocketAddress> getVirtualHost();
}
