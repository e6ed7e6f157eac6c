/*
 * Backs the Activity Timeline settings page by exposing getters that a view template can read
 * after execute() runs. The constructor fixes once per action instance whether the group picker
 * should be filled up front or loaded on demand, by counting all group names. execute() copies the
 * four license flags from a single LicenseManager lookup into fields, so the is...LicenseKey
 * getters are only meaningful after it has run. The remaining getters delegate on each call to the
 * group manager, application properties, ATConfigService, the license manager or the current
 * request.
 */
package com.eldanor.activitytimeline.server.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.eldanor.activitytimeline.server.dto.License;
import com.eldanor.activitytimeline.server.manager.LicenseManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT})
public class ActivityTimelineSettingsAction extends JiraWebActionSupport
{
    // Group count above which the page stops preloading groups; 999 names still preload, 1000 or
    // more switch to dynamic loading.
    private static final int MAX_GROUPS_NUMBER_TO_PRELOAD = 999;

    public final GroupManager groupManager;
    public final ApplicationProperties applicationProperties;
    public final ATConfigService atConfigService;
    public final LicenseManager licenseManager;
    // True when the instance has more group names than the preload limit; getAllGroups() then
    // returns an empty list instead of every group.
    private final boolean loadGroupsDynamically;

    // Data related with the license
    private boolean validLicenseKey;
    private boolean expireSoonLicenseKey;
    private boolean maintenanceExpiredLicenseKey;
    private boolean savedMaintenanceExpired;

    @ComponentImport
    private final UserManager userManager;

    public ActivityTimelineSettingsAction(final ATConfigService atConfigService,
                                          final LicenseManager licenseManager,
                                          final UserManager userManager)
    {
        this.atConfigService = atConfigService;
        this.licenseManager = licenseManager;
        this.userManager = userManager;

        this.groupManager = ComponentAccessor.getGroupManager();
        this.applicationProperties = ComponentAccessor.getApplicationProperties();

        // Counts every group name on each construction of the action, so the decision reflects the
        // group total at request time.
        this.loadGroupsDynamically = groupManager.getAllGroupNames().size() > MAX_GROUPS_NUMBER_TO_PRELOAD;
    }

    // Takes one license snapshot so all four flags the view reads agree with each other, then
    // returns the literal "success" result.
    @Override
    public String execute()
    {
        final License license = licenseManager.getLicense();

        this.validLicenseKey = license.isValidLicenseKey();
        this.expireSoonLicenseKey = license.isExpireSoonLicenseKey();
        this.maintenanceExpiredLicenseKey = license.isMaintenanceExpiredLicenseKey();
        this.savedMaintenanceExpired = license.isSavedMaintenanceExpired();

        return "success";
    }

    // Resolves the remote user from the current HTTP request and asks SAL's UserManager whether
    // that user is an admin.
    public boolean getIsAdmin()
    {
        return userManager.isAdmin(userManager.getRemoteUserKey(getHttpRequest()));
    }

    public boolean isValidLicenseKey()
    {
        return validLicenseKey;
    }

    public boolean isExpireSoonLicenseKey()
    {
        return expireSoonLicenseKey;
    }

    public boolean isMaintenanceExpiredLicenseKey()
    {
        return maintenanceExpiredLicenseKey;
    }

    public boolean isSavedMaintenanceExpired()
    {
        return savedMaintenanceExpired;
    }

    // Fetches the license again rather than reusing the snapshot from execute(), so it also works
    // when execute() has not been called.
    public String getPluginPaymentLink()
    {
        return LicenseManager.getPaymentLink(licenseManager.getLicense());
    }

    public String getUpmLink()
    {
        // Builds the link from the request context path; with a context path of "/jira" the result
        // is "/jira/plugins/servlet/upm".
        return getHttpRequest().getContextPath() + "/plugins/servlet/upm";
    }

    // When loadGroupsDynamically is true an empty list is returned so the page does not render
    // every group.
    public Collection<Group> getAllGroups()
    {
        if (loadGroupsDynamically)
            return Collections.emptyList();

        return groupManager.getAllGroups();
    }

    public boolean getLoadGroupsDynamically()
    {
        return loadGroupsDynamically;
    }

    public String getBaseUrl()
    {
        return applicationProperties.getString(APKeys.JIRA_BASEURL);
    }

    public List<String> getActivityTimelinePermissionGroups()
    {
        return atConfigService.getActivityTimelinePermissionGroups();
    }

    public boolean getAtLogWorkActionEnabled()
    {
        return atConfigService.isAtLogWorkActionEnabled();
    }

    public String getAtLogWorkActionMode()
    {
        return atConfigService.getAtLogWorkActionMode();
    }
}
