/*
 * Chooses the read timeout, in milliseconds, for a request forwarded through the
 * activitytimelineproxy servlet. The request URI, minus the context path, is looked up in a fixed
 * table filled once in the static block; paths missing from it get one minute. The chosen value is
 * then scaled by the at.request_timeout_multiplier setting read through ATProperties, so one
 * setting stretches or shrinks every timeout together.
 */
package com.eldanor.activitytimeline.server.configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class TimeoutConfig {

    /**
     * Keys must match a path exactly: a trailing slash or extra segment misses and falls back to
     * the default. Only the static block writes to the map.
     */
    private static final Map<String, Integer> REQUEST_TO_TIMEOUT = new HashMap<>();
    private static final Integer DEFAULT_READ_TIMEOUT = 60000;

    /**
     * Values in milliseconds, e.g. 1800000 = 30 × 60 × 1000.
     */
    private static final int THIRTY_MINUTES = 1800000;
    private static final int TWENTY_MINUTES = 1200000;
    private static final int TEN_MINUTES = 600000;
    private static final int TWO_MINUTES = 120000;
    private static final int ONE_MINUTE = 60000;
    private static final int HALF_MINUTE = 30000;

    static {
        // Full synchronisation and initial setup runs get the longest limit, thirty minutes.
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/integrationConfig/doSync/doSyncButton", THIRTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/connectSetupWizard/performInitialSetup", THIRTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/performInitialSetup", THIRTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/doSyncAll", THIRTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/loadProjectsFromJIRA", THIRTY_MINUTES);
        // Individual sync steps for issues, groups, users and worklogs: twenty minutes.
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/index", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/loadIssue", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/syncGroups", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/syncAllJiraUsers", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/sync/syncWorklogs", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/worklog/sync", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/group/refreshGroup", TWENTY_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/issue/deleteObsoleteIssues", TWENTY_MINUTES);
        // Exports and the timesheet table: ten minutes.
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/export/index", TEN_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/export/exportBookmarkedReport", TEN_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/export/exportWebReport", TEN_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/timesheetMain/loadTimesheetTable", TEN_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/customField/sync", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/group/update", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/project/index", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/dashboardData/loadIssuesDataJSON", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/dashboard/loadIssues", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/timelineLeftPanel/issuesFiltersBody", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/timesheetMain/timesheetsFiltersBody", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/holidayScheme/index", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/exportWorkDetails/getWorkDetails", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/integrationConfig/loadSprintsFromJIRA", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/team/refreshImportedTeam", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/team/reapplyHolidaySchemeToTeam", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/person/loadUsersStatically", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/setupServer", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/projectList", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/startServerSetup", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/setupSyncUser", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/setupJiraNativeServer/assignRole", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/track", TWO_MINUTES);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/exportTeamCalendar/activity_timeline", ONE_MINUTE);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/exportCalendar/activity_timeline", ONE_MINUTE);
        // The two AJAX lookups get thirty seconds, half the default.
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/dashboard/searchIssueAJAX", HALF_MINUTE);
        REQUEST_TO_TIMEOUT.put("/plugins/servlet/activitytimelineproxy/issue/getIssueForSelectAjax", HALF_MINUTE);
    }

    public static Integer getTimeout(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        // replace strips every occurrence of the context path, not only the prefix; with context
        // /jira, the URI /jira/plugins/servlet/activitytimelineproxy/sync/index becomes
        // /plugins/servlet/activitytimelineproxy/sync/index and maps to 1200000. getRequestURI
        // excludes the query string, so parameters never affect the lookup.
        Integer timeout = REQUEST_TO_TIMEOUT.get(requestURL.replace(request.getContextPath(), ""));
        if (timeout == null) {
            timeout = DEFAULT_READ_TIMEOUT;
        }
        // Read on each call; ATProperties loads the file lazily and caches it until
        // reinitATProperties runs again. A non-numeric value makes Float.valueOf throw
        // NumberFormatException out of this method.
        Float timeoutMultiplier = ATProperties.getFloatProperty(ATProperties.AT_REQUEST_TIMEOUT_MULTIPLIER, ConfigConstants.DEFAULT_REQUEST_TIMEOUT_MULTIPLIER);
        // The float product cast to int drops the fraction: 1.5 × 1200000 gives 1800000, and 0.333
        // × 60000 gives 19980. Products above Integer.MAX_VALUE saturate to it.
        return (int) (timeoutMultiplier * timeout);
    }
}
