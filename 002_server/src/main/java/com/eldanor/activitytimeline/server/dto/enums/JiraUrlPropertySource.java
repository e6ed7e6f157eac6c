/*
 * Declares four Jira URL source constants with no fields or behaviour.
 */
package com.eldanor.activitytimeline.server.dto.enums;

public enum JiraUrlPropertySource {
	AUTO, EXTERNAL, INTERNAL, LOCAL;
}
