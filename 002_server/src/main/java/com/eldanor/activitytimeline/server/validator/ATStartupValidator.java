/*
 * Checks before start-up that ATConfigService found a Java executable, logging an error when it
 * did not.
 */
package com.eldanor.activitytimeline.server.validator;

import com.eldanor.activitytimeline.server.service.ATConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Checks that the service can be started: a Java of a usable version was found.
 */
@Component
public class ATStartupValidator {
    private static final Logger log = LoggerFactory.getLogger(ATStartupValidator.class);

    private final ATConfigService atConfigService;

    public ATStartupValidator(ATConfigService atConfigService) {
        this.atConfigService = atConfigService;
    }

    /**
     * Only a null path fails; any non-null path passes without further checks here.
     */
    public boolean isValid() {
        if (atConfigService.getJavaExecutablePath() == null) {
            log.error("[AT] No usable Java executable was found to start the service.");
            return false;
        }
        return true;
    }
}
