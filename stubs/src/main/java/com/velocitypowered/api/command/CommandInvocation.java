// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

/** One run of a command: who ran it and with what arguments. */
public interface CommandInvocation<T> {
  CommandSource source();

  T arguments();
}
