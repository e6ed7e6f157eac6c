package com.atlassian.jira.security.request;

/** Stand-in for Atlassian's SupportedMethods (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SupportedMethods {
    RequestMethod[] value();
}
