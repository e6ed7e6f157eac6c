package com.ixtalin;

/**
 * A timeline event: a custom event, an issue part, a sprint or a version.
 */
public class Event extends Issue {
    private EventType eventType;
    private String approvedBy;
    private String extraLink;
    private String placeHolderKey;
    private Long groupId;
    private Boolean isRecurrence;
    private String periodMode;
    private Integer issuePartNumber;

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getExtraLink() {
        return extraLink;
    }

    public void setExtraLink(String extraLink) {
        this.extraLink = extraLink;
    }

    public String getPlaceHolderKey() {
        return placeHolderKey;
    }

    public void setPlaceHolderKey(String placeHolderKey) {
        this.placeHolderKey = placeHolderKey;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Boolean getIsRecurrence() {
        return isRecurrence;
    }

    public void setIsRecurrence(Boolean isRecurrence) {
        this.isRecurrence = isRecurrence;
    }

    public String getPeriodMode() {
        return periodMode;
    }

    public void setPeriodMode(String periodMode) {
        this.periodMode = periodMode;
    }

    public Integer getIssuePartNumber() {
        return issuePartNumber;
    }

    public void setIssuePartNumber(Integer issuePartNumber) {
        this.issuePartNumber = issuePartNumber;
    }
}
