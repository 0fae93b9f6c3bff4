package gg.belbetec.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The whole plugin, written against {@link Host} so that every platform runs the same code.
 */
public final class Servr {

    static final String PLUGIN = "servr-minecraft";

    /** Most people listed in one bundle. */
    static final int MAX_LIST = 500;

    /** Most rooms in one bundle. */
    static final int MAX_ROOMS = 100;

    /** Most members in one room: the worst case, so a full room is always accepted. */
    static final int MAX_MEMBERS = MAX_LIST;

    /** Most events in one bundle. */
    static final int MAX_EVENTS = 200;

    /** Longest name we send. */
    static final int MAX_NAME = 64;

    /** Longest message of the day. */
    static final int MAX_MOTD = 500;

    /** Longest software or plugin label. */
    static final int MAX_LABEL = 120;

    /** Largest max-players value that is sent; anything outside is sent as none. */
    static final int MAX_LIMIT = 1_000_000;

    /**
     * "srv_" followed by 16 to 128 ASCII letters or digits, matched against the whole argument.
     */
    private static final Pattern TOKEN = Pattern.compile("srv_[A-Za-z0-9]{16,128}");

    /** A bare section sign followed by a code: what legacy-serialised text carries in it. */
    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    /** Colour codes typed with an ampersand instead of a section sign. */
    private static final Pattern AMPERSAND_CODES = Pattern.compile("(?i)&([0-9A-FK-ORX])");

    /**
     * Case-insensitive, so "alex" and "Alex" sort together. Its order also decides who is cut at
     * the list limit.
     */
    private static final Comparator<Online> BY_NAME = new Comparator<Online>() {
        @Override
        public int compare(Online a, Online b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    final Host host;
    final String version;
    final String software;
    final Settings settings;

    private final File hiddenFile;
    private final Reporter reporter;
    private final Linker linker;

    /** Everyone online. */
    private final Map<UUID, Online> online = new ConcurrentHashMap<UUID, Online>();

    /** Players who ran /servr hide, and the name they had. */
    private final Map<UUID, String> hidden = new ConcurrentHashMap<UUID, String>();

    private final BlockingQueue<Event> events = new ArrayBlockingQueue<Event>(Reporter.KEEP_EVENTS);

    /**
     * A hidden list we could not read. Once we do not know who hid, nobody can be named: showing
     * the wrong people is exactly the mistake /servr hide exists to prevent.
     */
    private volatile boolean hiddenUnknown;

    private volatile boolean hiddenChanged;

    /** A token waiting to be written to config.yml. */
    private volatile String tokenToSave;

    private final Runnable saver = new Runnable() {
        @Override
        public void run() {
            save();
        }
    };

    public Servr(Host host, File folder, String version) {
        this.host = host;
        this.version = version;
        this.software = host.software();
        this.settings = new Settings(folder);
        this.hiddenFile = new File(folder, "hidden.txt");
        this.reporter = new Reporter(this);
        this.linker = new Linker(this);
    }

    Reporter reporter() {
        return reporter;
    }

    int onlineCount() {
        return online.size();
    }

    public void start() {
        try {
            settings.load();
        } catch (IOException e) {
            /* Without a readable config.yml, do not send at all until it can be read. */
            settings.token = "";
            host.warn("Could not read config.yml (" + e.getMessage() + "), so nothing is sent"
                    + " until it can be.");
        }

        loadHidden();
        reporter.start();
    }

    public void stop() {
        reporter.stop();
        save();
    }

    /* ---------- persistence ---------- */

    /**
     * Write out a pending token and a changed hidden list.
     *
     * <p>A failure keeps the value queued and warns, so the next call tries again.
     */
    synchronized void save() {
        String token = tokenToSave;

        if (token != null) {
            // Cleared before the write, not after, so a token queued during the write stays
            // pending for the next call instead of being wiped.
            tokenToSave = null;

            try {
                settings.saveToken(token);
            } catch (IOException e) {
                // Put the token back only if nothing newer arrived while writing; a token queued
                // by useToken during the failed write takes priority over the old one.
                if (tokenToSave == null) tokenToSave = token;
                /* An interrupted thread is shutting down; stay quiet then. */
                if (!Thread.currentThread().isInterrupted()) {
                    host.warn("Could not save the token to config.yml (" + e.getMessage()
                            + "). It works until the server restarts.");
                }
            }
        }

        if (hiddenChanged) {
            // Cleared before writing for the same reason: a hide or show during the write sets it
            // again, and the next call saves it.
            hiddenChanged = false;

            try {
                writeHidden();
            } catch (IOException e) {
                hiddenChanged = true;
                if (!Thread.currentThread().isInterrupted()) {
                    host.warn("Could not save hidden.txt (" + e.getMessage() + "). Trying again"
                            + " at the next change or at shutdown.");
                }
            }
        }
    }

    /* ---------- listener events ---------- */

    public void joined(Object session, UUID id, String name, String room) {
        // Replaces any earlier entry for this id, which makes the old session's later leave a
        // no-op.
        online.put(id, new Online(session, id, name, room));
        event("join", id, name);
    }

    /**
     * Like joined, but queues no join event.
     */
    public void seed(Object session, UUID id, String name, String room) {
        online.put(id, new Online(session, id, name, room));
    }

    /** A world change. Only reported when the room actually differs. */
    public void moved(Object session, UUID id, String room) {
        Online player = online.get(id);

        // Sessions are compared by reference, so a late world change from an older session of the
        // same player is ignored.
        if (player == null || player.session != session) return;
        if (same(player.room, room)) return;

        player.room = room;
        reporter.soon();
    }

    public void left(Object session, UUID id) {
        Online player = online.get(id);
        if (player == null || player.session != session) return;

        // Removes only if the map still holds this exact Online. A rejoin that replaced the entry
        // keeps it, and no leave event is queued.
        if (!online.remove(id, player)) return; // already gone, or replaced by a newer session

        event("leave", id, player.name);
    }

    private void event(String type, UUID id, String name) {
        Event event = new Event(type, id, name, System.currentTimeMillis());

        while (!events.offer(event)) events.poll(); // discard the oldest, keep the newest

        reporter.soon();
    }

    /* ---------- building a report ---------- */

    void takeEvents(List<Event> into) {
        events.drainTo(into);
    }

    void forgetEvents() {
        events.clear();
    }

    /**
     * The current state as a JSON bundle. Lists are bounded by both our own limits and the given
     * cap.
     */
    String report(List<Event> pending, int cap) {
        // Names, rooms and events are all left out when show-players is off or hidden.txt could
        // not be read. The online count is still sent.
        boolean names = settings.showPlayers && !hiddenUnknown;

        List<Online> listed = new ArrayList<Online>();

        if (names) {
            for (Online player : online.values()) {
                if (hidden.containsKey(player.id)) continue;
                if (name(player.name) == null) continue; // nothing usable to show

                listed.add(player);
            }

            Collections.sort(listed, BY_NAME);

            // Listed is at most min(cap, 500) after sorting, so the cut drops names late in
            // alphabetical order.
            int most = Math.min(cap, MAX_LIST);
            if (listed.size() > most) listed = listed.subList(0, most);
        }

        Json json = new Json().open()
                .key("v").value(1L)
                .key("platform").value("minecraft")
                .key("software").value(clip(software, MAX_LABEL))
                .key("plugin").value(clip(PLUGIN + " " + version, MAX_LABEL));

        String motd = host.motd();
        if (motd != null) json.key("motd").value(clip(motd, MAX_MOTD));

        int max = host.maxPlayers();
        json.key("players").open()
                .key("online").value(online.size())
                .key("max");

        // Negative or over a million is sent as none, not as a number.
        if (max >= 0 && max <= MAX_LIMIT) json.value(max); else json.none();

        if (names) {
            json.key("list").openList();
            for (Online player : listed) {
                json.open()
                        .key("name").value(name(player.name))
                        .key("id").value(player.id.toString())
                .close();
            }
            json.closeList();
        }

        json.close(); // players

        if (names) {
            /*
             * Members come only from who is actually shown. Every configured room is there even
             * when empty.
             */
            json.key("rooms").openList();
            for (String room : rooms(listed)) {
                json.open()
                        .key("id").value(room)
                        .key("name").value(room)
                        .key("members").openList();

                int members = 0;
                for (Online player : listed) {
                    // Listed never holds more than MAX_LIST, so this bound is never the one that
                    // stops a room.
                    if (members >= MAX_MEMBERS) break;
                    // Rooms are keyed by their bounded name, so the player's room is bounded the
                    // same way before comparing.
                    if (!room.equals(name(player.room))) continue;

                    json.open().key("name").value(name(player.name)).close();
                    members++;
                }

                json.closeList().close();
            }
            json.closeList();

            /* Events for anyone hidden, or with no usable name, never leave the server. */
            List<Event> events = new ArrayList<Event>();
            for (Event event : pending) {
                if (hidden.containsKey(event.id)) continue;
                if (name(event.name) == null) continue;
                events.add(event);
            }

            int most = Math.min(cap, MAX_EVENTS);
            // Keeps the newest. With 250 usable events and a cap of 300, entries 50 to 249 are
            // sent.
            if (events.size() > most) events = events.subList(events.size() - most, events.size());
            json.key("events").openList();
            for (Event event : events) {
                json.open()
                        .key("type").value(event.type)
                        .key("name").value(name(event.name))
                        .key("id").value(event.id.toString())
                        .key("at").value(event.at)
                .close();
            }
            json.closeList();
        }

        Double tps = host.tps();
        if (tps != null) json.key("tps").value(tps.doubleValue());

        json.key("at").value(System.currentTimeMillis());

        return json.close().toString();
    }

    private List<String> rooms(List<Online> listed) {
        List<String> all = new ArrayList<String>();

        // Configured rooms come first, then rooms only players are in. Blank names and duplicates
        // are skipped.
        for (String room : host.rooms()) addRoom(all, name(room));
        for (Online player : listed) addRoom(all, name(player.room));

        if (all.size() <= MAX_ROOMS) return all;

        /* Too many to send. Keep the ones people are in before the ones nobody is. */
        Set<String> keep = new HashSet<String>();

        // Rooms with a listed player win places first, up to MAX_ROOMS.
        for (Online player : listed) {
            String room = name(player.room);
            if (room != null && keep.size() < MAX_ROOMS) keep.add(room);
        }

        for (String room : all) {
            // The remaining places go to empty rooms in list order. For example, 130 rooms with 10
            // occupied keeps those 10 plus the first 90 others.
            if (keep.size() < MAX_ROOMS) keep.add(room);
        }

        List<String> kept = new ArrayList<String>();
        // Output keeps the order of all, not the order places were won.
        for (String room : all) if (keep.contains(room)) kept.add(room);

        return kept;
    }

    private static void addRoom(List<String> rooms, String room) {
        if (room == null || rooms.contains(room)) return;

        rooms.add(room);
    }

    /** Bound a name. Null when it is missing or blank. */
    static String name(String raw) {
        if (raw == null) return null;

        // Blank means whitespace only. Otherwise the untrimmed text is bounded to 64 chars.
        return raw.trim().isEmpty() ? null : clip(raw, MAX_NAME);
    }

    static String clip(String text, int max) {
        if (text.length() <= max) return text;

        int end = max;
        /* Never split a surrogate pair. */
        if (Character.isHighSurrogate(text.charAt(end - 1))) end--;

        return text.substring(0, end);
    }

    /* ---------- commands ---------- */

    public void command(Sender sender, String[] args) {
        // No argument gives the empty string, which falls through to help.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("link") || sub.equals("status")) {
            if (!sender.isAdmin()) {
                sender.reply("You don't have permission to do that (servr.admin).");
                return;
            }

            if (sub.equals("link")) link(sender, args);
            else status(sender);
        } else if (sub.equals("hide") || sub.equals("show")) {
            visibility(sender, sub.equals("hide"));
        } else {
            help(sender);
        }
    }

    public List<String> complete(Sender sender, String[] args) {
        List<String> matches = new ArrayList<String>();
        // Only the first argument is completed. Tokens are never suggested.
        if (args.length != 1) return matches;

        List<String> options = new ArrayList<String>();

        if (sender.isAdmin()) {
            options.add("link");
            options.add("status");
        }

        if (sender.player() != null) {
            options.add("hide");
            options.add("show");
        }

        String typed = args[0].toLowerCase(Locale.ROOT);

        for (String option : options) {
            if (option.startsWith(typed)) matches.add(option);
        }

        return matches;
    }

    private void link(Sender sender, String[] args) {
        if (args.length < 2) {
            linker.start(sender);
            return;
        }

        if (!TOKEN.matcher(args[1]).matches()) {
            sender.reply("That isn't a servr token. Run /servr link on its own and it gives"
                    + " you a link to open instead.");
            return;
        }

        useToken(args[1]);
        sender.reply("Linked. The first report is on its way; /servr status shows how it went.");

        if (sender.player() != null) {
            sender.reply("Next time, link from the console: commands typed in game are written"
                    + " to the server log, token and all.");
        }
    }

    /** Take a new token, save it in the background and report with it. */
    void useToken(String token) {
        settings.token = token;
        // Cleared before the new token is used, so nothing gathered under an earlier link is sent
        // with this one.
        forgetEvents(); // events queued before this link are not sent

        tokenToSave = token;
        reporter.background(saver);
        reporter.relink();
        host.info("Linked to servr.gg. Sending the first report now.");
    }

    private void status(Sender sender) {
        String token = settings.token;

        if (token.isEmpty()) {
            sender.reply("Not linked. Run /servr link to link this server to servr.gg.");
        } else {
            // Only the first 8 chars are shown, which is "srv_" plus four.
            sender.reply("Linked (" + token.substring(0, Math.min(8, token.length())) + "...),"
                    + " reporting to " + settings.endpoint);
        }

        sender.reply("Last report: " + reporter.describeLast());
        sender.reply(reporter.describeUpdates());
        sender.reply(reporter.describeNext());

        int hiddenOnline = 0;
        for (UUID id : online.keySet()) if (hidden.containsKey(id)) hiddenOnline++;

        sender.reply("Players: " + online.size() + " online, "
                + (settings.showPlayers ? hiddenOnline + " of them hidden." : "names not sent"
                + " (show-players: false)."));
    }

    private void visibility(Sender sender, boolean hide) {
        UUID id = sender.player();

        if (id == null) {
            sender.reply("Only a player can run this: it hides the player who runs it.");
            return;
        }

        if (!sender.mayHide()) {
            sender.reply("You don't have permission to do that (servr.hide).");
            return;
        }

        boolean changed;

        if (hide) {
            Online player = online.get(id);
            // True only for a new entry. Hiding again updates the stored name in memory but does
            // not mark the file changed. A player not online is stored with an empty name.
            changed = hidden.put(id, player != null ? player.name : "") == null;
        } else {
            changed = hidden.remove(id) != null;
        }

        if (changed) {
            hiddenChanged = true;
            reporter.background(saver);
            reporter.soon();
        }

        sender.reply(hide
                ? "Hidden. servr.gg no longer gets your name from this server (you still count"
                        + " in the number online). /servr show undoes it."
                : "Shown. Your name is on this server's servr.gg page again.");
    }

    private void help(Sender sender) {
        if (sender.isAdmin()) {
            sender.reply("/servr link - link this server to servr.gg: it gives you a link to open");
            sender.reply("/servr status - whether it is linked, and how the last report went");
        }

        if (sender.player() != null) {
            sender.reply("/servr hide - keep your name off servr.gg");
            sender.reply("/servr show - show your name again");
        }

        // Someone with neither permission nor a player still gets a reply.
        if (!sender.isAdmin() && sender.player() == null) {
            sender.reply("servr " + version);
        }
    }

    /* ---------- hidden.txt, one id per line ---------- */

    private void loadHidden() {
        if (!hiddenFile.exists()) return;

        try {
            for (String line : Files.readAllLines(hiddenFile.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                // Splits at the first run of whitespace only, so the name after the id may itself
                // contain spaces.
                String[] parts = line.split("\\s+", 2);

                try {
                    // Lines whose first word is not a UUID are skipped. A missing file means
                    // nobody hid, while an unreadable one stops all names.
                    hidden.put(UUID.fromString(parts[0]), parts.length > 1 ? parts[1] : "");
                } catch (IllegalArgumentException ignored) {
                    // Skip lines that do not start with a player id.
                }
            }
        } catch (IOException e) {
            hiddenUnknown = true;
            host.warn("Could not read hidden.txt (" + e.getMessage() + "). No names are sent"
                    + " until it can be read, so nobody who hid is shown by mistake.");
        }
    }

    private void writeHidden() throws IOException {
        // Who is in a file we could not read is unknown, so writing the map alone would drop them.
        if (hiddenUnknown) throw new IOException("it could not be read, so it is left as it is");

        List<String> lines = new ArrayList<String>();

        for (Map.Entry<UUID, String> entry : hidden.entrySet()) {
            // Trimmed so an entry hidden while offline, with an empty name, is written as the bare
            // id.
            lines.add((entry.getKey() + " " + entry.getValue()).trim());
        }

        // Sorted before the header is inserted, so the two comment lines always stay on top.
        Collections.sort(lines);

        lines.add(0, "# Players who ran /servr hide. Their names are never sent to servr.gg.");
        lines.add(1, "# One player id per line, then the name they had. Delete a line to show"
                + " that player again.");

        Settings.write(hiddenFile, lines);
    }

    /**
     * The server address from a join, lower-cased and bounded. Local addresses give null.
     */
    public static String joinAddress(String raw) {
        if (raw == null) return null;

        /* Anything after a NUL is extra data appended to the address. */
        String host = raw.split("\0", 2)[0].trim().toLowerCase(Locale.ROOT);
        String port = "";

        int colon = host.lastIndexOf(':');

        // Splits only at a colon after any closing bracket, so "[::1]:25566" gives port ":25566"
        // and a bare "[::1]" is not split.
        if (colon > 0 && host.indexOf(']') < colon) {
            port = host.substring(colon);
            host = host.substring(0, colon);
        }

        // A fully qualified name's trailing dot is dropped: "Mc.Example.org.:25565" becomes
        // "mc.example.org".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);

        /* 25565 is the default port, so it is left off. */
        if (port.equals(":25565")) port = "";

        // Checked after the port is removed, so "localhost:25566" is also null.
        if (host.isEmpty()
                || host.equals("localhost")
                || host.startsWith("127.")
                || host.equals("0.0.0.0")) {
            return null;
        }

        return clip(host + port, 255);
    }

    /** Strip legacy colour codes, for a server that keeps them as text. */
    public static String plain(String legacy) {
        return legacy == null ? null : CODES.matcher(legacy).replaceAll("").trim();
    }

    /** Same, but for text where ampersands are used as colour codes. */
    public static String plainFromAmpersand(String legacy) {
        return legacy == null ? null : plain(AMPERSAND_CODES.matcher(legacy).replaceAll("\u00A7$1"));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /* ---------- state ---------- */

    static final class Online {

        final Object session;
        final UUID id;
        final String name;
        /**
         * Volatile because world changes write it while a report reads it on another thread.
         */
        volatile String room;

        Online(Object session, UUID id, String name, String room) {
            this.session = session;
            this.id = id;
            this.name = name;
            this.room = room;
        }
    }

    static final class Event {

        final String type;
        final UUID id;
        final String name;
        final long at;

        Event(String type, UUID id, String name, long at) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.at = at;
        }
    }
}
