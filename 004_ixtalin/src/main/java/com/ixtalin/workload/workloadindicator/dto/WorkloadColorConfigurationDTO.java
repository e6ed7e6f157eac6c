/*
 * Pairs an integer rangeStart, the lowest percentage that WorkloadClassManager maps to this entry,
 * with a colorClass name.
 */
package com.ixtalin.workload.workloadindicator.dto;

public class WorkloadColorConfigurationDTO {

    private int rangeStart;
    private String colorClass;

    /**
     * Leaves rangeStart at 0 and colorClass null, to be filled in through the setters.
     */
    public WorkloadColorConfigurationDTO() {

    }

    public WorkloadColorConfigurationDTO(int rangeStart, String colorClass) {
        this.rangeStart = rangeStart;
        this.colorClass = colorClass;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(int rangeStart) {
        this.rangeStart = rangeStart;
    }

    public String getColorClass() {
        return colorClass;
    }

    public void setColorClass(String colorClass) {
        this.colorClass = colorClass;
    }
}
