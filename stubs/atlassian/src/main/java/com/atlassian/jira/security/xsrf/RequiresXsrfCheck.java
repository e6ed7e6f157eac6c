package com.atlassian.jira.security.xsrf;

/** Stand-in for Atlassian's RequiresXsrfCheck (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface RequiresXsrfCheck {
}
