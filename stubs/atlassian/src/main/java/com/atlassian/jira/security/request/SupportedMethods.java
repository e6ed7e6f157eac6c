package com.atlassian.jira.security.request;

/** Stand-in for Jira's SupportedMethods (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SupportedMethods {
    RequestMethod[] value();
}
