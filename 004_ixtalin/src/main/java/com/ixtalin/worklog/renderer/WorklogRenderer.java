/*
 * Builds HTML fragments for worklog cells from WorklogRecord data and the tenant settings in
 * tenantProps: one per record, one summed per issue, or one summed per project. Each fragment
 * shows the time and a message from StaticMessageSource. The time is formatted by
 * IssueGroovyUtils.formatEstimate when the display units are "d", and by
 * EstimateUtils.worklogJiraFormat otherwise. Keys, usernames, extra CSS classes, titles and links
 * pass through escapeHtml before entering single-quoted attributes or text. Helpers return the
 * earliest and latest dates of a record list and build a worklog's issue page link.
 */
package com.ixtalin.worklog.renderer;

import com.ixtalin.EstimateUtils;
import com.ixtalin.JiraIssueManagerService;
import com.ixtalin.PropService;
import com.ixtalin.TimelineCalendarScope;
import com.ixtalin.Utils;
import com.ixtalin.WorklogRecord;
import com.ixtalin.issue.IssueGroovyUtils;
import com.ixtalin.issue.IssueUtils;
import com.ixtalin.message.StaticMessageSource;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WorklogRenderer {

    /**
     * Read on each render for contextPath in icon URLs and for worklogEstimateDisplayUnits. Also
     * passed to IssueUtils.getIssueTitle, IssueGroovyUtils.formatEstimate and
     * JiraIssueManagerService.
     */
    private PropService.TenantProps tenantProps;

    public WorklogRenderer(PropService.TenantProps props) {
        this.tenantProps = props;
    }

    /**
     * Leaves tenantProps null, and all three render methods dereference it, so other classes must
     * use the public constructor.
     */
    private WorklogRenderer() {

    }

    /**
     * Wraps one record in an fc-event div around a span whose id, worklogId and dropdown target
     * all come from the worklog id, followed by the time and the logged-to text. The record's own
     * issue key is preferred over the issueKey argument. If neither exists, only a generic
     * logged-hours message follows, with no link.
     */
    public String renderOneWorklogHtmlPerRecord(WorklogRecord worklogRecord, String issueKey, String issueSummary, String scope) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<div class='fc-event'><span worklogHtml='true' class='worklogRecord worklogHtml' id='worklog")
                .append(worklogRecord.getWorklogId())
                .append("' worklogId='")
                .append(worklogRecord.getWorklogId())
                .append("' data-dropdown='#worklog-dropdown-")
                .append(worklogRecord.getWorklogId())
                .append("'><img class='worklogMoreIcon' src='")
                .append(tenantProps.contextPath)
                .append("/assets/icons/ic_more.svg'/><span class='issueEstimate'>")
                .append(tenantProps.worklogEstimateDisplayUnits.equals("d") ?
                        IssueGroovyUtils.formatEstimate(worklogRecord.getTimeSpent(), null, tenantProps)
                        : EstimateUtils.worklogJiraFormat(worklogRecord.getTimeSpent()))
                .append("</span>")
                //Worklog description
                //irrelevant of the issue key received, if the issue key present in the worklog record use it in the description
                //otherwise use the passed in method param issueKey (e.g. Non-jira worklog and jira worklogs merged cell)
                ;
        if (StringUtils.isNotEmpty(worklogRecord.getIssueKey())) {
            printLoggedToSection(worklogRecord, sb, worklogRecord.getIssueKey(), issueSummary, scope);
        } else if (issueKey != null) {
            printLoggedToSection(worklogRecord, sb, issueKey, issueSummary, scope);
        } else {
            sb.append(StaticMessageSource.getMessage("dashboard.worklogHtml.logged.hours.title"));
        }
        // Closes the outer span and the fc-event div; printLoggedToSection closes its own span.
        sb.append("</span></div>");

        return sb.toString();
    }

    /**
     * Sums a group of records into one span. The issue key and id come from the first record, so
     * the list must not be empty and should hold one issue. For example, timeSpent values 3600 and
     * 1800 are shown as 5400 before formatting. Unlike the per-record output, there is no
     * enclosing div and no worklogUrl.
     */
    public String renderOneWorklogHtmlPerIssue(List<WorklogRecord> worklogRecords, Date worklogDate, String username, String additionalCssClasses, String issueSummary,
                                               String scope) {
        StringBuilder sb = new StringBuilder(512);
        String issueKey = worklogRecords.get(0).getIssueKey();
        Long issueId = worklogRecords.get(0).getIssueId();
        Long issueWorklogsSum = worklogRecords.stream().mapToLong(WorklogRecord::getTimeSpent).sum();
        // With a summary, IssueUtils.getIssueTitle receives a string such as "ABC-1 | Fix login";
        // without one, the title is just the key.
        String title = issueSummary != null ? IssueUtils.getIssueTitle(issueKey + " | " + issueSummary, tenantProps) : issueKey;

        // startDate and endDate both hold the worklog day, so the cell covers one day.
        sb.append("<span worklogHtml='true' startDate='" + Utils.formatDateOnly(worklogDate) + "' endDate='" + Utils.formatDateOnly(worklogDate) + "' class='worklogRecord worklogHtml " + escapeHtml(additionalCssClasses) + "' worklogIssueKey='" + escapeHtml(issueKey) + "' username='" + escapeHtml(username) + "' ")
                .append("issueId='" + issueId + "'").append(">")
                //Worklog dropdown
                .append("<img class='worklogMoreIcon' src='")
                .append(tenantProps.contextPath)
                .append("/assets/icons/ic_more.svg'/>")
                //Worklog duration
                .append("<span class='issueEstimate'>")
                .append(tenantProps.worklogEstimateDisplayUnits.equals("d") ?
                        IssueGroovyUtils.formatEstimate(issueWorklogsSum, null, tenantProps)
                        : EstimateUtils.worklogJiraFormat(issueWorklogsSum))
                .append("</span>");

        //show worklog group icon
        if (worklogRecords.size() > 1) {
            sb.append("<img class='worklogsGroupImg' src='")
                    .append(tenantProps.contextPath)
                    .append("/assets/icons/ic_group.svg'/>");
        }

        // The title is shown for any non-null scope other than BASIC_DAY_1X31; that scope, or a
        // null scope, shows only the key. printLoggedToSection applies the same rule.
        sb.append(StaticMessageSource.getMessage("dashboard.worklogHtml.logged.to.issue.hours.title"))
                .append(" ")
                .append(escapeHtml(scope != null && !scope.equals(TimelineCalendarScope.BASIC_DAY_1X31.toString()) ? title : issueKey))
                .append("</span>");

        return sb.toString();
    }

    /**
     * Sums one user's records for a project from startDate to endDate into a span labelled with
     * the project key and the project label message. It adds no dropdown icon and reads nothing
     * from the first record, so an empty list renders a sum of 0.
     */
    public String renderOneWorklogHtmlPerProject(List<WorklogRecord> worklogRecords, String projectKey, Date startDate, Date endDate, String username) {
        Long projectWorklogsSum = worklogRecords.stream().mapToLong(WorklogRecord::getTimeSpent).sum();
        StringBuilder sb = new StringBuilder(512);
        sb.append("<span worklogHtml='true' startDate='" + Utils.formatDateOnly(startDate) + "' endDate='" + Utils.formatDateOnly(endDate) +
                "' class='worklogRecord worklogHtml' worklogProjectKey='" + escapeHtml(projectKey) + "' username='" + escapeHtml(username) + "' ")
                .append(">")
                //Worklog duration
                .append("<span class='issueEstimate'>")
                .append(tenantProps.worklogEstimateDisplayUnits.equals("d") ?
                        IssueGroovyUtils.formatEstimate(projectWorklogsSum, null, tenantProps)
                        : EstimateUtils.worklogJiraFormat(projectWorklogsSum))
                .append("</span>");

        //show worklog group icon
        if (worklogRecords.size() > 1) {
            sb.append("<img class='worklogsGroupImg' src='")
                    .append(tenantProps.contextPath)
                    .append("/assets/icons/ic_group.svg'/>");
        }

        sb.append(StaticMessageSource.getMessage("dashboard.worklogHtml.logged.to.issue.hours.title"))
                .append(" ")
                .append(escapeHtml(projectKey))
                .append(" ")
                .append(StaticMessageSource.getMessage("dashboard.issues.project.label"))
                .append("</span>");

        return sb.toString();
    }

    //Gets lowest WorklogRecord date
    public Date getLowestWorklogRecordDate(List<WorklogRecord> worklogRecordList) {
        // Null or empty input gives null. Otherwise a linear scan keeps the earliest date, with
        // the first one winning ties. With two or more records every date must be non-null, since
        // compareTo is called both on and with them.
        if (worklogRecordList == null || worklogRecordList.size() == 0) {
            return null;
        } else if (worklogRecordList.size() == 1) {
            return worklogRecordList.get(0).getDate();
        } else  {
            Date minDate = worklogRecordList.get(0).getDate();
            for (int i = 1; i < worklogRecordList.size(); i++) {
                if ( minDate.compareTo(worklogRecordList.get(i).getDate()) > 0 ) {
                    minDate = worklogRecordList.get(i).getDate();
                }
            }
            return minDate;
        }
    }

    /**
     * Same scan as getLowestWorklogRecordDate with the comparison flipped to keep the latest date.
     * For example, records dated day 3, day 1 and day 5 give day 5.
     */
    public Date getBiggestWorklogRecordDate(List<WorklogRecord> worklogRecordList) {
        if (worklogRecordList == null || worklogRecordList.size() == 0) {
            return null;
        } else if (worklogRecordList.size() == 1) {
            return worklogRecordList.get(0).getDate();
        } else  {
            Date maxDate = worklogRecordList.get(0).getDate();
            for (int i = 1; i < worklogRecordList.size(); i++) {
                if ( maxDate.compareTo(worklogRecordList.get(i).getDate()) < 0 ) {
                    maxDate = worklogRecordList.get(i).getDate();
                }
            }
            return maxDate;
        }
    }

    //Generate worklog url
    public static String generateWorklogUrl(Long worklogId, String issueKey, PropService.TenantProps tenantProps) {
        // Appends "browse/" directly to the public base URL, so that URL needs a trailing slash.
        // The worklog id goes into both the focusedWorklogId parameter and the #worklog- anchor,
        // so 42 gives focusedWorklogId=42 and #worklog-42.
        return JiraIssueManagerService.getPublicJiraUrl(tenantProps) + "browse/" + issueKey + "?page=com.atlassian.jira.plugin.system.issuetabpanels&focusedWorklogId=" + worklogId + "#worklog-" + worklogId;
    }


    /**
     * Adds the description span, whose worklogUrl attribute holds the escaped link built from this
     * record's worklog id and the chosen issueKey.
     */
    private void printLoggedToSection(WorklogRecord worklogRecord, StringBuilder sb, String issueKey, String issueSummary, String scope) {
        String title = issueSummary != null ? IssueUtils.getIssueTitle(issueKey + " | " + issueSummary, tenantProps) : issueKey;
        sb.append("<span class='worklogDescription' worklogUrl='")
                .append(escapeHtml(generateWorklogUrl(worklogRecord.getWorklogId(), issueKey, tenantProps)))
                .append("'>")
                .append(StaticMessageSource.getMessage("dashboard.worklogHtml.logged.to.issue.hours.title"))
                .append(" ")
                .append(escapeHtml(scope != null && !scope.equals(TimelineCalendarScope.BASIC_DAY_1X31.toString()) ? title : issueKey))
                .append("</span>");
    }

    /**
     * Null passes through as null, which StringBuilder.append writes as "null". Single quotes
     * become &#39; because commons-lang escapeHtml leaves apostrophes unchanged, while every
     * attribute here is single-quoted.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }
}
