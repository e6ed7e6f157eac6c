/*
 * Manages the lifecycle of the separate ActivityTimeline Java process that runs beside Jira:
 * deciding whether this node may start it, launching it, stopping it and wiping its files for a
 * hard restart. A start on a clustered node first works through eligibility rules and a lock file
 * in the shared home. It then unpacks the service jar and a bundled JRE, writes a JSON config the
 * child reads, and execs the process with ports and folders as arguments. The child process handle
 * and the current data folder name are held in fields and shared across these steps. Connection
 * details are kept in plugin settings and in-memory singletons so that other nodes can reach the
 * master's process.
 */
package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.eldanor.activitytimeline.server.configuration.ATPathProvider;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.configuration.TimelineConfigurationHolder;
import com.eldanor.activitytimeline.server.dto.ClusterDetails;
import com.eldanor.activitytimeline.server.dto.JiraDBConfig;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.dto.enums.ProcessOperation;
import com.eldanor.activitytimeline.server.environment.Environment;
import com.eldanor.activitytimeline.server.http.DefaultHttpClientProvider;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.executors.CommandExecutor;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;
import com.eldanor.activitytimeline.server.utils.FileArchiveUtils;
import com.eldanor.activitytimeline.server.utils.FilePathUtils;
import com.eldanor.activitytimeline.server.utils.ServerUtils;
import com.eldanor.activitytimeline.server.validator.ATStartupValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ATProcessService {

    /**
     * Health checks and start/stop decisions are logged here and never thrown to callers, so these
     * logs are the main trace of why a start was skipped.
     */
    private static final Logger log = LoggerFactory.getLogger(ATProcessService.class);
    /**
     * Resource name of the wrapper jar on the plugin classpath; the same name is used for the copy
     * in the data folder and in the -jar argument, so all three must stay in step.
     */
    private static final String AT_WRAPPER_JAR_FILE_NAME = "ActivityTimelineService.jar";
    /**
     * Bundled JRE archive used on non-Windows hosts; its .tar.gz suffix selects tar extraction in
     * extractJre.
     */
    private static final String JRE_LIN_FILE_NAME = "aojl.tar.gz";
    /**
     * Bundled JRE archive used on Windows hosts; its .zip suffix selects unzip in extractJre.
     */
    private static final String JRE_WIN_FILE_NAME = "aojw.zip";
    private static final String JIRA_CONFIG_JSON_FILE_NAME = "jira_config.json";
    /**
     * Timeout in milliseconds for the health-check ping in isUpAndRunning.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Ten seconds, used as both the connect timeout and the connection-pool wait timeout of the
     * stop request.
     */
    private static final int LONGER_TIMEOUT = 10 * 1000;
    /**
     * Marker file under the plugin folder of the shared home; isStarting reports true while it
     * exists, and the start and stop paths delete it.
     */
    private static final String STARTING_FILE_NAME = "starting.lock";
    /**
     * Handle of the child process launched by run; null before any start, after a stop, after a
     * failed exec, and in dev mode where no exec happens.
     */
    private Process atProcess = null;
    private final ATStartupValidator atStartupValidator;
    private final @ComponentImport
    PluginSettingsFactory pluginSettingsFactory;
    private final JiraClusterManager clusterManager;
    private final ATConfigService atConfigService;
    private final ATClusterAwareEventService atClusterAwareEventService;
    /**
     * Name of the current at-data- folder, set by createDataFolder during each start and then read
     * by the jar copy, the config write, the command line and the cleanup of older folders, so it
     * must be set before those steps.
     */
    private String dataFolderName;

    @Autowired
    public ATProcessService(ATStartupValidator atStartupValidator,
                            PluginSettingsFactory pluginSettingsFactory,
                            JiraClusterManager clusterManager,
                            ATConfigService atConfigService,
                            ATClusterAwareEventService atClusterAwareEventService) {
        this.atStartupValidator = atStartupValidator;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.clusterManager = clusterManager;
        this.atConfigService = atConfigService;
        this.atClusterAwareEventService = atClusterAwareEventService;
    }

    /**
     * Synchronized so that two operations on this node cannot interleave. STOP and RESTART share
     * one branch: both call hardRestart, which tears down and then starts again, and both report
     * true whatever the outcome.
     */
    public synchronized boolean executeOperation(ProcessOperation operation) {
        switch (operation) {
            case START:
                return startActivityTimeline();
            case STOP:
            case RESTART:
                hardRestart();
                return true;
            default:
                throw new IllegalArgumentException("Operation" + operation.name() + " not supported");
        }
    }

    /**
     * On a cluster the restart is not done locally: the chosen node is stored through the config
     * service and a cluster-aware event is raised. On a single node the cleanup and restart run
     * directly in this thread.
     */
    public void hardRestart() {
        if (clusterManager.isClustered()) {

            String nodeIdEligibleToBeMasterNode = getNodeIdEligibleToBeMasterNode();
            log.info("Node eligible to start AT {}", nodeIdEligibleToBeMasterNode);
            atConfigService.setTargetNodeToStartAppAfterForceRestart(nodeIdEligibleToBeMasterNode);
            atClusterAwareEventService.createEvent("activitytimeline_hard_reset", true);
        } else {
            cleanupFilesAndRestart();
        }
    }

    /**
     * A configured master id is returned as-is, even if it also appears in the not-eligible list.
     * Otherwise any ACTIVE node whose id is not excluded is returned, or null when none qualifies.
     * For example, with no configured master, nodes A (active, excluded) and B (active) give B.
     */
    private String getNodeIdEligibleToBeMasterNode() {
        String configuredMasterNodeId = ATProperties.getProperty("at.jira_dc_master_node.id");
        Set<String> nodesNotEligibleToBeMaster = ATProperties.getPropertyAsList("at.jira_dc_nodes_not_master_eligible.ids");
        if (StringUtils.isNotEmpty(configuredMasterNodeId)) {
            return configuredMasterNodeId;
        }
        return clusterManager
                .getAllNodes()
                .stream()
                .filter(node -> node.getState() == Node.NodeState.ACTIVE)
                .map(Node::getNodeId)
                .filter(nodeId -> !nodesNotEligibleToBeMaster.contains(nodeId))
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
    }

    /**
     * Order matters: the running process is stopped before its folders are deleted, and both homes
     * lose every at-data- folder and the cluster lock file. The stored config and access details
     * are then removed from plugin settings and from memory, so the following start writes them
     * afresh. Any exception is logged and swallowed, so callers cannot tell a failed restart from
     * a successful one.
     */
    public void cleanupFilesAndRestart() {
        try {
            stopPreviousActivityTimelineTomcatInstance();
            forceDeleteATRelatedFiles(FilePathUtils.getJiraSharedHomePath());
            forceDeleteATRelatedFiles(FilePathUtils.getJiraLocalHomePath());

            pluginSettingsFactory
                    .createGlobalSettings()
                    .remove(ConfigConstants.getGlobalConfig("timeline_config"));

            pluginSettingsFactory
                    .createGlobalSettings()
                    .remove(ConfigConstants.getGlobalConfig("timeline_access_details"));

            TimelineConfigurationHolder.getInstance().setProperties(null);
            TimelineAccessDetails.getInstance().clear();

            startActivityTimeline();
        } catch (Exception e) {
            log.error("An error occurred while hard stopping AT instance.", e);
        }
    }


    /**
     * Returns true when startup is deliberately skipped, false when the Java config is invalid,
     * and otherwise whether a child process handle exists after launch. In dev mode no exec
     * happens, so after the earlier stop the handle stays null and this returns false.
     */
    public synchronized boolean startActivityTimeline() {
        boolean isCluster = clusterManager.isClustered();
        boolean shouldProceedWithStartup = true;

        // Cluster gating, checked in order: an excluded node never starts; a configured master
        // other than this node blocks it; otherwise stored access details can show that another
        // live node is already master. Only in that last case is the shared lock file used.
        if (isCluster) {
            String currentNodeId = clusterManager.getNodeId();
            String configuredMasterNodeId = ATProperties.getProperty("at.jira_dc_master_node.id");
            Set<String> nodesNotEligibleToBeMaster = ATProperties.getPropertyAsList("at.jira_dc_nodes_not_master_eligible.ids");

            if (nodesNotEligibleToBeMaster.contains(currentNodeId)) {
                log.info("Current node is not eligible to be master node, skipping AT run on the current node with ID {}", currentNodeId);
                shouldProceedWithStartup = false;
            } else if (configuredMasterNodeId != null && !configuredMasterNodeId.equals(currentNodeId)) {
                log.info("Configured master node ID: {}, skipping AT run on the current node with ID {}", configuredMasterNodeId, currentNodeId);
                shouldProceedWithStartup = false;
            } else {
                TimelineAccessDetails timelineAccessDetails = atConfigService.getTimelineAccessDetails();

                // The live-node check is done only when no master is configured and details from
                // an earlier start exist; with no stored details, or no recorded master id,
                // startup proceeds without taking the lock.
                if (timelineAccessDetails != null && configuredMasterNodeId == null) {
                    ClusterDetails clusterDetails = timelineAccessDetails.getClusterDetails();
                    if (clusterDetails != null && clusterDetails.getMasterNodeId() != null) {
                        clusterManager.refreshLiveNodes();
                        boolean nodeExist = clusterManager
                                .findLiveNodes()
                                .stream()
                                .anyMatch(node -> clusterDetails
                                        .getMasterNodeId()
                                        .equals(node.getNodeId()));

                        // A recorded master that is no longer live, or that is this node, lets
                        // this node take over. For example, recorded master B has left the
                        // cluster, so node A goes on to try the lock.
                        if (nodeExist && !clusterDetails.getMasterNodeId().equals(currentNodeId)) {
                            log.info("ActivityTimeline currently running on node {}.", clusterDetails.getMasterNodeId());
                            shouldProceedWithStartup = false;
                        } else {

                            File lockFile = new File(ATPathProvider.getClusteredLockFilePath(FilePathUtils.getJiraSharedHomePath()));
                            try {
                                // The exists check gives a clear log message; createNewFile below
                                // is the atomic test, returning false if another node created the
                                // file between the two calls.
                                if (lockFile.exists()) {
                                    log.info("ActivityTimeline is currently starting on another node.");
                                    shouldProceedWithStartup = false;
                                } else {
                                    if (lockFile.getParentFile() != null) {
                                        lockFile.getParentFile().mkdirs();
                                    }

                                    boolean isClusterLockFileCreated = lockFile.createNewFile();

                                    if (!isClusterLockFileCreated) {
                                        log.info("ActivityTimeline is currently starting on another node or cannot create AT lock file.");
                                        shouldProceedWithStartup = false;
                                    } else {
                                        log.info("Created AT cluster lock file, starting ActivityTimeline on this ({}) node...", currentNodeId);
                                    }
                                }
                            } catch (IOException | SecurityException e) {
                                log.error("[AT] Error: Cannot create clustered lock file ", e);
                                shouldProceedWithStartup = false;
                            }
                        }
                    }

                }
                if (shouldProceedWithStartup) {
                    log.info("Going to start AT on node {}", currentNodeId);
                }
            }
        }


        // Everything below runs only when this node may start, and the finally block removes the
        // cluster lock whenever it is reached, whether or not this node created it. A missing lock
        // file is only logged.
        if (shouldProceedWithStartup) {
            try {
                // The in-memory details are marked as master before launch, so this node treats
                // itself as the owner even if a later step fails.
                TimelineAccessDetails.getInstance().setMasterNode(true);

                // Any earlier instance is stopped first so that its ports and process handle are
                // released before new ports are chosen.
                stopPreviousActivityTimelineTomcatInstance();

                // Each port comes from the named property if set, or else from a free-port search;
                // the second is the control port that later receives stop requests.
                int portForTomcat = ServerUtils.getPortFromPropertiesOrFindFreePort("at.service.port");
                int portForTomcatControlServer = ServerUtils.getPortFromPropertiesOrFindFreePort("at.manager_service.port");

                deleteStartingFileIfExists();

                String jiraSharedHome = FilePathUtils.getJiraSharedHomePath();
                String jiraLocalHome = FilePathUtils.getJiraLocalHomePath();

                boolean isValidConfig = atStartupValidator.isValid();

                log.debug("[AT] Is Valid Config: " + isValidConfig);

                if (isValidConfig) {

                    String contextPath = ServerUtils.getJiraContextPath();

                    // Creates folders, reloads properties, sets dataFolderName and unpacks the jar
                    // and JRE; the config write and the launch below depend on dataFolderName set
                    // here.
                    createPathAndExtractATWrapperFile(jiraLocalHome, jiraSharedHome);

                    log.debug("[AT] Initialization - phase 1 complete.");

                    saveJiraConfigJSON(jiraLocalHome, contextPath, portForTomcat, portForTomcatControlServer);

                    // Defaults to a single space rather than an empty string when the property is
                    // absent; the value is passed as the last quoted argument of the command line.
                    String startupFlags = ATProperties.getProperty("at.service.startup_flags", " ");

                    log.debug("[AT] Startup Flags: " + startupFlags);

                    log.debug("[AT] Initialization - phase 2 complete.");

                    runTomcatStarterJar(jiraLocalHome, jiraSharedHome, contextPath, portForTomcat, portForTomcatControlServer, startupFlags);

                    log.debug("[AT] Initialization - phase 3 complete.");

                    // Old data folders are removed only after the new process has been launched
                    // from the current one.
                    deleteUnusedDataFolders(jiraLocalHome);
                    return atProcess != null;
                } else {
                    log.error("[AT] ERROR Invalid ActivityTimeline configuration: Cannot detect Java 8/11.");
                }
            } finally {
                if (clusterManager.isClustered()) {
                    deleteClusteredLockFile();
                }
            }

            return false;
        }

        return true;
    }

    /**
     * FileUtils.forceDelete throws when the file is absent, so a lock this node never created ends
     * up logged as an error instead of failing the start.
     */
    private void deleteClusteredLockFile() {
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        File clusteredLockFile = new File(ATPathProvider.getClusteredLockFilePath(jiraHome));

        try {
            FileUtils.forceDelete(clusteredLockFile);
            log.info("Clustered lock file has been successfully deleted.");
        } catch (Exception e) {
            log.error("Cannot delete clustered lock file {}", clusteredLockFile.getName(), e);
        }
    }

    /**
     * Asks a running instance to shut down through its control port on localhost, read from the
     * saved timeline config, and then always destroys the local process handle. After a 200
     * response it sleeps five seconds before that handle is destroyed. A refused connection is
     * logged as an already stopped process; other errors are logged and the stop still continues.
     */
    public void stopPreviousActivityTimelineTomcatInstance() {
        TimelineProperties timelineProperties = atConfigService.getTimelineConfig();
        if (timelineProperties != null) {
            if (timelineProperties.getPortForTomcatControlServer() != null) {
                Integer port = timelineProperties.getPortForTomcatControlServer();
                try {
                    String stopRequestUrl = "http://localhost:" + port + "/stop-activitytimeline";
                    log.debug("StopRequestUrl=" + stopRequestUrl);
                    RequestConfig requestConfig = RequestConfig
                            .custom()
                            .setConnectTimeout(LONGER_TIMEOUT)
                            .setConnectionRequestTimeout(LONGER_TIMEOUT)
                            .build();

                    URI uri = new URIBuilder(stopRequestUrl).build();
                    HttpGet atStopRequest = new HttpGet(uri);
                    atStopRequest.setConfig(requestConfig);

                    try (CloseableHttpResponse response = DefaultHttpClientProvider.getClient()
                            .execute(atStopRequest)) {

                        if (response.getStatusLine().getStatusCode() == 200) {
                            log.debug("Received successful response from activitytimeline control service.");
                            TimeUnit.SECONDS.sleep(5);
                        } else {
                            log.debug("Received no response from activitytimeline control service.");
                        }
                    }
                } catch (HttpHostConnectException hostException) {
                    log.info("Looks like at process has been already terminated");
                } catch (Exception ex) {
                    log.error("Issue with stopping AT: ", ex);
                }
            }
        } else {
            log.debug("No previous activitytimeline control service settings found.");
        }
        stopActivityTimelineProcess();
    }

    /**
     * Same result as isUpAndRunning: true only when the health endpoint answers successfully.
     */
    public boolean isAlive() {
        return isUpAndRunning();
    }

    /**
     * Only checks that the marker file exists in the shared home, so a marker left by any node
     * makes this node report starting too.
     */
    public boolean isStarting() {
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        File startingFilePath = getStartingFile(jiraHome);
        return startingFilePath.exists();
    }

    /**
     * Deleting the starting marker comes first so that isStarting turns false even when no process
     * is running. The handle is cleared in every case, so a later start sees no previous process;
     * destroy only sends the termination request and does not wait for exit.
     */
    private void stopActivityTimelineProcess() {
        try {
            log.error("[AT] Stopping ActivityTimeline process.");
            deleteStartingFileIfExists();

            if (atProcess != null && atProcess.isAlive()) {
                atProcess.destroy();
                log.info("[AT] Stopped ActivityTimeline process.");
            } else {
                log.info("[AT] Process has been already stopped.");
            }
            atProcess = null;
        } catch (Exception e) {
            log.error("Failed to stop process", e);
        }
    }

    /**
     * Deletes every at-data- folder in the local service folder except the current one. For
     * example, with current folder at-data-5, the folders at-data-3 and at-data-4 are removed and
     * other folder names are left alone. Requires dataFolderName to be set, which createDataFolder
     * does earlier in the same start.
     */
    private void deleteUnusedDataFolders(String jiraHome) {
        File[] directories = new File(ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraHome))
                .listFiles(File::isDirectory);

        if (directories != null) {
            Arrays.stream(directories)
                    .filter(file -> !dataFolderName.equals(file.getName()) && file.getName().startsWith("at-data-"))
                    .forEach(file -> {
                        if (!FileUtils.deleteQuietly(file)) {
                            log.error("Cannot delete previous AT data folder with name {}", file.getName());
                        }
                    });
        }
    }

    /**
     * The health URL is the stored service URL plus Jira's context path plus the proxy health
     * path, so it needs access details from an earlier start; without them the service is reported
     * as down.
     */
    private boolean isUpAndRunning() {
        TimelineAccessDetails timelineAccessDetails = atConfigService.getTimelineAccessDetails();
        if (timelineAccessDetails == null) {
            log.error("TimelineAccessDetails is null.");
            return false;
        }
        String healthCheckRequestUrl = timelineAccessDetails.getActivityTimelineUrl() +
                ServerUtils.getJiraContextPath() +
                "/plugins/servlet/activitytimelineproxy/health/check";

        String connectionResult = ServerUtils.pingURL(healthCheckRequestUrl, TIMEOUT);
        log.info("Result of health check endpoint {}", connectionResult);
        // Only the exact string Successful from pingURL counts as healthy; any other result,
        // including a timeout after three seconds, returns false.
        return "Successful".equals(connectionResult);
    }

    /**
     * Runtime.exec splits the command string on whitespace and starts it with the data folder as
     * working directory and the parent's environment. On an IOException the handle is set to null,
     * which startActivityTimeline reports as a failed start.
     */
    private synchronized void run(String execCommandString, File currentBaseFolder) {
        try {
            atProcess = Runtime.getRuntime().exec(execCommandString, null, currentBaseFolder);
            log.info("[AT] ActivityTimeline service started (it may take up to 3 minutes to get fully initialized for the first time).");
        } catch (IOException e) {
            e.printStackTrace();
            log.error("[AT] ActivityTimeline start error.", e);
            atProcess = null;
        }

    }

    /**
     * The jar stream is opened first but read only outside dev mode. Properties are reloaded
     * before createDataFolder because that method reads the data folder name property. The config
     * folder and JRE go to the shared home, while the base and data folders go to the local home.
     */
    private void createPathAndExtractATWrapperFile(String jiraLocalHome, String jiraSharedHome) {
        ClassLoader loader = getClass().getClassLoader();
        InputStream atWrapperJarStream = loader.getResourceAsStream(AT_WRAPPER_JAR_FILE_NAME);
        File atPluginFolder = new File(ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraLocalHome));
        log.info("[AT] Base path set to '" + atPluginFolder.getAbsolutePath() + "'.");
        if (!atPluginFolder.exists()) {
            boolean isFoldersCreatedSuccessfully = atPluginFolder.mkdirs();
            log.debug("AT base path '" + atPluginFolder.getAbsolutePath() + "' setup result: " + isFoldersCreatedSuccessfully);
        }

        ATProperties.reinitATProperties();

        createDataFolder(jiraLocalHome);

        createAtConfigFolder(jiraSharedHome);

        extractJre(jiraSharedHome, loader);

        if (!Environment.isDevMode()) {

            File file = new File(ATPathProvider.getDataFolderPath(jiraLocalHome, dataFolderName) + AT_WRAPPER_JAR_FILE_NAME);

            try (atWrapperJarStream) {
                // The jar is copied only when the data folder lacks it, so a fixed data folder
                // name keeps the jar from an earlier start instead of replacing it.
                if (!file.exists()) {
                    Files.copy(atWrapperJarStream, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);

                } else {
                    log.info("ActivityTimelineService file already exists.");
                }
            } catch (IOException e) {
                log.error("Cannot copy TimelineStarter file to directory " + jiraLocalHome, e);
            }
        }

    }

    /**
     * The archive is copied and extracted only when the copied archive file is missing, so its
     * presence marks the JRE as already unpacked. The suffix of the copied file picks tar.gz or
     * zip extraction. A missing classpath resource just skips the step, and IO failures are
     * logged, not thrown.
     */
    private void extractJre(String jiraHome, ClassLoader loader) {
        File jreFolder = new File(ATPathProvider.getAtJrePath(jiraHome));
        boolean isJreFolderCreated = jreFolder.mkdirs();
        log.debug("AT JRE folder path [" + isJreFolderCreated + "]: " + jreFolder.getAbsolutePath());

        try {
            InputStream fileStream;
            File jrePkgFile;

            if (CommandExecutor.isWindows()) {
                fileStream = loader.getResourceAsStream(JRE_WIN_FILE_NAME);
                jrePkgFile = new File(ATPathProvider.getAtJrePath(jiraHome) + File.separator + JRE_WIN_FILE_NAME);
            } else {
                fileStream = loader.getResourceAsStream(JRE_LIN_FILE_NAME);
                jrePkgFile = new File(ATPathProvider.getAtJrePath(jiraHome) + File.separator + JRE_LIN_FILE_NAME);
            }

            if (fileStream == null) {
                log.debug("[AT] No internal jre found.");
            } else {
                log.debug("[AT] Loading internal jre.");
                if (!jrePkgFile.exists()) {
                    Files.copy(fileStream, jrePkgFile.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);

                    if (jrePkgFile.getAbsolutePath().endsWith(".tar.gz")) {
                        FileArchiveUtils.extractTarGz(jrePkgFile.getAbsolutePath(), jreFolder);
                    } else if (jrePkgFile.getAbsolutePath().endsWith(".zip")) {
                        FileArchiveUtils.unzip(jrePkgFile.getAbsolutePath(), jreFolder.getAbsolutePath());
                    }

                    log.debug("[AT] Loaded and extracted internal jre.");
                } else {
                    log.debug("[AT] Internal jre already exists.");
                }
                fileStream.close();
            }
        } catch (IOException e) {
            log.error("Cannot copy/unpack jre: " + jreFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Makes sure the config folder and an empty properties file exist in the given home, then
     * reloads properties so that values from an existing file are seen by later steps.
     */
    private void createAtConfigFolder(String jiraHome) {
        String configFolderPath = ATPathProvider.getConfigFolderPath(jiraHome);
        File configFolder = new File(configFolderPath);

        if (!configFolder.exists()) {
            boolean isFoldersCreatedSuccessfully = configFolder.mkdirs();
            log.debug("AT config folder path [" + isFoldersCreatedSuccessfully + "]: " + configFolder.getAbsolutePath());
        }

        File configFile = new File(ATPathProvider.getAtPropertiesPath(jiraHome));
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                log.error("AT config file cannot be created: " + e.getMessage());
            }
        }
        ATProperties.reinitATProperties();
    }

    /**
     * A configured name gives a stable folder, for example value blue gives at-data-blue.
     * Otherwise the name comes from the clock in ten-second units, so 123456789012 ms gives
     * at-data-12345678 and a new folder is made on most starts. mkdirs returning false is only
     * logged, as it also does when the folder exists.
     */
    private void createDataFolder(String jiraHome) {
        String atDataFolderName = ATProperties.getProperty("at.data_folder.name");
        if (StringUtils.isNotBlank(atDataFolderName)) {
            dataFolderName = "at-data-" + atDataFolderName;
        } else {
            dataFolderName = "at-data-" + System.currentTimeMillis() / 10000L;
        }

        File dataFolder = new File(ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraHome) + File.separator + dataFolderName);
        boolean isFoldersCreatedSuccessfully = dataFolder.mkdirs();
        log.debug("AT data folder path [" + isFoldersCreatedSuccessfully + "]: " + dataFolder.getAbsolutePath());

    }

    /**
     * Builds the full config for the child process, including a fresh random token on every start.
     * The complete object, token included, is written to the JSON file in the data folder and kept
     * in the in-memory holder, while plugin settings get only the copy without secure data.
     */
    private void saveJiraConfigJSON(String jiraHome, String contextPath, int portForTomcat, int portForTomcatControlServer) {
        TimelineProperties timelineProperties = new TimelineProperties();
        timelineProperties.setJiraHome(jiraHome);
        timelineProperties.setPortForTomcat(portForTomcat);
        timelineProperties.setPortForTomcatControl(portForTomcatControlServer);
        timelineProperties.setJiraPublicUrl(ComponentAccessor.getApplicationProperties()
                .getString("jira.baseurl"));
        timelineProperties.setJiraContextPath(contextPath);
        timelineProperties.setClustered(clusterManager.isClustered());
        timelineProperties.setJiraDBConfig(new JiraDBConfig(DefaultOfBizConnectionFactory.getInstance().getDatasourceInfo()));
        timelineProperties.setJiraServerUrl(getJiraServerUrl());
        // generate token
        timelineProperties.setToken(UUID.randomUUID().toString());
        timelineProperties.setAppVersion(ComponentAccessor.getPluginAccessor()
                .getPlugin("com.eldanor.activitytimeline.cloud.atlassian.connect")
                .getPluginInformation()
                .getVersion());
        // Each pool size falls back to its ConfigConstants default when the property is not set.
        timelineProperties.setConnectionsMax(ATProperties.getIntProperty("at.db_connections_max", ConfigConstants.MAX_DB_CONNECTIONS_DEFAULT));
        timelineProperties.setConnectionsMaxIdle(ATProperties.getIntProperty("at.db_connections_max_idle", ConfigConstants.IDLE_MAX_DB_CONNECTIONS_DEFAULT));
        timelineProperties.setConnectionsMinIdle(ATProperties.getIntProperty("at.db_connections_min_idle", ConfigConstants.IDLE_MIN_DB_CONNECTIONS_DEFAULT));

        // A value from the property source, when present, overrides the at.jira_connection.url
        // property set just above.
        if (StringUtils.isNotEmpty(ATProperties.getProperty("at.jira_connection.url"))) {
            timelineProperties.setConfiguredJiraConnectionUrl(ATProperties.getProperty("at.jira_connection.url"));
        }

        if (atConfigService.getJiraUrlValueFromPropertySource(timelineProperties).isPresent()) {
            timelineProperties.setConfiguredJiraConnectionUrl(atConfigService.getJiraUrlValueFromPropertySource(timelineProperties).get());
        }

        File file = new File(ATPathProvider.getDataFolderPath(jiraHome, dataFolderName) + JIRA_CONFIG_JSON_FILE_NAME);
        try {
            String configJSON = ATJsonUtils.writeAsString(timelineProperties);
            FileUtils.writeByteArrayToFile(file, configJSON.getBytes());

            TimelineConfigurationHolder.getInstance().setProperties(timelineProperties);

            saveTimelineConfig(timelineProperties);

        } catch (IOException e) {
            e.printStackTrace();
            log.error("[AT] Error: Cannot save Jira config: " + file.getAbsolutePath(), e);
        }
    }


    /**
     * Stores the config with secure data removed, under the same global key that
     * cleanupFilesAndRestart removes and that stopPreviousActivityTimelineTomcatInstance reads
     * back for the control port.
     */
    public void saveTimelineConfig(TimelineProperties timelineProperties) {
        pluginSettingsFactory
                .createGlobalSettings()
                .put(ConfigConstants.getGlobalConfig("timeline_config"),
                        ATJsonUtils.writeAsString(timelineProperties.cloneWithoutSecureData()));


    }

    /**
     * On a cluster a URL configured for this node wins. Otherwise one trailing slash is trimmed
     * from the server address before the context path is appended, so server address abc/ and
     * context path /jira give abc/jira. The non-clustered branch does no trimming.
     */
    private String getJiraServerUrl() {
        if (clusterManager.isClustered()) {
            Optional<String> configuredUrl = atConfigService.getConfiguredNodeUrl(clusterManager.getNodeId());
            return configuredUrl.orElseGet(() -> {
                String serverAddress = ServerUtils.getServerAddress();
                String contextPath = ServerUtils.getJiraContextPath();
                if (serverAddress.endsWith("/")) {
                    serverAddress = serverAddress.substring(0, serverAddress.length() - 1);
                }
                return serverAddress + contextPath;
            });

        }
        return ServerUtils.getServerAddress() + ServerUtils.getJiraContextPath();
    }

    /**
     * Builds the child command line: quoted java path (plain java when none is configured),
     * -Xms128m, the configured max heap, encoding flags, extra startup args, then -jar with the
     * copied wrapper jar. Positional arguments follow in this order: service port, control port,
     * context path (/ when empty), local base folder, shared base folder, data folder name and
     * startup flags. The receiving jar reads them by position, so their order must not change.
     */
    private void runTomcatStarterJar(String jiraLocalHome, String jiraSharedHome, String jiraContextPath, int portForTomcat, int portForTomcatControlServer, String startupFlags) {
        // Access details are recorded before launch, so status checks and other nodes can use the
        // ports even if exec later fails.
        createTimelineAccessDetails(portForTomcat, portForTomcatControlServer);

        String atDataFolderPathWithoutTrailingSlash = ATPathProvider.getDataFolderPathWithoutTrailingSlash(jiraLocalHome, dataFolderName);
        String atBaseFolderPathWithoutTrailingSlash = ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraLocalHome);
        String atSharedFolderPathWithoutTrailingSlash = ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraSharedHome);
        String javaExecutionPath = atConfigService.getJavaExecutablePath();

        javaExecutionPath = javaExecutionPath != null ? javaExecutionPath : "java";
        String execCommandString = CommandExecutor.quote() + javaExecutionPath + CommandExecutor.quote() + " " +
                "-Xms128m " + atConfigService.getATProcessXMX() + " " +
                "-Djava.net.preferIPv4Stack=true  -Dfile.encoding=utf-8 -Dsun.jnu.encoding=utf-8 " + ATProperties.getProperty("at.java_startup.args", "") + " " +
                "-jar " + CommandExecutor.quote() + ATPathProvider.getDataFolderPath(jiraLocalHome, dataFolderName) +
                AT_WRAPPER_JAR_FILE_NAME + CommandExecutor.quote() + " " + portForTomcat + " " + portForTomcatControlServer + " " +
                CommandExecutor.quote() + (StringUtils.isEmpty(jiraContextPath) ? "/" : jiraContextPath) + CommandExecutor.quote() + " " +
                CommandExecutor.quote() + atBaseFolderPathWithoutTrailingSlash + CommandExecutor.quote() + " " +
                CommandExecutor.quote() + atSharedFolderPathWithoutTrailingSlash + CommandExecutor.quote() + " " +
                CommandExecutor.quote() + dataFolderName + CommandExecutor.quote() + " " + CommandExecutor.quote() + startupFlags + CommandExecutor.quote() + " ";

        log.debug("[AT] ActivityTimeline service starter command: " + execCommandString);

        if (!Environment.isDevMode()) {
            run(execCommandString, new File(atDataFolderPathWithoutTrailingSlash));
        }
    }

    /**
     * Updates this node's singleton, marking it master and pointing it at the service on
     * localhost. On a cluster it also publishes a non-master copy for other nodes and records this
     * node's id as master, which the startActivityTimeline gating compares against.
     */
    private void createTimelineAccessDetails(int portForTomcat, int portForTomcatControlServer) {
        TimelineAccessDetails timelineAccessDetails = TimelineAccessDetails.getInstance();
        timelineAccessDetails.setMasterNode(true);
        timelineAccessDetails.setATServiceControlPort(portForTomcatControlServer);
        timelineAccessDetails.setActivityTimelineUrl("http://localhost:" + portForTomcat);

        if (clusterManager.isClustered()) {
            saveTimelineAccessDetailsForChildNodes(portForTomcatControlServer);
            ClusterDetails clusterDetails = new ClusterDetails();
            clusterDetails.setMasterNodeId(clusterManager.getNodeId());
            timelineAccessDetails.setClusterDetails(clusterDetails);
        }
    }

    /**
     * Other nodes cannot use localhost, so this copy stores an address other nodes can use, from
     * getATUrlForChildNodes, together with the control port and this node's id as master. It is
     * saved under the global key that cleanupFilesAndRestart removes.
     */
    private void saveTimelineAccessDetailsForChildNodes(int portForTomcatControlServer) {
        TimelineAccessDetails timelineAccessDetails = new TimelineAccessDetails();
        timelineAccessDetails.setATServiceControlPort(portForTomcatControlServer);
        ClusterDetails clusterDetails = new ClusterDetails();
        clusterDetails.setMasterNodeId(clusterManager.getNodeId());
        timelineAccessDetails.setClusterDetails(clusterDetails);
        timelineAccessDetails.setActivityTimelineUrl(getATUrlForChildNodes());
        timelineAccessDetails.setMasterNode(false);

        pluginSettingsFactory
                .createGlobalSettings()
                .put(ConfigConstants.getGlobalConfig("timeline_access_details"),
                        ATJsonUtils.writeAsString(timelineAccessDetails));
    }

    /**
     * A URL configured for this node is used with its context path removed; otherwise the server
     * address is used as it stands.
     */
    private String getATUrlForChildNodes() {
        Optional<String> configuredUrl = atConfigService.getConfiguredNodeUrl(clusterManager.getNodeId());
        if (configuredUrl.isPresent()) {
            return ServerUtils.removeContextPath(configuredUrl.get());
        }

        return ServerUtils.getServerAddress();
    }

    /**
     * The boolean result of delete is ignored, so a failed delete without a SecurityException goes
     * unreported.
     */
    private void deleteStartingFileIfExists() {
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        File startingFilePath = getStartingFile(jiraHome);

        if (startingFilePath.exists()) {
            try {
                startingFilePath.delete();
            } catch (SecurityException se) {
                log.error("Cannot delete AT starting lock file: " + se.getMessage());
            }
        }
    }

    /**
     * Deletes all at-data- folders, including the current one, and the cluster lock file under the
     * given home; it is used for both homes during a hard restart.
     */
    private void forceDeleteATRelatedFiles(String jiraHome) {
        File[] directories = new File(
                ATPathProvider.getFolderPathOfATServiceWithoutTrailingSlash(jiraHome))
                .listFiles(File::isDirectory);

        if (directories != null) {
            Arrays.stream(directories)
                    .filter(file -> file.getName().startsWith("at-data-"))
                    .forEach(this::deleteFile);
        }

        File clusteredLockFile = new File(ATPathProvider.getClusteredLockFilePath(jiraHome));
        if (clusteredLockFile.exists()) {
            deleteFile(clusteredLockFile);
        }
    }

    /**
     * deleteQuietly reports failure through its return value instead of throwing, so a failure is
     * only logged and cleanup goes on with the next file.
     */
    private void deleteFile(File file) {
        if (!FileUtils.deleteQuietly(file)) {
            log.error("Cannot delete AT plugin file with name {}", file.getName());
        }
    }

    /**
     * Joins with a literal slash instead of File.separator; Java file APIs accept it on Windows
     * too.
     */
    private File getStartingFile(String jiraHome) {
        return new File(ATPathProvider.getAtPluginFolderPath(jiraHome) + "/" + STARTING_FILE_NAME);
    }
}
