package com.atlassian.scheduler.config;

import java.util.Date;

/** Stand-in for Atlassian's Schedule (Atlassian's artifacts are not served). */
public class Schedule {
    private final long intervalInMillis;
    private final Date firstRunTime;
    private final String cronExpression;

    private Schedule(long intervalInMillis, Date firstRunTime, String cronExpression) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
        this.cronExpression = cronExpression;
    }

    /**
     * No check on the interval here; Atlassian's Schedule rejects a negative one.
     */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime, null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(0, null, cronExpression);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    /** Null for an interval schedule. */
    public String getCronExpression() {
        return cronExpression;
    }
}
