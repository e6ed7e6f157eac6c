/*
 * Converts date strings between the JVM's default time zone and a user or Jira time zone, works
 * out zone offsets in milliseconds or minutes, and maps Windows time zone names to IANA ids. The
 * conversion path parses the string with a SimpleDateFormat and then shifts the instant by the
 * user offset minus the server offset at that date. The public conversion overloads differ only in
 * where the user offset comes from. Offset lookups by zone name all end in the Date overload,
 * which has its own fallback when the lookup throws. The Windows-to-IANA table is built once in a
 * static block and is read-only afterwards.
 */
package com.ixtalin;

import com.ixtalin.logger.ATLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static members, and its one piece of state is the MAPPING table, so calls need no
 * set-up and may come in any order.
 */
public class TimezoneUtils {

    /**
     * Private so the class cannot be instantiated; every member is reached statically.
     */
    private TimezoneUtils() {
    }

    /**
     * Shifts a parsed date so that its instant moves by the user offset minus the server offset.
     * Example: with the server at UTC+01:00 (3600000) and a user offset of -10800000 (UTC-03:00),
     * the date moves by -14400000, four hours back. The Date returned by parse is changed in place
     * and returned.
     */
    private static Date convertTimezoneOfDate(String dateString, SimpleDateFormat dateStringFormat,
                                              Long timezoneOffsetMillis) throws ParseException {
        Date dateToFixTimezone = dateStringFormat.parse(dateString);
        // The server offset is taken at the parsed instant, not at the time of the call, so a
        // summer date uses the summer offset even when the call runs in winter.
        long serverTimezoneMillis = getServerTimezoneOffsetByDate(dateToFixTimezone);
        //Change date from server timezone to same timezone as user date
        dateToFixTimezone.setTime(dateToFixTimezone.getTime() + (timezoneOffsetMillis - serverTimezoneMillis));
        return dateToFixTimezone;
    }

    /**
     * The Calendar is set to the date's own millis and read back unchanged, so the result is the
     * default zone's total offset, DST included, at that instant.
     */
    private static int getServerTimezoneOffsetByDate(Date date) {
        TimeZone tz = TimeZone.getDefault();
        Calendar serverCalendarDate = Calendar.getInstance(tz);
        serverCalendarDate.setTimeInMillis(date.getTime());
        // TimeZone.getOffset returns an int, which is widened to long where the caller stores it.
        return tz.getOffset(serverCalendarDate.getTimeInMillis());
    }

    /**
     * The string must match Utils.DATETIME_JIRA_REST_FORMAT. A null offset throws
     * NullPointerException when it is unboxed in the shift.
     */
    public static Date convertTimezoneOfDate(String jiraDateString, Long timezoneOffsetMillis) throws ParseException {
        return TimezoneUtils.convertTimezoneOfDate(jiraDateString, Utils.DATETIME_JIRA_REST_FORMAT, timezoneOffsetMillis);
    }

    /**
     * The string is parsed twice: once by ISO_ZONED_DATE_TIME for its offset and once by
     * dateStringFormat for the instant, so it must satisfy both. A failed ISO parse throws the
     * unchecked DateTimeParseException, not ParseException.
     */
    public static Date convertTimezoneOfDate(String jiraDateString, SimpleDateFormat dateStringFormat) throws ParseException {
        // The offset is the one in force at the parsed date in the zone named in the string, so
        // DST follows that date. Example: "+01:00[Europe/Paris]" in January yields 3600000.
        long timezoneOffset = ZonedDateTime.parse(jiraDateString, DateTimeFormatter.ISO_ZONED_DATE_TIME)
                .getOffset().getTotalSeconds() * 1000;
        // The product of seconds and 1000 is computed in int and stays in range, at most 64800000
        // for an 18-hour offset, before it is widened to long.
        return TimezoneUtils.convertTimezoneOfDate(jiraDateString, dateStringFormat, timezoneOffset);
    }

    /**
     * Calculates the timezone offset based on the timezone id at the current date.
     *
     * @param timezoneName the timezone id
     * @return the timezone offset in milliseconds already considering the timezone name.
     */
    public static long getTimezoneOffsetMillisByTimezoneName(String timezoneName) {
        // The offset is taken at the current instant, so the DST in force today is used, which may
        // differ from the offset at the date later being converted.
        Date currentDate = new Date();
        return getTimezoneOffsetMillisByTimezoneName(currentDate, timezoneName);
    }

    /**
     * Calculates the timezone offset based on the timezone id and the given date.
     * This method consider DST (Daylight-saving time).
     *
     * @param date the date in Jira REST format
     * @param timezoneName the timezone id
     * @return the timezone offset in milliseconds already considering the timezone name.
     */
    public static long getTimezoneOffsetMillisByTimezoneName(String date, String timezoneName) {
        // Parsing the given date first means the offset reflects the DST in force on that date
        // rather than on the day of the call.
        Date parsedDate = Utils.parseDate(date, Utils.DATETIME_JIRA_REST_FORMAT);
        return getTimezoneOffsetMillisByTimezoneName(parsedDate, timezoneName);
    }

    /**
     * @param date the date at which the offset is taken
     * @param timezoneName the timezone id
     * @return the timezone offset in milliseconds already considering the timezone name.
     */
    public static long getTimezoneOffsetMillisByTimezoneName(Date date, String timezoneName) {
        try {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown name
            // gives 0 and does not reach the catch.
            return TimeZone.getTimeZone(timezoneName).getOffset(date.getTime());
        } catch (Exception exception) {
            // Reached when the lookup throws, for example on a null date. This fallback is the
            // server zone's raw offset, which leaves out DST, unlike the normal path.
            return Calendar.getInstance().getTimeZone().getRawOffset();
        }
    }

    /**
     * Moves the instant back by the server offset, so the Date's local fields read as the UTC time
     * of the original instant. Example: at UTC+02:00, a Date showing 10:00 local (08:00 UTC) is
     * changed to show 08:00 local. Near a DST change the offset after the shift can differ, and
     * the fields are then off by the size of the gap.
     */
    public static Date fixTimezoneForTempoWorklogs(Date worklogDate) {
        // The server offset at the worklog date, in minutes, so half-hour zones and DST count.
        // UTC+05:30 (19800000 ms) gives 330.
        int timezoneOffset = Calendar.getInstance().getTimeZone().getOffset(worklogDate.getTime()) / 1000 / 60;
        // The worklog Date passed in is changed in place through the deprecated setMinutes, and the
        // same object is returned. Subtracting 5 hours from 02:00 rolls back to the previous day.
        worklogDate.setMinutes(worklogDate.getMinutes() - timezoneOffset);
        return worklogDate;
    }

    /**
     * Returns the offset in minutes with its sign flipped, positive west of UTC: "+02:00" gives
     * -120 and "-05:00" gives 300. The pattern must carry an offset or zone because
     * ZonedDateTime.parse needs one. An invalid pattern throws from ofPattern, before the try is
     * entered.
     */
    public static int getTimezoneFromStringDate(String date, String format) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
        int timezone = 0;
        try {
            timezone = -ZonedDateTime.parse(date, dateTimeFormatter).getOffset().getTotalSeconds() / 60;
        } catch (Exception e) {
            ATLogger.error("Cannot parse date: ", e);
        }
        // A parse failure is logged and leaves 0, which the caller cannot tell apart from a date
        // in UTC.
        return timezone;
    }

    // Windows time zone ids mapped to IANA time zone ids
    private static final Map<String, String> MAPPING;

    static {
        // Keys are matched exactly and case-sensitively. Several Windows ids share one IANA id,
        // for example Mid-Atlantic Standard Time and UTC-02 both give Etc/GMT+2.
        Map<String, String> map = new HashMap<>();
        map.put("AUS Central Standard Time", "Australia/Darwin");
        map.put("AUS Eastern Standard Time", "Australia/Sydney");
        map.put("Afghanistan Standard Time", "Asia/Kabul");
        map.put("Alaskan Standard Time", "America/Anchorage");
        map.put("Aleutian Standard Time", "America/Adak");
        map.put("Altai Standard Time", "Asia/Barnaul");
        map.put("Arab Standard Time", "Asia/Riyadh");
        map.put("Arabian Standard Time", "Asia/Dubai");
        map.put("Arabic Standard Time", "Asia/Baghdad");
        map.put("Argentina Standard Time", "America/Buenos_Aires");
        map.put("Astrakhan Standard Time", "Europe/Astrakhan");
        map.put("Atlantic Standard Time", "America/Halifax");
        map.put("Aus Central W. Standard Time", "Australia/Eucla");
        map.put("Azerbaijan Standard Time", "Asia/Baku");
        map.put("Azores Standard Time", "Atlantic/Azores");
        map.put("Bahia Standard Time", "America/Bahia");
        map.put("Bangladesh Standard Time", "Asia/Dhaka");
        map.put("Belarus Standard Time", "Europe/Minsk");
        map.put("Bougainville Standard Time", "Pacific/Bougainville");
        map.put("Canada Central Standard Time", "America/Regina");
        map.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
        map.put("Caucasus Standard Time", "Asia/Yerevan");
        map.put("Cen. Australia Standard Time", "Australia/Adelaide");
        map.put("Central America Standard Time", "America/Guatemala");
        map.put("Central Asia Standard Time", "Asia/Almaty");
        map.put("Central Brazilian Standard Time", "America/Cuiaba");
        map.put("Central Europe Standard Time", "Europe/Budapest");
        map.put("Central European Standard Time", "Europe/Warsaw");
        map.put("Central Pacific Standard Time", "Pacific/Guadalcanal");
        map.put("Central Standard Time", "America/Chicago");
        map.put("Chatham Islands Standard Time", "Pacific/Chatham");
        map.put("China Standard Time", "Asia/Shanghai");
        map.put("Cuba Standard Time", "America/Havana");
        map.put("Dateline Standard Time", "Etc/GMT+12");
        map.put("E. Africa Standard Time", "Africa/Nairobi");
        map.put("E. Australia Standard Time", "Australia/Brisbane");
        map.put("E. Europe Standard Time", "Europe/Chisinau");
        map.put("E. South America Standard Time", "America/Sao_Paulo");
        map.put("Easter Island Standard Time", "Pacific/Easter");
        map.put("Eastern Standard Time", "America/New_York");
        map.put("Egypt Standard Time", "Africa/Cairo");
        map.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
        map.put("FLE Standard Time", "Europe/Kiev");
        map.put("Fiji Standard Time", "Pacific/Fiji");
        map.put("GMT Standard Time", "Europe/London");
        map.put("GTB Standard Time", "Europe/Bucharest");
        map.put("Georgian Standard Time", "Asia/Tbilisi");
        map.put("Greenland Standard Time", "America/Godthab");
        map.put("Greenwich Standard Time", "Atlantic/Reykjavik");
        map.put("Haiti Standard Time", "America/Port-au-Prince");
        map.put("Hawaiian Standard Time", "Pacific/Honolulu");
        map.put("India Standard Time", "Asia/Calcutta");
        map.put("Iran Standard Time", "Asia/Tehran");
        map.put("Israel Standard Time", "Asia/Jerusalem");
        map.put("Jordan Standard Time", "Asia/Amman");
        map.put("Kaliningrad Standard Time", "Europe/Kaliningrad");
        map.put("Korea Standard Time", "Asia/Seoul");
        map.put("Libya Standard Time", "Africa/Tripoli");
        map.put("Line Islands Standard Time", "Pacific/Kiritimati");
        map.put("Lord Howe Standard Time", "Australia/Lord_Howe");
        map.put("Magadan Standard Time", "Asia/Magadan");
        map.put("Magallanes Standard Time", "America/Punta_Arenas");
        map.put("Marquesas Standard Time", "Pacific/Marquesas");
        map.put("Mauritius Standard Time", "Indian/Mauritius");
        map.put("Mid-Atlantic Standard Time", "Etc/GMT+2");
        map.put("Middle East Standard Time", "Asia/Beirut");
        map.put("Montevideo Standard Time", "America/Montevideo");
        map.put("Morocco Standard Time", "Africa/Casablanca");
        map.put("Mountain Standard Time", "America/Denver");
        map.put("Myanmar Standard Time", "Asia/Yangon");
        map.put("N. Central Asia Standard Time", "Asia/Novosibirsk");
        map.put("Namibia Standard Time", "Africa/Windhoek");
        map.put("Nepal Standard Time", "Asia/Kathmandu");
        map.put("New Zealand Standard Time", "Pacific/Auckland");
        map.put("Newfoundland Standard Time", "America/St_Johns");
        map.put("Norfolk Standard Time", "Pacific/Norfolk");
        map.put("North Asia East Standard Time", "Asia/Irkutsk");
        map.put("North Asia Standard Time", "Asia/Krasnoyarsk");
        map.put("North Korea Standard Time", "Asia/Pyongyang");
        map.put("Omsk Standard Time", "Asia/Omsk");
        map.put("Pacific SA Standard Time", "America/Santiago");
        map.put("Pacific Standard Time", "America/Los_Angeles");
        map.put("Pakistan Standard Time", "Asia/Karachi");
        map.put("Paraguay Standard Time", "America/Asuncion");
        map.put("Romance Standard Time", "Europe/Paris");
        map.put("Russia Time Zone 10", "Asia/Srednekolymsk");
        map.put("Russia Time Zone 11", "Asia/Kamchatka");
        map.put("Russia Time Zone 3", "Europe/Samara");
        map.put("Russian Standard Time", "Europe/Moscow");
        map.put("SA Eastern Standard Time", "America/Cayenne");
        map.put("SA Pacific Standard Time", "America/Bogota");
        map.put("SA Western Standard Time", "America/La_Paz");
        map.put("SE Asia Standard Time", "Asia/Bangkok");
        map.put("Saint Pierre Standard Time", "America/Miquelon");
        map.put("Sakhalin Standard Time", "Asia/Sakhalin");
        map.put("Samoa Standard Time", "Pacific/Apia");
        map.put("Saratov Standard Time", "Europe/Saratov");
        map.put("Singapore Standard Time", "Asia/Singapore");
        map.put("South Africa Standard Time", "Africa/Johannesburg");
        map.put("Sri Lanka Standard Time", "Asia/Colombo");
        map.put("Sudan Standard Time", "Africa/Khartoum");
        map.put("Syria Standard Time", "Asia/Damascus");
        map.put("Taipei Standard Time", "Asia/Taipei");
        map.put("Tasmania Standard Time", "Australia/Hobart");
        map.put("Tocantins Standard Time", "America/Araguaina");
        map.put("Tokyo Standard Time", "Asia/Tokyo");
        map.put("Tomsk Standard Time", "Asia/Tomsk");
        map.put("Tonga Standard Time", "Pacific/Tongatapu");
        map.put("Transbaikal Standard Time", "Asia/Chita");
        map.put("Turkey Standard Time", "Europe/Istanbul");
        map.put("Turks And Caicos Standard Time", "America/Grand_Turk");
        map.put("US Eastern Standard Time", "America/Indianapolis");
        map.put("US Mountain Standard Time", "America/Phoenix");
        map.put("UTC", "Etc/UTC");
        // Etc/GMT ids use the POSIX sign, which is the reverse of the usual one: Etc/GMT-12 is
        // twelve hours ahead of UTC, matching UTC+12.
        map.put("UTC+12", "Etc/GMT-12");
        map.put("UTC+13", "Etc/GMT-13");
        map.put("UTC-02", "Etc/GMT+2");
        map.put("UTC-08", "Etc/GMT+8");
        map.put("UTC-09", "Etc/GMT+9");
        map.put("UTC-11", "Etc/GMT+11");
        map.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
        map.put("Venezuela Standard Time", "America/Caracas");
        map.put("Vladivostok Standard Time", "Asia/Vladivostok");
        map.put("Volgograd Standard Time", "Europe/Volgograd");
        map.put("W. Australia Standard Time", "Australia/Perth");
        map.put("W. Central Africa Standard Time", "Africa/Lagos");
        map.put("W. Europe Standard Time", "Europe/Berlin");
        map.put("West Asia Standard Time", "Asia/Tashkent");
        map.put("West Bank Standard Time", "Asia/Hebron");
        map.put("West Pacific Standard Time", "Pacific/Port_Moresby");
        map.put("Yakutsk Standard Time", "Asia/Yakutsk");
        map.put("Yukon Standard Time", "America/Whitehorse");
        // Wrapping the filled map keeps it read-only once class initialisation has finished, so
        // concurrent reads through getIanaId need no locking.
        MAPPING = Collections.unmodifiableMap(map);
    }

    public static String getIanaId(final String windowsTimeZoneId) {
        // Returns null for any id that is not in the table, null included, so callers must check
        // the result before passing it to TimeZone or ZoneId.
        return MAPPING.get(windowsTimeZoneId);
    }
}
