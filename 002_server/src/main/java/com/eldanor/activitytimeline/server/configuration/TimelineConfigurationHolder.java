/*
 * Holds one process-wide TimelineProperties in an eagerly created singleton; it stays null until
 * setProperties is called.
 */
package com.eldanor.activitytimeline.server.configuration;

import com.eldanor.activitytimeline.server.dto.TimelineProperties;

public class TimelineConfigurationHolder {

    private static final TimelineConfigurationHolder configHolder = new TimelineConfigurationHolder();

    private TimelineProperties timelineProperties;

    private TimelineConfigurationHolder() {
        // no public constructor
    }

    public static TimelineConfigurationHolder getInstance() {
        return configHolder;
    }

    public TimelineProperties getTimelineProperties() {
        return timelineProperties;
    }

    /**
     * Replaces the reference seen by every getInstance caller.
     */
    public void setProperties(TimelineProperties timelineProperties) {
        this.timelineProperties = timelineProperties;
    }
}
