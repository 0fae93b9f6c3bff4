// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.proxy.server;

/** A backend server the proxy knows. */
public interface RegisteredServer {
  ServerInfo getServerInfo();
}
