/*
 * Ties each dashboard kind to a cookie name and a controller name, and resolves a kind from either
 * a stored config type string or a short lowercase view name. The two lookups are independent
 * string switches, and both return null when nothing matches.
 */
package com.ixtalin.dashboardconfig.enums;

public enum DashboardType {
    PLAN("planDashboardId", "dashboard"),
    WORK("workDashboardId", "myDashboard"),
    TRACK("timesheetDashboardId", "timesheetMain"),
    REPORT("reportDashboardId", "report");

    public static final String PLAN_DASHBOARD_CONFIG_TYPE = "PlanDashboardConfig";
    public static final String WORK_DASHBOARD_CONFIG_TYPE = "WorkDashboardConfig";
    public static final String TRACK_DASHBOARD_CONFIG_TYPE = "TimesheetDashboardConfig";
    public static final String REPORT_DASHBOARD_CONFIG_TYPE = "ReportDashboardConfig";
    public static final String ADMIN_DASHBOARD_CONFIG_TYPE = "AdminDashboardConfig";
    String cookieName;
    String controllerName;

    DashboardType(String cookieName, String controllerName) {
        this.cookieName = cookieName;
        this.controllerName = controllerName;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getControllerName() {
        return controllerName;
    }

    /**
     * A null argument makes the String switch throw NullPointerException. Unknown strings,
     * including ADMIN_DASHBOARD_CONFIG_TYPE, which has no enum constant, return null, so callers
     * must check the result.
     */
    public static DashboardType byConfigType(String configType) {
        switch (configType) {
            case PLAN_DASHBOARD_CONFIG_TYPE:
                return PLAN;
            case WORK_DASHBOARD_CONFIG_TYPE:
                return WORK;
            case TRACK_DASHBOARD_CONFIG_TYPE:
                return TRACK;
            case REPORT_DASHBOARD_CONFIG_TYPE:
                return REPORT;
            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive: "plan" gives PLAN but "Plan" gives null. A null
     * argument throws NullPointerException.
     */
    public static DashboardType byViewType(String viewType) {
        switch (viewType) {
            case "plan":
                return PLAN;
            case "work":
                return WORK;
            case "track":
                return TRACK;
            case "report":
                return REPORT;
            default:
                return null;
        }
    }
}
