// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** What velocity-plugin.json says about a plugin. */
public interface PluginDescription {
  Optional<String> getVersion();
}
