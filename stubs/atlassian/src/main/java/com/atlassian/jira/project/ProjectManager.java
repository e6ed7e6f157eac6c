package com.atlassian.jira.project;

/** Stand-in for Atlassian's ProjectManager (Atlassian's artifacts are not served). */
public interface ProjectManager {
    Project getProjectObj(Long id);
}
