/*
 * Turns the installed app license reported by the plugin license manager into a License DTO
 * holding validity, expiry and maintenance flags, dates, user count and SEN. getLicense does the
 * work: it reads the license, rejects errored or blocked SENs and accepts paid licenses. For an
 * evaluation license it records the SEN in global plugin settings and limits how many distinct
 * evaluation SENs may be seen. Those SENs are kept as one semicolon-joined string, which
 * getSavedSenNumbers parses and storeMaintenanceSenNumber rewrites, so the count carries over
 * between checks. The allowance comes from the config service and is read on every call.
 */
package com.eldanor.activitytimeline.server.manager;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.dto.License;
import com.eldanor.activitytimeline.server.service.ATConfigService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {

    /**
     * Limit on distinct evaluation SENs before evaluations stop counting as valid; the extended
     * value applies when the config service enables extended evaluation.
     */
    private static final Integer DEFAULT_NUMBER_OF_ALLOWED_EVALUATIONS = 6;
    private static final Integer EXTENDED_NUMBER_OF_ALLOWED_EVALUATIONS = 12;

    /**
     * One week in milliseconds: 1000*60*60*24*7 = 604,800,000, which fits in an int, so the int
     * product does not overflow before it is widened to long.
     */
    public final static long WARN_PERIOD_MILLIS = 1000 * 60 * 60 * 24 * 7; // 7 days
    /**
     * SENs whose licenses are reported as invalid even when otherwise valid; the static block
     * below fills this list once.
     */
    private static final List<String> BLOCKED_SEN_NUMBERS = new ArrayList<>();

    static {
        BLOCKED_SEN_NUMBERS.add("SEN-27375890");
        BLOCKED_SEN_NUMBERS.add("SEN-25502873");
        BLOCKED_SEN_NUMBERS.add("SEN-20335323");
    }

    private final PluginLicenseManager pluginLicenseManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ATConfigService atConfigService;

    @Autowired
    public LicenseManager(PluginSettingsFactory pluginSettingsFactory
            , PluginLicenseManager pluginLicenseManager, ATConfigService atConfigService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.atConfigService = atConfigService;
    }

    /**
     * Builds the License DTO. The flags start false, except supportedJiraVersion, which starts
     * true, and each flag changes only when its step succeeds.
     */
    public License getLicense() {
        boolean validLicenseKey = false;
        boolean supportedJiraVersion = true;
        boolean expireSoonLicenseKey = false;
        boolean maintenanceExpiredLicenseKey = false;
        boolean isSavedMaintenanceExpired = false;
        ZonedDateTime startDate = null;
        ZonedDateTime endDate = null;
        ZonedDateTime maintenanceEndDate = null;
        LicenseType licenseType = null;
        Integer userCount = null;
        boolean isEvaluation = false;
        String senNumber = null;
        // With no license manager injected, the defaults are returned unchanged, so the key reads
        // as invalid and all dates are null.
        if (pluginLicenseManager != null) {
            try {
                // An absent license gives an invalid key without reading or writing plugin
                // settings.
                if (pluginLicenseManager.getLicense().isDefined()) {
                    PluginSettings globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
                    PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                    licenseType = pluginLicense.getLicenseType();
                    startDate = pluginLicense.getCreationZonedDate();
                    endDate = pluginLicense.getExpiryZonedDate().isPresent() ? pluginLicense.getExpiryZonedDate().get() : null;
                    userCount = pluginLicenseManager.getCurrentUserCountInLicenseRole().isDefined() ? pluginLicenseManager.getCurrentUserCountInLicenseRole().get() : null;
                    isEvaluation = pluginLicense.isEvaluation();
                    senNumber = getSenNumber(pluginLicense);
                    maintenanceEndDate = pluginLicense.getMaintenanceExpiryZonedDate().orElse(null);
                    // Order matters: an errored license or a blocked SEN is rejected first, so a
                    // blocked SEN cannot pass through the paid or evaluation branches. A license
                    // that is neither errored nor valid matches no branch and keeps
                    // validLicenseKey false.
                    if (pluginLicense.getError().isDefined() || isBlocked(senNumber)) {
                        validLicenseKey = false;
                    } else if (pluginLicense.isValid() && !pluginLicense.isEvaluation()) {
                        validLicenseKey = true;
                    } else if (pluginLicense.isValid()) { // Evaluation here
                        // The current SEN is stored before counting, so it is included. With the
                        // default of 6, a seventh distinct evaluation SEN gives 7 > 6, which marks
                        // the key invalid and sets isSavedMaintenanceExpired.
                        boolean senNumberSaved = isSenNumberAlreadyStored(globalPluginSettings, pluginLicense);
                        if (!senNumberSaved) {
                            storeMaintenanceSenNumber(globalPluginSettings, pluginLicense);
                        }
                        if (getSavedSenNumbers(globalPluginSettings).size() > getNumberOfAllowedEvaluations()) {
                            isSavedMaintenanceExpired = true;
                            validLicenseKey = false;
                        } else {
                            validLicenseKey = true;
                        }
                    }
                    // Date flags are worked out apart from validity, and their own failures are
                    // ignored. A bad date leaves these flags false without changing the validity
                    // result.
                    try {
                        if (maintenanceEndDate != null && maintenanceEndDate.isBefore(ZonedDateTime.now())) {
                            maintenanceExpiredLicenseKey = true;
                        }
                        // Less than one week remaining sets the flag. An end date already past
                        // gives a negative difference, so it sets the flag as well.
                        if (endDate != null && (endDate.toInstant().toEpochMilli() - new Date().getTime()) < WARN_PERIOD_MILLIS) {
                            expireSoonLicenseKey = true;
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    validLicenseKey = false;
                }
            } catch (Exception ignored) {
                // Any failure while reading the license or the settings, including the SEN
                // bookkeeping, reports the key as invalid. Fields filled before the failure keep
                // their values.
                validLicenseKey = false;
            }
        }
        // ZonedDateTime values are converted to java.util.Date for the DTO, and an absent date
        // stays null.
        return License.builder()
                .validLicenseKey(validLicenseKey)
                .expireSoonLicenseKey(expireSoonLicenseKey)
                .maintenanceExpiredLicenseKey(maintenanceExpiredLicenseKey)
                .isSavedMaintenanceExpired(isSavedMaintenanceExpired)
                .licenseType(licenseType)
                .startDate(startDate != null ? Date.from(startDate.toInstant()) : null)
                .endDate(endDate != null ? Date.from(endDate.toInstant()) : null)
                .maintenanceEndDate(maintenanceEndDate != null ? Date.from(maintenanceEndDate.toInstant()) : null)
                .userCount(userCount)
                .isEvaluation(isEvaluation)
                .supportedJiraVersion(supportedJiraVersion)
                .senNumber(senNumber)
                .build();
    }

    /**
     * A null or empty SEN is never blocked; any other SEN is matched exactly against the list.
     */
    private boolean isBlocked(String senNumber) {
        if (StringUtils.isEmpty(senNumber)) {
            return false;
        }
        return BLOCKED_SEN_NUMBERS.contains(senNumber);
    }

    /**
     * Returns 12 when extended evaluation is enabled in config, otherwise 6. The value is read on
     * each call, so a config change takes effect on the next license check.
     */
    public int getNumberOfAllowedEvaluations() {
        if (atConfigService.isExtendedEvaluationEnabled()) {
            return EXTENDED_NUMBER_OF_ALLOWED_EVALUATIONS;
        }
        return DEFAULT_NUMBER_OF_ALLOWED_EVALUATIONS;
    }

    /**
     * Adds the license's SEN to the stored set and writes the whole set back as one
     * semicolon-joined string; a license without an SEN stores nothing. HashSet iteration order
     * decides the joined order, so the stored text may be reordered between writes.
     */
    public void storeMaintenanceSenNumber(PluginSettings globalPluginSettings, PluginLicense pluginLicense) {
        String senNumber = getSenNumber(pluginLicense);
        if (senNumber != null) {
            Set<String> savedSenNumbers = getSavedSenNumbers(globalPluginSettings);
            savedSenNumbers.add(senNumber);
            globalPluginSettings.put(ConfigConstants.getGlobalConfig("msn"), String.join(";", savedSenNumbers));
        }
    }

    /**
     * A license without an SEN gives null, which the parsed set never contains, so the result for
     * it is false.
     */
    public boolean isSenNumberAlreadyStored(PluginSettings pluginSettings, PluginLicense pluginLicense) {
        String senNumber = getSenNumber(pluginLicense);
        return getSavedSenNumbers(pluginSettings).contains(senNumber);
    }

    /**
     * Parses the stored semicolon-joined SENs into a new mutable set, and a missing or blank value
     * gives an empty set. Duplicates collapse, so the size is the count of distinct SENs.
     */
    public Set<String> getSavedSenNumbers(PluginSettings pluginSettings) {
        String senNumbers = (String) pluginSettings.get(ConfigConstants.getGlobalConfig("msn"));
        if (StringUtils.isBlank(senNumbers)) {
            return new HashSet<>();
        } else {
            return new HashSet<>(Arrays.asList(senNumbers.split(";")));
        }
    }

    /**
     * The license's SEN, or null when the license defines none.
     */
    public String getSenNumber(PluginLicense pluginLicense) {
        return pluginLicense.getSupportEntitlementNumber().isDefined() ? pluginLicense.getSupportEntitlementNumber().get() : null;
    }

    /**
     * Picks the renew link for a valid license whose maintenance has expired, and the new-purchase
     * link in every other case, including invalid keys.
     */
    public static String getPaymentLink(License license) {
        String paymentLink = "https://my.atlassian.com/addon/new/com.eldanor.activitytimeline.cloud.atlassian.connect";
        if (license.isValidLicenseKey() && license.isMaintenanceExpiredLicenseKey()) {
            paymentLink = "https://my.atlassian.com/addon/renew/com.eldanor.activitytimeline.cloud.atlassian.connect";
        }
        return paymentLink;
    }
}
