/*
 * Drives the library through a fixed sequence of calls that share one TenantProps and one Issue,
 * printing each result under a title. It renders an issue bar, an event bar, a worklog cell and an
 * aggregation cell. It then converts a Jira timestamp to Tokyo time, picks a workload colour,
 * resolves a dashboard service and a renderer, turns HTML into wiki markup and checks Micronaut
 * injection. Because main declares throws Exception, the first failing step ends the run and the
 * later titles never print.
 */
package com.ixtalin;

import com.ixtalin.calendar.dto.DashboardConfigurationDTO;
import com.ixtalin.dashboardconfig.PlanDashboardConfigService;
import com.ixtalin.dashboardconfig.enums.DashboardType;
import com.ixtalin.dashboardconfig.resolvers.DashboardServiceResolver;
import com.ixtalin.ical.ExportCalendarService;
import com.ixtalin.ical.ICALBuilderService;
import com.ixtalin.issue.aggregation.parameters.AggregationRenderingHTMLParams;
import com.ixtalin.issue.aggregation.provider.RendererProvider;
import com.ixtalin.issue.aggregation.renderer.AbstractRendererService;
import com.ixtalin.issue.renderer.IssueFieldRenderer;
import com.ixtalin.issue.renderer.IssueRenderer;
import com.ixtalin.wiki.WikiParser;
import com.ixtalin.workload.WorkloadClassManager;
import com.ixtalin.worklog.renderer.WorklogRenderer;

import io.micronaut.context.ApplicationContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Calls the library as the web application does, and prints what each call gives.
 * Run: see the README.
 */
public class IxtalinExample {

    public static void main(String[] args) throws Exception {
        // One props object serves every renderer below, so the settings made here apply to all of
        // them. The base URL already ends with a slash, which getPublicJiraUrl keeps unchanged.
        PropService.TenantProps props = new PropService.TenantProps();
        props.jiraBaseURL = "https://jira.example.com/";
        props.contextPath = "/at";
        props.unresolvedResolutionIds.add("-1");

        Issue issue = new Issue();
        issue.setId(10001L);
        issue.setIssueKey("DEMO-1");
        issue.setTitle("[DEMO-1] Plan the <release>");
        issue.setSummary("Plan the <release>");
        issue.setProjectKey("DEMO");
        issue.setStatus("In Progress");
        issue.setPriority("High");
        issue.setPriorityIconUrl("images/icons/priorities/high.svg");
        issue.setIssueType("Task");
        issue.setIssueTypeIconUrl("images/icons/issuetypes/task.svg");
        issue.setLinkURL("https://jira.example.com/browse/DEMO-1");
        // Passed to formatEstimate, which takes seconds and defaults to "h", 7200 would give "2h",
        // 5400 "1.5h" and 1800 "0.5h".
        issue.setTimeEstimate(7200L);
        issue.setRemainingTimeEstimate(5400L);
        issue.setTimeSpent(1800L);
        IssueRenderer issueRenderer = new IssueRenderer(props);
        print("Issue bar", issueRenderer.renderIssueHTML(issue, "/at", "BASIC_WEEK", false, null,
                Collections.emptyMap(), List.of("DEMO"), Collections.emptyList()));

        Event vacation = new Event();
        vacation.setId(20001L);
        vacation.setTitle("[Vacation] Summer");
        // This equals ProjectService.DEFAULT_PROJECT_KEY, so isDefaultProjectKey is true for this
        // event.
        vacation.setProjectKey("GENERAL");
        vacation.setAssigneeUsername("alice");
        vacation.setEventType(new EventType("VACATION", "Vacation"));
        vacation.getEventType().setEventTypeIconUrl("vacation.png");
        // 28800 seconds is 8 hours, which is exactly one day at the default hoursPerDay of 8, so
        // formatEstimate in "d" mode gives "1d".
        vacation.setRemainingTimeEstimate(28800L);
        print("Event bar", issueRenderer.renderIssueHTML(vacation, "/at", "BASIC_WEEK", false, null,
                Collections.emptyMap(), List.of(), Collections.emptyList()));

        // new Date() stamps the worklog with the current time, so this output differs from run to
        // run.
        WorklogRecord worklog = new WorklogRecord(30001L, 10001L, "DEMO-1", 5400L, new Date());
        print("Worklog cell", new WorklogRenderer(props).renderOneWorklogHtmlPerRecord(worklog, null, "Plan the release", "BASIC_WEEK"));

        AggregationRenderingHTMLParams cell = new AggregationRenderingHTMLParams();
        // The text follows DATETIME_JIRA_REST_FORMAT. If it failed to parse, the error would be
        // logged and the cell's date would be null.
        cell.setDate(Utils.parseDate("2024-02-10T12:00:00.000+0000", Utils.DATETIME_JIRA_REST_FORMAT));
        cell.setAggregationKey("DEMO-7");
        cell.setAggregationValue("Release epic");
        cell.setUsername("alice");
        cell.setProjectKey("DEMO");
        cell.setIssues(List.of(issue));
        cell.setProps(props);
        print("Aggregation cell", new IssueFieldRenderer().render(cell));

        long tokyoOffset = TimezoneUtils.getTimezoneOffsetMillisByTimezoneName("Asia/Tokyo");
        Date converted = TimezoneUtils.convertTimezoneOfDate("2024-07-01T10:00:00.000+0200", tokyoOffset);
        // SimpleDateFormat formats in the JVM's default time zone, so the printed clock time
        // depends on the machine as well as on the conversion.
        print("Jira's 10:00 +02:00 on Tokyo's clock", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(converted));

        print("Workload colour at 90%", WorkloadClassManager.getColorConfigurationForPercentage(90,
                WorkloadClassManager.getDefaultConfigurations()).getColorClass());

        DashboardServiceResolver resolver = new DashboardServiceResolver();
        resolver.setPlanDashboardConfigService(new PlanDashboardConfigService());
        // Only the plan service is set on the resolver, so this step relies on "plan" resolving to
        // it before get() is called.
        print("Dashboard service for view 'plan'", resolver.apply(DashboardType.byViewType("plan")).get().getClass().getSimpleName());

        RendererProvider rendererProvider = new RendererProvider();
        // An empty anonymous subclass is enough, because the check below compares identity only.
        AbstractRendererService epicRenderer = new AbstractRendererService() { };
        rendererProvider.setEpicRenderingService(epicRenderer);
        DashboardConfigurationDTO dashboard = new DashboardConfigurationDTO();
        dashboard.setIssueAggregationType(DashboardConfigurationDTO.IssueAggregationType.EPIC);
        // == tests that the provider returns this exact instance for EPIC aggregation.
        print("Renderer for EPIC aggregation is the epic renderer", String.valueOf(rendererProvider.apply(dashboard) == epicRenderer));

        print("Wiki markup", WikiParser.parseDescription("<h2>Plan</h2><p>Ship <b>on time</b>, see <a href=\"https://example.com\">notes</a></p><ul><li>one</li><li>two</li></ul>"));

        PropService propService = new PropService();
        ICALBuilderService icalBuilder = new ICALBuilderService();
        // This is the same wiring as the framework test: == confirms that the supplied instances
        // are the ones injected.
        try (ApplicationContext context = ApplicationContext.builder().singletons(propService, icalBuilder).start()) {
            print("Micronaut injected PropService into PersonAuthority",
                    String.valueOf(context.getBean(PersonAuthority.class).getPropService() == propService));
            print("Micronaut injected ICALBuilderService into ExportCalendarService",
                    String.valueOf(context.getBean(ExportCalendarService.class).getIcalBuilder() == icalBuilder));
        }
    }

    private static void print(String title, String value) {
        // Each result is printed after a "== title" line and followed by a blank line.
        System.out.println("== " + title + "\n" + value + "\n");
    }
}
