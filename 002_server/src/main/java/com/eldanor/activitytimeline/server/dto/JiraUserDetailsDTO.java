/*
 * Mutable bean of four String fields with plain getters and setters; nothing is checked, trimmed
 * or defaulted, so every field is null until set.
 */
package com.eldanor.activitytimeline.server.dto;

/**
 * The account details handed to the service for a Jira user it uses.
 */
public class JiraUserDetailsDTO {
    private String username;
    private String displayName;
    private String emailAddress;
    /**
     * Kept in this object as given, in plain text, and returned as is by getPassword.
     */
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
