/*
 * Gathers shared constants: the add-on key and the marketplace links built from it, scheduled job
 * class keys paired with their job ids, short setting names, database pool and timeout defaults,
 * and candidate java executable paths per operating system. getGlobalConfig builds a full key by
 * prefixing any parameter with GLOBAL_CONFIG_KEY. The private constructor keeps the class from
 * being instantiated.
 */
package com.eldanor.activitytimeline.server.configuration;

import java.util.Arrays;
import java.util.List;

public class ConfigConstants {

    public static final String ACTIVITYTIMELINE_PLUGIN_KEY = "com.eldanor.activitytimeline.cloud.atlassian.connect";
    /**
     * Each job has a fully qualified class name constant paired with a separate id string ending
     * in _JOB_ID.
     */
    public static final String CLEAR_EXPIRED_TOKENS = "com.eldanor.activitytimeline.server.jobs.ClearExpiredTokensJob";
    public static final String CLEAR_EXPIRED_TOKENS_JOB_ID = "eldanor-clear-expired-tokens-job";

    public static final String MASTER_NODE_LIVENESS_PROBE_JOB_KEY = "com.eldanor.activitytimeline.server.jobs.MasterNodeLivelinessProbeJob";
    public static final String CLUSTER_AWARE_EVENT_PROCESSING_JOB_KEY = "com.eldanor.activitytimeline.server.service.cluster.events.InternalClusterAwareEventsProcessingJob";
    public static final String CLEANUP_PROCESSED_CLUSTER_EVENTS_JOB_KEY = "com.eldanor.activitytimeline.server.service.cluster.events.CleanupProcessedEventsJob";

    public static final String MASTER_NODE_LIVENESS_PROBE_JOB_ID = "eldanor-at-master-node-liveliness-probe-job";
    public static final String CLUSTER_AWARE_EVENT_PROCESSING_JOB_ID = "eldanor-at-cluster-aware-event-processing-job";
    public static final String CLEANUP_PROCESSED_CLUSTER_EVENTS_JOB_ID = "eldanor-at-cleanup-processed-cluster-events-job";

    public static final String JIRA_UPM_LINK = "/plugins/servlet/upm";
    public static final String ACTIVITYTIMELINE_PLUGIN_LINK = "https://my.atlassian.com/addon/new/com.eldanor.activitytimeline.cloud.atlassian.connect";
    public static final String ACTIVITYTIMELINE_RENEW_PLUGIN_LINK = "https://my.atlassian.com/addon/renew/com.eldanor.activitytimeline.cloud.atlassian.connect";

    public static final String GLOBAL_CONFIG_KEY = "com.eldanor.plugins.activitytimeline.service.global.";

    /**
     * Plain concatenation with nothing added, since the prefix already ends in a dot:
     * getGlobalConfig("msn") returns com.eldanor.plugins.activitytimeline.service.global.msn.
     */
    public static String getGlobalConfig(String parameter) {
        return GLOBAL_CONFIG_KEY + parameter;
    }

    public static final String MEMORY_LIMIT_ERROR = "memory_limit_error";
    public static final String MAINTENANCE_SEN_NUMBERS = "msn";
    public static final String TIMELINE_CONFIG = "timeline_config";
    public static final String TIMELINE_ACCESS_DETAILS = "timeline_access_details";

    public static final String ACTIVITY_TIMELINE_EXTENDED_EVALUATION_ENABLED = "at_ext_eval_enabled";

    public static final String ACTIVITYTIMELINE_PERMISSION = "activitytimeline_permission";
    public static final String ACTIVITYTIMELINE_JIRA_URL_PROPERTY_SOURCE = "activitytimeline_jira_url_property_source";
    public static final String ACTIVITYTIMELINE_JIRA_SESSION_COOKIE_NAME = "activitytimeline_jira_session_cookie_name";
    public static final String TARGET_NODE_TO_START_AT = "activitytimeline_target_node_to_start_at";
    public static final String ACTIVITYTIMELINE_AT_LOG_WORK_ACTION_ENABLED = "activitytimeline_at_log_work_action_enabled";
    public static final String ACTIVITYTIMELINE_LOG_WORK_ACTION_MODE = "activitytimeline_log_work_action_mode";

    /**
     * Fallback pool sizes in connections; as defaults the max idle (15) sits between the min idle
     * (1) and the maximum (25).
     */
    public static final Integer MAX_DB_CONNECTIONS_DEFAULT = 25;

    public static final Integer IDLE_MAX_DB_CONNECTIONS_DEFAULT = 15;

    public static final Integer IDLE_MIN_DB_CONNECTIONS_DEFAULT = 1;

    /**
     * TimeoutConfig.getTimeout falls back to this when at.request_timeout_multiplier is unset; 1
     * leaves its mapped timeouts unchanged.
     */
    public static final Float DEFAULT_REQUEST_TIMEOUT_MULTIPLIER = 1F;

    /**
     * Candidate java paths in order, with $VAR left unexpanded in the strings; Arrays.asList gives
     * a fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> unixSystemJavaVersionCommands = Arrays.asList("$JRE_HOME/bin/java",
        "$JAVA_HOME/bin/java",
        "$JAVA_HOME/jre/bin/java");

    /**
     * Windows counterparts, using %VAR% syntax and java.exe, in the same order as the Unix list.
     */
    public static final List<String> windowsSystemJavaVersionCommands = Arrays.asList("%JRE_HOME%/bin/java.exe",
        "%JAVA_HOME%/bin/java.exe",
        "%JAVA_HOME%/jre/bin/java.exe");

    private ConfigConstants() {
        // hidden constructor
    }
}
