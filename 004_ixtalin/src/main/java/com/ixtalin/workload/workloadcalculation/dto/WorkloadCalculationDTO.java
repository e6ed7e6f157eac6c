/*
 * Mutable bean for a date with its formatted text and day-of-week text, plus a username. It
 * carries BigDecimal hours, vacation, capacity and involvement figures, a per-key hours map, flags
 * and a display class. It has only plain getters and setters, with no logic or validation.
 */
package com.ixtalin.workload.workloadcalculation.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class WorkloadCalculationDTO {
    private String formattedDate;
    private Date date;
    /**
     * username, dayOfWeek, formattedDate and date have no default and stay null until set.
     */
    private String username;
    private String dayOfWeek;
    /**
     * Starts as an empty string, so it reads as non-null until a setter stores something else.
     */
    private String conflictSymbol = "";
    /**
     * Every BigDecimal field starts at BigDecimal.ZERO, so arithmetic on an unset figure yields
     * zero instead of a NullPointerException. The setters accept null and would replace that
     * default.
     */
    private BigDecimal hours = BigDecimal.ZERO;
    private BigDecimal originalHours = BigDecimal.ZERO;
    /**
     * Unlike the BigDecimal fields, this map has no default and stays null until set.
     */
    private Map<String, BigDecimal> projectHours;
    private BigDecimal partialHours = BigDecimal.ZERO;
    private BigDecimal vacationHours = BigDecimal.ZERO;
    private BigDecimal capacity = BigDecimal.ZERO;
    /**
     * Because of the is-prefix, the accessors are isPartialVacation and setPartialVacation, and
     * bean tools see the property as partialVacation.
     */
    private boolean isPartialVacation;
    /**
     * No default: null until set.
     */
    private String hoursClass;
    private boolean excludedPastDay;
    /**
     * Boxed Integer, so it stays null until set, and unboxing it while null throws
     * NullPointerException.
     */
    private Integer maxTasksPerDay;
    private BigDecimal actualInvolvement = BigDecimal.ZERO;
    private BigDecimal originalInvolvement = BigDecimal.ZERO;
    private BigDecimal vacationInvolvement = BigDecimal.ZERO;


    public BigDecimal getCapacity() {
        return capacity;
    }

    public void setCapacity(BigDecimal capacity) {
        this.capacity = capacity;
    }

    public Integer getMaxTasksPerDay() {
        return maxTasksPerDay;
    }

    public void setMaxTasksPerDay(Integer maxTasksPerDay) {
        this.maxTasksPerDay = maxTasksPerDay;
    }

    public BigDecimal getActualInvolvement() {
        return actualInvolvement;
    }

    public void setActualInvolvement(BigDecimal actualInvolvement) {
        this.actualInvolvement = actualInvolvement;
    }

    public BigDecimal getOriginalInvolvement() {
        return originalInvolvement;
    }

    public void setOriginalInvolvement(BigDecimal originalInvolvement) {
        this.originalInvolvement = originalInvolvement;
    }

    public boolean isExcludedPastDay() {
        return excludedPastDay;
    }

    public void setExcludedPastDay(boolean excludedPastDay) {
        this.excludedPastDay = excludedPastDay;
    }

    public BigDecimal getOriginalHours() {
        return originalHours;
    }

    public void setOriginalHours(BigDecimal originalHours) {
        this.originalHours = originalHours;
    }

    public String getHoursClass() {
        return hoursClass;
    }

    public void setHoursClass(String hoursClass) {
        this.hoursClass = hoursClass;
    }

    public BigDecimal getVacationHours() {
        return vacationHours;
    }

    public void setVacationHours(BigDecimal vacationHours) {
        this.vacationHours = vacationHours;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getConflictSymbol() {
        return conflictSymbol;
    }

    public void setConflictSymbol(String conflictSymbol) {
        this.conflictSymbol = conflictSymbol;
    }

    public BigDecimal getHours() {
        return hours;
    }

    public void setHours(BigDecimal hours) {
        this.hours = hours;
    }

    /**
     * Returns the stored map itself, so a caller's changes show up in this object.
     */
    public Map<String, BigDecimal> getProjectHours() {
        return projectHours;
    }

    /**
     * Keeps the given reference without copying it.
     */
    public void setProjectHours(Map<String, BigDecimal> projectHours) {
        this.projectHours = projectHours;
    }

    public BigDecimal getPartialHours() {
        return partialHours;
    }

    public void setPartialHours(BigDecimal partialHours) {
        this.partialHours = partialHours;
    }

    public boolean isPartialVacation() {
        return isPartialVacation;
    }

    /**
     * Writes the isPartialVacation field; the parameter name drops the is-prefix.
     */
    public void setPartialVacation(boolean partialVacation) {
        isPartialVacation = partialVacation;
    }

    public BigDecimal getVacationInvolvement() {
        return vacationInvolvement;
    }

    public void setVacationInvolvement(BigDecimal vacationInvolvement) {
        this.vacationInvolvement = vacationInvolvement;
    }
}
