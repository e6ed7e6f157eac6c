package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for Atlassian's JiraWebActionSupport (Atlassian's artifacts are not served). */
public class JiraWebActionSupport {
    public static final String SUCCESS = "success";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /** The host sets the request an action runs for. */
    public static void setHttpRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public HttpServletRequest getHttpRequest() {
        return REQUEST.get();
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public String execute() throws Exception {
        return SUCCESS;
    }
}
