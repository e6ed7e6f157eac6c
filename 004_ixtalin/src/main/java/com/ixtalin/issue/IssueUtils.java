/*
 * Converts issue ids between bare and prefixed forms, shifts timestamps by a time-zone offset,
 * decides from issue fields whether nesting markers and the plus icon show, and builds event-type
 * icon URLs and HTML-encoded titles capped by tenant properties.
 */
package com.ixtalin.issue;

import com.ixtalin.Event;
import com.ixtalin.EventType;
import com.ixtalin.Issue;
import com.ixtalin.IssueTypeUtils;
import com.ixtalin.PropService;
import com.ixtalin.Utils;

import grails.plugin.springsecurity.web.SecurityRequestHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IssueUtils {

	public static final String ISSUE_ID_PREFIX = "ISSUE_";
	public static final List<String> DEFAULT_ISSUE_RESOLVED_STATUSES = new ArrayList<String>(Arrays.asList("Done", "Closed"));
	
	/**
	 * When the id contains the prefix, the first prefix-length characters are dropped, so
	 * "ISSUE_42" gives "42"; null and ids without it come back unchanged.
	 */
	public static String getNormalizedIssueId(String id) {
		if (id != null && id.contains(ISSUE_ID_PREFIX)) {			
			return id.substring(ISSUE_ID_PREFIX.length());
		}
		return id;
	}
	
	public static String getDenormalizedIssueId(String id) {
		return ISSUE_ID_PREFIX + id;
	}
	
	public static String getDenormalizedIssueId(Long id) {
		return ISSUE_ID_PREFIX + id;
	}

	/**
	 * Shifts the given timestamp by the given time zone offset.
	 */
	public static Date fixTimeZoneDifference(long date, long timeZoneDifferenceFix) {
		return new Date(date + timeZoneDifferenceFix);
	}

	/**
	 * Undoes fixTimeZoneDifference with the same offset: 1000 shifted by 300 is 1300, and unfixing
	 * 1300 by 300 gives 1000.
	 */
	public static Date unfixTimeZoneDifference(long date, long timeZoneDifferenceFix) {
		return new Date(date - timeZoneDifferenceFix);
	}
	/**
	 * Since && binds tighter than ||, this is true for an Event whose event type is ISSUE_PART in
	 * any case, or for any issue with an epic key or a parent key.
	 */
	public static boolean isIssuePartsOrSubTasks(Issue issue) {
		return issue instanceof Event && "ISSUE_PART".equalsIgnoreCase(((Event)issue).getEventType().getEventType())
				|| null != issue.getEpicIssueKey() || null != issue.getParentIssueKey();
	}
	public static boolean showIssueParts(Issue issue) {
		return null != issue.getIssuePartsCount() && issue.getIssuePartsCount() > 0;
	}
	public static boolean showSubtasks(Issue issue) {
		return null != issue.getHasSubtasks() && issue.getHasSubtasks();
	}
	/**
	 * True when the issue has parts, has subtasks, or is an epic that is not itself an Event.
	 */
	public static boolean showPlusIcon(Issue issue, PropService.TenantProps props) {
		return null != issue.getIssuePartsCount() && issue.getIssuePartsCount() > 0
				|| null != issue.getHasSubtasks() && issue.getHasSubtasks()
				|| IssueGroovyUtils.isEpicIssue(issue, props) && !(issue instanceof Event);
	}

	/**
	 * Outside a request the context path is empty, so the URL starts at the root.
	 */
	public static String getEventTypeIconUrl(String eventTypeIconUrl) {
		HttpServletRequest httpRequest = SecurityRequestHolder.getRequest();
		String contextPath = httpRequest != null ? httpRequest.getContextPath() : "";
		return getEventTypeIconUrl(eventTypeIconUrl, contextPath);
	}

	public static String getEventTypeIconUrl(EventType eventTypeObject, String contextPath) {
		return eventTypeObject != null ? getEventTypeIconUrl(eventTypeObject.getEventTypeIconUrl(), contextPath) : "";
	}
	
	public static String getEventTypeIconUrl(String eventTypeIconUrl, String contextPath) {
		return Utils.safeUrl(eventTypeIconUrl != null ? contextPath + "/images/jira/icons/eventTypes/" + Utils.removeBracketsAndReplaceQuotes(eventTypeIconUrl) : "");
	}

	/**
	 * Titles shorter than the maximum stay whole; with a maximum of 5, "Release" becomes
	 * "Relea...". Encoding after the cut keeps entities whole. Title must be non-null.
	 */
	public static String getIssueTitle(String title, PropService.TenantProps tenantProps) {
		return title.length() < tenantProps.issueTitleMaxLength ? Utils.encodeAsHTML(title) : Utils.encodeAsHTML(
				title.substring(0, tenantProps.issueTitleMaxLength)) + "...";
	}

	public static String getEventTitle(PropService.TenantProps tenantProps, Event issue) {
		String title;
		// External events always use the summary; type-tag stripping runs only when
		// showEventTypeText is off.
		if (IssueTypeUtils.isExternalEvent(issue.getEventType().getEventType())) {
			title = issue.getSummary();
		} else if (tenantProps.showEventTypeText) {
			title = issue.getTitle() != null ? issue.getTitle() : "";
		} else if ("PLACEHOLDER".equalsIgnoreCase(issue.getEventType().getEventType())) {
			// With type name Meeting, "[Meeting | Room] Sync" becomes "[Room] Sync", and
			// "[Meeting] Sync" becomes " Sync".
			title = issue.getTitle().replace("[" + issue.getEventType().getName() + " | ", "[").replace("[" + issue.getEventType().getName() + "]", "");
		} else {
			title = issue.getTitle().replace("[" + issue.getEventType().getName() + "]", "");
		}

		return title.length() < tenantProps.eventTitleLength ? Utils.encodeAsHTML(title) : Utils.encodeAsHTML(
				title.substring(0, tenantProps.eventTitleLength)) + "...";
	}
}
