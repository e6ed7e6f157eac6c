package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;
import java.time.ZonedDateTime;
import java.util.Optional;

/** Stand-in for Atlassian's PluginLicense (Atlassian's artifacts are not served). */
public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();

    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<Integer> getEdition();

    ZonedDateTime getCreationZonedDate();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();

    Option<String> getSupportEntitlementNumber();
}
