package com.atlassian.jira.config.properties;

/** Stand-in for Atlassian's ApplicationProperties (Atlassian's artifacts are not served). */
public interface ApplicationProperties {
    String getString(String key);

    boolean getOption(String key);
}
