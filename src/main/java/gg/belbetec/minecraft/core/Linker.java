package gg.belbetec.minecraft.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links this server to a servr.gg page. The plugin sends {@code sha256(token)} and never the
 * token, shows the owner a link and a code, and polls {@code /poll} until the link is
 * confirmed, refused or expired.
 *
 * <p>State is in memory only.
 */
final class Linker {
  /**
   * 62 symbols over 32 characters give about 190 bits of randomness (32 × log2 62).
   */
  private static final String BASE62 =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  /**
   * Delay between polls, and before the first one.
   */
  private static final long POLL_MS = 3000;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Servr servr;

  /** One attempt at a time: a second /servr link cancels the first rather than orphaning it. */
  private volatile Attempt current;

  Linker(Servr servr) {
    this.servr = servr;
  }

  /**
   * Start a link attempt; the requests run in the background, so this returns at once.
   */
  void start(final Sender sender) {
    final Attempt attempt = new Attempt(newToken(), sender);
    // Set before the background work starts, so a newer attempt replaces this one before it polls.
    current = attempt;
    sender.reply("Asking servr.gg for a link...");
    servr.reporter().background(new Runnable() {
      public void run() {
        begin(attempt);
      }
    });
  }

  private void begin(Attempt attempt) {
    // value(1) resolves to the long overload and writes "1", not "1.0".
    Json json = new Json().open()
        .key("v").value(1)
        .key("platform").value("minecraft")
        .key("tokenHash").value(sha256(attempt.token))
        .key("software").value(Servr.clip(servr.software, 64))
        .key("plugin").value(servr.version)
        .key("online").value(servr.onlineCount());
    String motd = servr.host.motd();
    if (motd != null && !motd.isEmpty()) json.key("motd").value(Servr.clip(motd, 300));
    int max = servr.host.maxPlayers();
    // A negative count means the host has no answer, so the field is left out.
    if (max >= 0) json.key("max").value(max);
    String host = attempt.sender.joinedAs();
    if (host != null && !host.isEmpty()) json.key("host").value(Servr.clip(host, 255));
    // No bearer token on /start; the server only sees the hash.
    Reply reply = post(base() + "/start", null, json.close().toString());
    if (reply.status != 200) {
      attempt.sender.reply("belbetec.gg didn't answer (" + reply.describe() + "). Try /servr link again in a minute.");
      // Cleared only while still current, so a newer attempt is left running.
      if (current == attempt) current = null;
      return;
    }

    attempt.code = field(reply.body, "code");
    String url = field(reply.body, "url");
    // 600 seconds when the field is absent. The deadline is the current time plus seconds × 1000
    // ms.
    long seconds = number(reply.body, "expiresIn", 600);
    attempt.until = System.currentTimeMillis() + seconds * 1000;

    if (attempt.code == null || url == null) {
      attempt.sender.reply("belbetec.gg sent an answer this plugin doesn't understand. Update servr.jar and try again.");
      return;
    }

    attempt.sender.replyLink("Open ", url, " to link this server to servr.gg.");
    // Whole minutes by integer division: 90 seconds reads as 1 minute.
    attempt.sender.reply("Or go to servr.gg/link and enter " + attempt.code + ". It works for " + (seconds / 60) + " minutes.");
    schedule(attempt);
  }

  private void schedule(final Attempt attempt) {
    servr.reporter().later(new Runnable() {
      public void run() {
        poll(attempt);
      }
    }, POLL_MS);
  }

  private void poll(final Attempt attempt) {
    if (current != attempt) return; // cancelled by a newer attempt

    // The attempt's own deadline. Without it, an expired answer that never arrives would
    // keep polling.
    if (System.currentTimeMillis() > attempt.until) {
      current = null;
      attempt.sender.reply("That link ran out. Run /servr link again for a new one.");
      return;
    }

    // The token goes out as a bearer token only here, after the server has its hash.
    Reply reply = post(base() + "/poll", attempt.token,
        new Json().open().key("code").value(attempt.code).close().toString());
    if (reply.status == 200) {
      String state = field(reply.body, "state");
      if ("linked".equals(state)) {
        current = null;
        String handle = field(reply.body, "handle");
        // From here the server reports with the linked token.
        servr.useToken(attempt.token);
        attempt.sender.reply("Linked" + (handle != null ? " to servr.gg/" + handle : "") + ". It's verified on your page, and reporting now.");
        return;
      }
      if ("expired".equals(state)) {
        current = null;
        attempt.sender.reply("That link ran out. Run /servr link again for a new one.");
        return;
      }
    } else if (reply.status == 401 || reply.status == 422) {
      // A refusal: this attempt can't succeed, so polling stops.
      current = null;
      attempt.sender.reply("belbetec.gg refused the link (" + reply.describe() + "). Run /servr link again.");
      return;
    }

    // Any other answer keeps polling until the deadline: a failed request (-1), another status, or
    // a 200 with an unknown state.
    schedule(attempt);
  }

  /**
   * The link API sits beside the ingest we already post to, on the same host: replace the
   * ingest path, or go to the default when the endpoint is not something we know how to read.
   */
  String base() {
    String endpoint = servr.settings.endpoint;
    String ingest = "/api/ingest/v1";
    // "…/api/ingest/v1" becomes "…/api/link/v1" on the same host.
    if (endpoint.endsWith(ingest)) return endpoint.substring(0, endpoint.length() - ingest.length()) + "/api/link/v1";
    try {
      URL url = new URL(endpoint);
      // Any other endpoint keeps only protocol and host:port, and its path is dropped.
      // MalformedURLException is an IOException.
      return url.getProtocol() + "://" + url.getAuthority() + "/api/link/v1";
    } catch (IOException invalid) {
      return "https://app.belbetec.gg/api/link/v1";
    }
  }

  /** A fresh bearer token: "srv_" and 32 random base-62 characters. */
  static String newToken() {
    StringBuilder out = new StringBuilder("srv_");
    for (int i = 0; i < 32; i++) out.append(BASE62.charAt(RANDOM.nextInt(BASE62.length())));
    return out.toString();
  }

  static String sha256(String text) {
    try {
      // 32 bytes of digest give 64 lowercase hex characters.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible); // every JVM is required to ship SHA-256
    }
  }

  /** Extract one flat string field from a response, or null. A pattern match, not a parser:
   *  escaped quotes inside the value are not handled. */
  static String field(String body, String name) {
    // The name goes into the pattern unescaped, so callers pass plain words only.
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body == null ? "" : body);
    return m.find() ? m.group(1) : null;
  }

  static long number(String body, String name, long fallback) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(body == null ? "" : body);
    return m.find() ? Long.parseLong(m.group(1)) : fallback;
  }

  /** POSTs a JSON body: no redirects, the response body read from the error stream for a
   *  status of 400 or more, and any failure turned into a status of -1 with a description. */
  private Reply post(String url, String token, String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    try {
      HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setUseCaches(false);
      // A 3xx is returned as its own status, which poll neither accepts nor treats as a refusal.
      http.setInstanceFollowRedirects(false);
      http.setConnectTimeout(5000);
      http.setReadTimeout(10000);
      // The length is the UTF-8 byte count, not the character count.
      http.setFixedLengthStreamingMode(bytes.length);
      if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
      http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      http.setRequestProperty("Accept", "application/json");
      http.setRequestProperty("User-Agent", "servr-minecraft/" + servr.version + " (" + servr.software + ")");

      OutputStream out = http.getOutputStream();
      try { out.write(bytes); } finally { out.close(); }

      int status = http.getResponseCode();
      // The error stream may be null; read() returns "" for that.
      return new Reply(status, read(status >= 400 ? http.getErrorStream() : http.getInputStream()), null);
    } catch (IOException offline) {
      return new Reply(-1, "", offline.getClass().getSimpleName() + (offline.getMessage() == null ? "" : ": " + offline.getMessage()));
    } catch (RuntimeException bad) {
      // Anything else the connection throws is reported as a failed request as well.
      return new Reply(-1, "", bad.toString());
    }
  }

  /** Reads a response body, stopping once about 8 KiB have been read. */
  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while (bytes.size() < 8192 && (n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }

  private static final class Attempt {
    final String token;
    final Sender sender;
    /**
     * Written on the background thread and read by later polls.
     */
    volatile String code;
    /**
     * No deadline until begin() sets one from the response.
     */
    volatile long until = Long.MAX_VALUE;
    Attempt(String token, Sender sender) { this.token = token; this.sender = sender; }
  }

  private static final class Reply {
    final int status;
    final String body;
    final String error;
    Reply(int status, String body, String error) { this.status = status; this.body = body; this.error = error; }
    String describe() { return error != null ? error : "HTTP " + status; }
  }
}
