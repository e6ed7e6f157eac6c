/*
 * Renders hand-built issues, events and worklog records through the ixtalin renderers and checks
 * fragments of the HTML they produce. It also covers title cutting, the month span and colour of
 * an aggregation cell, renderer choice by aggregation type, and the custom-field holder. All
 * renderers share one props object, whose base URL and title limit of 10 shape the expected
 * strings. Events also go through render, so Event is assignable to Issue.
 */
package com.ixtalin;

import com.ixtalin.calendar.dto.DashboardConfigurationDTO;
import com.ixtalin.holder.IssuesAppearanceCustomFieldsValueHolder.IssueCustomField;
import com.ixtalin.issue.IssueUtils;
import com.ixtalin.issue.aggregation.parameters.AggregationRenderingHTMLParams;
import com.ixtalin.issue.aggregation.provider.RendererProvider;
import com.ixtalin.issue.aggregation.renderer.AbstractRendererService;
import com.ixtalin.issue.renderer.IssueFieldRenderer;
import com.ixtalin.issue.renderer.IssueRenderer;
import com.ixtalin.issue.renderer.enums.EpicColorCssClass;
import com.ixtalin.worklog.renderer.WorklogRenderer;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RenderersTest {

    /**
     * JUnit Jupiter makes a new test instance per method by default, so
     * worklogCellUsesJiraFormatOrDays can change these props without affecting the other tests.
     */
    private final PropService.TenantProps props = props();

    private static PropService.TenantProps props() {
        PropService.TenantProps props = new PropService.TenantProps();
        props.jiraBaseURL = "https://jira.example.com/";
        props.contextPath = "/at";
        // A limit of 10 cuts the helper title "AB-1 <b>x</b>" (13 characters) to "AB-1 <b>x<".
        // That text is then encoded and given "...", which is the span the first test checks.
        props.issueTitleMaxLength = 10;
        return props;
    }

    /**
     * The markup in the title tests HTML encoding. The internal linkURL lets the tests check that
     * the rendered url uses jiraBaseURL instead.
     */
    private static Issue issue(String key, String project) {
        Issue issue = new Issue();
        issue.setId(7L);
        issue.setIssueKey(key);
        issue.setTitle(key + " <b>x</b>");
        issue.setProjectKey(project);
        issue.setStatus("In Progress");
        issue.setLinkURL("http://internal:8080/browse/" + key);
        return issue;
    }

    private String render(Issue issue, List<String> permitted) {
        return new IssueRenderer(props).renderIssueHTML(issue, "/at", "BASIC_WEEK", false, null,
                Collections.emptyMap(), permitted, Collections.emptyList());
    }

    @Test
    void issueBarPointsAtThePublicUrlAndEncodesItsTitle() {
        String html = render(issue("AB-1", "AB"), List.of("AB"));
        assertTrue(html.startsWith("<span class=\"issue jiraEvent "), html);
        assertTrue(html.contains("url=\"https://jira.example.com/browse/AB-1\""), html);
        assertTrue(html.contains("In_Progress"), html);
        assertTrue(html.contains("<span class=\"issueTitleText\">AB-1 &lt;b&gt;x&lt;...</span>"), html);
    }

    @Test
    void issueOutsideThePermittedProjectsRendersNothing() {
        // A project key outside the permitted list, or a null issue, yields an empty string rather
        // than an error.
        assertEquals("", render(issue("AB-1", "AB"), List.of("CD")));
        assertEquals("", render(null, List.of("AB")));
    }

    @Test
    void eventBarShowsItsTypeApprovalAndPerDayEstimate() {
        Event event = new Event();
        event.setId(9L);
        event.setTitle("[Vacation] Summer");
        event.setProjectKey("GENERAL");
        event.setEventType(new EventType("VACATION", "Vacation"));
        event.setApprovedBy("boss");
        // 14400 seconds are 4 hours, which is rendered as the per-day estimate 4h/d.
        event.setRemainingTimeEstimate(14400L);
        String html = render(event, List.of());
        assertTrue(html.startsWith("<span class=\"issue customEvent "), html);
        // The event type id appears in lower case beside its name, and Approved follows because
        // approvedBy is set.
        assertTrue(html.contains(" vacation Vacation Approved "), html);
        assertTrue(html.contains("approved=\"boss\""), html);
        assertTrue(html.contains("<span class='issueEstimate'>4h/d</span>"), html);
    }

    @Test
    void issuePartWithoutAParentEstimateIsZeroed() {
        Event part = new Event();
        part.setId(11L);
        part.setTitle("AB-1 part");
        part.setProjectKey("GENERAL");
        part.setEventType(new EventType("ISSUE_PART", "Issue part"));
        part.setRemainingTimeEstimate(7200L);
        part.setHasBlockingProblem(true);
        String html = render(part, List.of());
        // Rendering changes its argument: an ISSUE_PART event without a parent issue key has its
        // 7200-second estimate reset to 0. Its blocking-problem flag also brings no warning image.
        assertEquals(0L, part.getRemainingTimeEstimate());
        assertFalse(html.contains("issueWarnImage"), html);
    }

    @Test
    void titleIsCutAtTheLimitAndEncoded() {
        assertEquals("123456789", IssueUtils.getIssueTitle("123456789", props));
        // A title of exactly the limit of 10 already gets "...", while 9 characters pass
        // unchanged.
        assertEquals("1234567890...", IssueUtils.getIssueTitle("1234567890", props));
        assertEquals("&lt;b&gt;", IssueUtils.getIssueTitle("<b>", props));
    }

    @Test
    void worklogCellUsesJiraFormatOrDays() {
        WorklogRecord record = new WorklogRecord(5L, 7L, "AB-1", 5400L, new Date());
        String html = new WorklogRenderer(props).renderOneWorklogHtmlPerRecord(record, null, null, "BASIC_WEEK");
        assertTrue(html.contains("<span class='issueEstimate'>1h 30m</span>"), html);
        assertTrue(html.contains("worklogUrl='https://jira.example.com/browse/AB-1?page="), html);
        // With units "d", the 14400 seconds (4 hours) on the next line show as 0.5d, so a day
        // counts as 8 hours.
        props.worklogEstimateDisplayUnits = "d";
        html = new WorklogRenderer(props).renderOneWorklogHtmlPerRecord(new WorklogRecord(5L, 7L, "AB-1", 14400L, new Date()), null, null, "BASIC_WEEK");
        assertTrue(html.contains("<span class='issueEstimate'>0.5d</span>"), html);
    }

    @Test
    void worklogsOfAnIssueAreSummedAndGrouped() {
        List<WorklogRecord> records = List.of(new WorklogRecord(1L, 7L, "AB-1", 3600L, new Date()),
                new WorklogRecord(2L, 7L, "AB-1", 1800L, new Date()));
        String html = new WorklogRenderer(props).renderOneWorklogHtmlPerIssue(records, new Date(), "amy", "x", null, "BASIC_WEEK");
        // The two records, 3600 and 1800 seconds, are summed to 5400 seconds and shown as 1h 30m
        // in one grouped cell.
        assertTrue(html.contains("1h 30m"), html);
        assertTrue(html.contains("ic_group.svg"), html);
    }

    @Test
    void aggregationCellSpansTheMonthAndKeepsAColourPerKey() {
        AggregationRenderingHTMLParams params = new AggregationRenderingHTMLParams();
        params.setDate(Utils.parseDate("2024-02-10T12:00:00.000+0000", Utils.DATETIME_JIRA_REST_FORMAT));
        params.setAggregationKey("EP-1");
        params.setAggregationValue("Epic");
        params.setIssues(List.of(issue("AB-1", "AB"), issue("AB-2", "AB")));
        params.setProps(props);
        String html = new IssueFieldRenderer().render(params);
        // Any day of February 2024 gives the whole month, ending on the 29th because 2024 is a
        // leap year.
        assertTrue(html.contains("startDate='2024-02-01' endDate='2024-02-29'"), html);
        assertTrue(html.contains("<div class='aggregatedIssuesCount'> 2</div>"), html);
        // With no colour set, the class comes from EpicColorCssClass for the key. An explicit
        // colour replaces it.
        assertTrue(html.startsWith("<span class='issueAggregationElement " + EpicColorCssClass.getColorClass("EP-1") + "'>"), html);
        params.setColor("red");
        assertTrue(new IssueFieldRenderer().render(params).startsWith("<span class='issueAggregationElement red'>"));

        RendererProvider rendererProvider = new RendererProvider();
        // An anonymous subclass with an empty body compiles, so AbstractRendererService has no
        // abstract methods left to implement. The provider must hand back this same instance for
        // EPIC.
        AbstractRendererService epicRenderer = new AbstractRendererService() { };
        rendererProvider.setEpicRenderingService(epicRenderer);
        DashboardConfigurationDTO dashboard = new DashboardConfigurationDTO();
        dashboard.setIssueAggregationType(DashboardConfigurationDTO.IssueAggregationType.EPIC);
        assertSame(epicRenderer, rendererProvider.apply(dashboard));
    }

    @Test
    void customFieldValuesAreLoadedOncePerThreadAndMatchIssuePartsByParent() {
        com.ixtalin.holder.IssuesAppearanceCustomFieldsValueHolder holder = new com.ixtalin.holder.IssuesAppearanceCustomFieldsValueHolder();
        holder.setCustomFieldService(new com.ixtalin.customfields.CustomFieldService());
        Issue parent = issue("AB-1", "AB");
        parent.getCustomFieldValues().put("customfield_1", "gold");
        Event part = new Event();
        part.setEventType(new EventType("ISSUE_PART", "Part"));
        part.setParentIssueKey("AB-1");
        // The holder's storage is cleared before and after the test so that values left by other
        // tests do not change the result.
        holder.getStorage().remove();
        holder.store(List.of(parent));
        Issue other = issue("AB-2", "AB");
        other.getCustomFieldValues().put("customfield_1", "silver");
        // This second store adds nothing: the part still resolves to gold through its parent key
        // AB-1, and AB-2 gets no values.
        holder.store(List.of(other));
        List<IssueCustomField> values = holder.getCustomFieldsForIssue(part);
        assertEquals(1, values.size());
        assertEquals("gold", values.get(0).getCustomFieldValue());
        assertTrue(holder.getCustomFieldsForIssue(other).isEmpty());
        holder.getStorage().remove();
    }
}
