/*
 * Serves the main timeline page. execute() does no work and always returns SUCCESS, so the view
 * relies on two getters: one checks the global ADMINISTER permission for the logged-in user and
 * the other reads a boolean date-picker option from application properties.
 */
package com.eldanor.activitytimeline.server.action;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT})
public class TimelineAction extends JiraWebActionSupport
{
    private final ApplicationProperties applicationProperties;
    private final GlobalPermissionManager globalPermissionManager;

    public TimelineAction(@ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport GlobalPermissionManager globalPermissionManager)
    {
        this.applicationProperties = applicationProperties;
        this.globalPermissionManager = globalPermissionManager;
    }

    @Override
    public String execute()
    {
        // No state is prepared here; everything the view needs comes from the getters below.
        return SUCCESS;
    }

    public boolean getIsAdmin()
    {
        // Checks Jira's global ADMINISTER permission for the user bound to the current request.
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser());
    }

    public boolean isIso8601Used()
    {
        // Reads the stored boolean application option under this exact key.
        return applicationProperties.getOption("jira.date.time.picker.use.iso8061");
    }
}
