package com.ixtalin;

public class EstimateUtils {

    /** Seconds written as Jira writes a worklog: "1h 30m", "2h", "45m"; nothing logged gives "0m". */
    public static String worklogJiraFormat(Long seconds) {
        long minutes = seconds != null ? seconds / 60 : 0;
        long hours = minutes / 60;
        minutes %= 60;
        if (hours == 0) {
            return minutes + "m";
        }
        return minutes == 0 ? hours + "h" : hours + "h " + minutes + "m";
    }
}
