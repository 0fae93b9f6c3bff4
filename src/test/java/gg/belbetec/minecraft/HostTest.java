package gg.belbetec.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, players and host facts on one platform, through its host example. */
public abstract class HostTest {
  protected static final String TOKEN = "srv_HostTestToken0123456789";
  protected final Fake fake;
  @TempDir protected Path work;
  private final String host;
  private final String facts;
  private final List<String> rooms;

  /** Facts are software, motd, max and tps as the report gives them. */
  protected HostTest(String host, String facts, String... rooms) throws Exception {
    this.host = host;
    this.facts = facts;
    this.rooms = List.of(rooms);
    this.fake = new Fake();
  }

  @AfterEach
  void close() {
    fake.close();
  }

  protected Path folder() {
    return work.resolve("plugins/servr");
  }

  protected HostProcess start() throws Exception {
    return new HostProcess(host, work);
  }

  @Test
  void startsWithoutTokenReadsHiddenAndStops() throws Exception {
    Files.createDirectories(folder());
    UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
    Files.writeString(folder().resolve("hidden.txt"), alex + " Alex\n");
    try (HostProcess host = start()) {
      host.await("Not linked yet. Run /servr link");
      host.send("join Alex", "servr status").await("Players: 1 online, 1 of them hidden.");
      host.stop();
    }
    assertTrue(Files.readString(folder().resolve("config.yml")).contains("show-players: true"));
  }

  @Test
  void tracksJoinsMovesAndLeavesAndTheJoinAddress() throws Exception {
    fake.config(folder(), TOKEN);
    try (HostProcess host = start()) {
      host.send("join Alex", "join Steve " + rooms.get(1), "move Steve " + rooms.get(0), "quit Alex");
      JsonObject report = fake.await("/api/ingest/v1", body -> events(List.of(body)).contains("leave Alex"));
      assertEquals(List.of("join Alex", "join Steve", "leave Alex"), events(fake.bodies("/api/ingest/v1")));
      assertEquals("[{\"name\":\"Steve\"}]", room(report, rooms.get(0)).get("members").toString());
      assertEquals(1, report.getAsJsonObject("players").get("online").getAsInt());

      host.send("op Steve", "as Steve servr link");
      assertEquals("play.example.org", fake.await("/api/link/v1/start", body -> true).get("host").getAsString());
    }
  }

  @Test
  void reportsTheHostFacts() throws Exception {
    fake.config(folder(), TOKEN);
    try (HostProcess host = start()) {
      JsonObject report = fake.await("/api/ingest/v1", body -> true);
      String tps = report.has("tps") ? report.get("tps").toString() : "none";
      assertEquals(facts, report.get("software").getAsString() + " | " + report.get("motd").getAsString() + " | "
          + report.getAsJsonObject("players").get("max") + " | " + tps);
      assertEquals(rooms, names(report));
    }
  }

  protected static List<String> names(JsonObject report) {
    List<String> names = new ArrayList<>();
    for (JsonElement room : report.getAsJsonArray("rooms")) names.add(room.getAsJsonObject().get("name").getAsString());
    return names;
  }

  private static JsonObject room(JsonObject report, String name) {
    for (JsonElement room : report.getAsJsonArray("rooms")) {
      if (room.getAsJsonObject().get("name").getAsString().equals(name)) return room.getAsJsonObject();
    }
    throw new AssertionError("no room " + name + " in " + report);
  }

  private static List<String> events(List<JsonObject> bodies) {
    List<String> events = new ArrayList<>();
    for (JsonObject body : bodies) {
      if (!body.has("events")) continue;
      for (JsonElement event : body.getAsJsonArray("events")) {
        events.add(event.getAsJsonObject().get("type").getAsString() + " " + event.getAsJsonObject().get("name").getAsString());
      }
    }
    return events;
  }
}
