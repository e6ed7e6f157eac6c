/*
 * Runs a small HTTP endpoint that lets a process on the same machine shut down the embedded Tomcat
 * and then the whole JVM. A request to the stop path from a loopback address stops Tomcat through
 * ActivityTimelineService, answers 200, closes this server and calls exit. A request from any
 * other address gets 400 with a one-space body. The server lives in a static field, so stopping
 * has an effect only after a successful start.
 */
package com.eldanor.activitytimeline.server.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTimelineControlServer {

  /**
   * Stays null until HttpServer.create succeeds, so a stop before start, or after a failed bind,
   * does nothing.
   */
  private static HttpServer tomcatControlServer = null;

  static void startTomcatControlServer(int portForTomcatControlServer) {
    try {
      // A backlog of 0 lets the system choose the queue length for pending connections.
      tomcatControlServer = HttpServer.create(new InetSocketAddress(portForTomcatControlServer), 0);
      tomcatControlServer.createContext("/stop-activitytimeline", ActivityTimelineControlServer::handleStopRequest);
      tomcatControlServer.start();
      System.out.println("Started control server on " + portForTomcatControlServer);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  static void stopTomcatControlServer() {
    try {
      if(tomcatControlServer != null) {
        // A delay of 0 closes at once. This runs inside the stop handler, which is why the reply
        // is sent before this call.
        tomcatControlServer.stop(0);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void handleStopRequest(HttpExchange exchange) throws IOException {
    String response = " ";
    String hostString = exchange.getRemoteAddress().getHostString();
    // Only these three literal forms of a loopback address pass; any other host string is refused.
    if(!"localhost".equals(hostString) &&
        !"127.0.0.1".equals(hostString) &&
        !"0:0:0:0:0:0:0:1".equals(hostString)) {
      System.err.println("[AT CONTROL] Access from a non-local host [" + hostString + "]. Aborting the request.");
      sendResponse(exchange, response, 400);
      return;
    }
    ActivityTimelineService.stopEmbeddedTomcat();
    response = "[AT CONTROL] Stopped ActivityTimeline Service.";

    // The reply goes out before the control server closes and the JVM exits, so the caller still
    // receives it.
    sendResponse(exchange, response, 200);
    stopTomcatControlServer();

    System.out.println("[AT CONTROL] Stopped ActivityTimeline Service.");
    exit(0, 10000);
  }

  private static void sendResponse(HttpExchange exchange, String response, int statusCode) throws IOException {
    try (OutputStream os = exchange.getResponseBody()) {
      // The declared length must match the bytes written; the one-space body gives 1, and per the
      // HttpServer API a length of 0 would mean a chunked body instead.
      exchange.sendResponseHeaders(statusCode, response.getBytes().length);
      os.write(response.getBytes());
    }
  }

  public static void exit(int status, long maxDelayMillis) {
    try {
      // halts the JVM if System.exit() has not finished within maxDelayMillis
      final Timer timer = new Timer();
      // The timer thread halts the JVM if System.exit, including its shutdown hooks, is still
      // running after maxDelayMillis.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          Runtime.getRuntime().halt(status);
        }
      }, maxDelayMillis);

      // Runs the registered shutdown hooks, which stop Tomcat again.
      System.exit(status);
    } catch (Throwable ex) { }
    finally {
      // halts immediately if System.exit() failed
      Runtime.getRuntime().halt(status);
    }
  }

}
