// Stands in for servr.gg, which can't be had here: its link API and its ingest endpoint, as the
// plugin calls them, on the JDK's own HTTP server at 127.0.0.1. Opening a link's page stands in
// for the owner confirming it on the site.
// Start: ServrGg PORT [next=15] [live=false] [expires=600] [token=srv_...]
package gg.belbetec.minecraft.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps link and report state in memory and answers through one handler that routes on method plus
 * path. A link starts with the plugin's token hash, stored as a pending Link under a random
 * six-character code; opening that code's page marks it confirmed, and the next poll carrying a
 * bearer token with the same hash files that hash under the link's page name. Reports are then
 * taken only from a bearer token whose hash is filed, by a poll or by trust, and each report
 * replaces its server's last one, which GET on the ingest path lists for every server.
 */
public final class ServrGg {
  /** The largest report accepted; the plugin keeps under it. */
  private static final int MAX_BYTES = 60 * 1024;
  private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer http;
  private final int next;
  private final boolean live;
  private final long expires;
  /** Pending and confirmed links, by code. */
  private final Map<String, Link> links = new ConcurrentHashMap<String, Link>();
  /** sha256 of each known server's token, and that server's page name. */
  private final Map<String, String> servers = new ConcurrentHashMap<String, String>();
  /** Each server's latest report, by page name. */
  private final Map<String, JsonObject> reports = new ConcurrentHashMap<String, JsonObject>();

  public ServrGg(int port, int next, boolean live, long expires) throws IOException {
    this.next = next;
    this.live = live;
    this.expires = expires;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> options = new ConcurrentHashMap<String, String>();
    for (int i = 1; i < args.length; i++) options.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
    ServrGg servr = new ServrGg(Integer.parseInt(args[0]), Integer.parseInt(options.getOrDefault("next", "15")),
        Boolean.parseBoolean(options.get("live")), Long.parseLong(options.getOrDefault("expires", "600")));
    if (options.containsKey("token")) servr.trust(options.get("token"));
    System.out.println("servr.gg stand-in on http://127.0.0.1:" + servr.port() + "/api/ingest/v1");
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** A token as shown on a server's page: reports made with it are taken. */
  public void trust(String token) {
    servers.put(sha256(token), "server-" + (servers.size() + 1));
  }

  /** The latest report of the server with that page name, or null. */
  public JsonObject latest(String handle) {
    return reports.get(handle);
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    byte[] body = read(exchange.getRequestBody());
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String hash = auth != null && auth.startsWith("Bearer ") ? sha256(auth.substring(7)) : null;
    int status;
    String reply;
    JsonObject json = object(body);

    if (route.equals("POST /api/link/v1/start")) {
      if (json == null || !json.has("tokenHash")) {
        status = 422;
        reply = error("tokenHash is missing");
      } else {
        String code = code();
        links.put(code, new Link(json.get("tokenHash").getAsString(), System.currentTimeMillis() + expires * 1000));
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("url", "http://127.0.0.1:" + port() + "/link/" + code);
        out.addProperty("expiresIn", expires);
        status = 200;
        reply = out.toString();
      }
    } else if (route.startsWith("GET /link/")) {
      Link link = links.get(route.substring("GET /link/".length()));
      status = link == null ? 404 : link.expired() ? 410 : 200;
      if (status == 200) link.confirmed = true;
      reply = status == 404 ? "No such link." : status == 410 ? "This link has expired."
          : "Confirmed: this server is linked to servr.gg/" + link.handle + ".";
    } else if (route.equals("POST /api/link/v1/poll")) {
      Link link = json == null || !json.has("code") ? null : links.get(json.get("code").getAsString());
      JsonObject out = new JsonObject();
      if (link == null) {
        status = 422;
        reply = error("unknown code");
      } else if (!link.tokenHash.equals(hash)) {
        status = 401;
        reply = error("token does not match the link");
      } else {
        status = 200;
        if (link.confirmed) {
          servers.put(link.tokenHash, link.handle);
          out.addProperty("state", "linked");
          out.addProperty("handle", link.handle);
        } else {
          out.addProperty("state", link.expired() ? "expired" : "pending");
        }
        reply = out.toString();
      }
    } else if (route.equals("POST /api/ingest/v1")) {
      String server = hash == null ? null : servers.get(hash);
      if (server == null) {
        status = 401;
        reply = error("token not recognised");
      } else if (body.length > MAX_BYTES) {
        status = 413;
        reply = error("report too large");
      } else if (json == null || !json.has("v") || !json.has("players")) {
        status = 422;
        reply = error("not a report: v and players are required");
      } else {
        reports.put(server, json);
        status = 200;
        reply = "{\"next\":" + next + ",\"live\":" + live + "}";
      }
    } else if (route.equals("GET /api/ingest/v1")) {
      JsonObject out = new JsonObject();
      for (Map.Entry<String, JsonObject> report : reports.entrySet()) out.add(report.getKey(), report.getValue());
      status = 200;
      reply = out.toString();
    } else {
      status = 404;
      reply = error("not found");
    }

    System.out.println(route + " " + status + " " + body.length + " bytes");
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type",
        reply.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The body as a JSON object, or null when it is not one. */
  private static JsonObject object(byte[] body) {
    try {
      JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
      return json.isJsonObject() ? json.getAsJsonObject() : null;
    } catch (RuntimeException notJson) {
      return null;
    }
  }

  private static String error(String message) {
    JsonObject out = new JsonObject();
    out.addProperty("error", message);
    return out.toString();
  }

  private static String code() {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
    return code.toString();
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) bytes.write(buffer, 0, n);
    return bytes.toByteArray();
  }

  private static String sha256(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** A link asked for by a server, waiting for its owner to confirm it. */
  private static final class Link {
    final String tokenHash;
    final long until;
    final String handle = "server-" + code().toLowerCase();
    volatile boolean confirmed;

    Link(String tokenHash, long until) {
      this.tokenHash = tokenHash;
      this.until = until;
    }

    boolean expired() {
      return !confirmed && System.currentTimeMillis() > until;
    }
  }
}
