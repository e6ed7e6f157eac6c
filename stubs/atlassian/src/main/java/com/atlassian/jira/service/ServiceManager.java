package com.atlassian.jira.service;

/** Stand-in for Atlassian's ServiceManager (Atlassian's artifacts are not served). */
public interface ServiceManager {
    void refreshServiceByName(String serviceName) throws Exception;
}
