package gg.belbetec.minecraft.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gg.belbetec.minecraft.HostTest;
import org.junit.jupiter.api.Test;

class BungeeTest extends HostTest {
  BungeeTest() throws Exception {
    super("BungeeHost", "BungeeCord 1.21-R0.4 | A BungeeCord proxy for servr | 100 | none", "lobby", "survival");
  }

  @Test
  void versionTakesTheReleaseOutOfAGitVersion() {
    assertEquals("1.20-R0.1", ServrBungee.version("git:BungeeCord-Bootstrap:1.20-R0.1:abc:12"));
    assertEquals("git:1.20", ServrBungee.version("git:1.20"));
    assertEquals("Waterfall-3.1:a:b", ServrBungee.version("Waterfall-3.1:a:b"));
  }
}
