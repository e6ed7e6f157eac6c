/*
 * Starts the embedded Tomcat. main reads six or seven positional arguments, sends stdout and
 * stderr to dated files in a logs folder under the shared folder, and copies the bundled war into
 * the data folder if it is absent. It then rewrites configuration.properties, starts Tomcat on a
 * context path built from the Jira context path, starts the control server and registers a
 * shutdown hook. A starting.lock file sits in the shared folder from before extraction until the
 * end of a run that throws nothing. A single static Tomcat instance is used by main, by the
 * control server's stop request and by the shutdown hook.
 */
package com.eldanor.activitytimeline.server.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class ActivityTimelineService {

  private static final String TIMELINE_PROXY_ENDPOINT = "/plugins/servlet/activitytimelineproxy";
  
  private static final String ACTIVITYTIMELINE_WAR_PACKAGE = "ActivityTimeline.war";
  private static final String ACTIVITYTIMELINE_CONFIG = "configuration.properties";
  private static final String STARTING_FILE_NAME = "starting.lock";
  private static final String AT_STARTUP_FLAGS_SKIP_WAR_FILE_EXTRACTION = "skip-war-unpack";
  private static final String LOGS_FOLDER_NAME = "logs";

  /**
   * Static so that the control server and the shutdown hook stop the same instance that main
   * started.
   */
  private static final Tomcat tomcat = new TomcatWithCustomJarScanner();

  public static void main(String[] args) {

    // Arguments 0 to 5 are required; with fewer the array access throws. The two ports are parsed
    // later, and non-numeric text there throws NumberFormatException.
    final String portForTomcat = args[0];
    final String portForTomcatControlServer = args[1];
    final String jiraContextPath = args[2];
    final String activitytimelineBaseFolder = args[3];
    final String activitytimelineSharedFolderPath = args[4];
    final String activitytimelineDataFolderName = args[5];
    final String flags = args.length > 6 ? args[6] : "";
    // The flag is matched as a substring anywhere in the seventh argument and makes Tomcat run
    // from the exploded folder instead of the war file.
    final boolean skipWarFileExtraction = flags != null && flags.contains(AT_STARTUP_FLAGS_SKIP_WAR_FILE_EXTRACTION);

    // Each part gets a trailing separator, e.g. base "/opt/at" and data "data" give
    // "/opt/at/data/" on Unix.
    final String activitytimelineDataFolder = addTrailingFolderPathSlash(addTrailingFolderPathSlash(activitytimelineBaseFolder) + activitytimelineDataFolderName);

    final String activitytimelineLogsFolderPath = activitytimelineSharedFolderPath + File.separator + LOGS_FOLDER_NAME;

    try {
      File atLogsFolder = new File(activitytimelineLogsFolderPath);
      if(!atLogsFolder.exists()) {
        boolean isFoldersCreatedSuccessfully = atLogsFolder.mkdirs();
        System.out.println("[AT] Logs folder path: '"+atLogsFolder.getAbsolutePath() +"', setup result: " + isFoldersCreatedSuccessfully);
      } else {
        System.out.println("[AT] Logs folder already exist, path: " + atLogsFolder.getAbsolutePath());
      }


      // The file name uses the yyyy-MM-dd pattern, and FileOutputStream without append truncates,
      // so a second start on the same day replaces that day's log.
      System.setOut(new PrintStream(new FileOutputStream(
              atLogsFolder.getAbsolutePath()
                      + File.separator
                      + activitytimelineDataFolderName
                      + "-logger-out-"
                      + new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".log")));

      System.setErr(new PrintStream(new FileOutputStream(
              atLogsFolder.getAbsolutePath()
                      + File.separator
                      + activitytimelineDataFolderName
                      + "-logger-err-"
                      + new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".log")));
    } catch (FileNotFoundException e) {
      // If a file cannot be opened, that stream keeps its previous target and startup goes on.
      e.printStackTrace();
    }

    String hostname = "";
    try {
      // Any lookup failure is ignored and the hostname stays empty in the start line.
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
    }
    System.out.println("[START] " + hostname + " " + new Date());
    System.out.println("[AT] Startup parameters:");
    for(int i = 0; i < args.length; i++) {
      System.out.println("[" + i + "] " + args[i]);
    }

    // A root or empty Jira path gives the bare endpoint; "/jira" gives
    // "/jira/plugins/servlet/activitytimelineproxy".
    final String appContextPath = ("/".equals(jiraContextPath) || "".equals(jiraContextPath))
        ? TIMELINE_PROXY_ENDPOINT
        : jiraContextPath + TIMELINE_PROXY_ENDPOINT;
    final String warFileLocation = activitytimelineDataFolder + ACTIVITYTIMELINE_WAR_PACKAGE;
    // Drops the leading slash and turns the other slashes into "#", Tomcat's folder naming for
    // nested context paths: "/jira/plugins/servlet/activitytimelineproxy" becomes
    // "jira#plugins#servlet#activitytimelineproxy" under the data folder.
    final String warExplodedFolderLocation = activitytimelineDataFolder + (appContextPath.startsWith("/") ? appContextPath.substring(1) : appContextPath).replace("/", "#");
    System.out.println("[AT] Exploded war folder location: " + warExplodedFolderLocation);

    // setup starting lock
    startingLock(addTrailingFolderPathSlash(activitytimelineSharedFolderPath), true);

    // Copying and writing the config happen whatever the skip flag says.
    extractActivityTimelineWarFile(activitytimelineDataFolder, warFileLocation, activitytimelineLogsFolderPath);
    System.out.println("[AT] Extracted files to " + warFileLocation);

    startEmbeddedTomcat(activitytimelineDataFolder, skipWarFileExtraction ? warExplodedFolderLocation : warFileLocation, Integer.parseInt(portForTomcat), appContextPath);
    System.out.println("[AT] Started AT service at " + new Date());

    ActivityTimelineControlServer.startTomcatControlServer(Integer.parseInt(portForTomcatControlServer));
    registerShutdownHook();
    // The lock is removed only here, so an exception earlier in main leaves the file in place.
    startingLock(addTrailingFolderPathSlash(activitytimelineSharedFolderPath), false);

    System.out.println("[AT] Initialization complete at " + new Date());
  }

  private static void startEmbeddedTomcat(
      String activitytimelineWarAppFolder,
      String appLocationOnDisk,
      int port,
      String contextPath
  ) {
    // The data folder serves both as Tomcat's working base and as the host's appBase, where the
    // exploded folder lives.
    tomcat.setBaseDir(activitytimelineWarAppFolder);
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    tomcat.getHost().setAppBase(activitytimelineWarAppFolder);

    Connector connector = tomcat.getConnector();
    connector.setURIEncoding("UTF-8");
    connector.setProperty("relaxedPathChars", "");
    // These characters may then appear unencoded in query strings.
    connector.setProperty("relaxedQueryChars", "[]{|}");
    connector.setProperty("maxHeaderCount", "150");
    connector.setProperty("maxCookieCount", "400");
    connector.setProperty("maxHttpHeaderSize", "65536");
    connector.setProperty("maxExtensionSize", "16384");
    // 4194304 bytes is 4 MiB of form POST body; 60000 ms below is a 60-second connection timeout.
    connector.setProperty("maxPostSize", "4194304");
    connector.setProperty("connectionTimeout", "60000");
    connector.setProperty("maxConnections", "8192");
    connector.setProperty("maxThreads", "300");
    connector.setProperty("acceptCount", "1024");
    // With lookups off, remote host names are reported as IP addresses, with no DNS query.
    connector.setProperty("enableLookups", "false");

    try {
      // A failure here is only printed, and Tomcat is started anyway.
      tomcat.addWebapp(contextPath, appLocationOnDisk);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // A failed start is only logged; main still starts the control server.
      tomcat.start();
      System.out.println("Started AT service on " + port);
    } catch (LifecycleException e) {
      System.err.println("[AT] Error occurred during tomcat startup. " + e.getMessage());
      e.printStackTrace();
    }
  }

  public static void stopEmbeddedTomcat() {
    try {
      System.out.println("[AT] Stopping ActivityTimeline Service.");
      // Called both by the stop request and later by the shutdown hook during System.exit, so it
      // can run twice on one instance.
      tomcat.destroy();
      System.out.println("[AT] Stopped ActivityTimeline Service.");
    } catch (LifecycleException e) {
      System.err.println("[AT] Error stopping ActivityTimeline Service: " + e.getMessage());
    }
  }

  private static void startingLock(String activitytimelineSharedFolderPath, boolean create) {
    // The path must already end in a separator; both callers in main pass it through
    // addTrailingFolderPathSlash.
    File file = new File(activitytimelineSharedFolderPath + STARTING_FILE_NAME);
    boolean exists = file.exists();
    // Creates the file only if missing and deletes it only if present; the delete result is
    // ignored.
    if (create && !exists) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if (!create && exists) {
      file.delete();
    }
  }
  
  private static void registerShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stopEmbeddedTomcat()));
  }

  private static void extractActivityTimelineWarFile(
      String activitytimelineDataFolder,
      String warFileLocation,
      String activitytimelineLogsFolderPath
  ) {
    InputStream warInputStream = ActivityTimelineService.class.getResourceAsStream("/" + ACTIVITYTIMELINE_WAR_PACKAGE);
    File file = new File(warFileLocation);
    try (warInputStream) {
      // A war already on disk is kept even if the bundled one differs, so a newer bundled war only
      // lands after the old file is removed.
      if(!file.exists()) {
        Files.copy(warInputStream, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        System.out.println("Skipped re-extracting of " + ACTIVITYTIMELINE_WAR_PACKAGE + " file.");
      }

    } catch (IOException e) {
      System.out.println("Cannot copy " + ACTIVITYTIMELINE_WAR_PACKAGE + " file to " + warFileLocation);
      e.printStackTrace();
    }
    
    // Backslashes are escapes in a properties file, so "C:\at\logs" is written as "C:/at/logs/".
    String escapedATLogsFolderPath = activitytimelineLogsFolderPath.replace("\\", "/") + "/";
    try(
        PrintWriter out = new PrintWriter(activitytimelineDataFolder + ACTIVITYTIMELINE_CONFIG)
    ) {
      out.println(
          "# =========================================================================================\n"+
          "#                   ACTIVITY TIMELINE SYSTEM CONFIG\n" +
          "# =========================================================================================\n" +
          "activitytimeline.native.enabled=1\n" +
          "\n" +
          "# Specify sync interval in minutes [1-10080]\n" +
          "activitytimeline.sync.interval=10\n" +
          "activitytimeline.sync.worklog.interval=10\n" +
          "\n" +
          "# set to 1 to enable CSRF tokens, set to 0 to disable\n" +
          "activitytimeline.security.csrf.enabled=1\n" +
          "\n" +
          "\n" +
          "activitytimeline.log.location=" + escapedATLogsFolderPath + '\n' +
          "activitytimeline.log.level=INFO\n"

      );
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  private static String addTrailingFolderPathSlash(String folderPath) {
    // An empty path makes charAt(-1) throw; "/opt/at" becomes "/opt/at/".
    if(folderPath.charAt(folderPath.length() - 1) != File.separatorChar)
      return folderPath + File.separator;
    return folderPath;
  }

  /**
   * Turns classpath JAR scanning off for every context before Tomcat starts, so the setting is in
   * place while each web app starts.
   */
  private static class TomcatWithCustomJarScanner extends Tomcat {

    @Override
    public void start() throws LifecycleException {
      // Avoid errors about failures during JAR scanning by setting
      // the "scanClassPath" to false.
      for (Service service : getServer().findServices()) {
        for (Container container : service.getContainer().findChildren()) { // Engine
          for (Container subContainer : container.findChildren()) { // Host
            // The cast assumes each host child is a Context whose scanner is a StandardJarScanner,
            // which holds for the web app added through addWebapp.
            final StandardJarScanner jarScanner = (StandardJarScanner) ((Context) subContainer).getJarScanner();
            jarScanner.setScanClassPath(false);
          }
        }
      }
      super.start();
    }

  }

}
