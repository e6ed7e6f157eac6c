package net.java.ao;

/** Stand-in for Jira's DBParam (Atlassian's artifacts are not served). */
public class DBParam {
}
