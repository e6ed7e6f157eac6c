/*
 * Extends the abstract dashboard config base without adding any members.
 */
package com.ixtalin.dashboardconfig;

public class PlanDashboardConfigService extends AbstractDashboardConfigService {
}
