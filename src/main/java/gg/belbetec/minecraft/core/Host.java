package gg.belbetec.minecraft.core;

import java.util.List;

/**
 * Everything about the server this plugin is loaded into that each platform knows by a
 * different call. A method that has no answer on a platform answers {@code null}.
 */
public interface Host {
  /** What this host calls itself: the software and the Minecraft version it speaks. */
  String software();

  /** The MOTD as plain text, or null. */
  String motd();

  /** The slot count. Negative means the platform has no answer. */
  int maxPlayers();

  /** The rooms the server has: worlds on a game server, backend servers on a proxy. */
  List<String> rooms();

  /** The last-minute TPS where the platform reports one, null where it does not. */
  Double tps();

  /** The server's own log, for things the plugin wants a person running it to know. */
  void info(String message);

  /**
   * The server's own log at warning level.
   */
  void warn(String message);
}
