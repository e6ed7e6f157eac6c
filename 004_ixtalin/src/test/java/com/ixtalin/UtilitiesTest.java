/*
 * Exercises static helpers with fixed inputs and exact expected results: timezone offsets and date
 * conversion, uniqueness by a Groovy closure, and dashboard type lookups. It also covers workload
 * colour bands, JSON, UTF-8 cleanup, cookie splitting and XHTML-to-wiki conversion. Edge inputs
 * check where each helper gives null or zero, or throws.
 */
package com.ixtalin;

import com.ixtalin.dashboardconfig.PlanDashboardConfigService;
import com.ixtalin.dashboardconfig.enums.DashboardType;
import com.ixtalin.dashboardconfig.resolvers.DashboardServiceResolver;
import com.ixtalin.math.UniqueUtils;
import com.ixtalin.utils.JsonUtils;
import com.ixtalin.wiki.WikiParser;
import com.ixtalin.workload.WorkloadClassManager;

import groovy.lang.Closure;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class UtilitiesTest {

    /**
     * Wraps a Java function as a one-argument Groovy Closure. Groovy derives a closure's parameter
     * count from its doCall methods, and UniqueUtils checks that count.
     */
    private static Closure<Object> closure(java.util.function.Function<Object, Object> body) {
        return new Closure<Object>(null) {
            public Object doCall(Object value) {
                return body.apply(value);
            }
        };
    }

    @Test
    void timezoneOffsetFollowsDaylightSavingAtTheGivenDate() {
        // Paris is at UTC+1 in January and UTC+2 in July, hence 3600000 and 7200000 ms. An unknown
        // zone name gives 0.
        assertEquals(3600000L, TimezoneUtils.getTimezoneOffsetMillisByTimezoneName("2024-01-15T12:00:00.000+0000", "Europe/Paris"));
        assertEquals(7200000L, TimezoneUtils.getTimezoneOffsetMillisByTimezoneName("2024-07-15T12:00:00.000+0000", "Europe/Paris"));
        assertEquals(0L, TimezoneUtils.getTimezoneOffsetMillisByTimezoneName(new Date(), "No/Such_Zone"));
        // An offset of +02:00 comes back as -120 minutes, with the sign inverted. An unparseable
        // string gives 0.
        assertEquals(-120, TimezoneUtils.getTimezoneFromStringDate("2024-07-15T12:00:00+02:00", "yyyy-MM-dd'T'HH:mm:ssXXX"));
        assertEquals(0, TimezoneUtils.getTimezoneFromStringDate("garbage", "yyyy-MM-dd'T'HH:mm:ssXXX"));
        assertEquals("Europe/Paris", TimezoneUtils.getIanaId("Romance Standard Time"));
    }

    @Test
    void jiraDateIsMovedToTheUsersZone() throws Exception {
        TimeZone server = TimeZone.getDefault();
        try {
            // The default zone is JVM-wide, hence the restore in finally. Here 10:00+02:00 is
            // 08:00 UTC, and adding the 9-hour offset gives 17:00.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Date converted = TimezoneUtils.convertTimezoneOfDate("2024-07-01T10:00:00.000+0200", 9 * 3600000L);
            assertEquals(Utils.parseDate("2024-07-01T17:00:00.000+0000", Utils.DATETIME_JIRA_REST_FORMAT), converted);
            SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");
            // Both strings map to 10:00Z whatever the Paris offset, so the wall-clock time is kept
            // and read in the default zone.
            assertEquals(zoned.parse("2024-01-15T10:00Z"), TimezoneUtils.convertTimezoneOfDate("2024-01-15T10:00+01:00[Europe/Paris]", zoned));
            assertEquals(zoned.parse("2024-07-15T10:00Z"), TimezoneUtils.convertTimezoneOfDate("2024-07-15T10:00+02:00[Europe/Paris]", zoned));
        } finally {
            TimeZone.setDefault(server);
        }
    }

    @Test
    void uniqueKeepsFirstOrderAndLastElement() {
        List<String> items = List.of("a1", "b1", "a2", "c1", "b2");
        // Keyed by first letter, groups a, b and c keep first-seen order, and each group keeps its
        // last element: a2, b2, c1.
        assertEquals(List.of("a2", "b2", "c1"), UniqueUtils.unique(items, closure(s -> ((String) s).charAt(0))));
        assertNull(UniqueUtils.unique(null, closure(s -> s)));
        Closure<Object> twoParameters = new Closure<Object>(null) {
            public Object doCall(Object a, Object b) {
                return 0;
            }
        };
        assertThrows(IllegalArgumentException.class, () -> UniqueUtils.unique(items, twoParameters));
        List<Object> numbers = new ArrayList<>(List.of(1, 1L, 2, 1.0));
        // This variant edits the list in place, so the list must be mutable. 1L and 1.0 count as
        // duplicates of 1, and the Integer 1 survives, since List.of(1, 2) matches only an
        // Integer.
        UniqueUtils.uniqueForClosureWithOneParameter(numbers, closure(n -> n));
        assertEquals(List.of(1, 2), numbers);
    }

    @Test
    void dashboardTypesByNameAndUnknownNames() {
        assertEquals(DashboardType.TRACK, DashboardType.byConfigType("TimesheetDashboardConfig"));
        // The admin config type and unknown names give null rather than an exception.
        assertNull(DashboardType.byConfigType(DashboardType.ADMIN_DASHBOARD_CONFIG_TYPE));
        assertNull(DashboardType.byConfigType("Other"));
        assertEquals(DashboardType.REPORT, DashboardType.byViewType("report"));
        // View names match only in lower case: "report" and "plan" resolve, but "PLAN" does not.
        assertNull(DashboardType.byViewType("PLAN"));
        DashboardServiceResolver resolver = new DashboardServiceResolver();
        PlanDashboardConfigService plan = new PlanDashboardConfigService();
        resolver.setPlanDashboardConfigService(plan);
        assertSame(plan, resolver.apply(DashboardType.byViewType("plan")).get());
    }

    @Test
    void workloadColourRangesStartAtTheirEdges() {
        String[] expected = {"workloadNoHours", "workloadHoursBelow", "workloadHoursBelow", "workloadHoursSlightlyBelow",
                "workloadHoursSlightlyBelow", "workloadHoursOK", "workloadHoursOK", "workloadHoursSlightlyAbove", "workloadHoursAbove"};
        // Each edge value opens the next band: below 0 is no hours, 0 to under 50 is below, 50 to
        // under 87 is slightly below, 87 to under 101 is OK, 101 is slightly above, and 125 is
        // above.
        double[] percentages = {-1, 0, 49.9, 50, 86.9, 87, 100.9, 101, 125};
        for (int i = 0; i < percentages.length; i++) {
            assertEquals(expected[i], WorkloadClassManager.getColorConfigurationForPercentage(percentages[i],
                    WorkloadClassManager.getDefaultConfigurations()).getColorClass(), "at " + percentages[i]);
        }
    }

    @Test
    void jsonIgnoresUnknownFieldsAndTakesSingleValuesAsArrays() {
        // The unknown field is skipped, and the single string "x" is read as a one-element list,
        // which is written back as an array.
        Holder holder = JsonUtils.readValue("{\"names\":\"x\",\"other\":1}", Holder.class);
        assertEquals(List.of("x"), holder.names);
        assertEquals("{\"names\":[\"x\"]}", JsonUtils.writeAsString(holder));
        assertThrows(IllegalStateException.class, () -> JsonUtils.readValue("{", Holder.class));
        assertEquals("[1,2]", JsonUtils.writeAsString(java.util.stream.Stream.of(1, 2)));
    }

    public static class Holder {
        public List<String> names;
    }

    @Test
    void invalidAndFourByteCharactersAreReplaced() {
        // The surrogate pair, a character needing 4 bytes in UTF-8, becomes one U+FFFD, while the
        // 3-byte euro sign stays.
        assertEquals("a\uFFFDb", CharUtils.toValid3ByteUTF8String("a\uD83D\uDE00b"));
        assertEquals("plain €", CharUtils.toValid3ByteUTF8String("plain €"));
        assertNull(CharUtils.toValid3ByteUTF8String(null));
    }

    @Test
    void cookieValuesSplitOnThePipe() {
        // Empty pieces between pipes are kept, yet an empty input yields an empty list.
        assertEquals(List.of("a", "", "b"), CookieUtils.splitCookieValueToList("a||b"));
        assertEquals(List.of("ab"), CookieUtils.splitCookieValueToList("ab"));
        assertTrue(CookieUtils.splitCookieValueToList("").isEmpty());
    }

    @Test
    void xhtmlBecomesWikiMarkup() {
        // Strong and em become * and _, links become [text|href], nesting repeats the list marker,
        // ordered items use #, and blocks are separated by a blank line.
        assertEquals("h1. Title\n\nSome *bold* and _italic_ text with [a link|http://x.org]\n\n* one\n** inner\n* two\n\n# first",
                WikiParser.parseDescription("<h1>Title</h1><p>Some <strong>bold</strong> and <em>italic</em> text with <a href=\"http://x.org\">a link</a></p>"
                        + "<ul><li>one<ul><li>inner</li></ul></li><li>two</li></ul><ol><li>first</li></ol>"));
    }
}
