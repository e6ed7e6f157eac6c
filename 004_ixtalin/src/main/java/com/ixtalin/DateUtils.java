package com.ixtalin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    /** Midnight of the first day of the date's month, in the server time zone. */
    public static Date getFirstDateOfMonth(Date date) {
        return toDate(Utils.toLocalDate(date).withDayOfMonth(1));
    }

    /** Midnight of the last day of the date's month, in the server time zone. */
    public static Date getLastDateOfMonth(Date date) {
        LocalDate day = Utils.toLocalDate(date);
        return toDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
