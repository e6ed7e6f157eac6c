/*
 * Reads and writes this app's global plugin settings and at.properties values, and works out which
 * Java executable and heap size to start a separate process with. Each settings method creates the
 * global PluginSettings afresh and reads or writes one key, most keys built by
 * ConfigConstants.getGlobalConfig, while JSON-valued settings pass through ATJsonUtils. The
 * log-work mode methods put a newer mode key in front of a legacy boolean key.
 * getJiraUrlValueFromPropertySource picks a Jira URL from TimelineProperties by the stored source
 * name. getJavaExecutablePath probes candidate java commands through CommandExecutor in a fixed
 * priority order.
 */
package com.eldanor.activitytimeline.server.service;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.eldanor.activitytimeline.server.configuration.ATPathProvider;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.dto.ATPermission;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.dto.enums.JiraUrlPropertySource;
import com.eldanor.activitytimeline.server.dto.enums.LogWorkActionMode;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.executors.CommandExecutor;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;
import com.eldanor.activitytimeline.server.utils.FilePathUtils;
import com.eldanor.activitytimeline.server.utils.HeaderUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AT config value storage
 *
 */
@Component
public class ATConfigService {

    /**
     * Sentinel cookie name: passing it to updateJiraSessionCookieName removes the stored name
     * instead of saving it.
     */
    private static final String DEFAULT = "DEFAULT";
    /**
     * Used both as a substring test on the Jira server URL and as the scheme prefix of the rebuilt
     * localhost URL.
     */
    private static final String HTTPS = "https://";

    /**
     * Key pattern with the node id in place of %s, so node "n1" maps to the key
     * "connection_to_master_node_from_n1".
     */
    public static final String CONNECTION_TO_MASTER_NODE_RESULT_KEY = "connection_to_master_node_from_%s";
    public static final String DEFAULT_JAVA_EXECUTION_PATH = "java";

    private static final Logger log = LoggerFactory.getLogger(ATConfigService.class);
    /**
     * Each at.jira.nodeN.url value is split on this separator into a node id before it and a URL
     * after it.
     */
    public static final String NODE_ID_TO_URL_SEPARATOR = "@";
    public static final String CONNECTION_RESULT_NOT_AVAILABLE_MESSAGE = "Not available";
    public static final String ENABLED_LOG_WORK_ACTION_VALUE = "enabled";

    private final CommandExecutor commandExecutor;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    private final JiraClusterManager clusterManager;

    private final ATClusterAwareEventService atClusterAwareEventService;

    @Autowired
    public ATConfigService(
            ATClusterAwareEventService atClusterAwareEventService,
            CommandExecutor commandExecutor,
            PluginSettingsFactory pluginSettingsFactory,
            PluginLicenseManager pluginLicenseManager,
            JiraClusterManager clusterManager
    ) {
        this.commandExecutor = commandExecutor;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.atClusterAwareEventService = atClusterAwareEventService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.clusterManager = clusterManager;
    }

    /**
     * The local reload always happens first; the "reinit_at_properties" cluster event is created
     * only when Jira runs clustered, so a single node does just the local reload.
     */
    public void reinitATProperties() {
        ATProperties.reinitATProperties();
        if (clusterManager.isClustered()) {
            atClusterAwareEventService.createEvent("reinit_at_properties");
        }
    }

    /**
     * JiraUrlPropertySource.valueOf is case-sensitive and throws IllegalArgumentException for an
     * unknown name, so only exact enum names reach the settings, which
     * getJiraUrlValueFromPropertySource later reads back with valueOf.
     */
    public void updateJiraUrlPropertySource(String jiraUrlPropertySource) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        settings.put(ConfigConstants.getGlobalConfig("activitytimeline_jira_url_property_source"),
                JiraUrlPropertySource.valueOf(jiraUrlPropertySource).name());
    }

    /**
     * A missing or empty stored result yields the "Not available" message rather than null.
     */
    public String getConnectionResultToMasterNode(String regularNodeId) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String connectionResult = (String) settings.get(String
                .format(CONNECTION_TO_MASTER_NODE_RESULT_KEY, regularNodeId));
        return StringUtils.isEmpty(connectionResult) ? CONNECTION_RESULT_NOT_AVAILABLE_MESSAGE : connectionResult;
    }

    /**
     * Returns the value that was stored under the node's key, or null if there was none.
     */
    public String removeCurrentNodeConnectionResultToMasterNode(String currentNodeId) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return  (String) settings.remove(String.format(CONNECTION_TO_MASTER_NODE_RESULT_KEY, currentNodeId));
    }

    public String getTargetNodeToStartAppAfterForceRestart() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return  (String) settings.get(ConfigConstants
                .getGlobalConfig("activitytimeline_target_node_to_start_at"));
    }

    /**
     * Returns the value previously stored under the key, not the new node id.
     */
    public String setTargetNodeToStartAppAfterForceRestart(String nodeId) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return  (String) settings.put(ConfigConstants
                .getGlobalConfig("activitytimeline_target_node_to_start_at"), nodeId);
    }

    /**
     * Only the eight keys at.jira.node1.url to at.jira.node8.url are scanned, and unset ones are
     * skipped. Each set value must contain "@": a value without it throws
     * ArrayIndexOutOfBoundsException on index 1, and any text after a second "@" is dropped. When
     * two values share a node id, the later key wins. An unknown node id gives an empty Optional.
     */
    public Optional<String> getConfiguredNodeUrl(String nodeId) {
        final Map<String, String> nodeIdToUrlMap = new HashMap<>();
        Stream.of(
                ATProperties.getProperty("at.jira.node1.url"),
                ATProperties.getProperty("at.jira.node2.url"),
                ATProperties.getProperty("at.jira.node3.url"),
                ATProperties.getProperty("at.jira.node4.url"),
                ATProperties.getProperty("at.jira.node5.url"),
                ATProperties.getProperty("at.jira.node6.url"),
                ATProperties.getProperty("at.jira.node7.url"),
                ATProperties.getProperty("at.jira.node8.url")
        ).filter(Objects::nonNull).forEach((String nodeIdToUrlString) -> {
                final String[] nodeIdToUrlArray = nodeIdToUrlString.split(NODE_ID_TO_URL_SEPARATOR);
                nodeIdToUrlMap.put(nodeIdToUrlArray[0], nodeIdToUrlArray[1]);
        });
        return Optional.ofNullable(nodeIdToUrlMap.get(nodeId));
    }

    /**
     * Any other name is passed through HeaderUtils.safeName before storing; after a "DEFAULT" call
     * getConfiguredSessionCookieName returns null.
     */
    public void updateJiraSessionCookieName(String name) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        if (DEFAULT.equals(name)) {
            settings.remove(ConfigConstants.getGlobalConfig("activitytimeline_jira_session_cookie_name"));
        } else {
            settings.put(ConfigConstants.getGlobalConfig("activitytimeline_jira_session_cookie_name"),
                    HeaderUtils.safeName(name));
        }
    }

    public String getConfiguredSessionCookieName() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return (String) settings.get(ConfigConstants.getGlobalConfig("activitytimeline_jira_session_cookie_name"));
    }



    /**
     * Any stored mode other than JIRA_LOG_WORK counts as enabled, including a value that names no
     * enum constant.
     */
    public boolean isAtLogWorkActionEnabled() {
        // Convert mode enum to legacy boolean:
        // JIRA_LOG_WORK => false, any other mode => true
        final String mode = getAtLogWorkActionMode();
        return !LogWorkActionMode.JIRA_LOG_WORK.name().equals(mode);
    }

    /**
     * A blank mode value falls through to the legacy key, so a mode is always returned, never
     * null.
     */
    public String getAtLogWorkActionMode() {
        // Prefer the mode value if present
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String modeValue = (String) settings.get(ConfigConstants.getGlobalConfig("activitytimeline_log_work_action_mode"));
        if (StringUtils.isNotBlank(modeValue)) {
            return modeValue;
        }

        // Fallback to legacy key/value for backward compatibility
        final boolean legacyEnabled = isAtLogWorkActionEnabledLegacy();
        return legacyEnabled ? LogWorkActionMode.AT_AND_JIRA_LOG_WORK.name() : LogWorkActionMode.JIRA_LOG_WORK.name();
    }

    /**
     * Boolean.parseBoolean is true only for "true" ignoring case, so any other stored text, such
     * as "yes", reads as disabled, while an absent key reads as enabled.
     */
    private boolean isAtLogWorkActionEnabledLegacy() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String value = (String) settings.get(ConfigConstants.getGlobalConfig("activitytimeline_at_log_work_action_enabled"));
        // Default to true when missing
        return value == null || Boolean.parseBoolean(value);
    }

    /**
     * The value is trimmed and upper-cased before LogWorkActionMode.valueOf, so " jira_log_work "
     * stores JIRA_LOG_WORK, while a name that matches no constant throws IllegalArgumentException
     * and nothing is stored. Only the mode key is written; the legacy boolean key is left as it
     * is.
     */
    public void updateAtLogWorkAction(String enabledValue) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        // Missing or empty value defaults to AT_AND_JIRA_LOG_WORK, otherwise the value names the mode
        final String val = enabledValue == null ? null : enabledValue.trim().toUpperCase();
        final LogWorkActionMode mode = (val == null || val.isEmpty())
                ? LogWorkActionMode.AT_AND_JIRA_LOG_WORK
                : LogWorkActionMode.valueOf(val);
        settings.put(ConfigConstants.getGlobalConfig("activitytimeline_log_work_action_mode"), mode.name());
    }

    /**
     * No saved source gives an empty Optional, and a saved name that is not a
     * JiraUrlPropertySource constant makes valueOf throw. LOCAL builds a localhost URL from the
     * internal server URL, and is empty when that URL cannot be parsed.
     */
    public Optional<String> getJiraUrlValueFromPropertySource(TimelineProperties timelineProperties) {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String savedValue = (String) settings.get(ConfigConstants.getGlobalConfig("activitytimeline_jira_url_property_source"));
        if (StringUtils.isEmpty(savedValue)) {
            return Optional.empty();
        }
        switch (JiraUrlPropertySource.valueOf(savedValue)) {
            case EXTERNAL:
                return Optional.ofNullable(timelineProperties.getJiraPublicUrl());
            case LOCAL:
                return Optional.ofNullable(getJiraLocalhostUrl(timelineProperties));
            case INTERNAL:
                return Optional.ofNullable(timelineProperties.getJiraServerUrl());
            default:
                return Optional.empty();
        }
    }

    /**
     * This key is used raw, not through ConfigConstants.getGlobalConfig, and must match the key
     * written by updatePermittedGroups. A missing or empty value, or a stored permission with null
     * groups, gives an empty list.
     */
    public List<String> getActivityTimelinePermissionGroups() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String permissionJson = (String) settings.get("activitytimeline_permission");

        return Optional.ofNullable(permissionJson)
                .filter(StringUtils::isNotEmpty)
                .map(permission -> ATJsonUtils.readValue(permission, ATPermission.class))
                .map(ATPermission::getGroups)
                .orElse(Collections.emptyList());
    }

    /**
     * Only the exact string "true" counts as enabled; a missing key or any other value gives
     * false.
     */
    public boolean isExtendedEvaluationEnabled() {
        final PluginSettings settings =  pluginSettingsFactory.createGlobalSettings();
        final Object val = settings.get(ConfigConstants.getGlobalConfig("at_ext_eval_enabled"));
        return Boolean.TRUE.toString().equals(val);
    }

    public void enabledExtendedEvaluation() {
        final PluginSettings settings =  pluginSettingsFactory.createGlobalSettings();
        settings.put(ConfigConstants.getGlobalConfig("at_ext_eval_enabled"), Boolean.TRUE.toString());
    }

    /**
     * Blank entries are dropped before storing, so ["devs", " ", ""] is saved as ["devs"]; a null
     * list throws NullPointerException.
     */
    public void updatePermittedGroups(final List<String> groups) {
        final ATPermission permission = new ATPermission();
        permission.setGroups(groups.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList()));
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        settings.put("activitytimeline_permission", ATJsonUtils.writeAsString(permission));
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed, with the
     * parse error logged.
     */
    public TimelineProperties getTimelineConfig() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final String timelinePropertiesJSON = (String) settings.get(ConfigConstants.getGlobalConfig("timeline_config"));
        try {
            return Optional.ofNullable(timelinePropertiesJSON)
                    .map(json -> ATJsonUtils.readValue(json, TimelineProperties.class))
                    .orElse(null);
        } catch (Exception e) {
            log.error("Cannot parse TimelineProperties JSON string, error: ", e);
            return null;
        }
    }

    /**
     *
     * @param forceDBLoad force TimelineAccess load from DB
     * @return the in-memory instance on the master node unless forced, otherwise the stored details or null
     */
    public TimelineAccessDetails getTimelineAccessDetails(boolean forceDBLoad) {
        TimelineAccessDetails timelineAccessDetailsInstance = TimelineAccessDetails.getInstance();
        // The in-memory singleton is used only for its master flag here: non-master nodes, or a
        // forced load, read the stored JSON instead.
        if (!timelineAccessDetailsInstance.isMasterNode() || forceDBLoad) {
            final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
            final String timelineAccessDetails =
                    (String) settings.get(ConfigConstants.getGlobalConfig("timeline_access_details"));
            try {
                return Optional.ofNullable(timelineAccessDetails)
                        .map(json -> ATJsonUtils.readValue(json, TimelineAccessDetails.class))
                        .orElse(null);
            } catch (Exception e) {
                log.error("Cannot parse TimelineProperties JSON string, error: ", e);
            }
        } else {
            return TimelineAccessDetails.getInstance();
        }
        // Reached only when parsing the stored JSON threw, so callers get null for both a missing
        // and a broken value.
        return null;
    }

    public TimelineAccessDetails getTimelineAccessDetails() {
        return getTimelineAccessDetails(false);
    }

    /**
     * When the license reports no user count it is taken as 1. For example, 499 users gives
     * -Xmx2048m and 500 or more gives -Xmx3072m.
     */
    public String getATProcessXMX() {
        final long userCount = pluginLicenseManager.getCurrentUserCountInLicenseRole().isDefined()
                ? pluginLicenseManager.getCurrentUserCountInLicenseRole().get()
                : 1;

        if (userCount >= 500) {
            return "-Xmx3072m";
        }
        return "-Xmx2048m";
    }

    /**
     * Candidates are tried in this order: the at.properties "at.java_home.path", Jira's own java,
     * plain "java" on PATH, the system scan lists, and finally the built-in JRE under the shared
     * home. Each candidate counts as usable when its "-version" run yields any non-empty output.
     * Null is returned when every candidate fails.
     */
    public String getJavaExecutablePath() {
        String systemJavaExecPath = null;
        String jiraJavaExecPath = null;

        try {
            String jiraJavaHome = CommandExecutor.getCurrentJavaHome();
            log.info("[AT] Jira's java home: " + jiraJavaHome);
            // Jira's java path is built only when its java home is non-empty and exists on disk; a
            // separator is appended when missing, and ".exe" is added on Windows.
            if ((jiraJavaHome != null)
                    && (!"".equals(jiraJavaHome))
                    && (new File(jiraJavaHome).exists())) {
                if (!jiraJavaHome.endsWith(File.separator)) {
                    jiraJavaHome = jiraJavaHome + File.separator;
                }
                jiraJavaExecPath = jiraJavaHome + "bin" + File.separator + "java" + ((CommandExecutor
                        .isWindows()) ? ".exe" : "");
            }
        } catch (Exception ex) {
            log.error("An error has occurred during java home detection.", ex);
        }

        // highest priority case
        String userConfiguredJavaPath = ATProperties.getProperty("at.java_home.path");
        if (StringUtils.isNotEmpty(userConfiguredJavaPath) && isJavaVersionCorrect(commandExecutor.execute(userConfiguredJavaPath, "-version"))) {
            // use the path from at.properties
            log.info("[AT] Using java executable path from at.properties: " + userConfiguredJavaPath);
            return userConfiguredJavaPath;
        }

        // then check if Jira's java version and Jira's java execution path are available
        if (StringUtils.isNotEmpty(jiraJavaExecPath) && (isJavaVersionCorrect(CommandExecutor.getCurrentJavaVersion())
                || isJavaVersionCorrect(commandExecutor.execute(jiraJavaExecPath, "-version")))) {
            // if yes, use jira's java to run our process
            log.info("[AT] Using Jira's java command: " + jiraJavaExecPath);
            return jiraJavaExecPath;
        }

        //else - check if java exists under PATH
        if (isJavaVersionCorrect(commandExecutor.execute("java", "-version"))) {
            log.info("[AT] Using default java command: " + DEFAULT_JAVA_EXECUTION_PATH);
            return "java";
        }

        // finally scan the system
        if (CommandExecutor.isWindows()) {
            // The first scan candidate that answers "-version" is kept; null means none did, and
            // the code moves on to the built-in fallback.
            String javaCommand = getExecutableJavaPath(exposeEnvVariables(ConfigConstants.windowsSystemJavaVersionCommands));
            log.info("[AT] Detecting java on Windows: " + javaCommand);
            systemJavaExecPath = javaCommand;
        } else {
            String javaCommand = getExecutableJavaPath(exposeEnvVariables(ConfigConstants.unixSystemJavaVersionCommands));
            log.info("[AT] Detecting java on Linux/MacOS: " + javaCommand);
            systemJavaExecPath = javaCommand;
        }

        // return the java detected in the system
        if (systemJavaExecPath != null) {
            return systemJavaExecPath;
        }

        // as a fallback use built-in java
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        String builtInJavaPath = ATPathProvider.getAtJrePath(jiraHome)
                + File.separator + "bin" + File.separator + "java" + ((CommandExecutor
                .isWindows()) ? ".exe" : "");
        if (isJavaVersionCorrect(commandExecutor.execute(builtInJavaPath, "-version"))) {
            log.info("[AT] Using a built-in fallback java, command: " + builtInJavaPath);
            return builtInJavaPath;
        }

        // no java was detected and the built-in fallback java did not start
        log.error("[AT] Java 8/11 is not detected and a built-in fallback java failed to start.");
        return  null;
    }

    /**
     * Both Windows %VAR% and Unix $VAR forms of JAVA_HOME and JRE_HOME are replaced. A variable
     * that is unset, or unreadable because of a SecurityException, becomes an empty string, so
     * "$JAVA_HOME/bin/java" turns into "/bin/java".
     */
    private List<String> exposeEnvVariables(List<String> javaExecPaths) {
        final List<String> javaExecPathsWithExposedVars = new ArrayList<String>();

        String JAVA_HOME = null;
        String JRE_HOME = null;
        try {
            JAVA_HOME = System.getenv("JAVA_HOME");
            JRE_HOME = System.getenv("JRE_HOME");
        } catch (SecurityException ex) {
        }

        JAVA_HOME = (JAVA_HOME != null) ? JAVA_HOME : "";
        JRE_HOME = (JRE_HOME != null) ? JRE_HOME : "";

        for (String execPath : javaExecPaths) {
            javaExecPathsWithExposedVars.add(execPath.replace("%JAVA_HOME%",JAVA_HOME).replace("$JAVA_HOME",JAVA_HOME)
                    .replace("%JRE_HOME%", JRE_HOME).replace("$JRE_HOME",JRE_HOME));
        }

        return javaExecPathsWithExposedVars;
    }

    /**
     * The candidates are probed in list order and the stream stops at the first non-empty
     * "-version" output, so later paths are not run.
     */
    private String getExecutableJavaPath(List<String> javaExecPaths) {
        return javaExecPaths.stream().
                filter(javaExecPath -> isJavaVersionCorrect(commandExecutor.execute(javaExecPath, "-version"))).
                findFirst().
                orElse(null);
    }

    /**
     * Any non-empty output counts as a correct version; the version number itself is not
     * inspected.
     */
    private boolean isJavaVersionCorrect(String javaVersion) {
        return StringUtils.isNotEmpty(javaVersion);
    }

    private static String getJiraLocalhostUrl(TimelineProperties timelineProperties) {
        try {
            // Without an explicit port in the URL the scheme's default port is used.
            final URL serverUrl = new URL(timelineProperties.getJiraServerUrl());
            final int port = serverUrl.getPort() != -1 ? serverUrl.getPort() : serverUrl.getDefaultPort();
            return timelineProperties.getJiraServerUrl().contains(HTTPS)
                    ? HTTPS + "localhost:" + port + timelineProperties.getJiraContextPath()
                    : "http://localhost:" + port + timelineProperties.getJiraContextPath();
        } catch (MalformedURLException e) {
            log.error("Jira server URL configured incorrectly: " + timelineProperties.getJiraServerUrl() + " " + e.getMessage());
            return null;
        }
    }
}
