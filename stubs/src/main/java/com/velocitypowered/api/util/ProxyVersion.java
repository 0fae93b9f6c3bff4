// Stand-in for the Velocity API, which no registry here serves: only what ServrVelocity calls.
package com.velocitypowered.api.util;

/** The proxy's name and version, such as "Velocity" and "3.3.0 (build 7)". */
public final class ProxyVersion {
  private final String name;
  private final String version;

  public ProxyVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
