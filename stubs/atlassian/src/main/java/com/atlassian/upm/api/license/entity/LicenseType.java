package com.atlassian.upm.api.license.entity;

/** Stand-in for Atlassian's LicenseType (Atlassian's artifacts are not served). */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
