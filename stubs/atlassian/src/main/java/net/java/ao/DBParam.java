package net.java.ao;

/** Stand-in for ActiveObjects' DBParam (Atlassian's artifacts are not served): a column value given at creation; the plugin gives none. */
public class DBParam {
}
