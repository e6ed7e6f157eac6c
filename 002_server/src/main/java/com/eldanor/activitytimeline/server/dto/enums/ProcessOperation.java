/*
 * Lists three process actions, START, STOP and RESTART, with no data.
 */
package com.eldanor.activitytimeline.server.dto.enums;

public enum ProcessOperation {
	START, STOP, RESTART
}
