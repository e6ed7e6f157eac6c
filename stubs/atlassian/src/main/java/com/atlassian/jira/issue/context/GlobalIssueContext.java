package com.atlassian.jira.issue.context;

/** Stand-in for Atlassian's GlobalIssueContext (Atlassian's artifacts are not served). */
public class GlobalIssueContext {
    public static final GlobalIssueContext GLOBAL = new GlobalIssueContext();
}
