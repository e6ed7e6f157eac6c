/*
 * Identifiers for report parameters such as grouping, time offset, calculation basis and the
 * project, team, epic or initiative filters.
 */
package com.ixtalin.dto.report;

public enum ParameterID {
    REPORT_BY,
    TEAM_OR_PERSON,
    START_OFFSET,
    START_OFFSET_CHART,
    PROJECTS,
    PROJECTS_WITH_GENERAL,
    TEAMS,
    ONLY_ME,
    EPICS,
    JIRA_MANAGE_URL,
    ADDITIONAL_FIELDS,
    INITIATIVES,
    GROUP_BY_WITH_CUSTOMS,
    GROUP_BY_WITHOUT_CUSTOMS,
    CALCULATE_BASED_ON
}
