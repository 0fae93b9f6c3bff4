package gg.belbetec.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.belbetec.minecraft.Fake;
import gg.belbetec.minecraft.Fake.Answer;
import gg.belbetec.minecraft.stubs.ServrGg;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /servr link and /servr link TOKEN, and the Linker's rules. */
class LinkTest {
  @TempDir Path dir;

  @Test
  void linkByCodeSavesTheTokenAndStartsReporting() throws Exception {
    ServrGg site = new ServrGg(0, 15, false, 600);
    try {
      Files.writeString(dir.resolve("config.yml"), "endpoint: http://127.0.0.1:" + site.port() + "/api/ingest/v1\n");
      Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
      servr.start();
      TestSender console = TestSender.console();
      Matcher url = Pattern.compile("Open (\\S+) to link").matcher(console.run(servr, "link") + console.await("Open "));
      assertTrue(url.find());
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.group(1))).build(), HttpResponse.BodyHandlers.ofString());

      String handle = console.await("Linked to servr.gg/").replaceAll("(?s).*Linked to servr.gg/(server-\\w+).*", "$1");
      Fake.until(() -> site.latest(handle), "a report from the linked server");
      servr.stop();
      assertTrue(Files.readString(dir.resolve("config.yml")).contains("token: " + servr.settings.token));
    } finally {
      site.stop();
    }
  }

  @Test
  void pollingEndsOnRefusalExpiryOrDeadline() throws Exception {
    try (Fake fake = new Fake()) {
      // Codes A, B and C in turn; C's link runs out before its first poll.
      fake.answer = request -> request.path().endsWith("/start")
          ? new Answer(200, "{\"code\":\"" + (char) ('A' + fake.bodies("/start").size() - 1) + "\",\"url\":\"u\",\"expiresIn\":"
              + (fake.bodies("/start").size() == 3 ? 0 : 600) + "}", null)
          : request.body().contains("\"A\"") ? new Answer(401, "", null) : new Answer(200, "{\"state\":\"expired\"}", null);
      TestSender[] senders = {TestSender.console(), TestSender.console(), TestSender.console()};
      for (TestSender sender : senders) {
        Servr servr = new TestHost().start(dir.resolve(UUID.randomUUID().toString()), fake);
        sender.run(servr, "link");
        sender.await("It works for");
      }
      senders[0].await("belbetec.gg refused the link (HTTP 401). Run /servr link again.");
      senders[1].await("That link ran out.");
      senders[2].await("That link ran out.");
      assertEquals(2, fake.bodies("/poll").size());
    }
  }

  @Test
  void failedStartSaysSo() throws Exception {
    try (Fake fake = new Fake()) {
      fake.answer = request -> new Answer(503, "", null);
      TestSender console = TestSender.console();
      console.run(new TestHost().start(dir, fake), "link");
      console.await("belbetec.gg didn't answer (HTTP 503). Try /servr link again in a minute.");
    }
  }

  @Test
  void linkWithATokenAndRefuseAMalformedOne() throws Exception {
    try (Fake fake = new Fake()) {
      Servr servr = new TestHost().start(dir, fake);
      TestSender player = new TestSender(UUID.randomUUID(), true, true);
      assertTrue(player.run(servr, "link", "srv_short").contains("That isn't a servr token."));
      String fresh = "srv_" + "x".repeat(40);
      String replies = player.run(servr, "link", fresh);
      assertTrue(replies.contains("Linked. The first report is on its way") && replies.contains("Next time, link from the console"), replies);
      Fake.until(() -> fake.requests.stream().anyMatch(r -> fresh.equals(r.token())) ? true : null, "a report with the new token");
      servr.stop();
      assertTrue(Files.readString(dir.resolve("config.yml")).contains("token: " + fresh));
    }
  }

  @Test
  void linkerRules() {
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Linker.sha256("abc"));
    assertEquals("AB12", Linker.field("{\"code\": \"AB12\", \"n\": 3}", "code"));
    assertNull(Linker.field("{\"code\": 12}", "code"));
    assertEquals(90, Linker.number("{\"expiresIn\":90}", "expiresIn", 600));
    assertEquals(600, Linker.number("{}", "expiresIn", 600));

    Servr servr = new Servr(new TestHost(), dir.toFile(), "1.0");
    Linker linker = new Linker(servr);
    servr.settings.endpoint = "http://127.0.0.1:8080/api/ingest/v1";
    assertEquals("http://127.0.0.1:8080/api/link/v1", linker.base());
    servr.settings.endpoint = "https://example.org:8443/other/path";
    assertEquals("https://example.org:8443/api/link/v1", linker.base());
    servr.settings.endpoint = "not a url";
    assertEquals("https://app.belbetec.gg/api/link/v1", linker.base());
  }
}
