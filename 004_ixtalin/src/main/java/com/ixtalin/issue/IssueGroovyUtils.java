package com.ixtalin.issue;

import com.ixtalin.Event;
import com.ixtalin.Issue;
import com.ixtalin.PropService;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class IssueGroovyUtils {

    public static boolean isEpicIssue(Issue issue, PropService.TenantProps props) {
        // An Event never counts as an epic, even with the epic type name; a null type gives false.
        return !(issue instanceof Event) && props.epicIssueTypeName.equals(issue.getIssueType());
    }

    public static String formatEstimate(Long estimateInSeconds, String mode, PropService.TenantProps props) {
        return formatEstimate(estimateInSeconds, mode, props, false, false);
    }

    /**
     * Writes seconds in hours ("2.5h"), or in days ("1.5d", of props.hoursPerDay hours) when the
     * mode, or without one the tenant's display unit, is "d"; per day writes the per-day form.
     * Null gives null, and hideEstimateChar leaves out the unit letter.
     */
    public static String formatEstimate(Long estimateInSeconds, String mode, PropService.TenantProps props,
                                        boolean perDay, Boolean hideEstimateChar) {
        if (estimateInSeconds == null) {
            return null;
        }
        if (perDay) {
            return formatPerDayEstimate(estimateInSeconds);
        }
        String unit = mode != null ? mode : props.worklogEstimateDisplayUnits;
        BigDecimal hours = hours(estimateInSeconds);
        // Seconds are rounded to hours first and then to days: 10000 s is 2.78h, and at 8 hours a
        // day 0.35d.
        BigDecimal value = "d".equals(unit)
                ? hours.divide(BigDecimal.valueOf(props.hoursPerDay), 2, RoundingMode.HALF_UP)
                : hours;
        // Any unit other than "d", even an unknown one, is written as hours.
        if (!"d".equals(unit)) {
            unit = "h";
        }
        return plain(value) + (Boolean.TRUE.equals(hideEstimateChar) ? "" : unit);
    }

    /** Seconds a day written as hours a day: "4h/d". */
    public static String formatPerDayEstimate(Long estimateInSeconds) {
        if (estimateInSeconds == null) {
            return null;
        }
        return plain(hours(estimateInSeconds)) + "h/d";
    }

    /** Story points without trailing zeros: 5.0 gives "5", 1.50 gives "1.5". */
    public static String formatStoryPointEstimate(Double storyPoints) {
        return storyPoints == null ? "" : plain(BigDecimal.valueOf(storyPoints));
    }

    private static BigDecimal hours(long seconds) {
        // Two decimal places, half up: 5400 s gives 1.50 and "1.5"; 1 s gives 0.00 and "0".
        return BigDecimal.valueOf(seconds).divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_UP);
    }

    private static String plain(BigDecimal value) {
        // toPlainString keeps 100.00 as "100" rather than "1E+2" after stripping; zero is written
        // as "0" directly.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
