package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.stereotype.Component;

/**
 * Looks Jira users up for the plugin.
 */
@Component
public class ATUserManager {

    /** The user with this name, or null when there is none. */
    public ApplicationUser getUserByName(String username) {
        // Null when no user has this name.
        return ComponentAccessor.getUserManager().getUserByName(username);
    }
}
