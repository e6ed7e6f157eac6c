package com.eldanor.activitytimeline.server.filters.dto;

/**
 * The session cookie of a login, as Jira's session resource answers it.
 */
public class Session {
    /**
     * Set once in the constructor; there are no setters.
     */
    private String name;
    private String value;

    public Session(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
