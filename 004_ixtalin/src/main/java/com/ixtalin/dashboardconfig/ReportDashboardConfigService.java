/*
 * Subclasses the abstract dashboard config base and adds no members.
 */
package com.ixtalin.dashboardconfig;

public class ReportDashboardConfigService extends AbstractDashboardConfigService {
}
