package com.atlassian.jira.bc.security.login;

/** Stand-in for Jira's LoginInfo (Atlassian's artifacts are not served). */
public interface LoginInfo {
}
