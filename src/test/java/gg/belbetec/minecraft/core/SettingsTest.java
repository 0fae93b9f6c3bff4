/*
 * Checks how config.yml is created, kept and read when a Servr starts and stops in a JUnit
 * temporary folder. With no file, the defaults are used and written out. A token set through the
 * link command is written back while the user's comment, endpoint and show-players lines stay as
 * they were, and a fresh Settings load reads them again. A file that cannot be read as UTF-8
 * leaves the server unlinked and sending nothing.
 */
package gg.belbetec.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml. */
class SettingsTest {
  @TempDir Path dir;

  @Test
  void missingConfigStartsWithTheDefaultsAndWritesThem() throws Exception {
    TestHost host = new TestHost();
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    servr.start();
    servr.stop();
    assertEquals("", servr.settings.token);
    assertEquals("https://app.belbetec.gg/api/ingest/v1", servr.settings.endpoint);
    assertTrue(servr.settings.showPlayers);
    String file = Files.readString(dir.resolve("config.yml"));
    // The empty token is written quoted and the endpoint bare, on consecutive lines in that order.
    assertTrue(file.contains("token: \"\"\nendpoint: https://app.belbetec.gg/api/ingest/v1\n"), file);
    assertTrue(file.contains("show-players: true"), file);
    host.await("Not linked yet.");
  }

  @Test
  void tokenSavedThroughServrSurvivesANewLoadWithTheOtherLinesIntact() throws Exception {
    List<String> lines = List.of("# mine", "token: ''", "endpoint: 'http://127.0.0.1:9/api/ingest/v1'", "show-players: false # no names");
    Files.write(dir.resolve("config.yml"), lines);
    Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
    servr.start();
    TestSender.console().run(servr, "link", TestHost.TOKEN);
    servr.stop();

    // Only the token line changes, and the new token is written without quotes; the comment, the
    // single-quoted endpoint and the trailing comment come back byte for byte.
    assertEquals(List.of("# mine", "token: " + TestHost.TOKEN, lines.get(2), lines.get(3)), Files.readAllLines(dir.resolve("config.yml")));
    Settings again = new Settings(dir.toFile());
    again.load();
    assertEquals(TestHost.TOKEN, again.token);
    assertEquals("http://127.0.0.1:9/api/ingest/v1", again.endpoint);
    assertFalse(again.showPlayers);
  }

  @Test
  void unreadableConfigSendsNothing() throws Exception {
    // A token, then a byte that is not UTF-8.
    Files.write(dir.resolve("config.yml"), ("token: " + TestHost.TOKEN + "\n\u00ff\n").getBytes(StandardCharsets.ISO_8859_1));
    TestHost host = new TestHost();
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    servr.start();
    // The token line before the bad byte is not taken: a file that cannot be read as a whole
    // leaves the server unlinked, as the status reply shows.
    host.await("WARN Could not read config.yml");
    String status = TestSender.console().run(servr, "status");
    assertTrue(status.contains("Not linked.") && status.contains("Nothing is sent until the server is linked."), status);
    servr.stop();
  }
}
