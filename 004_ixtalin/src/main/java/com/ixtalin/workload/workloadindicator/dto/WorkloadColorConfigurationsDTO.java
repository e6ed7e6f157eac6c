/*
 * Wraps the list of color configurations that WorkloadClassManager searches in order. The list
 * reference is stored and returned without copying.
 */
package com.ixtalin.workload.workloadindicator.dto;

import java.util.List;

public class WorkloadColorConfigurationsDTO {

    private List<WorkloadColorConfigurationDTO> workloadClassConfigurations;

    /**
     * Leaves the list null, and WorkloadClassManager's lookup then throws NullPointerException, so
     * set a list before use.
     */
    public WorkloadColorConfigurationsDTO() {

    }

    public WorkloadColorConfigurationsDTO(List<WorkloadColorConfigurationDTO> workloadClassConfigurations) {
        this.workloadClassConfigurations = workloadClassConfigurations;
    }

    public List<WorkloadColorConfigurationDTO> getWorkloadClassConfigurations() {
        return workloadClassConfigurations;
    }

    public void setWorkloadClassConfigurations(List<WorkloadColorConfigurationDTO> workloadClassConfigurations) {
        this.workloadClassConfigurations = workloadClassConfigurations;
    }
}
