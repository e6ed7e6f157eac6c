/*
 * Declares three log-work mode constants; the enum has no fields or methods.
 */
package com.eldanor.activitytimeline.server.dto.enums;

public enum LogWorkActionMode {
	AT_LOG_WORK,
	JIRA_LOG_WORK,
	AT_AND_JIRA_LOG_WORK
}
