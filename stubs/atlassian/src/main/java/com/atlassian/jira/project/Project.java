package com.atlassian.jira.project;

/** Stand-in for Atlassian's Project (Atlassian's artifacts are not served). */
public interface Project {
    Long getId();

    String getKey();
}
