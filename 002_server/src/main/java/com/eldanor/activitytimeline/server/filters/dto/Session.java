package com.eldanor.activitytimeline.server.filters.dto;

/**
 * The session cookie of a login, as Jira's session resource answers it.
 */
public class Session {
    private String name;
    private String value;

    public Session() {
    }

    public Session(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
