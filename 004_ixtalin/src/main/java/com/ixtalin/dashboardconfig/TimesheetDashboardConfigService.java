/*
 * Extends the abstract dashboard config base; it declares nothing of its own.
 */
package com.ixtalin.dashboardconfig;

public class TimesheetDashboardConfigService extends AbstractDashboardConfigService {
}
