/*
 * Byte codes that tell a person's calendar (1) from a team calendar (2).
 */
package com.ixtalin.constants;

public class CalendarTypeConstant {
    public static final byte PERSON_CALENDAR = 1;
    public static final byte TEAM_CALENDAR = 2;
}
