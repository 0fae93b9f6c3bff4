// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

public interface Command {
}
