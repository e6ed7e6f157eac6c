package com.ixtalin.ical;

/**
 * Builds the iCalendar documents the calendar export serves.
 */
public class ICALBuilderService {
}
