// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.plugin;

/** What plugin.yml says about the plugin. */
public final class PluginDescriptionFile {
  private final String version;

  public PluginDescriptionFile(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
