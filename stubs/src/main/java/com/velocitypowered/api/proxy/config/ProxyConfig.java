// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.proxy.config;

import net.kyori.adventure.text.Component;

public interface ProxyConfig {
  Component getMotd();

  int getShowMaxPlayers();
}
