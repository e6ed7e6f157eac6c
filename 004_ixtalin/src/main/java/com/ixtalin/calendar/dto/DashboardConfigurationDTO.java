/*
 * Carries one dashboard's issue aggregation type through a plain getter and setter. The field
 * stays null until it is set, and the enum offers six groupings.
 */
package com.ixtalin.calendar.dto;

public class DashboardConfigurationDTO {

    /** What the issues of a dashboard are aggregated by. */
    public enum IssueAggregationType {
        ISSUE, PROJECT, EPIC, PRIORITY, STATUS, ISSUE_TYPE
    }

    private IssueAggregationType issueAggregationType;

    public IssueAggregationType getIssueAggregationType() {
        return issueAggregationType;
    }

    public void setIssueAggregationType(IssueAggregationType issueAggregationType) {
        this.issueAggregationType = issueAggregationType;
    }
}
