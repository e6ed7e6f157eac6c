/*
 * Picks one of six renderer services for a dashboard configuration, by the configuration's issue
 * aggregation type. The services arrive through setters, which must all run before apply, since a
 * service never set comes back from apply as null.
 */
package com.ixtalin.issue.aggregation.provider;

import com.ixtalin.calendar.dto.DashboardConfigurationDTO;
import com.ixtalin.issue.aggregation.renderer.AbstractRendererService;

import java.util.function.Function;

public class RendererProvider implements Function<DashboardConfigurationDTO,AbstractRendererService> {

    /**
     * The fields are package-private and null until their setter is called.
     */
    AbstractRendererService projectRenderingService;

    AbstractRendererService issueRenderingService;

    AbstractRendererService epicRenderingService;

    AbstractRendererService priorityRenderingService;

    AbstractRendererService statusRenderingService;

    AbstractRendererService issueTypeRenderingService;

    public void setProjectRenderingService(AbstractRendererService projectRenderingService) {
        this.projectRenderingService = projectRenderingService;
    }

    public void setIssueRenderingService(AbstractRendererService issueRenderingService) {
        this.issueRenderingService = issueRenderingService;
    }

    public void setEpicRenderingService(AbstractRendererService epicRenderingService) {
        this.epicRenderingService = epicRenderingService;
    }

    public void setPriorityRenderingService(AbstractRendererService priorityRenderingService) {
        this.priorityRenderingService = priorityRenderingService;
    }

    public void setStatusRenderingService(AbstractRendererService statusRenderingService) {
        this.statusRenderingService = statusRenderingService;
    }

    public void setIssueTypeRenderingService(AbstractRendererService issueTypeRenderingService) {
        this.issueTypeRenderingService = issueTypeRenderingService;
    }

    @Override
    public AbstractRendererService apply(DashboardConfigurationDTO data) {
        // Switching on a null aggregation type throws NullPointerException, so the configuration
        // must carry one.
        switch (data.getIssueAggregationType()) {
            case ISSUE: return issueRenderingService;
            case PROJECT: return projectRenderingService;
            case EPIC: return epicRenderingService;
            case PRIORITY: return priorityRenderingService;
            case STATUS: return statusRenderingService;
            case ISSUE_TYPE: return issueTypeRenderingService;
        }

        // Any enum value not listed above falls back to the issue service.
        return issueRenderingService;
    }
}
