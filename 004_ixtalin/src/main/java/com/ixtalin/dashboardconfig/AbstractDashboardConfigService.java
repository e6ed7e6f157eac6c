package com.ixtalin.dashboardconfig;

/**
 * Base of the services that keep the configurations of one kind of dashboard.
 */
public abstract class AbstractDashboardConfigService {
}
