package com.atlassian.jira.plugin.webfragment.model;

/** Stand-in for Atlassian's JiraHelper (Atlassian's artifacts are not served). */
public class JiraHelper {
}
