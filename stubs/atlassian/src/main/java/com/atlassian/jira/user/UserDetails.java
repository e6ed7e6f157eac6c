package com.atlassian.jira.user;

/** Stand-in for Atlassian's UserDetails (Atlassian's artifacts are not served). */
public class UserDetails {
    private final String username;
    private final String displayName;
    private String password;

    public UserDetails(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public UserDetails withPassword(String password) {
        this.password = password;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPassword() {
        return password;
    }

    /** The plugin creates its users without an e-mail address. */
    public String getEmailAddress() {
        return null;
    }
}
