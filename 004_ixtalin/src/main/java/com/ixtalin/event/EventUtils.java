/*
 * Tells whether an event type string names one of four leave kinds. Null gives false.
 */
package com.ixtalin.event;

public class EventUtils {
    public static boolean isLeaveDay(String eventType) {
        return "VACATION".equals(eventType) || "HOLIDAY".equals(eventType) || "SICK_LEAVE".equals(eventType) || "DAY_OFF".equals(eventType);
    }
}
