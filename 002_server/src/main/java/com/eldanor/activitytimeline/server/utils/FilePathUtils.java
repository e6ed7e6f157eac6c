package com.eldanor.activitytimeline.server.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

/**
 * File path utilities.
 */
public class FilePathUtils {

    /**
     * @return Path to the shared home folder
     */
    public static String getJiraSharedHomePath() {
        // The shared home is the value returned by getHomePath.
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
    }

    /**
     * @return Path to the local home folder
     */
    public static String getJiraLocalHomePath() {
        return ComponentAccessor.getComponentOfType(JiraHome.class).getLocalHomePath();
    }
}
