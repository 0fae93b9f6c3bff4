// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.command;

import java.util.Collections;
import java.util.List;

/** Generic as the proxy's own is, so a plugin's command carries the bridge methods the proxy calls. */
public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {
  void execute(I invocation);

  default List<String> suggest(I invocation) {
    return Collections.emptyList();
  }
}
