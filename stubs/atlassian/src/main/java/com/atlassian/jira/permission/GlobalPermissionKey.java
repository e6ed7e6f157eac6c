package com.atlassian.jira.permission;

/** Stand-in for Atlassian's GlobalPermissionKey (Atlassian's artifacts are not served). */
public class GlobalPermissionKey {
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
