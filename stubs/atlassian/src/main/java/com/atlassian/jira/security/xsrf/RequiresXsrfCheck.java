package com.atlassian.jira.security.xsrf;

/** Stand-in for Jira's RequiresXsrfCheck (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface RequiresXsrfCheck {
}
