package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Who may open the timeline: everyone when no permitted groups are chosen, otherwise the members
 * of those groups.
 */
@Component
public class ATPermissionService {

    private final ATConfigService atConfigService;

    public ATPermissionService(ATConfigService atConfigService) {
        this.atConfigService = atConfigService;
    }

    public boolean canViewActivityTimeline(ApplicationUser user) {
        List<String> permittedGroups = atConfigService.getActivityTimelinePermissionGroups();
        // No permitted groups lets every caller through, including a null (anonymous) user.
        if (permittedGroups.isEmpty()) {
            return true;
        }
        // With groups set, a null user is refused and one matching group is enough.
        return user != null && permittedGroups.stream()
                .anyMatch(group -> ComponentAccessor.getGroupManager().isUserInGroup(user, group));
    }
}
