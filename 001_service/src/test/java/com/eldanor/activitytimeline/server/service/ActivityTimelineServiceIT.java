/*
 * Runs the packaged service jar in a child JVM and checks it over HTTP and on disk. start builds
 * the command line, merges the child's output into a per-port file and polls today's out-log until
 * the init line appears, while send returns only status codes. The first test checks the health
 * path, the unpacked WAR, the log settings and files, the released lock and a clean launcher log,
 * then stops the JVM through the control port. The second runs twice in one folder, the second
 * time with skip-war-unpack.
 */
package com.eldanor.activitytimeline.server.service;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Starts the packaged ActivityTimelineService.jar as a child JVM, as the plugin does. */
class ActivityTimelineServiceIT {

  /**
   * Shared by every test; send sets the timeout on each request instead of on the client.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @TempDir
  Path tmp;

  /**
   * Every child JVM goes here right after it starts, so killLeftovers ends it even when an
   * assertion fails before the stop request.
   */
  private final List<Process> started = new ArrayList<>();

  @AfterEach
  void killLeftovers() {
    started.forEach(Process::destroyForcibly);
  }

  @Test
  void servesTheWarAndStopsThroughTheControlEndpoint() throws Exception {
    // Both ports come from freePort, which asks the OS for an unused port and closes it again
    // before the child binds it.
    int port = freePort();
    int controlPort = freePort();
    Process process = start(port, controlPort, "");
    String health = "http://localhost:" + port + "/plugins/servlet/activitytimelineproxy/health/check";

    assertEquals(200, send(HttpRequest.newBuilder(URI.create(health)).method("HEAD", HttpRequest.BodyPublishers.noBody())));
    assertEquals(200, send(HttpRequest.newBuilder(URI.create(health))));
    Path dataFolder = tmp.resolve("base/at-data-demo");
    assertTrue(Files.isRegularFile(dataFolder.resolve("ActivityTimeline.war")));
    // Built with the platform separator; the check below compares it with backslashes turned into
    // slashes plus a trailing slash, e.g. C:\t\shared\logs must appear as C:/t/shared/logs/.
    String sharedLogs = tmp.resolve("shared").toString() + File.separator + "logs";
    assertTrue(Files.readString(dataFolder.resolve("configuration.properties"))
        .contains("activitytimeline.log.location=" + sharedLogs.replace("\\", "/") + "/"));
    String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    assertTrue(Files.exists(Path.of(sharedLogs, "at-data-demo-logger-out-" + day + ".log")));
    assertTrue(Files.exists(Path.of(sharedLogs, "at-data-demo-logger-err-" + day + ".log")));
    assertFalse(Files.exists(tmp.resolve("shared/starting.lock")));
    assertFalse(Files.readString(tmp.resolve("launcher-" + port + ".out")).contains("SEVERE"), "Tomcat started the web application cleanly");

    assertEquals(200, send(HttpRequest.newBuilder(URI.create("http://localhost:" + controlPort + "/stop-activitytimeline"))));
    assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the service JVM ends after the stop request");
  }

  @Test
  void keepsAnExistingWarAndServesTheExplodedFolderWhenAskedToSkipUnpacking() throws Exception {
    int controlPort = freePort();
    start(freePort(), controlPort, "");
    send(HttpRequest.newBuilder(URI.create("http://localhost:" + controlPort + "/stop-activitytimeline")));
    // The wait result is not checked here; the second start only needs the first run's WAR left on
    // disk.
    started.get(0).waitFor(20, TimeUnit.SECONDS);
    Path war = tmp.resolve("base/at-data-demo/ActivityTimeline.war");
    // Overwrites the WAR with plain text; the last assertion shows the second run left this file
    // as it was.
    Files.writeString(war, "not a war");

    int port = freePort();
    start(port, freePort(), "skip-war-unpack");

    assertEquals(200, send(HttpRequest.newBuilder(URI.create(
        "http://localhost:" + port + "/plugins/servlet/activitytimelineproxy/health/check"))));
    assertEquals("not a war", Files.readString(war));
  }

  /** Starts the jar and waits until its log says that initialization (the starting lock released last) is complete. */
  private Process start(int port, int controlPort, String flags) throws Exception {
    Files.createDirectories(tmp.resolve("base/at-data-demo"));
    Files.createDirectories(tmp.resolve("shared"));
    Path outLog = tmp.resolve("shared/logs/at-data-demo-logger-out-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
    // Removing the old out-log matters on a second start in the same folder: otherwise the loop
    // below would find the first run's init line and return at once.
    Files.deleteIfExists(outLog);
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
        new File("target/ActivityTimelineService.jar").getAbsolutePath(),
        String.valueOf(port), String.valueOf(controlPort), "/",
        tmp.resolve("base").toString(), tmp.resolve("shared").toString(), "at-data-demo"));
    if (!flags.isEmpty()) {
      command.add(flags);
    }
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(tmp.resolve("launcher-" + port + ".out").toFile()).start();
    started.add(process);
    // Polls every 200 ms for up to 60 seconds and fails early if the child exits before logging
    // that line.
    long deadline = System.currentTimeMillis() + 60_000;
    while (!Files.exists(outLog) || !Files.readString(outLog).contains("[AT] Initialization complete")) {
      assertTrue(System.currentTimeMillis() < deadline && process.isAlive(), "service did not start");
      Thread.sleep(200);
    }
    return process;
  }

  private static int send(HttpRequest.Builder request) throws Exception {
    return HTTP.send(request.timeout(java.time.Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
