/*
 * Read-only holder of an id, a name and a description, all Strings set once in the constructor and
 * stored as given, nulls included; it has no setters.
 */
package com.eldanor.activitytimeline.server.rest.dto.scheme;

/**
 * An issue type screen scheme as the REST resource answers it.
 */
public class IssueTypeSchemeResponse {
    private String id;
    private String name;
    private String description;

    public IssueTypeSchemeResponse(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
