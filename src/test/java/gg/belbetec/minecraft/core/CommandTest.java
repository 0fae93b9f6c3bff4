package gg.belbetec.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.belbetec.minecraft.Fake;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /servr status, hide and show, help, and tab completion. */
class CommandTest {
  private static final UUID ALEX = UUID.randomUUID();
  @TempDir Path dir;

  @Test
  void statusSaysWhereItReportsAndWhoIsOnline() throws Exception {
    try (Fake fake = new Fake()) {
      Servr servr = new TestHost().start(dir, fake);
      servr.joined("s", ALEX, "Alex", "world");
      new TestSender(ALEX, false, true).run(servr, "hide");
      TestSender console = TestSender.console();
      Fake.until(() -> console.run(servr, "status").contains("Last report: accepted") ? true : null, "an accepted report");
      String status = String.join("\n", console.replies.subList(console.replies.size() - 5, console.replies.size()));
      assertTrue(status.matches("Linked \\(srv_Core\\.\\.\\.\\), reporting to " + fake.endpoint() + "\nLast report: accepted, \\d s ago\\."
          + "\nUpdates: live - joins and leaves within 2 s, everything every 5 s\\.\nNext report in \\d s\\."
          + "\nPlayers: 1 online, 1 of them hidden\\."), status);

      servr.settings.showPlayers = false;
      assertTrue(console.run(servr, "status").endsWith("Players: 1 online, names not sent (show-players: false)."));
    }
  }

  @Test
  void hideAndShowKeepAPlayerOutOfReportsAcrossRestarts() throws Exception {
    Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
    servr.start();
    servr.joined("s", ALEX, "Alex", "world");
    TestSender alex = new TestSender(ALEX, false, true);
    assertTrue(alex.run(servr, "hide").startsWith("Hidden. servr.gg no longer gets your name"));
    servr.stop();
    assertTrue(Files.readString(dir.resolve("hidden.txt")).contains(ALEX + " Alex"));

    Servr again = new Servr(new TestHost(), dir.toFile(), "1.0");
    again.start();
    again.joined("s", ALEX, "Alex", "world");
    assertFalse(again.report(List.of(), 500).contains("Alex"));
    assertTrue(alex.run(again, "show").endsWith("Shown. Your name is on this server's servr.gg page again."));
    assertTrue(again.report(List.of(), 500).contains("Alex"));
    again.stop();
    assertFalse(Files.readString(dir.resolve("hidden.txt")).contains(ALEX.toString()));

    assertEquals("Only a player can run this: it hides the player who runs it.", TestSender.console().run(again, "hide"));
    assertEquals("You don't have permission to do that (servr.hide).", new TestSender(ALEX, true, false).run(again, "hide"));

    // A hidden.txt that can't be read is left as it is, not replaced by who hid since.
    byte[] unreadable = (ALEX + " Alex\n\u00ff\n").getBytes(StandardCharsets.ISO_8859_1);
    Files.write(dir.resolve("hidden.txt"), unreadable);
    Servr third = new Servr(new TestHost(), dir.toFile(), "1.0");
    third.start();
    new TestSender(UUID.randomUUID(), false, true).run(third, "hide");
    third.stop();
    assertArrayEquals(unreadable, Files.readAllBytes(dir.resolve("hidden.txt")));
  }

  @Test
  void helpFitsTheSenderAndLinkAndStatusNeedAdmin() {
    Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
    assertEquals("/servr link - link this server to servr.gg: it gives you a link to open\n"
        + "/servr status - whether it is linked, and how the last report went", TestSender.console().run(servr));
    TestSender player = new TestSender(ALEX, false, true);
    assertEquals("/servr hide - keep your name off servr.gg\n/servr show - show your name again", player.run(servr, "help"));
    assertEquals("servr 1.0", new TestSender(null, false, false).run(servr, "what"));
    for (String sub : new String[] {"link", "STATUS"}) {
      assertEquals("You don't have permission to do that (servr.admin).", new TestSender(ALEX, false, true).run(servr, sub));
    }
  }

  @Test
  void completesTheFirstWordByPermission() {
    Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
    assertEquals(List.of("link", "status"), servr.complete(TestSender.console(), new String[] {""}));
    assertEquals(List.of("hide", "show"), servr.complete(new TestSender(ALEX, false, false), new String[] {""}));
    assertEquals(List.of("status", "show"), servr.complete(new TestSender(ALEX, true, true), new String[] {"S"}));
    assertEquals(List.of(), servr.complete(TestSender.console(), new String[] {"link", ""}));
  }

  @Test
  void joinAddressAndPlainText() {
    assertEquals("mc.example.org", Servr.joinAddress("Mc.Example.org.:25565"));
    assertEquals("play.example.org:25566", Servr.joinAddress(" play.example.org:25566\0FML2\0"));
    assertNull(Servr.joinAddress("localhost:25566"));
    assertNull(Servr.joinAddress("127.0.0.1:25565"));
    assertNull(Servr.joinAddress(null));
    assertEquals("Hello World", Servr.plain("\u00a7aHello \u00a7LWorld \u00a7r"));
    assertEquals("A proxy", Servr.plainFromAmpersand("&bA &7proxy"));
    assertEquals("ab", Servr.clip("ab\uD83D\uDE00", 3));
  }
}
