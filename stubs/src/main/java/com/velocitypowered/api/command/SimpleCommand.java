// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

/** A command that takes its arguments as words. */
public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {
  interface Invocation extends CommandInvocation<String[]> {
  }
}
