/*
 * Holds one worklog as five values that the constructor sets once and that getters read back.
 * There are no setters. The Date reference is kept as passed in, so a caller changing that Date
 * object changes what getDate returns.
 */
package com.ixtalin;

import java.util.Date;

public class WorklogRecord {
    private Long worklogId;
    private Long issueId;
    private String issueKey;
    private Long timeSpent;
    private Date date;

    /**
     * Any argument may be null; they are stored without checks.
     */
    public WorklogRecord(Long worklogId, Long issueId, String issueKey, Long timeSpent, Date date) {
        this.worklogId = worklogId;
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.timeSpent = timeSpent;
        this.date = date;
    }

    public Long getWorklogId() {
        return worklogId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Date getDate() {
        return date;
    }
}
