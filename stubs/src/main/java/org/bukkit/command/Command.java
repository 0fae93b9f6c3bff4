// Stand-in for the Bukkit/Spigot/Paper API, which no registry here serves: only what ServrBukkit calls.
package org.bukkit.command;

/** The command being run; the plugin only passes it along. */
public abstract class Command {
}
