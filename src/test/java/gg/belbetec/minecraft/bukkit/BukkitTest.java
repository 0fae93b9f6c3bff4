package gg.belbetec.minecraft.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import gg.belbetec.minecraft.HostProcess;
import gg.belbetec.minecraft.HostTest;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class BukkitTest extends HostTest {
  BukkitTest() throws Exception {
    super("BukkitHost", "Paper 1.20.4 | A Paper server for servr | 20 | 20.0", "world", "world_nether", "world_the_end");
  }

  @Test
  void followsWorldsThroughLoadAndUnload() throws Exception {
    fake.config(folder(), TOKEN);
    try (HostProcess host = start()) {
      host.send("load mining", "unload world_nether", "join Alex");
      fake.await("/api/ingest/v1", report -> names(report).equals(List.of("world", "world_the_end", "mining")));
    }
  }

  @Test
  void describeNamesTheForkAndTheMinecraftVersion() {
    assertEquals("Spigot 1.19.2", ServrBukkit.describe("CraftBukkit", "3456-Spigot-abc-def (MC: 1.19.2)", "1.19.2-R0.1-SNAPSHOT"));
    // No "(MC: …)": the Bukkit version's release; a "Bukkit" fork keeps the server's own name.
    assertEquals("CraftBukkit 1.8.8", ServrBukkit.describe("CraftBukkit", "git-Bukkit-7c0d1b2", "1.8.8-R0.1-SNAPSHOT"));
    assertEquals("Glowstone 1.12.2", ServrBukkit.describe("Glowstone", "git-Paper-1 (MC: 1.12.2)", "1.12.2"));
  }

  @Test
  void tpsIsCappedRoundedAndNoneWithoutGetTps() throws Exception {
    assertEquals(20.0, enable(new Ticking(new double[] {21.7})).tps());
    assertEquals(19.46, enable(new Ticking(new double[] {19.456})).tps());
    assertNull(enable(new Ticking(new double[] {Double.NaN})).tps());
    assertNull(enable(new Ticking(null)).tps()); // a getTPS that fails is dropped
  }

  private ServrBukkit enable(Server server) {
    ServrBukkit plugin = new ServrBukkit();
    plugin.init(server, new PluginDescriptionFile("1.0"), work.toFile(), Logger.getLogger("servr"));
    plugin.onEnable();
    plugin.onDisable();
    return plugin;
  }

  /** A server whose getTPS answers the given minutes, or fails when there are none. */
  public static final class Ticking implements Server {
    private final double[] tps;

    Ticking(double[] tps) {
      this.tps = tps;
    }

    public double[] getTPS() {
      return tps.clone();
    }

    public String getName() { return "CraftBukkit"; }
    public String getVersion() { return "git-Paper-1 (MC: 1.20.4)"; }
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    public List<World> getWorlds() { return List.of(); }
    public Collection<? extends Player> getOnlinePlayers() { return List.of(); }
    public PluginManager getPluginManager() { return (listener, plugin) -> { }; }
    public String getMotd() { return ""; }
    public int getMaxPlayers() { return 20; }
  }
}
