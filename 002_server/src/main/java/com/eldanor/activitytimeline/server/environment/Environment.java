/*
 * Fixes the runtime environment at compile time through CURRENT_ENVIRONMENT, and both checks
 * compare it against the private mode codes.
 */
package com.eldanor.activitytimeline.server.environment;

public class Environment {

	private static final int PRODUCTION_ENVIRONMENT = 0;
	private static final int DEVELOPMENT_ENVIRONMENT = 1;
	private static final int DEVELOPMENT_ENVIRONMENT_DC_MODE = 2;
	/**
	 * Set to the production code, so isDevMode and isDevDcMode both return false.
	 */
	public static final int CURRENT_ENVIRONMENT = PRODUCTION_ENVIRONMENT;

	public static final String DEVELOPMENT_ENV_AT_SERVICE_URL = "http://localhost:8080";

	public static boolean isDevMode() {
		return CURRENT_ENVIRONMENT == DEVELOPMENT_ENVIRONMENT
				|| CURRENT_ENVIRONMENT == DEVELOPMENT_ENVIRONMENT_DC_MODE;
	}

	public static boolean isDevDcMode() {
		return CURRENT_ENVIRONMENT == DEVELOPMENT_ENVIRONMENT_DC_MODE;
	}

}
