package com.eldanor.activitytimeline.server.utils;

import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;

import lombok.experimental.UtilityClass;

/**
 * Cluster utils.
 */
@UtilityClass
public class ATClusterUtils {

    /**
     * @return true if current node is regular(non-master) in master-slave jira installation, false otherwise
     */
    public static boolean isRegularNode() {
        // Any node that is not the master counts as regular, including the case where no access
        // details have been initialised yet.
        return !isMasterNode();
    }

    /**
     * @return true if current node is master in master-slave jira installation, false otherwise
     */
    public static boolean isMasterNode() {
        // With no access details instance, this is false, so the node is treated as regular rather
        // than failing.
        return TimelineAccessDetails.getInstance() != null && TimelineAccessDetails.getInstance().isMasterNode();
    }
}
