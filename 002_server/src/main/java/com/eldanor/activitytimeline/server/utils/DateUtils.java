package com.eldanor.activitytimeline.server.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date utilities
 */
public class DateUtils {

    /**
     * Correctly calculate what date will be after adding months to date.
     * Makes sure we take into account the fact that different months have different number of days and leap years.
     * @param date to add months
     * @param monthNumber int value number of months. Can be Negative
     * @return Date initial date with added months.
     */
    public static Date addMonthsToDate(Date date, int monthNumber) {
        // Uses the default time zone and locale, so the result follows the JVM settings.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar clamps the day to the end of the target month, for example 31 January plus 1
        // month gives 28 or 29 February.
        cal.add(Calendar.MONTH, monthNumber);
        return cal.getTime();
    }
}
