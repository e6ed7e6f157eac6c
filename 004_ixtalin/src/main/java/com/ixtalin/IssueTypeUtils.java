package com.ixtalin;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class IssueTypeUtils {

    /** Events synchronised from an outside calendar have types starting with EXT_. */
    public static boolean isExternalEvent(String eventType) {
        // Null gives false; the prefix match is case-sensitive, so "ext_" does not count.
        return eventType != null && eventType.startsWith("EXT_");
    }

    /**
     * An external event shows its time when it has both ends and is not a whole-day event, one that
     * starts and ends at midnight.
     */
    public static boolean displayTimeInExternalEvent(Issue issue, String eventType) {
        return isExternalEvent(eventType)
                && issue.getImplStart() != null
                && issue.getImplEstimatedFinish() != null
                && !(isMidnight(issue.getImplStart()) && isMidnight(issue.getImplEstimatedFinish()));
    }

    /**
     * Midnight in the server time zone, so the same instant may count as whole-day on one server
     * and timed on another.
     */
    private static boolean isMidnight(Date date) {
        return LocalTime.MIDNIGHT.equals(date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime());
    }
}
