package gg.belbetec.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gg.belbetec.minecraft.Fake;
import gg.belbetec.minecraft.Fake.Answer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reporting: the report, servr.gg's answers, and what the report leaves out. */
class ReportTest {
  private static final String INGEST = "/api/ingest/v1";
  @TempDir Path dir;
  private final TestHost host = new TestHost();
  private final Fake fake = new Fake();

  ReportTest() throws Exception {
  }

  @AfterEach
  void close() {
    fake.close();
  }

  @Test
  void reportsTheServerAndBringsAJoinForwardWithLiveUpdates() throws Exception {
    fake.answer = request -> new Answer(200, "{\"next\": 900, \"live\": true}", null);
    UUID alex = UUID.randomUUID();
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    fake.config(dir, TestHost.TOKEN);
    servr.seed("s", alex, "Alex", "world");
    servr.start();
    JsonObject first = fake.await(INGEST, body -> true);
    assertEquals(TestHost.TOKEN, fake.requests.get(0).token());
    first.remove("at");
    assertEquals("{\"v\":1,\"platform\":\"minecraft\",\"software\":\"Test 1.0\",\"plugin\":\"servr-minecraft 1.0\","
        + "\"motd\":\"A test server\",\"players\":{\"online\":1,\"max\":20,\"list\":[{\"name\":\"Alex\",\"id\":\"" + alex + "\"}]},"
        + "\"rooms\":[{\"id\":\"world\",\"name\":\"world\",\"members\":[{\"name\":\"Alex\"}]},"
        + "{\"id\":\"nether\",\"name\":\"nether\",\"members\":[]}],\"events\":[],\"tps\":19.5}", first.toString());

    // Answered with live updates and a 10-minute interval: a join is sent within 2 s instead.
    Fake.until(() -> servr.reporter().describeUpdates().contains("live") ? true : null, "the live answer");
    servr.joined("s", UUID.randomUUID(), "Steve", "nether");
    JsonObject second = fake.await(INGEST, body -> body.getAsJsonArray("events").size() == 1);
    assertEquals("join", second.getAsJsonArray("events").get(0).getAsJsonObject().get("type").getAsString());
    assertTrue(servr.reporter().describeUpdates().endsWith("everything every 10 min."));
    servr.stop();
  }

  @Test
  void unrecognisedTokenPausesUntilANewLink() throws Exception {
    fake.answer = request -> new Answer(401, "", null);
    Servr servr = host.start(dir, fake);
    host.await("WARN Token not recognised");
    Fake.until(() -> servr.reporter().describeNext().startsWith("Paused until /servr link") ? true : null, "the pause");
    fake.answer = request -> new Answer(200, "{}", null);
    String fresh = "srv_" + "n".repeat(20);
    servr.useToken(fresh);
    Fake.until(() -> servr.reporter().describeLast().startsWith("accepted") ? true : null, "a report with the new token");
    assertEquals(fresh, fake.requests.get(1).token());
    servr.stop();
  }

  @Test
  void tooBigHalvesTheNamesSentFromThenOn() throws Exception {
    fake.answer = request -> new Answer(fake.requests.size() == 1 ? 413 : 200, "", null);
    Servr servr = seeded(300, "p");
    host.await("found the report too big (413); sending fewer names from now on.");
    servr.useToken(TestHost.TOKEN);
    fake.await(INGEST, body -> fake.bodies(INGEST).size() == 2);
    assertEquals(300, players(fake.requests.get(0).body()));
    assertEquals(250, players(fake.requests.get(1).body()));
    servr.stop();
  }

  @Test
  void anOversizedBodyIsHalvedUntilItFits() throws Exception {
    Servr servr = seeded(500, "-".repeat(60));
    fake.await(INGEST, body -> true);
    // 500 names of 64 characters make about 95 KiB; 250 fit in 60 KiB.
    assertEquals(250, players(fake.requests.get(0).body()));
    assertTrue(fake.requests.get(0).body().length() <= 60 * 1024);
    servr.stop();
  }

  /** A started Servr with that many players online, named by number and the suffix. */
  private Servr seeded(int count, String suffix) throws Exception {
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    fake.config(dir, TestHost.TOKEN);
    for (int i = 0; i < count; i++) servr.seed("s", UUID.randomUUID(), String.format("%04d", i) + suffix, "world");
    servr.start();
    return servr;
  }

  @Test
  void notUnderstoodIsLoggedOnce() throws Exception {
    fake.answer = request -> fake.requests.size() == 1
        ? new Answer(200, "{\"next\":600,\"live\":true}", null) : new Answer(422, "{\"error\": \"no\"}", null);
    Servr servr = host.start(dir, fake);
    Fake.until(() -> servr.reporter().describeUpdates().contains("live") ? true : null, "the live answer");
    for (int report = 2; report <= 3; report++) {
      servr.joined("s", UUID.randomUUID(), "P" + report, "world");
      int count = report;
      Fake.until(() -> fake.requests.size() == count && servr.reporter().describeNext().contains("min") ? true : null, "a 422");
    }
    assertEquals(List.of("WARN belbetec.gg did not understand the report (422: {\"error\": \"no\"}). Carrying on; this is only logged once."),
        host.log.stream().filter(line -> line.startsWith("WARN")).toList());
    servr.stop();
  }

  @Test
  void waitsAsAskedAndBacksOffOnFailures() throws Exception {
    fake.answer = request -> new Answer(429, "", "120");
    Servr servr = host.start(dir, fake);
    host.await("belbetec.gg asked for fewer reports (429). Waiting 120 s, as it asked.");
    Fake.until(() -> servr.reporter().describeNext().matches("Next report in 11\\d s\\.") ? true : null, "a wait of 120 s");
    assertTrue(servr.reporter().describeLast().startsWith("asked to wait 120 s (429)"));

    fake.answer = request -> new Answer(503, "", null);
    servr.useToken(TestHost.TOKEN);
    host.await("Could not report to servr.gg (HTTP 503). Trying again in 30 s");
    Fake.until(() -> servr.reporter().describeNext().matches("Next report in (29|30) s\\.") ? true : null, "a back-off of 30 s");
    servr.stop();
  }

  @Test
  void retryAfterTakesSecondsOrADateWithinBounds() {
    long now = System.currentTimeMillis();
    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(90));
    assertTrue(Math.abs(Reporter.retryAfter(date, now) - 90) <= 1);
    assertEquals(60, Reporter.retryAfter(null, now));
    assertEquals(60, Reporter.retryAfter("soon", now));
    assertEquals(3600, Reporter.retryAfter("7200", now));
    assertEquals(1, Reporter.retryAfter("0", now));
    assertEquals(8, Reporter.next("{\"next\": 7.5}"));
    assertEquals(15, Reporter.next("{\"next\": -3}"));
    assertTrue(Reporter.live("{\"live\":true}"));
    assertFalse(Reporter.live("{\"live\":True}"));
  }

  @Test
  void hiddenPlayersAndTheirEventsAreLeftOutAndTheListIsSortedAndCut() throws Exception {
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    UUID alex = UUID.randomUUID();
    servr.joined("s", alex, "alex", "world");
    servr.joined("s", UUID.randomUUID(), "Bob", "world");
    servr.joined("s", UUID.randomUUID(), "carl", "world");
    new TestSender(alex, false, true).run(servr, "hide");
    List<Servr.Event> events = new ArrayList<>();
    servr.takeEvents(events);
    JsonObject report = JsonParser.parseString(servr.report(events, 500)).getAsJsonObject();
    assertEquals("[{\"type\":\"join\",\"name\":\"Bob\"},{\"type\":\"join\",\"name\":\"carl\"}]",
        report.get("events").toString().replaceAll(",\"id\":\"[^\"]+\",\"at\":\\d+", ""));
    assertEquals("[{\"name\":\"Bob\"},{\"name\":\"carl\"}]", report.getAsJsonArray("rooms").get(0).getAsJsonObject().get("members").toString());

    servr.seed("s", UUID.randomUUID(), "Al", "world");
    assertEquals("[{\"name\":\"Al\"},{\"name\":\"Bob\"}]",
        JsonParser.parseString(servr.report(events, 2)).getAsJsonObject().getAsJsonObject("players").get("list").toString()
            .replaceAll(",\"id\":\"[^\"]+\"", ""));
    servr.stop();
  }

  @Test
  void noNamesWithShowPlayersOffOrAnUnreadableHiddenList() throws Exception {
    Files.createDirectory(dir.resolve("hidden.txt"));
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    servr.start();
    host.await("WARN Could not read hidden.txt");
    servr.joined("s", UUID.randomUUID(), "Bob", "world");
    for (boolean show : new boolean[] {true, false}) {
      servr.settings.showPlayers = show;
      String report = servr.report(List.of(), 500);
      assertTrue(report.contains("\"players\":{\"online\":1,\"max\":20}"), report);
      assertFalse(report.contains("Bob") || report.contains("rooms") || report.contains("events"), report);
    }
    servr.stop();
  }

  @Test
  void overAHundredRoomsKeepTheOccupiedOnesAndAnOddMaxIsNull() {
    List<String> rooms = new ArrayList<>();
    for (int i = 0; i < 130; i++) rooms.add("r" + (1000 + i));
    host.rooms = rooms;
    host.max = 1_000_001;
    Servr servr = new Servr(host, dir.toFile(), "1.0");
    servr.seed("s", UUID.randomUUID(), "Bob", "r1129");
    JsonObject report = JsonParser.parseString(servr.report(List.of(), 500)).getAsJsonObject();
    assertEquals(100, report.getAsJsonArray("rooms").size());
    assertEquals("r1098", report.getAsJsonArray("rooms").get(98).getAsJsonObject().get("name").getAsString());
    assertEquals("r1129", report.getAsJsonArray("rooms").get(99).getAsJsonObject().get("name").getAsString());
    assertTrue(report.getAsJsonObject("players").get("max").isJsonNull());
    host.max = -1;
    assertTrue(servr.report(List.of(), 500).contains("\"max\":null"));
  }

  private static int players(String body) {
    return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("players").getAsJsonArray("list").size();
  }
}
