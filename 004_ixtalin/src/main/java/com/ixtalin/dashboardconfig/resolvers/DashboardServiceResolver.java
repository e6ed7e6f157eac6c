/*
 * Picks the config service for a dashboard kind, acting as a Function from DashboardType to an
 * optional service. The four services are held in fields filled only through the setters. Each
 * field starts null, so the service for a kind must be set before apply is called for that kind.
 */
package com.ixtalin.dashboardconfig.resolvers;

import com.ixtalin.dashboardconfig.AbstractDashboardConfigService;
import com.ixtalin.dashboardconfig.PlanDashboardConfigService;
import com.ixtalin.dashboardconfig.ReportDashboardConfigService;
import com.ixtalin.dashboardconfig.TimesheetDashboardConfigService;
import com.ixtalin.dashboardconfig.WorkDashboardConfigService;
import com.ixtalin.dashboardconfig.enums.DashboardType;
import com.ixtalin.logger.ATLogger;

import java.util.Optional;
import java.util.function.Function;

public class DashboardServiceResolver implements Function<DashboardType, Optional<AbstractDashboardConfigService>> {
    private PlanDashboardConfigService planDashboardConfigService;
    private TimesheetDashboardConfigService timesheetDashboardConfigService;
    private WorkDashboardConfigService workDashboardConfigService;
    private ReportDashboardConfigService reportDashboardConfigService;

    /**
     * A null type is rejected with IllegalArgumentException rather than an empty Optional. Every
     * current enum constant has a case that returns at once, so the warning and the empty result
     * are reached only if a constant is added without a case here.
     */
    @Override
    public Optional<AbstractDashboardConfigService> apply(DashboardType dashboardType) {
        if (dashboardType == null) {
            throw new IllegalArgumentException(
                    "Received an empty dashboard type. Looks like you forget to pass it;)");
        }

        // Optional.of throws NullPointerException when the matching field was never set, so an
        // unset service fails loudly instead of coming back as empty.
        switch (dashboardType) {
            case PLAN:
                return Optional.of(planDashboardConfigService);
            case WORK:
                return Optional.of(workDashboardConfigService);
            case TRACK:
                return Optional.of(timesheetDashboardConfigService);
            case REPORT:
                return Optional.of(reportDashboardConfigService);
        }

        ATLogger.warn("Service for type " + dashboardType.name() + " not found");

        return Optional.empty();
    }

    /**
     * Each setter replaces the service used for its kind on all later apply calls.
     */
    public void setPlanDashboardConfigService(PlanDashboardConfigService planDashboardConfigService) {
        this.planDashboardConfigService = planDashboardConfigService;
    }

    public void setTimesheetDashboardConfigService(TimesheetDashboardConfigService timesheetDashboardConfigService) {
        this.timesheetDashboardConfigService = timesheetDashboardConfigService;
    }

    public void setWorkDashboardConfigService(WorkDashboardConfigService workDashboardConfigService) {
        this.workDashboardConfigService = workDashboardConfigService;
    }

    public void setReportDashboardConfigService(ReportDashboardConfigService reportDashboardConfigService) {
        this.reportDashboardConfigService = reportDashboardConfigService;
    }
}
