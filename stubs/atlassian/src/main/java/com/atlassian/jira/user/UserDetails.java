package com.atlassian.jira.user;

/** Stand-in for Atlassian's UserDetails (Atlassian's artifacts are not served). */
public class UserDetails {
    private final String username;
    private final String displayName;
    private String password;
    private String emailAddress;

    public UserDetails(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public UserDetails withPassword(String password) {
        this.password = password;
        return this;
    }

    public UserDetails withEmail(String emailAddress) {
        this.emailAddress = emailAddress;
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

    public String getEmailAddress() {
        return emailAddress;
    }
}
