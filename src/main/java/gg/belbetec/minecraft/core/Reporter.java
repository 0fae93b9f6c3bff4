package gg.belbetec.minecraft.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends the report to servr.gg with the JDK's own {@link HttpURLConnection}.
 *
 * servr.gg answers each report with a body that may carry {@code "next":<s>}
 * and {@code "live":<bool>}. {@code next} is how many seconds to wait before the
 * next report, kept between 5 s and 600 s.
 *
 * The build, POST and retry all happen on a private single-threaded scheduler,
 * so an unreachable or slow servr.gg does not hold up the caller.
 *
 * Join and leave events sit in a buffer until servr.gg has accepted them, so
 * they ride out a failed POST. When servr.gg asks for live updates, a join or
 * leave brings the next report forward to 2 s away. A failed POST is backed
 * off on a lengthening, capped schedule.
 */
final class Reporter {
    // Largest report body sent; names are halved until it fits. See body().
    private static final int MAX_BYTES = 60 * 1024;
    private static final int DEFAULT_INTERVAL = 15;
    private static final int MIN_INTERVAL = 5;
    private static final int MAX_INTERVAL = 600;

    // The longest a failed report waits before trying again, in seconds.
    private static final int MAX_BACKOFF = 300;

    /** Delay before a report brought forward by a join or leave. */
    private static final long DEBOUNCE_MS = 2_000;

    // The most join and leave events buffered toward the next report. Held
    // until the report is accepted so a failed POST does not lose one. Beyond
    // this the oldest are dropped.
    static final int KEEP_EVENTS = 256;

    private static final Pattern NEXT = Pattern.compile("\"next\"\\s*:\\s*(\\d+(?:\\.\\d+)?)");
    // Whether servr.gg wants joins and leaves reported promptly.
    private static final Pattern LIVE = Pattern.compile("\"live\"\\s*:\\s*([A-Za-z]+)");

    private final Servr servr;
    private final ScheduledExecutorService thread;

    private ScheduledFuture<?> pending;
    private long pendingAt;
    private boolean paused;

    // Until when soon() must not bring a report forward, after a failure or a
    // request from servr.gg to wait.
    private long holdUntil;

    // Bumped on relink, so a report already in flight from before it is dropped.
    private int generation;

    // Set by stop(); once set the scheduler has been shut down and nothing
    // more is scheduled.
    private boolean stopped;

    // servr.gg's last answer: whether to report joins and leaves promptly,
    // and whether it has answered at all. Volatile because they are read
    // from other threads.
    private volatile boolean live;
    private volatile boolean answered;
    // seconds between reports, as servr.gg last asked; starts at the default.
    private volatile int interval = DEFAULT_INTERVAL;

    // events taken from servr but not yet accepted by servr.gg; scheduler thread
    private final List<Servr.Event> unsent = new ArrayList<>();

    // --- failure bookkeeping: read and written only on the scheduler thread ---
    private int failures;      // consecutive failed reports
    private int cap = Servr.MAX_LIST; // names per report; halved when a report is too big
    private String problem;    // the last noteworthy condition, to spot a change of cause

    // set on the scheduler thread, read through describeLast();
    // volatile so the value is never torn (a long is not atomic on 32-bit)
    private volatile String lastResult = "none yet";
    private volatile long lastAt;

    Reporter(Servr servr) {
        this.servr = servr;
        this.thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable job) {
                Thread thread = new Thread(job, "servr-reporter");
                // A daemon thread, so this thread alone never keeps the VM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    void start() {
        // With no token nothing is scheduled. relink() starts reporting later.
        if (servr.settings.token.isEmpty()) {
            servr.host.info("Not linked yet. Run /servr link to link this server to servr.gg.");
            return;
        }
        servr.host.info("Reporting to " + servr.settings.endpoint + " as " + servr.software + ".");
        plan(0, true);
    }

    synchronized void stop() {
        stopped = true;
        if (pending != null) {
            // cancel(false) leaves a running report alone. shutdownNow() below is what interrupts
            // it.
            pending.cancel(false);
        }
        // shutdownNow interrupts a report in progress; the VM must be allowed
        // to exit.
        thread.shutdownNow();
    }

    /** Runs a job on the reporter thread after a delay. */
    void later(Runnable job, long delayMs) {
        try {
            thread.schedule(job, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // stopping - the job is dropped
        }
    }

    /** Runs a job on the reporter thread, or right here once it has stopped. */
    void background(Runnable job) {
        try {
            thread.execute(job);
        } catch (RejectedExecutionException stopping) {
            // Runs the job inline, so resets such as relink()'s still happen after the scheduler
            // has been shut down.
            job.run();
        }
    }

    /**
     * Called as people come and go, so with live updates a join or leave is
     * shown without waiting out the interval. Does nothing unless servr.gg
     * asked for live updates, or while a wait is in force.
     */
    synchronized void soon() {
        if (!live || stopped || paused || servr.settings.token.isEmpty()) return;
        if (System.currentTimeMillis() < holdUntil) return;
        // plan() without force only brings a report forward, never pushes one
        // out, so a report already due sooner is left as it is.
        plan(DEBOUNCE_MS, false);
    }

    /**
     * Picks up a fresh token and reports at once. Also ends a pause or a wait.
     */
    synchronized void relink() {
        paused = false;
        holdUntil = 0;
        generation++;
        live = false;
        answered = false;
        // Submitted before plan(0, true), so on the single reporter thread these resets run ahead
        // of the new report and never race with it over unsent or failures.
        background(new Runnable() {
            @Override public void run() {
                // reset the failure tally too - it must not survive a clear
                // or the backoff carries forward from the cleared attempts
                failures = 0;
                unsent.clear();
                problem = null;
            }
        });
        plan(0, true);
    }

    /**
     * (Re)schedules the next report. No-op once stopped, or if one is already
     * due sooner, unless force.
     */
    private synchronized void plan(long delayMs, boolean force) {
        if (stopped) return;
        long at = System.currentTimeMillis() + delayMs;
        // An existing report due at or before the new time wins unless force is set.
        if (!force && pending != null && pendingAt <= at) return;
        if (pending != null) pending.cancel(false);
        pendingAt = at;
        try {
            pending = thread.schedule(new Runnable() {
                @Override public void run() { report(); }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopping) {
            pending = null;
        }
    }

    private void report() {
        // The build is done here too, not just the POST, so whatever goes
        // wrong in it stays on the reporter thread.

        final int generation;
        synchronized (this) {
            // Cleared before the POST, so a plan() call during it starts a fresh schedule, and
            // describeNext() reads null as a report in progress.
            pending = null;
            if (stopped || paused) return;
            generation = this.generation;
        }
        String token = servr.settings.token;
        if (token.isEmpty()) return;

        final byte[] body;
        final Response response;
        try {
            servr.takeEvents(unsent);
            // Shed the oldest rather than grow forever: see KEEP_EVENTS.
            while (unsent.size() > KEEP_EVENTS) unsent.remove(0);
            body = body();
            response = post(token, body);

            // A relink that happened meanwhile has already scheduled its own
            // report, so dropping this one is safe.
            synchronized (this) {
                // Checked after the POST and before handle(), so a stale answer never touches
                // state that relink() has already reset.
                if (generation != this.generation) return;
            }
            handle(response);
        } catch (Throwable bug) {
            // Anything at all must not kill the scheduler thread's run or
            // cost the next report.
            complain("bug", "Could not build a report (" + bug + "). Trying again in "
                + interval + " s.");
            // pending was cleared when this run began, so this plans the retry unless soon() has
            // already planned something nearer.
            plan(interval * 1000L, false);
        }
    }

    /**
     * Builds the report, halving the names in it until it fits in MAX_BYTES
     * or none are left.
     */
    private byte[] body() {
        // names runs cap, cap/2 and so on down to 0, e.g. 500, 250, 125, 62, 31, 15, 7, 3, 1, 0.
        // At 0 the body is returned even if it is still over MAX_BYTES.
        for (int names = cap; true; names /= 2) {
            byte[] body = servr.report(unsent, names).getBytes(StandardCharsets.UTF_8);
            if (body.length <= MAX_BYTES || names == 0) return body;
        }
    }

    private void handle(Response response) {
        long now = System.currentTimeMillis();
        lastAt = now;
        int status = response.status;

        if (status >= 200 && status < 300) {
            // Out-of-range answers are pulled into 5..600 s, e.g. next 2 gives 5 s and next 900
            // gives 600 s.
            interval = clamp(next(response.body), MIN_INTERVAL, MAX_INTERVAL);
            live = live(response.body);
            answered = true;
            failures = 0;
            unsent.clear();              // accepted: these events have gone
            if (problem != null) {
                servr.host.info("Reporting to servr.gg again.");
                problem = null;
            }
            lastResult = "accepted";
            // Not forced, so a nearer report already planned by soon() stays in place.
            plan(interval * 1000L, false);
            return;
        }

        if (status == 401) {
            unsent.clear();
            servr.forgetEvents();
            synchronized (this) {
                // Only relink() clears paused. Until then soon() and report() both return early.
                paused = true;
                live = false;
                answered = false;
                if (pending != null) pending.cancel(false);
                pending = null;
            }
            complain("401", "Token not recognised - run /servr link <token> with the "
                + "token from this server's page on servr.gg. Nothing more is sent until then.");
            lastResult = "refused, token not recognised (401)";
            return;
        }

        if (status == 413) {
            // Should not happen after the shrink: take less next time.
            unsent.clear();
            // Halves every later report, e.g. 500 names to 250. It never goes below 1 name.
            cap = Math.max(1, cap / 2);
            complain("413", "belbetec.gg found the report too big (413); sending fewer "
                + "names from now on.");
            lastResult = "refused as too big (413)";
            plan(interval * 1000L, false);
            return;
        }

        if (status == 422) {
            // Nothing to retry - resending the same body gets the same refusal.
            unsent.clear();
            complain("422", "belbetec.gg did not understand the report (422"
                + detail(response.body) + "). Carrying on; this is only logged once.");
            lastResult = "not understood (422)";
            plan(interval * 1000L, false);
            return;
        }

        if (status == 429) {
            // servr.gg asked us to slow down; wait exactly that long, no sooner.
            long wait = retryAfter(response.retryAfter, now);
            // Keeps soon() from bringing a report inside the wait servr.gg asked for.
            hold(now + wait * 1000L);
            complain("429", "belbetec.gg asked for fewer reports (429). Waiting "
                + wait + " s, as it asked.");
            lastResult = "asked to wait " + wait + " s (429)";
            // Forced for the same reason: a report due sooner than the wait servr.gg asked for
            // must be pushed out.
            plan(wait * 1000L, true);
            return;
        }

        // Anything else - no connection, a 5xx, or something unexpected. Back
        // off on a lengthening, capped schedule; the events are kept for the
        // retry.
        failures++;
        // The shift doubles the interval for each failure in a row, capped at 6 doublings so the
        // long cannot overflow. At 15 s, failures 1 to 4 wait 30, 60, 120 and 240 s, and from the
        // fifth on 300 s.
        long wait = Math.min(MAX_BACKOFF, (long) interval << Math.min(failures, 6));
        hold(now + wait * 1000L);
        String why = status < 0 ? response.error : "HTTP " + status;
        complain("error", "Could not report to servr.gg (" + why + "). Trying again in "
            + wait + " s, then less often, up to every 5 minutes. Quiet until it works again.");
        lastResult = "failed, " + why;
        // Forced, so the backoff replaces any nearer report, and hold() above stops soon() from
        // pulling it forward again.
        plan(wait * 1000L, true);
    }

    private synchronized void hold(long until) {
        holdUntil = until;
    }

    /**
     * Warns once per cause, not every time, so repeated failures do not flood
     * the log.
     */
    private void complain(String kind, String message) {
        // The same kind twice in a row logs once. A success or a relink sets problem to null, so
        // the next failure warns again.
        if (kind.equals(problem)) return;  // still the same problem
        problem = kind;
        servr.host.warn(message);
    }

    /** The last report's outcome and how long ago it was. */
    String describeLast() {
        long at = lastAt;
        return at == 0 ? "none yet" : lastResult + ", " + duration(System.currentTimeMillis() - at) + " ago.";
    }

    /** How often updates go out, as servr.gg last asked. */
    String describeUpdates() {
        if (!answered) return "Updates: not known until servr.gg answers a report.";
        String every = duration(interval * 1000L);
        if (live) return "Updates: live - joins and leaves within 2 s, everything every " + every + ".";
        return "Updates: every " + every + ", joins and leaves included.";
    }

    /** When the next report goes out. */
    synchronized String describeNext() {
        if (servr.settings.token.isEmpty()) return "Nothing is sent until the server is linked.";
        if (paused) return "Paused until /servr link is run with a token servr.gg recognises.";
        // report() clears pending as it starts, so null here means a report is running.
        if (pending == null) return "A report is being sent now.";
        return "Next report in " + duration(Math.max(0, pendingAt - System.currentTimeMillis())) + ".";
    }

    private static String duration(long ms) {
        long seconds = ms / 1000;
        // Whole units, truncated: 119999 ms shows "119 s", 120000 ms "2 min" and 7200000 ms "2 h".
        if (seconds < 120) return seconds + " s";
        if (seconds < 3600 * 2) return (seconds / 60) + " min";
        return (seconds / 3600) + " h";
    }

    private Response post(String token, byte[] body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(servr.settings.endpoint).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setUseCaches(false);
            // Not followed, so the token is never sent anywhere else.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(5_000);
            http.setReadTimeout(10_000);
            // The body size is known, so send it with a Content-Length
            // instead of chunked.
            http.setFixedLengthStreamingMode(body.length);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setRequestProperty("Accept", "application/json");
            // Stated, not left to the default of whichever JVM is running.
            http.setRequestProperty("User-Agent", "servr-minecraft/" + servr.version
                + " (" + servr.software + ")");

            OutputStream out = http.getOutputStream();
            try { out.write(body); } finally { out.close(); }

            int status = http.getResponseCode();
            // getInputStream() throws for an error status, so those bodies come from
            // getErrorStream(), which may be null. read() turns null into "".
            String reply = read(status >= 400 ? http.getErrorStream() : http.getInputStream());
            return new Response(status, reply, http.getHeaderField("Retry-After"), null);
        } catch (IOException e) {
            // -1 marks that no HTTP exchange took place. handle() then reports error instead of a
            // status.
            return new Response(-1, "", null,
                e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        } catch (RuntimeException e) {
            // Covers failures outside IOException, such as an endpoint URL that is not HTTP
            // failing the cast above. Status -1 sends handle() to the generic failure path.
            return new Response(-1, "", null, e.toString());
        }
    }

    /** Reads about the first 8 KB of a reply we only need to recognise. */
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

    // servr.gg's "next" is seconds; default 15 if it is absent or unreadable.
    static int next(String reply) {
        Matcher m = NEXT.matcher(reply == null ? "" : reply);
        // Fractions are rounded, e.g. "7.5" gives 8. A negative number does not match the pattern
        // and falls back to the default.
        return m.find() ? (int) Math.round(Double.parseDouble(m.group(1))) : DEFAULT_INTERVAL;
    }

    // Absent or not true reads as ordinary reporting.
    static boolean live(String reply) {
        Matcher m = LIVE.matcher(reply == null ? "" : reply);
        // Only the exact lowercase word true counts. "True" or "1" read as false.
        return m.find() && m.group(1).equals("true");
    }

    /**
     * Seconds to wait, clamped to 1 s .. 1 h.
     *
     * Handles both forms of the header: a number of seconds, and an HTTP-date.
     * Absent or unreadable, wait a minute.
     */
    static long retryAfter(String header, long now) {
        long seconds = 60;
        if (header != null) {
            String value = header.trim();
            try {
                seconds = Long.parseLong(value);
            } catch (NumberFormatException notSeconds) {
                try {
                    long at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                    // Rounds the remaining milliseconds up to whole seconds, so a date 1 ms away
                    // gives 1 s. A date already past gives zero or less, which the clamp below
                    // turns into 1 s.
                    seconds = (at - now + 999) / 1000;
                } catch (RuntimeException unusable) {
                    // neither form: keep the default
                }
            }
        }
        // For example, "7200" gives 3600 s, and "0" or a negative number gives 1 s.
        return Math.max(1, Math.min(3600, seconds));
    }

    /** A 422's body is servr.gg's account of what it would not accept; worth saying once. */
    private static String detail(String reply) {
        String text = reply == null ? "" : reply.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return "";
        // A long body is cut to 200 characters followed by "...".
        return ": " + (text.length() > 200 ? text.substring(0, 200) + "..." : text);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** One attempt's outcome. */
    private static final class Response {
        final int status;          // HTTP status; -1 = no HTTP exchange
        final String body;
        final String retryAfter;   // raw header, seconds or date
        final String error;        // what went wrong, for a transport failure

        Response(int status, String body, String retryAfter, String error) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
            this.error = error;
        }
    }
}
