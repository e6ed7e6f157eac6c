/*
 * Holds per-tenant display settings in TenantProps, a mutable set of public fields with defaults
 * that callers read and change directly. The helpers shown read it this way: the URL fields feed
 * the public-URL rewrite, the estimate fields feed estimate formatting, and customFunctionalities
 * backs feature checks.
 */
package com.ixtalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the settings of a tenant.
 */
public class PropService {

    /**
     * One tenant's display settings, as the renderers read them.
     */
    public static class TenantProps {
        public String contextPath = "";
        /**
         * getPublicJiraUrl treats null as "" and so returns "/". Any value it returns ends with
         * exactly one added slash when one is missing.
         */
        public String jiraBaseURL;
        /** The URL Jira is reached at from the server, which icon URLs may carry. */
        public String jiraServerURL;
        public String timeTrackingMode;
        /**
         * formatEstimate reads this when it is given no mode. Only "d" switches to days; any other
         * value prints hours with an "h".
         */
        public String worklogEstimateDisplayUnits = "h";
        /**
         * This is the divisor for day units. For example, 36000 seconds is 10h, and 10 / 8 gives
         * "1.25d", rounded half up to two places.
         */
        public double hoursPerDay = 8;
        /**
         * isEpicIssue needs an exact, case-sensitive match with the issue type, and it never
         * counts an Event.
         */
        public String epicIssueTypeName = "Epic";
        public long timeZoneDifferenceFix;
        public int issueTitleMaxLength = 80;
        public int eventTitleLength = 100;
        public int closeToDeadlineDays = 3;
        public List<String> unresolvedResolutionIds = new ArrayList<>();
        public Map<String, Long> storyPointsConversionFactors = new HashMap<>();
        /**
         * isEnabled only tests membership in this set, so names must match exactly.
         */
        public Set<String> customFunctionalities = new HashSet<>();
        public boolean showIssueKey = true;
        public boolean showIssueStatus = true;
        public boolean showIssuePriority = true;
        public boolean showIssueType = true;
        public boolean showIssueEstimate = true;
        public boolean showIssueTime = true;
        public boolean showIssueSubtasksIcon = true;
        public boolean showParentIssueIcon = true;
        public boolean showBlockedIssue = true;
        public boolean showDaysTillDue;
        public boolean showEventTypeText = true;
        public boolean showEventTypeIcon = true;
        public boolean showApproveEventIcon = true;
        public boolean showEventEstimate = true;
        public boolean showEventTime = true;
        public boolean useDateTimeFormat;
        public boolean use24hClock = true;
        public boolean automaticallyColorEpicIssues;

        public Long getStoryPointsConversionFactor(String projectKey) {
            // Returns null when no factor is stored for the project key.
            return storyPointsConversionFactors.get(projectKey);
        }
    }
}
