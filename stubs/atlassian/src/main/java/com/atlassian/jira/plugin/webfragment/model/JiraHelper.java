package com.atlassian.jira.plugin.webfragment.model;

/** Stand-in for Jira's JiraHelper (Atlassian's artifacts are not served). */
public class JiraHelper {
}
