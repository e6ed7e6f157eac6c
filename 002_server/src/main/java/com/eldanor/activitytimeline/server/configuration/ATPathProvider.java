/*
 * Builds the path strings for the plugin's files under a Jira home folder: the activitytimeline
 * folder below plugins, data folders, config, the at.properties file, logs and the bundled JRE
 * inside it, and a cluster lock file directly in plugins. The data, logs, config, properties and
 * JRE getters all go through getFolderPathOfATServiceWithoutTrailingSlash, which accepts a home
 * with or without a trailing separator. Nothing here touches the disk; each getter only
 * concatenates strings and logs the result.
 */
package com.eldanor.activitytimeline.server.configuration;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATPathProvider {

    private static final Logger log = LoggerFactory.getLogger(ATPathProvider.class);

    public static final String PLUGINS_FOLDER = "plugins";
    public static final String AT_PLUGIN_FOLDER_PATH = PLUGINS_FOLDER + File.separator + "activitytimeline";
    public static final String AT_DATA_FOLDER_PREFIX = "at-data-";
    public static final String CONFIG_FILE_NAME = "at.properties";
    private static final String CLUSTERED_LOCK_FILE_NAME = "activitytimeline-clustered.lock";


    private static final String CONFIG_FOLDER_NAME = "config";

    private static final String JRE_FOLDER_NAME = "jre";

    public static final String LOGS_FOLDER_NAME = "logs";

    /**
     * Unlike getDataFolderPathWithoutTrailingSlash, this result ends in a separator; on Unix, home
     * /var/jira and folder at-data-1 give /var/jira/plugins/activitytimeline/at-data-1/.
     */
    public static String getDataFolderPath(String jiraHomeFolder, String dataFolderName) {
        String dataFolderPath = getFolderPathOfATServiceWithoutTrailingSlash(jiraHomeFolder) + File.separator + dataFolderName + File.separator;
        log.debug("Retrieving data folder path: {}", dataFolderPath);
        return dataFolderPath;
    }
    /**
     * Plain concatenation with no trailing-separator check, and the lock file sits in plugins,
     * beside the activitytimeline folder rather than inside it.
     */
    public static String getClusteredLockFilePath(String jiraHomeFolder) {
        return jiraHomeFolder + File.separator + PLUGINS_FOLDER + File.separator + CLUSTERED_LOCK_FILE_NAME;
    }

    public static String getDataFolderPathWithoutTrailingSlash(String jiraHomeFolder, String dataFolderName) {
        String dataFolderPath = getFolderPathOfATServiceWithoutTrailingSlash(jiraHomeFolder) + File.separator + dataFolderName;
        log.debug("Retrieving data folder without trailing slash: {}", dataFolderPath);
        return dataFolderPath;
    }

    public static String getFolderPathOfATServiceWithoutTrailingSlash(String jiraHomeFolder) {
        String result;

        // Reads the last character, so an empty home throws StringIndexOutOfBoundsException;
        // /var/jira/ and /var/jira both end up as /var/jira/plugins/activitytimeline.
        if (jiraHomeFolder.charAt(jiraHomeFolder.length() - 1) != File.separatorChar) {
            result = getAtPluginFolderPath(jiraHomeFolder);
        } else {
            result = jiraHomeFolder + AT_PLUGIN_FOLDER_PATH;
        }

        log.debug("Retrieving AT folder path without trailing slash: {}", result);

        return result;
    }

    /**
     * Always inserts a separator after the home, so only the branch above handles homes that
     * already end in one.
     */
    public static String getAtPluginFolderPath(String jiraHomeFolder) {
        String atPluginFolderPath = jiraHomeFolder + File.separator + AT_PLUGIN_FOLDER_PATH;
        log.debug("Retrieving AT plugin folder path: {}", atPluginFolderPath);
        return atPluginFolderPath;
    }

    public static String getLogsFolderPath(String jiraSharedHome) {
        String logsFolderPath = getFolderPathOfATServiceWithoutTrailingSlash(jiraSharedHome) + File.separator + LOGS_FOLDER_NAME;
        log.debug("Retrieving logs folder path: {}", logsFolderPath);
        return logsFolderPath;
    }

    public static String getConfigFolderPath(String jiraHome) {
        String configFolderPath = getFolderPathOfATServiceWithoutTrailingSlash(jiraHome) + File.separator + CONFIG_FOLDER_NAME;
        log.debug("Retrieving config folder path: {}", configFolderPath);
        return configFolderPath;
    }

    /**
     * ATProperties.reinitATProperties reads this file with the shared home, giving
     * <home>/plugins/activitytimeline/config/at.properties.
     */
    public static String getAtPropertiesPath(String jiraHome) {
        String propertiesPath = getConfigFolderPath(jiraHome) + File.separator + CONFIG_FILE_NAME;
        log.debug("AT Properties file path: {}", propertiesPath);
        return propertiesPath;
    }

    public static String getAtJrePath(String jiraHome) {
        String jrePath = getFolderPathOfATServiceWithoutTrailingSlash(jiraHome) + File.separator + JRE_FOLDER_NAME;
        log.info("AT JRE folder path: {}", jrePath);
        return jrePath;
    }
}
