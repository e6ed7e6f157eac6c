/*
 * Mutable holder for a single value, the master node id, with no validation.
 */
package com.eldanor.activitytimeline.server.dto;

public class ClusterDetails {
    private String masterNodeId;

    public String getMasterNodeId() {
        return masterNodeId;
    }

    public void setMasterNodeId(String masterNodeId) {
        this.masterNodeId = masterNodeId;
    }
}
