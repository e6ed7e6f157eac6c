/*
 * Mutable bundle of the issue lists, filtered issue keys, a dashboard configuration, a
 * parent-issue map and either a Jira user or a team, passed around as one object. Constructors and
 * setters store the references as given, so a caller that changes a list it passed in changes what
 * every holder of this object sees.
 */
package com.ixtalin.issue.aggregation.parameters;

import com.ixtalin.Issue;
import com.ixtalin.JiraUser;
import com.ixtalin.Team;
import com.ixtalin.calendar.dto.DashboardConfigurationDTO;

import java.util.List;
import java.util.Map;

public class RendererParams {

    private List<Issue> issues;

    private List<Issue> permissionFilteredIssues;

    private List<String> filteredIssueKeys;

    private DashboardConfigurationDTO dashboardConfiguration;

    private JiraUser jiraUser;

    private Team team;

    /**
     * Raw Map: this class puts no bound on key or value types, so readers must cast entries
     * themselves.
     */
    private Map parentIssues;

    /**
     * Sets the user and leaves team null; the other constructor does the reverse, so right after
     * construction at most one of jiraUser and team is non-null, until a setter changes that.
     */
    public RendererParams(List<Issue> issues, List<Issue> permissionFilteredIssues, List<String> filteredIssueKeys, DashboardConfigurationDTO dashboardConfiguration, JiraUser jiraUser, Map parentIssues) {
        this.issues = issues;
        this.permissionFilteredIssues = permissionFilteredIssues;
        this.filteredIssueKeys = filteredIssueKeys;
        this.dashboardConfiguration = dashboardConfiguration;
        this.jiraUser = jiraUser;
        this.parentIssues = parentIssues;
    }
    /**
     * Same fields as the user constructor, but with a team; jiraUser stays null.
     */
    public RendererParams(List<Issue> issues, List<Issue> permissionFilteredIssues, List<String> filteredIssueKeys, DashboardConfigurationDTO dashboardConfiguration, Team team, Map parentIssues) {
        this.issues = issues;
        this.permissionFilteredIssues = permissionFilteredIssues;
        this.filteredIssueKeys = filteredIssueKeys;
        this.dashboardConfiguration = dashboardConfiguration;
        this.team = team;
        this.parentIssues = parentIssues;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> getPermissionFilteredIssues() {
        return permissionFilteredIssues;
    }

    public void setPermissionFilteredIssues(List<Issue> permissionFilteredIssues) {
        this.permissionFilteredIssues = permissionFilteredIssues;
    }

    public List<String> getFilteredIssueKeys() {
        return filteredIssueKeys;
    }

    public void setFilteredIssueKeys(List<String> filteredIssueKeys) {
        this.filteredIssueKeys = filteredIssueKeys;
    }

    public DashboardConfigurationDTO getDashboardConfiguration() {
        return dashboardConfiguration;
    }

    public void setDashboardConfiguration(DashboardConfigurationDTO dashboardConfiguration) {
        this.dashboardConfiguration = dashboardConfiguration;
    }

    public JiraUser getJiraUser() {
        return jiraUser;
    }

    public void setJiraUser(JiraUser jiraUser) {
        this.jiraUser = jiraUser;
    }

    public Map getParentIssues() {
        return parentIssues;
    }

    public void setParentIssues(Map parentIssues) {
        this.parentIssues = parentIssues;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }
}
