package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseError (Atlassian's artifacts are not served). */
public enum LicenseError {
}
