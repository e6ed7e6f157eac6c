package com.ixtalin.workload.workloadcalculation.period;

import com.ixtalin.Utils;

import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Compares dates by their calendar day in the server time zone, ignoring the time of day.
 */
public class DatePeriod {

    public static boolean isBefore(Date date, Date other) {
        // The same day gives false, whatever the times.
        return Utils.toLocalDate(date).isBefore(Utils.toLocalDate(other));
    }

    /** Days from the second date to the first: negative when the first lies before it. */
    public static int getDaysDifference(Date date, Date from) {
        // Narrowed to int; 5 March against 3 March gives 2, and the reverse gives -2.
        return (int) ChronoUnit.DAYS.between(Utils.toLocalDate(from), Utils.toLocalDate(date));
    }
}
