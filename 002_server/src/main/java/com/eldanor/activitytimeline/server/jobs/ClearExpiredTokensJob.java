/*
 * Scheduler job that asks APITokenService to delete expired tokens and logs the count it returns.
 * It reports success once that call returns, and this method does not catch exceptions from the
 * service.
 */
package com.eldanor.activitytimeline.server.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.eldanor.activitytimeline.server.service.APITokenService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearExpiredTokensJob implements JobRunner {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClearExpiredTokensJob.class);
    
    private APITokenService apiTokenService;
    
    public ClearExpiredTokensJob(APITokenService apiTokenService) {
        this.apiTokenService = apiTokenService;
    }
    
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        LOGGER.info("Going to remove expired AT tokens");
        int deletedTokensCount = apiTokenService.deleteExpiredTokens();
        // Despite the wording, the logged number is the count returned by this run's call.
        LOGGER.info(deletedTokensCount + " tokens removed so far");
        
        return JobRunnerResponse.success();
    }
}
