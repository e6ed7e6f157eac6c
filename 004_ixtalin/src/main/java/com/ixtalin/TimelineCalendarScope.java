package com.ixtalin;

/**
 * Names of the calendar views; callers compare them with the view name they are given.
 */
public final class TimelineCalendarScope {

    /**
     * Callers compare by equals, so this text must stay the same.
     */
    public static final String BASIC_DAY_1X31 = "BASIC_DAY_1X31";

    /**
     * Private, so this class only holds constants and is never instantiated.
     */
    private TimelineCalendarScope() {
    }
}
