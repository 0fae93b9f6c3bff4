// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin's main class. The server hands it its server, description, folder and log. */
public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private Logger logger;

  /** Called by the server that loads the plugin, before onEnable. */
  public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.logger = logger;
  }

  public final Server getServer() {
    return server;
  }

  public final PluginDescriptionFile getDescription() {
    return description;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    return logger;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    return null;
  }
}
