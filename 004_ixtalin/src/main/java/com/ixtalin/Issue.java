package com.ixtalin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Jira issue as the timeline shows it; custom events extend it.
 */
public class Issue {
    /**
     * All fields are boxed or references, so a value never set reads as null rather than 0 or
     * false; callers check before unboxing.
     */
    private Long id;
    private String issueKey;
    private String title;
    private String summary;
    private String projectKey;
    /**
     * isEpicIssue compares this with the tenant's epicIssueTypeName by exact, case-sensitive
     * match, and never counts an Event as an epic.
     */
    private String issueType;
    private String issueTypeIconUrl;
    private String priority;
    private String priorityIconUrl;
    private String status;
    private String resolution;
    private String resolutionId;
    private String assigneeUsername;
    private String color;
    private String linkURL;
    private Long containerId;
    private String containerType;
    /**
     * For an external event, both ends at midnight in the server time zone mark a whole-day event,
     * so no time of day is shown for it.
     */
    private Date implStart;
    private Date implEstimatedFinish;
    private Date due;
    private Long sprintId;
    private Date sprintStartDate;
    private Date sprintEndDate;
    private Long timeEstimate;
    private Long remainingTimeEstimate;
    private Long timeEstimatePerDay;
    private Long timeSpent;
    /**
     * formatStoryPointEstimate writes null as "" and drops trailing zeros, so 3.0 shows as "3".
     */
    private Double storyPointEstimate;
    /**
     * Only the keys of the epic and of the parent are kept here; the parent object itself goes in
     * parentIssue.
     */
    private String epicIssueKey;
    private String parentIssueKey;
    /**
     * The parent as an Issue; nothing in this class keeps it in step with parentIssueKey.
     */
    private Issue parentIssue;
    private Long parentIssueRemainingTimeEstimate;
    /**
     * Boolean rather than boolean, so null is a third state, distinct from false.
     */
    private Boolean hasBlockingProblem;
    private Boolean hasSubtasks;
    private Integer issuePartsCount;
    /**
     * Starts as an empty LinkedHashMap, so a new issue iterates without a null check and
     * CustomFieldService emits its fields in insertion order.
     */
    private Map<String, Object> customFieldValues = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getIssueTypeIconUrl() {
        return issueTypeIconUrl;
    }

    public void setIssueTypeIconUrl(String issueTypeIconUrl) {
        this.issueTypeIconUrl = issueTypeIconUrl;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPriorityIconUrl() {
        return priorityIconUrl;
    }

    public void setPriorityIconUrl(String priorityIconUrl) {
        this.priorityIconUrl = priorityIconUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getResolutionId() {
        return resolutionId;
    }

    public void setResolutionId(String resolutionId) {
        this.resolutionId = resolutionId;
    }

    public String getAssigneeUsername() {
        return assigneeUsername;
    }

    public void setAssigneeUsername(String assigneeUsername) {
        this.assigneeUsername = assigneeUsername;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public Long getContainerId() {
        return containerId;
    }

    public void setContainerId(Long containerId) {
        this.containerId = containerId;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public Date getImplStart() {
        return implStart;
    }

    public void setImplStart(Date implStart) {
        this.implStart = implStart;
    }

    public Date getImplEstimatedFinish() {
        return implEstimatedFinish;
    }

    public void setImplEstimatedFinish(Date implEstimatedFinish) {
        this.implEstimatedFinish = implEstimatedFinish;
    }

    public Date getDue() {
        return due;
    }

    public void setDue(Date due) {
        this.due = due;
    }

    public Long getSprintId() {
        return sprintId;
    }

    public void setSprintId(Long sprintId) {
        this.sprintId = sprintId;
    }

    public Date getSprintStartDate() {
        return sprintStartDate;
    }

    public void setSprintStartDate(Date sprintStartDate) {
        this.sprintStartDate = sprintStartDate;
    }

    public Date getSprintEndDate() {
        return sprintEndDate;
    }

    public void setSprintEndDate(Date sprintEndDate) {
        this.sprintEndDate = sprintEndDate;
    }

    public Long getTimeEstimate() {
        return timeEstimate;
    }

    public void setTimeEstimate(Long timeEstimate) {
        this.timeEstimate = timeEstimate;
    }

    public Long getRemainingTimeEstimate() {
        return remainingTimeEstimate;
    }

    public void setRemainingTimeEstimate(Long remainingTimeEstimate) {
        this.remainingTimeEstimate = remainingTimeEstimate;
    }

    public Long getTimeEstimatePerDay() {
        return timeEstimatePerDay;
    }

    public void setTimeEstimatePerDay(Long timeEstimatePerDay) {
        this.timeEstimatePerDay = timeEstimatePerDay;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Double getStoryPointEstimate() {
        return storyPointEstimate;
    }

    public void setStoryPointEstimate(Double storyPointEstimate) {
        this.storyPointEstimate = storyPointEstimate;
    }

    public String getEpicIssueKey() {
        return epicIssueKey;
    }

    public void setEpicIssueKey(String epicIssueKey) {
        this.epicIssueKey = epicIssueKey;
    }

    public String getParentIssueKey() {
        return parentIssueKey;
    }

    public void setParentIssueKey(String parentIssueKey) {
        this.parentIssueKey = parentIssueKey;
    }

    public Issue getParentIssue() {
        return parentIssue;
    }

    public void setParentIssue(Issue parentIssue) {
        this.parentIssue = parentIssue;
    }

    public Long getParentIssueRemainingTimeEstimate() {
        return parentIssueRemainingTimeEstimate;
    }

    public void setParentIssueRemainingTimeEstimate(Long parentIssueRemainingTimeEstimate) {
        this.parentIssueRemainingTimeEstimate = parentIssueRemainingTimeEstimate;
    }

    public Boolean getHasBlockingProblem() {
        return hasBlockingProblem;
    }

    public void setHasBlockingProblem(Boolean hasBlockingProblem) {
        this.hasBlockingProblem = hasBlockingProblem;
    }

    public Boolean getHasSubtasks() {
        return hasSubtasks;
    }

    public void setHasSubtasks(Boolean hasSubtasks) {
        this.hasSubtasks = hasSubtasks;
    }

    public Integer getIssuePartsCount() {
        return issuePartsCount;
    }

    public void setIssuePartsCount(Integer issuePartsCount) {
        this.issuePartsCount = issuePartsCount;
    }

    /**
     * Returns the map itself, not a copy: changes made through it change the issue.
     */
    public Map<String, Object> getCustomFieldValues() {
        return customFieldValues;
    }

    /**
     * Keeps the given map, not a copy, and takes its order; a null here makes CustomFieldService
     * throw when it iterates this issue.
     */
    public void setCustomFieldValues(Map<String, Object> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }
}
