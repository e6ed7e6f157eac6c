package com.atlassian.jira.project;

/** Stand-in for Jira's ProjectManager (Atlassian's artifacts are not served). */
public interface ProjectManager {
    Project getProjectObj(Long id);
}
