package com.ixtalin.project;

public class ProjectService {

    /** Key of the general project that events without a Jira project belong to. */
    public static final String DEFAULT_PROJECT_KEY = "GENERAL";

    /**
     * Exact, case-sensitive comparison; null gives false.
     */
    public static boolean isDefaultProjectKey(String projectKey) {
        return DEFAULT_PROJECT_KEY.equals(projectKey);
    }
}
