package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import io.atlassian.fugue.Option;

/** Stand-in for Atlassian's PluginLicenseManager (Atlassian's artifacts are not served). */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    Option<Integer> getCurrentUserCountInLicenseRole();
}
