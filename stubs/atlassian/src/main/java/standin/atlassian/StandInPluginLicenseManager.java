package standin.atlassian;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/**
 * Stand-in for UPM's licence manager: there is no licence, unless a test sets one.
 */
public class StandInPluginLicenseManager implements PluginLicenseManager {

    private volatile PluginLicense license;
    private volatile Integer userCount;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    @Override
    public Option<Integer> getCurrentUserCountInLicenseRole() {
        return Option.option(userCount);
    }

    /** For tests only. */
    public void setLicense(PluginLicense license, Integer userCountInLicenseRole) {
        this.license = license;
        this.userCount = userCountInLicenseRole;
    }
}
