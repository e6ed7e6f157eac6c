/*
 * Maps a workload percentage to a color configuration. getDefaultConfigurations builds five
 * entries with ascending range starts, and getColorConfigurationForPercentage finds the entry
 * whose range holds the percentage.
 */
package com.ixtalin.workload;

import com.ixtalin.workload.workloadindicator.dto.WorkloadColorConfigurationDTO;
import com.ixtalin.workload.workloadindicator.dto.WorkloadColorConfigurationsDTO;

import java.util.ArrayList;
import java.util.List;

public class WorkloadClassManager {
    public static WorkloadColorConfigurationsDTO getDefaultConfigurations() {
        List<WorkloadColorConfigurationDTO> defaultConfigurations = new ArrayList<>();
        defaultConfigurations.add(new WorkloadColorConfigurationDTO(0, "workloadHoursBelow"));
        defaultConfigurations.add(new WorkloadColorConfigurationDTO(50, "workloadHoursSlightlyBelow"));
        defaultConfigurations.add(new WorkloadColorConfigurationDTO(87, "workloadHoursOK"));
        defaultConfigurations.add(new WorkloadColorConfigurationDTO(101, "workloadHoursSlightlyAbove"));
        defaultConfigurations.add(new WorkloadColorConfigurationDTO(125, "workloadHoursAbove"));

        return new WorkloadColorConfigurationsDTO(defaultConfigurations);
    }
    /**
     * Expects entries ordered by ascending rangeStart. Each entry covers its start up to, but not
     * including, the next start, and the last entry has no upper end. With the defaults, 86.9
     * gives workloadHoursSlightlyBelow, 87 gives workloadHoursOK and 300 gives workloadHoursAbove.
     */
    public static WorkloadColorConfigurationDTO getColorConfigurationForPercentage(double percentage, WorkloadColorConfigurationsDTO configurations) {
        List<WorkloadColorConfigurationDTO> workloadClassConfigurations = configurations.getWorkloadClassConfigurations();
        for (int i = 0; i < workloadClassConfigurations.size(); i++) {
            WorkloadColorConfigurationDTO current = workloadClassConfigurations.get(i);
            WorkloadColorConfigurationDTO next = (i + 1 < workloadClassConfigurations.size()) ? workloadClassConfigurations.get(i + 1) : null;

            if (percentage >= current.getRangeStart()) {
                if (next == null || percentage < next.getRangeStart()) {
                    return current;
                }
            }
        }

        // With ascending starts, this is reached for a percentage below the first start, for NaN,
        // or for an empty list. A null list throws instead.
        return new WorkloadColorConfigurationDTO(0, "workloadNoHours");
    }
}
