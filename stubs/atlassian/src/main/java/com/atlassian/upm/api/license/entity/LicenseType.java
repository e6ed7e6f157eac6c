package com.atlassian.upm.api.license.entity;

/** Stand-in for Atlassian's LicenseType (Atlassian's artifacts are not served). */
public enum LicenseType {
    COMMERCIAL
}
