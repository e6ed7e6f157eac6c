/*
 * Subclasses the abstract dashboard config base with an empty body.
 */
package com.ixtalin.dashboardconfig;

public class WorkDashboardConfigService extends AbstractDashboardConfigService {
}
