package gg.belbetec.minecraft.core;

import gg.belbetec.minecraft.Fake;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Host as an adapter is one, with facts a test sets and a log it reads. */
final class TestHost implements Host {
  static final String TOKEN = "srv_CoreTestToken0123456789";
  String motd = "\u00a7aA test server";
  int max = 20;
  List<String> rooms = List.of("world", "nether");
  final List<String> log = new CopyOnWriteArrayList<>();

  /** A Servr over this host in that folder, linked with TOKEN and reporting to the fake, started. */
  Servr start(Path folder, Fake fake) throws Exception {
    fake.config(folder, TOKEN);
    Servr servr = new Servr(this, folder.toFile(), "1.0");
    servr.start();
    return servr;
  }

  /** Waits for a log line that holds the text. */
  String await(String text) {
    return Fake.until(() -> log.stream().filter(line -> line.contains(text)).findFirst().orElse(null), text);
  }

  public String software() { return "Test 1.0"; }
  public String motd() { return Servr.plain(motd); }
  public int maxPlayers() { return max; }
  public List<String> rooms() { return rooms; }
  public Double tps() { return 19.5; }
  public void info(String message) { log.add("INFO " + message); }
  public void warn(String message) { log.add("WARN " + message); }
}

/** A Sender as an adapter builds one; it keeps the replies. */
final class TestSender implements Sender {
  final UUID player;
  final boolean admin;
  final boolean hide;
  final List<String> replies = new CopyOnWriteArrayList<>();

  TestSender(UUID player, boolean admin, boolean hide) {
    this.player = player;
    this.admin = admin;
    this.hide = hide;
  }

  static TestSender console() {
    return new TestSender(null, true, true);
  }

  /** Runs /servr ARGS and returns every reply so far. */
  String run(Servr servr, String... args) {
    servr.command(this, args);
    return String.join("\n", replies);
  }

  String await(String text) {
    return Fake.until(() -> replies.stream().anyMatch(line -> line.contains(text)) ? String.join("\n", replies) : null, text);
  }

  public UUID player() { return player; }
  public boolean isAdmin() { return admin; }
  public boolean mayHide() { return hide; }
  public void reply(String message) { replies.add(message); }
  public String joinedAs() { return "play.example.org"; }
}
