package com.atlassian.annotations.security;

/** Stand-in for Atlassian's UnrestrictedAccess (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface UnrestrictedAccess {
}
