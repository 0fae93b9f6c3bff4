// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
  Optional<PluginContainer> fromInstance(Object instance);
}
