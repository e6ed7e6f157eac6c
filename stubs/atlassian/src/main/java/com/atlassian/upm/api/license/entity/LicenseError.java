package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseError (Atlassian's artifacts are not served). */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, VERSION_MISMATCH
}
