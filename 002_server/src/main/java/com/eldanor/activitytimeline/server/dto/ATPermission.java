package com.eldanor.activitytimeline.server.dto;

import java.util.List;

/**
 * The groups permitted to open the timeline, as stored in the plugin settings.
 */
public class ATPermission {
    /**
     * Stored as given; nothing here replaces null with an empty list.
     */
    private List<String> groups;

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
