package gg.belbetec.minecraft;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A servr.gg of the test's own on 127.0.0.1: it records each request and answers as told. */
public final class Fake implements AutoCloseable {
  public record Request(String path, String token, String body) {}

  public record Answer(int status, String body, String retryAfter) {}

  public final List<Request> requests = new CopyOnWriteArrayList<>();
  public volatile Function<Request, Answer> answer = request -> new Answer(200, "{\"next\":5,\"live\":true}", null);
  private final HttpServer http;

  public Fake() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      Request request = new Request(exchange.getRequestURI().getPath(), auth == null ? null : auth.substring(7),
          new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      requests.add(request);
      Answer answer = this.answer.apply(request);
      if (answer.retryAfter() != null) exchange.getResponseHeaders().set("Retry-After", answer.retryAfter());
      byte[] bytes = answer.body().getBytes(UTF_8);
      exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    http.start();
  }

  public String endpoint() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/ingest/v1";
  }

  /** A config.yml in that folder, linked with the token and reporting here. */
  public void config(Path folder, String token) throws IOException {
    Files.createDirectories(folder);
    Files.writeString(folder.resolve("config.yml"), "token: " + token + "\nendpoint: " + endpoint() + "\n");
  }

  public List<JsonObject> bodies(String path) {
    return requests.stream().filter(r -> r.path().endsWith(path)).map(r -> JsonParser.parseString(r.body()).getAsJsonObject()).toList();
  }

  /** The first request to the path whose body passes the test. */
  public JsonObject await(String path, Predicate<JsonObject> test) {
    return until(() -> bodies(path).stream().filter(test).findFirst().orElse(null), "a request to " + path);
  }

  /** Polls until the probe answers, for at most 20 s. */
  public static <T> T until(Supplier<T> probe, String what) {
    for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
      T value = probe.get();
      if (value != null) return value;
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return fail("waited 20 s for " + what);
  }

  @Override
  public void close() {
    http.stop(0);
  }
}
