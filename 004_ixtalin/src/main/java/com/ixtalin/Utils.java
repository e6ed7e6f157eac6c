package com.ixtalin;

import com.ixtalin.logger.ATLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.owasp.encoder.Encode;

public class Utils {

    /** The date-time format of Jira's REST API, for example 2024-03-05T10:15:00.000+0100. */
    public static final SimpleDateFormat DATETIME_JIRA_REST_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** Encodes the text of any value for HTML; null gives "". */
    public static String encodeAsHTML(Object value) {
        return value == null ? "" : Encode.forHtml(String.valueOf(value));
    }

    /**
     * Gives "" for a script, data or vbscript URL, and otherwise the URL with the characters that
     * would end an HTML attribute percent-encoded. Null gives "".
     */
    public static String safeUrl(String url) {
        if (url == null) {
            return "";
        }
        // Lower-cased with all whitespace removed, so " Java\tScript:" still matches
        // "javascript:".
        String scheme = url.trim().toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        if (scheme.startsWith("javascript:") || scheme.startsWith("data:") || scheme.startsWith("vbscript:")) {
            return "";
        }
        // Only quotes, angle brackets and spaces are replaced; "a b\"c" becomes "a%20b%22c".
        return url.replace("\"", "%22").replace("'", "%27").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");
    }

    /** Drops square brackets and percent-encodes quotes, so the value fits in a path. */
    public static String removeBracketsAndReplaceQuotes(String value) {
        // Unlike safeString, null is not accepted here. "[\"a\"]" gives "%22a%22".
        return value.replace("[", "").replace("]", "").replace("\"", "%22").replace("'", "%27");
    }

    public static String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Calendar days from start to end in the server time zone, counting both ends when inclusive;
     * 0 when either date is missing.
     */
    public static long daysCountBetweenDates(Date start, Date end, boolean inclusive) {
        if (start == null || end == null) {
            return 0;
        }
        // Counts calendar days, so 23:00 on 5 March to 01:00 on 6 March gives 1, or 2 inclusive;
        // end before start gives a negative count.
        long days = ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
        return inclusive ? days + 1 : days;
    }

    public static Date addNDays(Date date, int days) {
        // Calendar in the default zone keeps the wall-clock time when adding days, so across a
        // daylight-saving change one day can be 23 or 25 hours; negative days go back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static String formatDateOnly(Date date) {
        // A new format per call; null gives "".
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatTimeOnly(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatTimeOnly12h(Date date) {
        // Locale.ENGLISH keeps "PM" whatever the server locale is: 15:05 gives "3:05 PM".
        return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(date);
    }

    /** Parses the date with the shared format; a text it cannot parse is logged and gives null. */
    public static Date parseDate(String date, SimpleDateFormat format) {
        try {
            return format.parse(date);
        } catch (ParseException e) {
            ATLogger.error("Cannot parse date: " + date, e);
            return null;
        }
    }

    /** Puts the public Jira URL in place of the server URL a Jira link was built with. */
    public static String replaceSystemUrlToJiraPublicUrl(String url, PropService.TenantProps props) {
        String serverUrl = props.jiraServerURL;
        if (url == null || serverUrl == null || serverUrl.isEmpty()) {
            return url;
        }
        // The trailing slash makes the match end at a path boundary, so a server URL of port 8080
        // does not match a URL on port 80801; the part after the base is kept after the public
        // URL.
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return url.startsWith(base) ? JiraIssueManagerService.getPublicJiraUrl(props) + url.substring(base.length()) : url;
    }

    /** The calendar day of the date in the server time zone. */
    public static LocalDate toLocalDate(Date date) {
        // Uses the server's default time zone, as every day-based helper here does.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
