// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

/** How a command is registered: its alias and the plugin that owns it. */
public interface CommandMeta {
  interface Builder {
    Builder plugin(Object plugin);

    CommandMeta build();
  }
}
