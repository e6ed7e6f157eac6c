package com.eldanor.activitytimeline.server.rest.dto.scheme;

/**
 * An issue type screen scheme as the REST resource answers it.
 */
public class IssueTypeSchemeResponse {
    private String id;
    private String name;
    private String description;

    public IssueTypeSchemeResponse() {
    }

    public IssueTypeSchemeResponse(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
