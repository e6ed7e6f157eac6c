/*
 * License state with getters only: validity and expiry flags, evaluation status, start, end and
 * maintenance end dates, user count, UPM LicenseType, SEN number, and whether the Jira version is
 * supported. The constructor is private, so instances come only from LicenseBuilder via builder().
 * Each builder setter stores one value and returns the builder for chaining, and build passes all
 * stored values to a new License.
 */
package com.eldanor.activitytimeline.server.dto;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.util.Date;

public class License {
    private boolean validLicenseKey;
    private boolean expireSoonLicenseKey;
    private boolean maintenanceExpiredLicenseKey;
    /**
     * Independent of maintenanceExpiredLicenseKey; both are plain values from the builder, and
     * nothing here relates them to each other or to maintenanceEndDate.
     */
    private boolean isSavedMaintenanceExpired;
    private boolean isEvaluation;
    private Date startDate;
    private Date endDate;
    private Date maintenanceEndDate;
    /**
     * Integer rather than int, so it can be null, e.g. when the builder's userCount was never
     * called.
     */
    private Integer userCount;
    private LicenseType licenseType;
    private String senNumber;
    private boolean supportedJiraVersion;

    /**
     * The argument order must match the call in LicenseBuilder.build; many neighbouring parameters
     * share a type (booleans, Dates), so a swap there would still compile and silently mix values.
     */
    private License(boolean validLicenseKey, boolean expireSoonLicenseKey, boolean maintenanceExpiredLicenseKey,
                    boolean isSavedMaintenanceExpired, boolean isEvaluation, Date startDate, Date endDate,
                    Date maintenanceEndDate, Integer userCount, LicenseType licenseType, String senNumber,
                    boolean supportedJiraVersion) {
        this.validLicenseKey = validLicenseKey;
        this.expireSoonLicenseKey = expireSoonLicenseKey;
        this.maintenanceExpiredLicenseKey = maintenanceExpiredLicenseKey;
        this.isSavedMaintenanceExpired = isSavedMaintenanceExpired;
        this.isEvaluation = isEvaluation;
        this.startDate = startDate;
        this.endDate = endDate;
        this.maintenanceEndDate = maintenanceEndDate;
        this.userCount = userCount;
        this.licenseType = licenseType;
        this.senNumber = senNumber;
        this.supportedJiraVersion = supportedJiraVersion;
    }


    /**
     * Each call returns a fresh builder with all flags false and all object fields null.
     */
    public static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    /**
     * Returns the stored value only; no version check happens in this class.
     */
    public boolean isSupportedJiraVersion() {
        return supportedJiraVersion;
    }

    public String getSenNumber() {
        return senNumber;
    }

    public boolean isEvaluation() {
        return isEvaluation;
    }

    public boolean isValidLicenseKey() {
        return validLicenseKey;
    }

    public boolean isExpireSoonLicenseKey() {
        return expireSoonLicenseKey;
    }

    public boolean isMaintenanceExpiredLicenseKey() {
        return maintenanceExpiredLicenseKey;
    }

    public boolean isSavedMaintenanceExpired() {
        return isSavedMaintenanceExpired;
    }

    public Date getStartDate() {
        return startDate;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMaintenanceEndDate() {
        return maintenanceEndDate;
    }

    public Integer getUserCount() {
        return userCount;
    }

    /**
     * Fields default to false or null, so any value not set before build shows up that way in the
     * resulting License.
     */
    public static class LicenseBuilder {
        private boolean validLicenseKey;
        private boolean expireSoonLicenseKey;
        private boolean maintenanceExpiredLicenseKey;
        private boolean isSavedMaintenanceExpired;
        private Date startDate;
        private Date endDate;
        private Date maintenanceEndDate;
        private Integer userCount;
        private LicenseType licenseType;
        private String senNumber;
        private boolean isEvaluation;
        private boolean supportedJiraVersion;

        /**
         * Package-private, so code outside this package obtains builders through
         * License.builder().
         */
        LicenseBuilder() {
        }

        /**
         * Named like a getter but acts as a setter, like isSavedMaintenanceExpired below; both
         * return the builder for chaining.
         */
        public LicenseBuilder isEvaluation(boolean isEvaluation) {
            this.isEvaluation = isEvaluation;
            return this;
        }

        public LicenseBuilder senNumber(String senNumber) {
            this.senNumber = senNumber;
            return this;
        }

        public LicenseBuilder licenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public LicenseBuilder validLicenseKey(boolean validLicenseKey) {
            this.validLicenseKey = validLicenseKey;
            return this;
        }

        public LicenseBuilder expireSoonLicenseKey(boolean expireSoonLicenseKey) {
            this.expireSoonLicenseKey = expireSoonLicenseKey;
            return this;
        }

        public LicenseBuilder supportedJiraVersion(boolean supportedJiraVersion) {
            this.supportedJiraVersion = supportedJiraVersion;
            return this;
        }

        public LicenseBuilder maintenanceExpiredLicenseKey(boolean maintenanceExpiredLicenseKey) {
            this.maintenanceExpiredLicenseKey = maintenanceExpiredLicenseKey;
            return this;
        }

        public LicenseBuilder isSavedMaintenanceExpired(boolean isSavedMaintenanceExpired) {
            this.isSavedMaintenanceExpired = isSavedMaintenanceExpired;
            return this;
        }

        public LicenseBuilder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public LicenseBuilder endDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public LicenseBuilder maintenanceEndDate(Date maintenanceEndDate) {
            this.maintenanceEndDate = maintenanceEndDate;
            return this;
        }

        /**
         * Accepts null, which build passes through unchanged to getUserCount.
         */
        public LicenseBuilder userCount(Integer userCount) {
            this.userCount = userCount;
            return this;
        }

        /**
         * build can be called repeatedly; each License gets the builder's values at that moment,
         * and Date objects are passed by reference rather than copied.
         */
        public License build() {
            return new License(validLicenseKey, expireSoonLicenseKey, maintenanceExpiredLicenseKey,
                    isSavedMaintenanceExpired, isEvaluation, startDate, endDate, maintenanceEndDate, userCount,
                    licenseType, senNumber, supportedJiraVersion);
        }
    }
}
