package com.ixtalin.workload.workloadcalculation.period;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Compares dates by their calendar day in the server time zone, ignoring the time of day.
 */
public class DatePeriod {

    public static boolean isBefore(Date date, Date other) {
        return day(date).isBefore(day(other));
    }

    /** Days from the second date to the first: negative when the first lies before it. */
    public static int getDaysDifference(Date date, Date from) {
        return (int) ChronoUnit.DAYS.between(day(from), day(date));
    }

    private static java.time.LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
