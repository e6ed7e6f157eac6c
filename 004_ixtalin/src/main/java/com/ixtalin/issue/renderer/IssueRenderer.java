/*
 * Builds the HTML markup for one issue bar on a timeline or calendar, with one layout for events
 * and another for regular issues. renderIssueHTML is the entry point: it filters by project
 * permission, decides whether a full or short title fits, then appends attributes, estimate
 * badges, icons and the title into a StringBuilder. Along the way it calls the private helpers for
 * CSS classes, estimate values, tooltips and images. Every helper reads the tenant settings held
 * in the single tenantProps field, which the public constructor sets. Rendering an issue part or a
 * placeholder event also writes back to the passed issue, so the call has effects beyond the
 * string it returns.
 */
package com.ixtalin.issue.renderer;

import com.ixtalin.Event;
import com.ixtalin.EventType;
import com.ixtalin.HtmlUtils;
import com.ixtalin.Issue;
import com.ixtalin.IssueTypeUtils;
import com.ixtalin.JiraIssueManagerService;
import com.ixtalin.PropService;
import com.ixtalin.TimelineCalendarScope;
import com.ixtalin.Utils;
import com.ixtalin.constants.CustomFunctionality;
import com.ixtalin.holder.IssuesAppearanceCustomFieldsValueHolder;
import com.ixtalin.issue.IssueGroovyUtils;
import com.ixtalin.issue.IssueUtils;
import com.ixtalin.issue.renderer.enums.EpicColorCssClass;
import com.ixtalin.message.StaticMessageSource;
import com.ixtalin.project.ProjectService;
import com.ixtalin.workload.workloadcalculation.period.DatePeriod;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.encoder.Encode;

public class IssueRenderer {

    /**
     * Default title widths in characters; they match issue-bar-max-title-length:80 and
     * max-title-length:100 in the config strings below.
     */
    public static final int DEFAULT_MAX_ISSUE_TITLE_WIDTH = 80;
    public static final int DEFAULT_MAX_EVENT_TITLE_WIDTH = 100;
    /**
     * Sentinel that getIssueDueDays returns when an issue has no due date; renderIssueHTML and
     * getIssueDueDaysTitle compare against it before treating the value as a day count.
     */
    public static final int NO_DUE_DATE = -2000000000;
    /**
     * Tolerance for the balance from getIssueEstimateHoursBalance: a balance whose absolute value
     * is below it counts as on target, in both the CSS class and the status label.
     */
    public static final Long EPS = 300L;
    /**
     * Semicolon-separated key:value pairs; in these defaults 1 switches a display element on, 0
     * switches it off, and the last pair sets a length limit.
     */
    public static final String DEFAULT_ISSUE_APPEARANCE_CONFIG = "show-days-till-due:0;show-estimate-issue-bar:1;show-type-icon:1;show-status-icon:1;show-priority-icon:1;show-parent-issue-icon:1;show-subtasks-icon:1;show-issue-key:1;show-issue-time:1;issue-bar-max-title-length:80";
    /**
     * Issue-card defaults in the same key:value format; only the status and the key are switched
     * on.
     */
    public static final String DEFAULT_ISSUE_CARD_CONFIG = "show-status-on-issue-card:1;show-key-on-issue-card:1;show-estimated-time-issue-card:0;show-remaining-time-issue-card:0;show-logged-time-issue-card:0";
    /**
     * Three custom-field slots for the issue card, each left without a value.
     */
    public static final String DEFAULT_ISSUE_CARD_CUSTOM_FIELDS_CONFIG = "first-custom-field:;second-custom-field:;third-custom-field:";
    /**
     * Event defaults in the same format, ending with the 100-character title limit that
     * DEFAULT_MAX_EVENT_TITLE_WIDTH also holds.
     */
    public static final String DEFAULT_EVENT_APPEARANCE_CONFIG = "show-event-type:1;show-event-icon:1;show-event-approve-icon:1;show-event-estimate-icon:1;show-event-time:1;show-project-name:1;max-title-length:100";
    /**
     * Tenant settings read by almost every method here: display switches, Jira URLs, time format,
     * estimate modes and title limits. Set once by the public constructor.
     */
    private PropService.TenantProps tenantProps;

    public IssueRenderer(PropService.TenantProps props) {
        this.tenantProps = props;
    }

    /**
     * Leaves tenantProps null while the rendering methods dereference it, so only the public
     * constructor yields a renderer that can render.
     */
    private IssueRenderer() {
    }

    /**
     * Returns an empty string when the issue is null, or when its project is neither the default
     * project nor in permittedProject. parentIssues maps parent issue keys to Issue objects; when
     * it is empty, issue parts fall back to their own getParentIssue(). customFieldValues feeds
     * both CSS classes and visible spans. Events take the first branch and every other issue takes
     * the second.
     */
    public String renderIssueHTML(Issue issue, String contextPath, String viewName, Boolean showShortForm, String workloadIndicatorType, Map parentIssues, List<String> permittedProject, List<IssuesAppearanceCustomFieldsValueHolder.IssueCustomField> customFieldValues) {
        if (issue != null && (ProjectService.isDefaultProjectKey(issue.getProjectKey()) || permittedProject.contains(issue.getProjectKey()))) {
            String issueId = IssueUtils.getDenormalizedIssueId(issue.getId());
            String issueUrl = getIssueLinkUrl(issue, parentIssues);

            // A full title needs the long form. It also needs one of three things: a view other
            // than BASIC_DAY_1X31; an implementation span that Utils.daysCountBetweenDates counts
            // as more than one day; or, when both implementation dates are missing, such a span
            // between the sprint dates. Example: in BASIC_DAY_1X31, an unscheduled issue whose
            // sprint counts as several days still gets the full title.
            boolean displayFullTitle = !showShortForm && (
                    !TimelineCalendarScope.BASIC_DAY_1X31.equals(viewName) ||
                            Utils.daysCountBetweenDates(issue.getImplStart(), issue.getImplEstimatedFinish(), true) > 1 ||
                            (issue.getImplStart() == null &&
                                    issue.getImplEstimatedFinish() == null &&
                                    Utils.daysCountBetweenDates(issue.getSprintStartDate(), issue.getSprintEndDate(), true) > 1));
            // Read once per call. When it is on, custom field values go through
            // HtmlUtils.toSafeHtml so their markup is kept; otherwise they are HTML-encoded as
            // plain text.
            boolean isCustomFieldHtmlRenderEnabled = CustomFunctionality.isEnabled("RENDER_CUSTOM_FIELD_HTML", tenantProps);
            if (issue instanceof Event) {
                Event event = (Event) issue;
                StringBuilder sb = new StringBuilder(512);

                EventType eventTypeObject = event.getEventType();
                String eventType = eventTypeObject.getEventType();

                // A null or empty approver both count as not approved. This flag drives the
                // Approved CSS class, the approved attribute and the approval icon.
                boolean isApproved = event.getApprovedBy() != null && !"".equals(event.getApprovedBy());
                Issue parent = null;
                // Only issue parts get a parent here; it is used later for the blocked-parent
                // warning. A key missing from a non-empty map leaves parent null, and the parent
                // half of that warning is then skipped.
                if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
                    if (!parentIssues.isEmpty()) {
                        parent = (Issue) parentIssues.get(issue.getParentIssueKey());
                    } else {
                        parent = issue.getParentIssue();
                    }
                }

                // getEventCSS supplies the event classes; for issue parts it also embeds the full
                // issue classes, so parts are styled by the same rules as regular issues.
                sb.append("<span class=\"issue customEvent ")
                        .append(getEventCSS(event, eventTypeObject, isApproved, customFieldValues))
                        .append("\" ");

                // Sprint bars carry the sprint id and key as attributes and open the sprint's
                // issue list on click. Fix versions with a non-blank extra link open that link
                // instead, after Utils.safeUrl and HTML encoding. Other event types get no onclick
                // here.
                if ("SPRINT".equals(eventType)) {
                    sb.append("\" sprintId='").append(Utils.encodeAsHTML(issue.getSprintId())).append("' ");
                    sb.append("\" issueKey='").append(Utils.encodeAsHTML(issue.getIssueKey())).append("' ");
                    sb.append("onclick=\"subtaskIconClick('").append(Utils.encodeAsHTML(issue.getIssueKey()))
                            .append("', event, '")
                            .append(issueId).append("', '")
                            .append(event.getSprintId()).append("');\" ");
                } else if (StringUtils.isNotBlank(event.getExtraLink()) && "FIX_VERSION".equals(eventType)) {
                    sb.append("onclick=\"openLink('").append(Utils.encodeAsHTML(Utils.safeUrl(event.getExtraLink())))
                            .append("', event, null);\"");
                }
                // url comes from getIssueLinkUrl, so for issue parts it points at the parent
                // issue; id and issueId both hold the denormalized id.
                sb.append("url=\"").append(issueUrl).append("\" ");

                sb.append("id=\"").append(issueId).append("\" ");
                sb.append("issueId=\"").append(issueId).append("\" \n");

                // Marks recurring events only when the recurrence flag is true and the period mode
                // is anything but NONE, compared case-insensitively; both values must be non-null.
                // The same test later adds the recurring icon.
                sb.append(event.getIsRecurrence() != null && event.getPeriodMode() != null && event.getIsRecurrence().booleanValue() && !"NONE".equalsIgnoreCase(event.getPeriodMode()) ?
                        "isrecurrence='true'" : "").append("\n");

                // Null and zero both render as "0", so client code always finds a numeric value;
                // the same rule holds for the original and per-day estimates that follow.
                if (issue.getRemainingTimeEstimate() == null || issue.getRemainingTimeEstimate() == 0) {
                    sb.append("estimate=\"0\" \n");
                } else {
                    sb.append("estimate=\"").append(issue.getRemainingTimeEstimate()).append("\" \n");
                }

                if (issue.getTimeEstimate() == null || issue.getTimeEstimate() == 0) {
                    sb.append("originalEstimate=\"0\" \n");
                } else {
                    sb.append("originalEstimate=\"").append(issue.getTimeEstimate()).append("\" \n");
                }

                if (issue.getTimeEstimatePerDay() == null || issue.getTimeEstimatePerDay() == 0) {
                    sb.append("timeEstimatePerDay=\"0\" \n");
                } else {
                    sb.append("timeEstimatePerDay=\"").append(issue.getTimeEstimatePerDay()).append("\" \n");
                }

                if (isApproved) {
                    sb.append("approved=\"").append(Utils.encodeAsHTML(event.getApprovedBy())).append("\" \n");
                }

                sb.append("issueKey=\"").append(Utils.encodeAsHTML(event.getIssueKey())).append("\" \n");
                sb.append("placeholderKey=\"").append(Utils.encodeAsHTML(event.getPlaceHolderKey())).append("\" \n");
                // Dates are written as epoch milliseconds, or as an empty value when they are
                // unset.
                sb.append("startDate=\"").append(event.getImplStart() != null ? event.getImplStart().getTime() : "").append("\" \n");
                sb.append("endDate=\"").append(event.getImplEstimatedFinish() != null ? event.getImplEstimatedFinish().getTime() : "").append("\" \n");
                sb.append("projectKey=\"").append(Utils.encodeAsHTML(event.getProjectKey())).append("\" \n");
                sb.append("username=\"").append(Utils.encodeAsHTML(issue.getAssigneeUsername())).append("\" \n");
                // A missing container id is written as 0.
                sb.append("containerId=\"").append(issue.getContainerId() != null ? issue.getContainerId() : 0).append("\" \n");
                sb.append("containerType=\"").append(issue.getContainerType()).append("\" \n");
                // Sprint bars always announce sub-issues, matching the subtask icon added for them
                // further down.
                if ("SPRINT".equals(eventType)) {
                    sb.append("hasSubIssues=\"").append(true).append("\" \n");
                }
                sb.append("title=\"").append(Utils.encodeAsHTML(issue.getSummary() != null ? issue.getSummary() : "")).append("\" \n");
                // groupid is written only for a non-null, non-zero group.
                if (event.getGroupId() != null && event.getGroupId() != 0) {
                    sb.append("groupid=\"").append(event.getGroupId()).append("\" \n");
                }

                // An empty colour string counts as no colour, so no color attribute is written for
                // it.
                boolean isColorDefined = issue.getColor() != null && !"".equals(issue.getColor());
                if (isColorDefined) {
                    sb.append("color=\"").append(Utils.encodeAsHTML(issue.getColor())).append("\" \n");
                }

                // Issue parts open the parent issue through openissue and edit themselves through
                // onclickissue. Every other event opens the custom-note editor with its id,
                // assignee and start and end times. The times first pass through
                // IssueUtils.unfixTimeZoneDifference with the tenant's correction, and a missing
                // time becomes an empty-string argument. Inner double quotes are used because that
                // attribute is single-quoted.
                if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
                    sb.append("openissue=\"openIssue('").append(issueUrl).append("', event, '").append(issueId).append("');\"");
                    sb.append("onclickissue=\"editIssuePart('").append(issue.getId()).append("', event").append(");\"\n>");
                } else {
                    sb.append("openissue='editCustomNote(\"").append(issue.getId()).append("\", event, \"")
                            .append(Utils.encodeAsHTML(Utils.safeString(issue.getAssigneeUsername())))
                            .append("\",")
                            .append(issue.getImplStart() != null ? IssueUtils.unfixTimeZoneDifference(issue.getImplStart().getTime(), tenantProps.timeZoneDifferenceFix).getTime() + "," : "\"\",")
                            .append(issue.getImplEstimatedFinish() != null ? IssueUtils.unfixTimeZoneDifference(issue.getImplEstimatedFinish().getTime(), tenantProps.timeZoneDifferenceFix).getTime() : "\"\"")
                            .append(");'\n>");
                }

                // Hidden checkbox named ISSUE_ followed by the raw issue id, with the id as its
                // value.
                sb.append("<input type='checkbox' class='issue-box-plan hide-element' name='").append("ISSUE_").append(issue.getId()).append("'");
                sb.append(" value='").append(issue.getId()).append("'/>");
                // An estimate badge needs remaining time above zero or a per-day estimate, plus
                // the matching tenant switch. Bookings, days off, overtime and vacations show the
                // remaining estimate in per-day format. Placeholders and external events use the
                // normal format and skip the badge when formatEstimate returns null. Issue parts
                // show an estimate with a status class and a tooltip.
                if ((issue.getRemainingTimeEstimate() != null && issue.getRemainingTimeEstimate() > 0)
                        || isIssueHasTimeEstimatePerDay(issue)) {
                    if (tenantProps.showEventEstimate
                            && ("BOOKING".equalsIgnoreCase(eventType)
                            || "DAY_OFF".equalsIgnoreCase(eventType)
                            || "OVERTIME".equalsIgnoreCase(eventType)
                            || "VACATION".equalsIgnoreCase(eventType))) {
                        sb.append("<span class='issueEstimate'>")
                                .append(formatPerDayEstimate(issue.getRemainingTimeEstimate()))
                                .append("</span> \n");
                    } else if (tenantProps.showEventEstimate
                            && ("PLACEHOLDER".equalsIgnoreCase(eventType)
                            || "EXT_WORK_EVENT".equalsIgnoreCase(eventType)
                            || "EXT_DAY_OFF".equalsIgnoreCase(eventType))) {
                        String estimateString = formatEstimate(event.getRemainingTimeEstimate());
                        if (estimateString != null) {
                            sb.append("<span class='issueEstimate'>")
                                    .append(estimateString)
                                    .append("</span> \n");
                        }
                    } else if (tenantProps.showIssueEstimate && "ISSUE_PART".equalsIgnoreCase(eventType)) {
                        // Side effect: when the parent has no remaining estimate, this issue part
                        // is zeroed and its blocking flag is cleared. This happens before the
                        // estimate and warning markup below, which read those fields.
                        // A null parent estimate counts as none, as in the estimate string below.
                        if (safeLong(issue.getParentIssueRemainingTimeEstimate()) == 0) {
                            issue.setRemainingTimeEstimate(0L);
                            issue.setHasBlockingProblem(false);
                        }
                        // A per-day estimate takes precedence over the remaining time here, as in
                        // getEstimateStringForIssuePart.
                        String estimateString = getEstimateStringForIssuePart(issue);
                        if (estimateString != null) {
                            sb.append("<span class='issueEstimate ")
                                    .append(getIssueEstimateStatusClass(issue))
                                    .append("' title=\" \" titleest=\"")
                                    .append(getIssueEstimateTooltip(issue))
                                    .append("\">")
                                    .append(estimateString).append("</span> \n");
                        }
                    }
                }

                // shouldDisplayTime leaves out holidays and, unless IssueTypeUtils allows it,
                // external events.
                if (shouldDisplayTime(issue, eventType)) {
                    sb.append("<span class='issueTime'>")
                            .append(formatTimePeriod(issue.getImplStart(), issue.getImplEstimatedFinish()))
                            .append("</span> \n");
                }

                // Issue parts get the same status, priority and type images as a regular issue. A
                // warning icon follows when the part itself is blocked with remaining time left,
                // or when blocked issues are shown and the parent is blocked. The warning's
                // tooltip text depends on which of those applies.
                if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
                    renderIssueImages(issue, sb);
                    if ((Boolean.TRUE.equals(issue.getHasBlockingProblem()) && (issue.getRemainingTimeEstimate() != null && issue.getRemainingTimeEstimate() > 0))
                            || (tenantProps.showBlockedIssue && parent != null && parent.getHasBlockingProblem() != null && parent.getHasBlockingProblem())) {
                        sb.append("<img src=\"").append(contextPath).append("/images/icons/warning.png\"");
                        appendIssuePartWarningTooltip(issue, parent, sb);
                        sb.append("onerror=\"this.style.display='none'\" ");
                        sb.append("class=\"issueImage issueWarnImage\"/> \n");
                    }
                    // In the HTML branch getCustomFieldValue() is called with toString(), so each
                    // value must be non-null there.
                    if (CollectionUtils.isNotEmpty(customFieldValues)) {
                        customFieldValues.forEach(value -> sb.append("<span class=\"issueBarCustomField\">")
                                .append(isCustomFieldHtmlRenderEnabled ? HtmlUtils.toSafeHtml(value.getCustomFieldValue().toString(), true) : Utils.encodeAsHTML(value.getCustomFieldValue()))
                                .append("</span> ")
                        );
                    }
                } else if (tenantProps.showEventTypeIcon) {
                    sb.append("<img src=\"")
                            .append(eventTypeObject.getEventTypeIconUrl() != null ? IssueUtils.getEventTypeIconUrl(eventTypeObject.getEventTypeIconUrl(), contextPath) : event.getIssueTypeIconUrl())
                            .append("\" ");
                    sb.append("alt=\"").append(Utils.encodeAsHTML(eventTypeObject.getName())).append("\" ");
                    sb.append("title=\"").append(Utils.encodeAsHTML(eventTypeObject.getName())).append("\" ");

                    // Fix versions and sprints on the milestones panel leave out the
                    // milestoneIssueImage class that other event icons get.
                    if (("FIX_VERSION".equals(eventType) || "SPRINT".equals(eventType)) && "at_milestones_panel".equals(event.getPlaceHolderKey())) {
                        sb.append("class=\"issueImage eventTypeImage\"/> \n");
                    } else {
                        sb.append("class=\"issueImage milestoneIssueImage eventTypeImage\"/> \n");
                    }
                }

                // Sprint bars get two extra icons: one expands the sprint's issues through
                // subtaskIconClick and the other reloads them through refreshSprintIssues.
                if ("SPRINT".equals(eventType)) {
                    sb.append("<img title='' src=\"").append(contextPath).append("/images/hasSubtasks.png").append("\" sprintId='").append(Utils.encodeAsHTML(issue.getSprintId())).append("' ")
                            .append("\" issueKey='").append(Utils.encodeAsHTML(issue.getIssueKey())).append("' ");
                    sb.append("onclick=\"subtaskIconClick('").append(Utils.encodeAsHTML(issue.getIssueKey()))
                            .append("', event, '")
                            .append(issueId).append("', '")
                            .append(event.getSprintId()).append("');\" ");
                    sb.append("class=\"issueImage hasSubtasks\"/> \n");

                    sb.append("<img src=\"").append(contextPath).append("/assets/icons/ic_refresh.svg")
                            .append("\" sprintId='").append(Utils.encodeAsHTML(issue.getSprintId())).append("' ");
                    sb.append("onclick=\"refreshSprintIssues('").append(event.getSprintId()).append("');\" ");
                    sb.append("class=\"issueImage sprintRefresh\"/> \n");
                }

                // Approval icon only for event types that require approval; its tooltip names the
                // approver or shows the not-approved label.
                if (tenantProps.showApproveEventIcon
                        && eventTypeObject.getRequiresApproval() != null
                        && eventTypeObject.getRequiresApproval()) {
                    sb.append("<img src=\"")
                            .append(isApproved ? contextPath + "/images/approved.png" : contextPath + "/images/not_approved.png").append("\" ");
                    sb.append("title=\"").append(Utils.encodeAsHTML(isApproved ? StaticMessageSource.getMessage("dashboard.placeHolder.approvedBy.label") + " " + event.getApprovedBy() : StaticMessageSource.getMessage("dashboard.placeHolder.notApproved.label"))).append("\" ");
                    sb.append("class=\"issueImage placeHolder approveImage\"/> \n");
                }

                // Mutates the event: a placeholder with an issue key gets an extra link to that
                // key's browse page on the public Jira URL. It must run before the check below so
                // that the link icon is rendered for it.
                if ("PLACEHOLDER".equalsIgnoreCase(eventType) && event.getPlaceHolderKey() != null) {
                    event.setExtraLink(JiraIssueManagerService.getPublicJiraUrl(tenantProps) + "browse/" + event.getPlaceHolderKey());
                }

                // The link passes through Utils.safeUrl and OWASP attribute encoding, both in the
                // tooltip and in the openLink handler.
                if (event.getExtraLink() != null && !"".equals(event.getExtraLink())) {
                    sb.append("<img src=\"").append(contextPath).append("/images/link.png").append("\" ");

                    sb.append("title=\"").append(StaticMessageSource.getMessage("issueService.link.label")).append(" ").append(Encode.forHtmlUnquotedAttribute(Utils.safeUrl(event.getExtraLink()))).append("\" ");
                    sb.append("class=\"issueImage extraLink\" ");

                    sb.append("onclick=\"openLink('").append(Encode.forHtmlUnquotedAttribute(Utils.safeUrl(event.getExtraLink()))).append("', event, null);\"> \n");
                }

                if (event.getIsRecurrence() != null && event.getPeriodMode() != null && event.getIsRecurrence() && !"NONE".equalsIgnoreCase(event.getPeriodMode())) {
                    sb.append("<img src=\"").append(contextPath).append("/images/recurring.png").append("\" ");
                    sb.append("title=\"").append(StaticMessageSource.getMessage("issueService.recurring_event.label")).append("\" ");
                    sb.append("class=\"issueImage\"/> \n");
                }

                // Full titles use getIssuePartTitle for issue parts and getEventTitle for all
                // other events.
                if (displayFullTitle) {
                    if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
                        sb.append("<span class=\"eventTitleText\">").append(getIssuePartTitle(event)).append("</span> ");
                    } else {
                        sb.append("<span class=\"eventTitleText\">").append(getEventTitle(event)).append("</span> ");
                    }
                } else {
                    // The short issue-part title is the part number plus the text from the second
                    // character up to the first "]". Example: part 2 titled "[ABC-1] Fix login"
                    // gives "2: ABC-1". The title must therefore contain "]". Placeholders show
                    // the type name and any linked key; other events show the encoded event type
                    // object.
                    if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
                        sb.append("<span class=\"eventTitleText\">").append(event.getIssuePartNumber()).append(": ").append(Utils.encodeAsHTML(event.getTitle().substring(1, event.getTitle().indexOf("]")))).append("</span> ");
                    } else if ("PLACEHOLDER".equalsIgnoreCase(eventType)) {
                        sb.append("<span class=\"eventTitleText\">")
                                .append(Utils.encodeAsHTML(event.getEventType().getName()));
                        if (event.getPlaceHolderKey() != null) {
                            sb.append(" | ").append(Utils.encodeAsHTML(event.getPlaceHolderKey()));
                        }
                        sb.append("</span> ");
                    } else {
                        sb.append("<span class=\"eventTitleText\">").append(Utils.encodeAsHTML(eventTypeObject)).append("</span> ");
                    }
                }
                sb.append("</span>");
                return sb.toString();
            } else {
                // Regular issue branch, with a larger starting buffer than the event branch.
                StringBuilder sb = new StringBuilder(2048);

                // Computed once and reused for the padding class and the due badge.
                int issueDueDays = getIssueDueDays(issue);
                Boolean showStoryPoints = false;
                // Story points appear only when estimates are shown on the bar and the project's
                // story point conversion factor is positive; a null or zero factor keeps
                // time-based estimates.
                Boolean showEstimateOnIssueBar = showEstimateOnIssueBar(tenantProps);
                if (showEstimateOnIssueBar) {
                    Long storyPointConversionFactor = tenantProps.getStoryPointsConversionFactor(issue.getProjectKey());
                    showStoryPoints = storyPointConversionFactor != null && storyPointConversionFactor > 0;
                }

                // The extra padding class leaves room for the due-days badge. It depends only on
                // the due date and the tenant switch, not on the resolution check that the badge
                // itself also needs.
                if (issueDueDays != NO_DUE_DATE && tenantProps.showDaysTillDue) {
                    sb.append("<span class=\"issue paddingIssueWithDueData jiraEvent ").append(getIssueCSS(issue, customFieldValues));
                } else {
                    sb.append("<span class=\"issue jiraEvent ").append(getIssueCSS(issue, customFieldValues));
                }
                sb.append("\" ");

                sb.append("url=\"").append(issueUrl).append("\" ");
                sb.append("id=\"").append(issueId).append("\" ");
                sb.append("issueId=\"").append(issueId).append("\" ");
                sb.append("username=\"").append(Utils.encodeAsHTML(issue.getAssigneeUsername())).append("\" \n");
                sb.append("containerId=\"").append(issue.getContainerId() != null ? issue.getContainerId() : 0).append("\" \n");
                sb.append("containerType=\"").append(issue.getContainerType()).append("\" \n");
                // hasSubIssues follows IssueUtils.showPlusIcon, and ischeduled is true whenever an
                // implementation start exists.
                sb.append("hasSubIssues=\"").append(IssueUtils.showPlusIcon(issue, tenantProps)).append("\" \n");
                sb.append("ischeduled=\"").append(issue.getImplStart() != null).append("\" \n");
                sb.append("issuePartsCount=\"").append(issue.getIssuePartsCount() != null ? issue.getIssuePartsCount() : 0).append("\" \n");

                // Written as 0 unless the story points are non-zero and shown; the shown value
                // comes from IssueGroovyUtils.formatStoryPointEstimate.
                if (issue.getStoryPointEstimate() == null || issue.getStoryPointEstimate() == 0 || !showStoryPoints) {
                    sb.append("storyPointEstimate=\"0\" \n");
                } else {
                    sb.append("storyPointEstimate=\"").append(IssueGroovyUtils.formatStoryPointEstimate(issue.getStoryPointEstimate())).append("\" \n");
                }

                if (showStoryPoints) {
                    sb.append("showStoryPointEstimate=\"true\" \n");
                } else {
                    sb.append("showStoryPointEstimate=\"false\" \n");
                }

                if (issue.getRemainingTimeEstimate() == null || issue.getRemainingTimeEstimate() == 0) {
                    sb.append("estimate=\"0\" \n");
                } else {
                    sb.append("estimate=\"").append(issue.getRemainingTimeEstimate()).append("\" \n");
                }

                if (issue.getTimeEstimate() == null || issue.getTimeEstimate() == 0) {
                    sb.append("originalEstimate=\"0\" \n");
                } else {
                    sb.append("originalEstimate=\"").append(issue.getTimeEstimate()).append("\" \n");
                }

                if (issue.getTimeEstimatePerDay() == null || issue.getTimeEstimatePerDay() == 0) {
                    sb.append("timeEstimatePerDay=\"0\" \n");
                } else {
                    sb.append("timeEstimatePerDay=\"").append(issue.getTimeEstimatePerDay()).append("\" \n");
                }

                sb.append("issuekey=\"").append(Utils.encodeAsHTML(issue.getIssueKey())).append("\" \n");

                boolean isColorDefined = issue.getColor() != null && !"".equals(issue.getColor());
                if (isColorDefined) {
                    sb.append("color=\"").append(Utils.encodeAsHTML(issue.getColor())).append("\" \n");
                }

                // onclickissue opens the issue in a new window and openissue opens it in place;
                // both take the url from getIssueLinkUrl and the denormalized id.
                sb.append("issueUrl=\"").append(issueUrl).append("\" ");
                sb.append("onclickissue=\"openIssueNewWindow('").append(issueUrl).append("', event, '").append(issueId).append("');\" ");
                sb.append("openissue=\"openIssue('").append(issueUrl).append("', event, '").append(issueId).append("');\"> \n");

                sb.append("<input type='checkbox' class='issue-box-plan hide-element' name='").append("ISSUE_").append(issue.getId()).append("'");
                sb.append(" value='").append(issue.getId()).append("'/>");

                // The due badge appears only for unresolved issues, meaning the resolution id is
                // in the tenant's unresolved list. The badge shows the raw day difference. Its
                // title turns a negative value into days overdue: -3 gives 3 followed by the
                // days-overdue label.
                if (issueDueDays != NO_DUE_DATE &&
                        tenantProps.showDaysTillDue &&
                        tenantProps.unresolvedResolutionIds.contains(issue.getResolutionId())) {
                    sb.append("<span class=\"issueDue\" title=\"").append(getIssueDueDaysTitle(issueDueDays)).append("\">")
                            .append(issueDueDays)
                            .append("</span> \n");
                }

                // The badge also shows when the formatted value is a zero form but an original
                // estimate exists. An issue with no remaining time therefore still gets a badge
                // reading the zero value, with its status colour and tooltip.
                if (showEstimateOnIssueBar) {
                    String workloadValue = getIssueEstimateValueForIssueBar(issue, workloadIndicatorType, showStoryPoints);
                    if (isEstimateNotNull(workloadValue)
                            || (issue.getTimeEstimate() != null && issue.getTimeEstimate() != 0)) {
                        sb.append("<span class='issueEstimate ")
                                .append(getIssueEstimateStatusClass(issue))
                                .append("' title=\" \" titleest=\"")
                                .append(getIssueEstimateTooltip(issue))
                                .append("\">")
                                .append(workloadValue).append("</span> \n");
                    }
                }

                // Times appear only when the tenant uses the date-time format, enables issue
                // times, and both dates are set.
                if (tenantProps.useDateTimeFormat && tenantProps.showIssueTime && issue.getImplStart() != null && issue.getImplEstimatedFinish() != null) {
                    sb.append("<span class='issueTime'>")
                            .append(formatTimePeriod(issue.getImplStart(), issue.getImplEstimatedFinish()))
                            .append("</span> \n");
                }

                // The full-title layout adds images, a blocked warning, a subtasks icon, custom
                // field spans, a parent icon and the title. The short layout shows only the
                // encoded issue key.
                if (displayFullTitle) {

                    renderIssueImages(issue, sb);

                    if (tenantProps.showBlockedIssue && issue.getHasBlockingProblem() != null && issue.getHasBlockingProblem()) {
                        sb.append("<img src=\"").append(contextPath).append("/images/icons/warning.png\"");
                        sb.append("alt=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\" ");
                        sb.append("title=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\" ");
                        sb.append("onerror=\"this.style.display='none'\"");
                        sb.append("class=\"issueImage issueWarnImage\"/> \n");
                    }

                    // Epic issues get the subtasks icon even when IssueUtils.showSubtasks is
                    // false.
                    if (tenantProps.showIssueSubtasksIcon && (IssueUtils.showSubtasks(issue) || IssueGroovyUtils.isEpicIssue(issue, tenantProps))) {
                        sb.append("<img title='' src=\"").append(contextPath).append("/images/hasSubtasks.png").append("\" issueKey='").append(Utils.encodeAsHTML(issue.getIssueKey())).append("' ");
                        sb.append("onclick=\"subtaskIconClick('").append(Utils.encodeAsHTML(issue.getIssueKey())).append("', event, '")
                                .append(issueId).append("');\" ");
                        sb.append("class=\"issueImage hasSubtasks\"/> \n");
                    }

                    if (CollectionUtils.isNotEmpty(customFieldValues)) {
                        customFieldValues.forEach(value -> sb.append("<span class=\"issueBarCustomField\">")
                                .append(isCustomFieldHtmlRenderEnabled ? HtmlUtils.toSafeHtml(value.getCustomFieldValue().toString(), true) : Utils.encodeAsHTML(value.getCustomFieldValue()))
                                .append("</span> "));
                    }

                    // The parent icon carries the parent key and passes the child's url to
                    // parentIconClick.
                    if (tenantProps.showParentIssueIcon && issue.getParentIssueKey() != null) {
                        sb.append("<img title='").append(Utils.encodeAsHTML(issue.getParentIssueKey())).append("' src=\"").append(contextPath).append("/images/parentTask.png").append("\" issueKey='").append(Utils.encodeAsHTML(issue.getParentIssueKey())).append("' ");
                        sb.append("onclick=\"parentIconClick('").append(Utils.encodeAsHTML(issue.getParentIssueKey())).append("', event, null, '")
                                .append(issueUrl).append("');\" ");
                        sb.append("class=\"issueImage parentTask\"/> \n");
                    }

                    sb.append("<span class=\"issueTitleText\">").append(getIssueTitle(issue)).append("</span> \n");

                } else {
                    sb.append("<span class=\"issueTitleText\">").append(Utils.encodeAsHTML(issue.getIssueKey())).append("</span> ");
                }
                sb.append("</span>");
                return sb.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * Per-day estimates win: an issue part with 14400 per day and 28800 remaining is formatted by
     * formatPerDayEstimate(14400).
     */
    private String getEstimateStringForIssuePart(Issue issue) {
        String estimateString;
        if (isIssueHasTimeEstimatePerDay(issue)) {
            estimateString = formatPerDayEstimate(issue.getTimeEstimatePerDay());
        } else {
            estimateString = formatEstimate(issue.getRemainingTimeEstimate());
        }
        return estimateString;
    }

    /**
     * null, the empty string and formatted zeros in hours, weeks or days all count as no value, so
     * a zero estimate alone does not produce a badge.
     */
    private boolean isEstimateNotNull(String workloadValue) {
        return StringUtils.isNotEmpty(workloadValue) && !"0h".equals(workloadValue) && !"0w".equals(workloadValue) && !"0d".equals(workloadValue);
    }

    /**
     * Picks the bar value in priority order, and a per-day estimate above zero comes first. Time
     * is used next, either when story points are hidden and a time estimate exists, or when story
     * points are null or zero. The two original-workload modes then use the original estimate, and
     * any other mode uses the remaining one. Only after that are story points used. Example: with
     * story points shown, 5 points and 3600 remaining gives the story point value.
     */
    private String getIssueEstimateValueForIssueBar(Issue issue, String workloadIndicatorType, Boolean showStoryPoints) {
        String workloadValue;
        if (issue.getTimeEstimatePerDay() != null && issue.getTimeEstimatePerDay() > 0) {
            workloadValue = formatPerDayEstimate(issue.getTimeEstimatePerDay());
        } else if ((!showStoryPoints && isIssueHasTimeEstimate(issue))
                || issue.getStoryPointEstimate() == null
                || issue.getStoryPointEstimate() == 0) {
            if (!"ORIGINAL_WORKLOAD_MODE".equals(workloadIndicatorType) && !"ORIGINAL_WORKLOAD_AND_WORKLOGS_MODE".equals(workloadIndicatorType)) {
                workloadValue = formatEstimate(issue.getRemainingTimeEstimate());
            } else {
                workloadValue = formatEstimate(issue.getTimeEstimate());
            }
        } else {
            workloadValue = IssueGroovyUtils.formatStoryPointEstimate(issue.getStoryPointEstimate());
        }
        return workloadValue;
    }

    /**
     * True for remaining time or a per-day estimate above zero; the original estimate is not
     * considered.
     */
    private boolean isIssueHasTimeEstimate(Issue issue) {
        return (issue.getRemainingTimeEstimate() != null && issue.getRemainingTimeEstimate() > 0)
                || (issue.getTimeEstimatePerDay() != null && issue.getTimeEstimatePerDay() > 0);
    }

    /**
     * Builds the class list for an issue bar. Each class is padded with spaces, so the result can
     * be concatenated with other class strings.
     */
    private String getIssueCSS(Issue issue, List<IssuesAppearanceCustomFieldsValueHolder.IssueCustomField> customFieldValues) {
        Date today = new Date();
        boolean markedAsOverdue = false;
        StringBuilder css = new StringBuilder();
        if (issue.getImplStart() != null) {
            css.append(" iScheduled ");
        }
        if (null != issue.getHasSubtasks() && issue.getHasSubtasks()) {
            css.append(" issueWithSubtasks ");
        }

        if (issue.getParentIssueKey() != null) {
            css.append(" subIssue ");
        }

        // Behind schedule when the planned finish lies before now.
        if (issue.getImplEstimatedFinish() != null && DatePeriod.isBefore(issue.getImplEstimatedFinish(), today)) {
            css.append(" iBehind ");
        }

        // Due-date state, checked in order. Overdue when the due date has passed or falls before
        // the planned finish. Almost overdue when it falls before now plus closeToDeadlineDays.
        // Otherwise on schedule. Example: with closeToDeadlineDays 3, an issue due in two days and
        // finishing tomorrow gets iAlmostOverdue.
        if (issue.getDue() != null) {
            if (DatePeriod.isBefore(issue.getDue(), today)
                    ||
                    (issue.getImplEstimatedFinish() != null && DatePeriod.isBefore(issue.getDue(), issue.getImplEstimatedFinish()))) {
                css.append(" iOverdue ");
                markedAsOverdue = true;
            } else if (DatePeriod.isBefore(issue.getDue(), Utils.addNDays(today, tenantProps.closeToDeadlineDays))) {
                css.append(" iAlmostOverdue ");
            } else {
                css.append(" iOnSchedule ");
            }
        }
        // Any resolution id not listed as unresolved marks the issue resolved; a null id adds
        // nothing.
        if (issue.getResolutionId() != null && !tenantProps.unresolvedResolutionIds.contains(issue.getResolutionId()))
            css.append(" iResolved ");

        // status2CSSName turns each value into a usable class name, so stylesheets can target
        // projects, types, priorities, users, custom field values, statuses and resolutions.
        // Custom field values use toString(), so they must be non-null.
        css.append(" Prj_").append(status2CSSName(issue.getProjectKey()));
        css.append(" Type_").append(status2CSSName(issue.getIssueType()));
        css.append(" Pri_").append(status2CSSName(issue.getPriority()));
        css.append(" Usr_").append(status2CSSName(issue.getAssigneeUsername()));
        if (CollectionUtils.isNotEmpty(customFieldValues)) {
            customFieldValues.forEach(value -> css.append(" CF_").append(status2CSSName(value.getCustomFieldValue().toString())));
        }
        css.append(" ").append(status2CSSName(issue.getStatus()));
        css.append(" ").append(status2CSSName(issue.getResolution()));
        // Automatic epic colour class, added only when the issue has no explicit colour.
        if (shouldAddEpicAutoColor(tenantProps, issue)) {
            css.append(" ").append(EpicColorCssClass.getColorClass(issue.getEpicIssueKey()));
        }

        // A blocked issue with remaining time is also styled overdue; markedAsOverdue keeps the
        // class from being added twice.
        if (issue.getHasBlockingProblem() != null && issue.getHasBlockingProblem()
                && issue.getRemainingTimeEstimate() != null
                && issue.getRemainingTimeEstimate() > 0
                && !markedAsOverdue) {
            css.append(" iOverdue ");
        }
        css.append(" ");
        return css.toString();
    }

    /**
     * Event classes, in order: linkedToIssue for placeholders with a key, the full issue classes
     * for issue parts, then the project, the lowercase type code and the type name. Vacations,
     * placeholders and bookings also get Approved or Not_Approved.
     */
    private String getEventCSS(Event event, EventType eventTypeObject, boolean isApproved, List<IssuesAppearanceCustomFieldsValueHolder.IssueCustomField> customFieldValues) {
        StringBuilder css = new StringBuilder();
        String eventType = eventTypeObject.getEventType();
        if ("PLACEHOLDER".equalsIgnoreCase(eventType) && event.getPlaceHolderKey() != null) {
            css.append("linkedToIssue ");
        }

        if ("ISSUE_PART".equalsIgnoreCase(eventType)) {
            css.append(getIssueCSS(event, customFieldValues));
        }

        css.append(" Prj_").append(status2CSSName(event.getProjectKey()));
        css.append(" ").append(Utils.encodeAsHTML(eventType.toLowerCase()));
        css.append(" ").append(status2CSSName(eventTypeObject.getName()));

        if ("VACATION".equalsIgnoreCase(eventType) || "PLACEHOLDER".equalsIgnoreCase(eventType) || "BOOKING".equalsIgnoreCase(eventType)) {
            css.append(isApproved ? " Approved " : " Not_Approved ");
        }

        css.append(" ");
        return css.toString();
    }

    /**
     * For issue parts the link goes to the parent, taken from parents when that map is non-empty
     * and from getParentIssue() otherwise; a null lookup falls back to the part itself. When a
     * Jira base URL is set and the link lacks it, everything from "browse" onward is appended to
     * the base: base B with X/jira/browse/ABC-1 gives B plus "browse/ABC-1". Without "/browse",
     * indexOf gives -1 and the whole link is appended.
     */
    public String getIssueLinkUrl(Issue issueToRender, Map parents) {
        Issue issue = issueToRender;
        if (issue instanceof Event && "ISSUE_PART".equalsIgnoreCase(((Event) issue).getEventType().getEventType())) {
            if (!parents.isEmpty()) {
                issue = issue.getParentIssueKey() != null ? (Issue) parents.get(issue.getParentIssueKey()) : issue;
            } else {
                issue = issue.getParentIssue() != null ? issue.getParentIssue() : issue;
            }
        }

        if (issue == null) {
            issue = issueToRender;
        }

        String issueUrl = issue.getLinkURL();
        if (tenantProps.jiraBaseURL != null && !"".equals(tenantProps.jiraBaseURL)
                && issueUrl != null && !issueUrl.contains(tenantProps.jiraBaseURL)) {
            int position = issueUrl.indexOf("/browse");
            return Utils.safeUrl(tenantProps.jiraBaseURL + issueUrl.substring(position + 1));
        }
        return Utils.safeUrl(issueUrl);
    }

    /**
     * Relative icon paths are first made absolute with the public Jira URL, and then
     * Utils.replaceSystemUrlToJiraPublicUrl is applied.
     */
    public String getJiraImageIconUrl(String origImageIconUrl) {
        return Utils.replaceSystemUrlToJiraPublicUrl(getPublicJiraIssueIconUrl(origImageIconUrl), tenantProps);
    }

    /**
     * Difference in days between the due date and now; getIssueDueDaysTitle reads negative values
     * as days overdue.
     */
    private int getIssueDueDays(Issue issue) {
        if (issue.getDue() != null) {
            return DatePeriod.getDaysDifference(issue.getDue(), new Date());
        }
        return NO_DUE_DATE;
    }

    /**
     * With showIssueKey the title is used, otherwise the summary. A null becomes an empty string
     * before IssueUtils.getIssueTitle applies the tenant settings.
     */
    public String getIssueTitle(Issue issue) {
        String title;
        if (tenantProps.showIssueKey) {
            title = issue.getTitle() != null ? issue.getTitle() : "";
        } else {
            title = issue.getSummary() != null ? issue.getSummary() : "";
        }
        return IssueUtils.getIssueTitle(title, tenantProps);
    }

    /**
     * When keys are hidden, drops everything through the first "]", so "[ABC-1] Refactor" becomes
     * " Refactor"; without a "]", indexOf gives -1 and the whole title is kept. The title must be
     * non-null. Titles not shorter than issueTitleMaxLength are cut to that length and get "...":
     * with limit 10, part 3 titled "Refactor parser module" gives "3: Refactor p...".
     */
    public String getIssuePartTitle(Event issue) {
        String title;
        if (tenantProps.showIssueKey) {
            title = issue.getTitle();
        } else {
            title = issue.getTitle().substring(issue.getTitle().indexOf("]") + 1);
        }
        return title.length() < tenantProps.issueTitleMaxLength ? issue.getIssuePartNumber() + ": " + Utils.encodeAsHTML(title) :
                issue.getIssuePartNumber() + ": " + Utils.encodeAsHTML(title.substring(0, tenantProps.issueTitleMaxLength)) + "...";
    }

    /**
     * Delegates entirely to IssueUtils.getEventTitle with the tenant settings.
     */
    public String getEventTitle(Event issue) {
        return IssueUtils.getEventTitle(tenantProps, issue);
    }

    /**
     * The overloads delegate to IssueGroovyUtils with the tenant settings; this one passes a null
     * mode.
     */
    public String formatEstimate(Long estimateInSeconds) {
        return formatEstimate(estimateInSeconds, null);
    }


    public String formatEstimate(Long estimateInSeconds, String mode) {
        return IssueGroovyUtils.formatEstimate(estimateInSeconds, mode, tenantProps);
    }

    /**
     * Passes false for the extra flag and forwards hideEstimateChar.
     */
    public String formatEstimate(Long estimateInSeconds, String mode, Boolean hideEstimateChar) {
        return IssueGroovyUtils.formatEstimate(estimateInSeconds, mode, tenantProps, false, hideEstimateChar);
    }

    /**
     * Per-day formatting does not take the tenant settings.
     */
    public String formatPerDayEstimate(Long estimateInSeconds) {
        return IssueGroovyUtils.formatPerDayEstimate(estimateInSeconds);
    }

    /**
     * Joins start and end with a hyphen, using 24-hour or 12-hour formatting as the tenant
     * chooses; returns an empty string when either date is null.
     */
    private String formatTimePeriod(Date start, Date end) {
        if (start != null && end != null) {
            return (tenantProps.use24hClock ? Utils.formatTimeOnly(start) : Utils.formatTimeOnly12h(start)) + "-" + (tenantProps.use24hClock ? Utils.formatTimeOnly(end) : Utils.formatTimeOnly12h(end));
        } else {
            return "";
        }
    }

    /**
     * Each run of characters outside ASCII letters and digits becomes one underscore: "In
     * Progress" gives "In_Progress" and "Won't Fix" gives "Won_t_Fix". A label made only of such
     * characters, such as "Готово", collapses to "_". That result is replaced with "AT_" plus the
     * label's hash in hex, so the label still gets its own class name. null gives an empty string.
     */
    public static String status2CSSName(String label) {
        if (label != null) {
            String safeLabel = label.replaceAll("[^a-zA-Z0-9]+", "_");
            if ("_".equals(safeLabel)) {
                return "AT_" + Integer.toHexString(label.hashCode());
            } else {
                return safeLabel;
            }
        } else {
            return "";
        }
    }

    /**
     * A negative count is shown as its absolute value with the overdue label; zero and positive
     * counts get the days-till-due label.
     */
    private String getIssueDueDaysTitle(int dueDays) {
        if (dueDays == NO_DUE_DATE) {
            return "";
        } else if (dueDays < 0) {
            return Math.abs(dueDays) + " " + StaticMessageSource.getMessage("issue.days_overdue.label");
        } else {
            return dueDays + " " + StaticMessageSource.getMessage("issue.days_till_due.label");
        }
    }

    /**
     * Per-day estimates get no status class. Otherwise the balance is compared with EPS: below it
     * in absolute value is ok, negative is underestimated, positive is overestimated. Example:
     * original 7200, spent 3600 and remaining 5400 give -1800, so underestimated. The thresholds
     * must match getIssueEstimateStatusName.
     */
    private String getIssueEstimateStatusClass(Issue issue) {
        String className = "";
        if (isIssueHasTimeEstimatePerDay(issue)) {
            return className;
        }
        Long status = getIssueEstimateHoursBalance(issue);
        if (Math.abs(status) < EPS) {
            className = "estimate-status-ok";
        } else if (status < 0) {
            className = "estimate-status-underestimated";
        } else {
            className = "estimate-status-overestimated";
        }
        return className;
    }

    /**
     * Original estimate minus time spent minus the remaining estimate. The parent's remaining
     * estimate replaces the issue's own whenever it is non-zero, and nulls count as zero.
     */
    private Long getIssueEstimateHoursBalance(Issue issue) {
        return safeLong(issue.getTimeEstimate()) - safeLong(issue.getTimeSpent()) -
                ((safeLong(issue.getParentIssueRemainingTimeEstimate()) != 0 ? safeLong(issue.getParentIssueRemainingTimeEstimate()) : safeLong(issue.getRemainingTimeEstimate())));
    }

    /**
     * Tooltip HTML that is placed in the titleest attribute; it uses single quotes inside so it
     * stays within that double-quoted attribute. Empty for per-day estimates.
     */
    private String getIssueEstimateTooltip(Issue issue) {
        if (isIssueHasTimeEstimatePerDay(issue)) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<div class='issue-estimate-tooltip'>");
        sb.append("<div class='issue-original-estimate'>")
                .append(StaticMessageSource.getMessage("export.time_original_estimate.label"))
                .append(": <b>")
                .append(formatEstimate(issue.getTimeEstimate()))
                .append("</b></div>");

        sb.append("<div class='issue-time-spent'>")
                .append(StaticMessageSource.getMessage("export.time_spent.label"))
                .append(": <b>")
                .append(formatEstimate(issue.getTimeSpent()))
                .append("</b></div>");

        sb.append("<div class='issue-remaining-estimate'>")
                .append(StaticMessageSource.getMessage("export.time_remaining_estimate.label"))
                .append(": <b>")
                .append(getRemainingIssueEstimateLabelValue(issue))
                .append("</b></div>");
        sb.append("<div class='estimateStatus ")
                .append(getIssueEstimateStatusClass(issue))
                .append("'>")
                .append(getIssueEstimateStatusName(issue))
                .append("</div>");
        sb.append("</div>");
        return sb.toString();
    }

    private boolean isIssueHasTimeEstimatePerDay(Issue issue) {
        return issue.getTimeEstimatePerDay() != null && issue.getTimeEstimatePerDay() > 0;
    }

    /**
     * Shows the same remaining value the balance uses: the parent's remaining estimate when it is
     * non-zero, else the issue's own. When both are zero it formats 0.
     */
    private String getRemainingIssueEstimateLabelValue(Issue issue) {
        if (safeLong(issue.getParentIssueRemainingTimeEstimate()) == 0 && safeLong(issue.getRemainingTimeEstimate()) == 0) {
            return formatEstimate(0L);
        }
        return formatEstimate(safeLong(issue.getParentIssueRemainingTimeEstimate()) != 0 ? safeLong(issue.getParentIssueRemainingTimeEstimate()) : safeLong(issue.getRemainingTimeEstimate()));
    }

    /**
     * Label counterpart of getIssueEstimateStatusClass; the thresholds have to stay in step with
     * it.
     */
    private String getIssueEstimateStatusName(Issue issue) {
        Long status = getIssueEstimateHoursBalance(issue);
        if (Math.abs(status) < EPS) {
            return StaticMessageSource.getMessage("export.estimate_status_ok.label");
        } else if (status < 0) {
            return StaticMessageSource.getMessage("export.estimate_status_underestimated.label");
        } else {
            return StaticMessageSource.getMessage("export.estimate_status_overestimated.label");
        }
    }

    /**
     * Each element has its own tenant switch, and broken priority or type icons hide themselves
     * through onerror. Both layouts call this method.
     */
    private void renderIssueImages(Issue issue, StringBuilder sb) {
        if (tenantProps.showIssueStatus) {
            sb.append("<span class=\"issueStatusText\" ");
            sb.append("alt=\"").append(Utils.encodeAsHTML(issue.getStatus())).append("\" ");
            sb.append("title=\"").append(Utils.encodeAsHTML(issue.getStatus())).append("\">");
            sb.append(Utils.encodeAsHTML(issue.getStatus())).append("</span>");
        }

        if (tenantProps.showIssuePriority) {
            sb.append("<img src=\"").append(getJiraImageIconUrl(issue.getPriorityIconUrl())).append("\" ");
            sb.append("alt=\"").append(Utils.encodeAsHTML(issue.getPriority())).append("\" ");
            sb.append("title=\"").append(Utils.encodeAsHTML(issue.getPriority())).append("\" ");
            sb.append("onerror=\"this.style.display='none'\" ");
            sb.append("class=\"issueImage issuePriorityImage\"/> \n");
        }
        if (tenantProps.showIssueType) {
            sb.append("<img src=\"").append(getJiraImageIconUrl(issue.getIssueTypeIconUrl())).append("\" ");
            sb.append("alt=\"").append(Utils.encodeAsHTML(issue.getIssueType())).append("\" ");
            sb.append("title=\"").append(Utils.encodeAsHTML(issue.getIssueType())).append("\" ");
            sb.append("onerror=\"this.style.display='none'\" ");
            sb.append("class=\"issueImage issueTypeImage\"/> \n");
        }
    }

    /**
     * Maps null to zero so the estimate arithmetic can work on boxed values.
     */
    private Long safeLong(Long longNumber) {
        return longNumber != null ? longNumber : 0L;
    }

    /**
     * No tooltip is added when there is no parent. When both are blocked, the two labels are
     * joined by a newline. A blocked parent alone gives the blocked label, and a blocked part
     * alone gives the estimate-mismatch label.
     */
    private void appendIssuePartWarningTooltip(Issue issue, Issue parentIssue, StringBuilder sb) {
        if (parentIssue == null) {
            return;
        }

        if (parentIssue.getHasBlockingProblem() != null && parentIssue.getHasBlockingProblem() && Boolean.TRUE.equals(issue.getHasBlockingProblem())) {
            sb.append("alt=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\n")
                    .append(StaticMessageSource.getMessage("issue.estimateMismatchLabel.label")).append("\" ");
            sb.append("title=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\n")
                    .append(StaticMessageSource.getMessage("issue.estimateMismatchLabel.label")).append("\" ");
        } else if (parentIssue.getHasBlockingProblem() != null && parentIssue.getHasBlockingProblem()) {
            sb.append("alt=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\" ");
            sb.append("title=\"").append(StaticMessageSource.getMessage("issue.isblocked.label")).append("\" ");
        } else if (Boolean.TRUE.equals(issue.getHasBlockingProblem())) {
            sb.append("alt=\"").append(StaticMessageSource.getMessage("issue.estimateMismatchLabel.label")).append("\" ");
            sb.append("title=\"").append(StaticMessageSource.getMessage("issue.estimateMismatchLabel.label")).append("\" ");
        }
    }

    /**
     * Estimates appear on the bar only when the tenant's issue-estimate switch is on and the time
     * tracking mode is set and is neither "0" nor "3".
     */
    private Boolean showEstimateOnIssueBar(PropService.TenantProps tenantProps) {
        return tenantProps.showIssueEstimate
                && tenantProps.timeTrackingMode != null
                && !"0".equals(tenantProps.timeTrackingMode)
                && !"3".equals(tenantProps.timeTrackingMode);
    }

    /**
     * Only non-empty paths that do not start with "http" get the public Jira URL as a prefix; all
     * others pass through unchanged.
     */
    private String getPublicJiraIssueIconUrl(String url) {
        if (url != null && !url.isEmpty() && !url.startsWith("http")) {
            return JiraIssueManagerService.getPublicJiraUrl(tenantProps) + url;
        }
        return url;
    }

    /**
     * Normal rule: the tenant enables event times and the date-time format, both dates exist, and
     * the type is neither a holiday nor external. IssueTypeUtils.displayTimeInExternalEvent can
     * turn the time on by itself.
     */
    private boolean shouldDisplayTime(Issue issue, String eventType) {
        return (tenantProps.showEventTime
                    && tenantProps.useDateTimeFormat
                    && issue.getImplStart() != null
                    && issue.getImplEstimatedFinish() != null
                    && !"HOLIDAY".equalsIgnoreCase(eventType)
                    && !IssueTypeUtils.isExternalEvent(eventType))
                || IssueTypeUtils.displayTimeInExternalEvent(issue, eventType);
    }

    /**
     * An explicit colour of "None" counts as no colour, so issues with an epic key and that value
     * are coloured automatically too.
     */
    private boolean shouldAddEpicAutoColor(PropService.TenantProps props, Issue issue) {
        return props.automaticallyColorEpicIssues
                && issue.getEpicIssueKey() != null
                && (issue.getColor() == null || "None".equals(issue.getColor()));
    }
}
