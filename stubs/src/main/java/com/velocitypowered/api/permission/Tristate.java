// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.permission;

/** A permission granted, denied, or not set at all. */
public enum Tristate {
  TRUE,
  FALSE,
  UNDEFINED
}
