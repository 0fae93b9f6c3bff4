// The console of a stand-in host: the loop that the Bukkit, BungeeCord and Velocity examples in
// this folder share. It reads the words a person types and hands them to the host, which does its
// platform's part. No Minecraft server or proxy runs here; these examples only start the plugin.
package gg.belbetec.minecraft.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public abstract class Console {
  /** Where the plugin's log lines and every reply are printed. */
  protected static final PrintStream OUT = System.out;

  /** The address every player joins by. */
  protected static final String ADDRESS = "play.example.org";

  /** Players made admins with op NAME. */
  private final Set<String> ops = new HashSet<String>();

  /** Runs /servr for a player, or for the console when player is null. */
  protected abstract void command(String player, String[] args);

  protected abstract List<String> complete(String player, String[] args);

  /** A player connects; room null means the first world or backend. */
  protected abstract void join(String name, String room);

  protected abstract void move(String name, String room);

  protected abstract void quit(String name);

  /** Disables the plugin as the host does when it shuts down. */
  protected abstract void stop();

  /** Words one platform alone knows; false for anything it does not. */
  protected boolean other(String[] words) {
    return false;
  }

  protected final boolean isOp(String name) {
    return ops.contains(name);
  }

  /** Reads lines until stop or the end of input, then stops the host and exits. */
  protected static void serve(Console host) throws IOException {
    host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    System.exit(0);
  }

  final void run(BufferedReader in) throws IOException {
    OUT.println("Ready: servr ARGS, as NAME servr ARGS, join NAME [ROOM], move NAME ROOM, quit NAME,"
        + " op NAME, complete [as NAME] ARGS, stop");
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] words = line.trim().split("\\s+");
      if (words[0].equals("stop")) break;
      try {
        if (!words[0].isEmpty() && !handle(words)) OUT.println("Unknown: " + line.trim());
      } catch (RuntimeException e) {
        OUT.println("Failed: " + e);
      }
    }
    stop();
  }

  private boolean handle(String[] w) {
    boolean as = w.length > 2 && w[0].equals("as") && w[2].equals("servr");
    if (w[0].equals("servr") || as) {
      command(as ? w[1] : null, rest(w, as ? 3 : 1));
    } else if (w[0].equals("complete")) {
      as = w.length > 2 && w[1].equals("as");
      String[] args = rest(w, as ? 3 : 1);
      // Nothing typed after /servr still completes, as a client sends "/servr ".
      OUT.println(complete(as ? w[2] : null, args.length == 0 ? new String[] {""} : args));
    } else if (w[0].equals("join") && w.length > 1) {
      join(w[1], w.length > 2 ? w[2] : null);
    } else if (w[0].equals("move") && w.length > 2) {
      move(w[1], w[2]);
    } else if (w[0].equals("quit") && w.length > 1) {
      quit(w[1]);
    } else if (w[0].equals("op") && w.length > 1) {
      ops.add(w[1]);
    } else {
      return other(w);
    }
    return true;
  }

  private static String[] rest(String[] words, int from) {
    return Arrays.copyOfRange(words, Math.min(from, words.length), words.length);
  }

  /** The entry of that name; a name not there is refused with the message. */
  protected static <T> T named(Map<String, T> all, String name, String refusal) {
    T found = all.get(name);
    if (found == null) throw new IllegalArgumentException(refusal);
    return found;
  }

  /** One fixed id per name, made as an offline-mode server makes it. */
  protected static UUID id(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  /** Prints a reply: as it is for the console, marked with the name for a player. */
  protected static void say(String player, String message) {
    OUT.println(player == null ? message : "[to " + player + "] " + message);
  }

  /** A log that prints each line with its level and the prefix. */
  protected static Logger logger(String name, final String prefix) {
    Logger logger = Logger.getLogger(name);
    final SimpleFormatter formatter = new SimpleFormatter();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord record) {
        String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO";
        OUT.println(level + " " + prefix + formatter.formatMessage(record));
      }

      @Override public void flush() {
      }

      @Override public void close() {
      }
    });
    return logger;
  }

  /** A class loader for the plugin's jar (or classes folder), over the host's own API. */
  protected static URLClassLoader open(File jar) throws IOException {
    return new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
  }

  /** A descriptor from the plugin itself, never one the host's own class path holds. */
  protected static InputStream descriptor(URLClassLoader plugin, String name) throws IOException {
    URL url = plugin.findResource(name);
    if (url == null) throw new IOException("no " + name + " in the plugin");
    return url.openStream();
  }

  /** Calls each method of the listener that carries the marker and takes this event's type. */
  protected static void fire(Object listener, Class<? extends Annotation> marker, Object event) {
    for (Method method : listener.getClass().getMethods()) {
      if (!method.isAnnotationPresent(marker) || method.getParameterCount() != 1) continue;
      if (!method.getParameterTypes()[0].isInstance(event)) continue;
      try {
        method.invoke(listener, event);
      } catch (InvocationTargetException e) {
        OUT.println("Failed: " + event.getClass().getSimpleName() + ": " + e.getCause());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
