/*
 * Holds one eagerly created, process-wide set of service access settings: the service URL, a
 * control port, cluster details and a master-node flag. Callers get the shared object through
 * getInstance and change it through setters; only getInstance is synchronized, not the getters or
 * setters. The URL getter ignores the stored value when Environment reports development mode.
 * clear sets fields to null, zero and false rather than back to the constructor defaults.
 */
package com.eldanor.activitytimeline.server.dto;

import com.eldanor.activitytimeline.server.environment.Environment;

public class TimelineAccessDetails {

	private String activityTimelineUrl;

	private int tomcatControlServerPort;
	private ClusterDetails clusterDetails;
	private boolean isMasterNode = false;

	private static final TimelineAccessDetails instance = new TimelineAccessDetails();

	/**
	 * These defaults apply only to new instances; after clear the URL is null and the port is 0.
	 */
	public TimelineAccessDetails() {
		activityTimelineUrl = "http://localhost:8080";
		tomcatControlServerPort = 14845;
	}

	public boolean isMasterNode() {
		return isMasterNode;
	}

	public void setMasterNode(boolean masterNode) {
		isMasterNode = masterNode;
	}

	public synchronized static TimelineAccessDetails getInstance() {
		return instance;
	}

	public ClusterDetails getClusterDetails() {
		return clusterDetails;
	}

	public void setClusterDetails(ClusterDetails clusterDetails) {
		this.clusterDetails = clusterDetails;
	}

	/**
	 * With Environment's constant set to production, isDevMode is false and the stored URL is
	 * returned.
	 */
	public String getActivityTimelineUrl() {
		if (Environment.isDevMode()) {
			return Environment.DEVELOPMENT_ENV_AT_SERVICE_URL;
		}

		return activityTimelineUrl;
	}

	public void setActivityTimelineUrl(String activityTimelineUrl) {
		this.activityTimelineUrl = activityTimelineUrl;
	}

	public int getATServiceControlPort() {
		return tomcatControlServerPort;
	}

	public void setATServiceControlPort(int portForTomcatControlServer) {
		this.tomcatControlServerPort = portForTomcatControlServer;
	}

	public void clear() {
		setMasterNode(false);
		setClusterDetails(null);
		setActivityTimelineUrl(null);
		setATServiceControlPort(0);
	}

	@Override
	public String toString() {
		return "TimelineAccessDetails{" +
				"activityTimelineUrl='" + activityTimelineUrl + '\'' +
				", tomcatControlServerPort=" + tomcatControlServerPort +
				", clusterDetails=" + clusterDetails +
				", isMasterNode=" + isMasterNode +
				'}';
	}
}
