package com.eldanor.activitytimeline.server.configuration;

import com.eldanor.activitytimeline.server.utils.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to handle properties for ActivityTimeline application.
 */
public class ATProperties {

    private static final Logger log = LoggerFactory.getLogger(ATProperties.class);

    public static final String AT_JAVA_HOME_PATH = "at.java_home.path";
    public static final String AT_JIRA_NODE_IDS_NOT_MASTER_ELIGIBLE = "at.jira_dc_nodes_not_master_eligible.ids";
    public static final String AT_FORCE_SERVER_MODE = "at.force_server_mode.enabled";
    public static final String AT_JIRA_DC_MASTER_NODE = "at.jira_dc_master_node.id";
    public static final String AT_JAVA_STARTUP_ARGS = "at.java_startup.args";
    public static final String AT_USE_HTTP_CLIENT_BASED_PROXY_SERVLET = "at.use_v2_communication";
    public static final String AT_SERVICE_PORT = "at.service.port";
    public static final String AT_SERVICE_STARTUP_FLAGS = "at.service.startup_flags";
    public static final String AT_MANAGER_SERVICE_PORT = "at.manager_service.port";
    public static final String JIRA_CONNECTION_URL = "at.jira_connection.url";
    public static final String NODE_1_URL = "at.jira.node1.url";
    public static final String NODE_2_URL = "at.jira.node2.url";
    public static final String NODE_3_URL = "at.jira.node3.url";
    public static final String NODE_4_URL = "at.jira.node4.url";
    public static final String NODE_5_URL = "at.jira.node5.url";
    public static final String NODE_6_URL = "at.jira.node6.url";
    public static final String NODE_7_URL = "at.jira.node7.url";
    public static final String NODE_8_URL = "at.jira.node8.url";
    public static final String AT_DATA_FOLDER_NAME = "at.data_folder.name";
    public static final String TOKEN_EXPIRATION_IN_HOURS = "at.token_expiration_in_hours";
    public static final String TOKEN_COOKIE_EXPIRATION_IN_HOURS = "at.token_cookie_expiration_in_hours";
    public static final String INTERNAL_COMMUNICATION_FORCE_HTTPS = "at.force_https_for_internal_communication_between_nodes";
    public static final String AT_DB_CONNECTIONS_MAX = "at.db_connections_max";
    public static final String AT_DB_CONNECTIONS_MAX_IDLE = "at.db_connections_max_idle";
    public static final String AT_DB_CONNECTIONS_MIN_IDLE = "at.db_connections_min_idle";
    public static final String AT_REQUEST_TIMEOUT_MULTIPLIER = "at.request_timeout_multiplier";
    public static final String AT_MASTER_NODE_CONNECTION_METHOD = "at.master_node_connection.method";

    /**
     * Loaded lazily on first read and replaced by reinitATProperties; stays empty, not null, after
     * a failed or missing load.
     */
    private static Properties atAppProps = null;

    /**
     * Reads property defined by given key and returns its value or default value if the property is not defined
     *
     * @param key          to be find in ActivityTimeline properties
     * @param defaultValue value returned in case that such property was not defined
     * @return string value of given property or default value
     */
    public static String getProperty(String key, String defaultValue) {
        // The null check and the load are not synchronized, so concurrent first calls may each
        // load the file.
        if (atAppProps == null) {
            reinitATProperties();
        }
        return atAppProps.getProperty(key, defaultValue);
    }

    /**
     * The default is converted to a string and parsed back, so a null default throws
     * NullPointerException, and a non-numeric value in the file throws NumberFormatException.
     */
    public static Integer getIntProperty(String key, Integer defaultValue) {
        return Integer.valueOf(getProperty(key, defaultValue.toString()));
    }

    /**
     * Any value other than "true", ignoring case, reads as false; there is no parse error.
     */
    public static Boolean getBooleanProperty(String key, Boolean defaultValue) {
        return Boolean.valueOf(getProperty(key, defaultValue.toString()));
    }

    /**
     * A value such as "1.5" parses; a non-numeric one throws NumberFormatException.
     */
    public static Float getFloatProperty(String key, Float defaultValue) {
        return Float.valueOf(getProperty(key, defaultValue.toString()));
    }

    /**
     * Always starts from a new empty set, so keys removed from the file disappear after a reload.
     * The set is loaded aside and swapped in whole, so readers never see it half loaded. The path
     * comes from the shared home.
     */
    public static void reinitATProperties() {
        Properties properties = new Properties();
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        try {
            String atPropertiesPath = ATPathProvider.getAtPropertiesPath(jiraHome);
            // A missing file is not an error: all reads then return their defaults.
            if (new File(atPropertiesPath).exists()) {
                try (FileInputStream inputStream = new FileInputStream(atPropertiesPath)) {
                    properties.load(inputStream);
                }
                Set<Map.Entry<Object, Object>> entries = properties.entrySet();
                if (!entries.isEmpty()) {
                    log.info("Loaded AT properties:");
                }
                // Logs every key and value at info level, including any value stored in the file.
                for (Map.Entry<Object, Object> entry : entries) {
                    log.info("Prop: " + entry.getKey() + " = " + entry.getValue());
                }
            } else {
                log.debug("AT properties files does not exist yet.");
            }
        } catch (Exception e) {
            log.error("Error occurred while reading AT properties: " + e.getMessage());
        }
        atAppProps = properties;
    }

    /**
     * Reads property defined by given key and returns its value or null value if the property is not defined
     *
     * @param key to be find in ActivityTimeline properties
     * @return string value of given property or null value
     */
    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * A value of "a, b,,a " gives {"a", "b"}: entries are trimmed, blanks dropped, duplicates
     * merged, order not kept. A missing key gives an empty set.
     */
    public static Set<String> getPropertyAsList(String key) {
        // Returns a set of distinct non-empty values
        return Optional.ofNullable(getProperty(key, null))
            .map(value -> Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet()))
            .orElse(Collections.emptySet());
    }

}
