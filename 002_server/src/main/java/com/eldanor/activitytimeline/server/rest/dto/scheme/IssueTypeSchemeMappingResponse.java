/*
 * Pairs an issue type screen scheme id with a screen scheme id, both kept as strings, in one
 * mutable response object.
 */
package com.eldanor.activitytimeline.server.rest.dto.scheme;

public class IssueTypeSchemeMappingResponse {
    private String issueTypeScreenSchemeId;
    private String screenSchemeId;

    /**
     * Both ids are stored exactly as passed, so a null id is accepted and later returned unchanged
     * by its getter.
     */
    public IssueTypeSchemeMappingResponse(String issueTypeScreenSchemeId, String screenSchemeId) {
        this.issueTypeScreenSchemeId = issueTypeScreenSchemeId;
        this.screenSchemeId = screenSchemeId;
    }

    public String getIssueTypeScreenSchemeId() {
        return issueTypeScreenSchemeId;
    }

    public void setIssueTypeScreenSchemeId(String issueTypeScreenSchemeId) {
        this.issueTypeScreenSchemeId = issueTypeScreenSchemeId;
    }

    public String getScreenSchemeId() {
        return screenSchemeId;
    }

    public void setScreenSchemeId(String screenSchemeId) {
        this.screenSchemeId = screenSchemeId;
    }
}
