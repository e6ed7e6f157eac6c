package com.ixtalin;

public class JiraIssueManagerService {

    /** The tenant's public Jira URL, always ending with a slash so that paths can follow. */
    public static String getPublicJiraUrl(PropService.TenantProps props) {
        // A missing base URL gives just "/".
        String url = props.jiraBaseURL != null ? props.jiraBaseURL : "";
        return url.endsWith("/") ? url : url + "/";
    }
}
