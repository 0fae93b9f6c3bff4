package gg.belbetec.minecraft;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

/** A host example from stubs/ in a JVM of its own, loading target/servr.jar as its host would. */
public final class HostProcess implements AutoCloseable {
  private final Process process;
  private final StringBuffer out = new StringBuffer();
  private final PrintWriter in;

  public HostProcess(String host, Path work) throws IOException {
    // The test's class path less the plugin's own classes, which must come from the jar.
    String path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> !entry.endsWith("classes")).collect(Collectors.joining(File.pathSeparator));
    process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", path,
        "gg.belbetec.minecraft.stubs." + host, "target/servr.jar", work.toString()).redirectErrorStream(true).start();
    in = new PrintWriter(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try (BufferedReader lines = process.inputReader()) {
        lines.lines().forEach(line -> out.append(line).append('\n'));
      } catch (IOException ended) {
        // the host has gone
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  public HostProcess send(String... lines) {
    for (String line : lines) in.println(line);
    return this;
  }

  /** Waits for the text in what the host printed, and returns all it printed so far. */
  public String await(String text) {
    return Fake.until(() -> out.indexOf(text) >= 0 ? out.toString() : null, "'" + text + "' in:\n" + out);
  }

  /** Types stop; the host must disable the plugin and exit by itself. */
  public void stop() throws InterruptedException {
    send("stop");
    assertTrue(process.waitFor(20, SECONDS), "still running:\n" + out);
    assertEquals(0, process.exitValue(), out::toString);
  }

  @Override
  public void close() {
    process.destroyForcibly();
  }
}
