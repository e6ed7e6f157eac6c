/*
 * Registers and removes four background jobs with the Atlassian scheduler: a master-node liveness
 * probe, cluster-aware event processing, a weekly cleanup of processed cluster events and a daily
 * purge of expired API tokens. Each register method binds a runner instance to a key built from
 * the job class name, builds a JobConfig with a schedule and run mode, and passes it with a fixed
 * JobId to registerJob. Each stop method undoes this through unregisterJob with the same JobId
 * string and class-name key, so the ID literals in each start/stop pair must stay identical. The
 * runner is registered before scheduling so the scheduler has a runner for the key when the job
 * fires.
 */
package com.eldanor.activitytimeline.server.service;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.eldanor.activitytimeline.server.jobs.ClearExpiredTokensJob;
import com.eldanor.activitytimeline.server.jobs.MasterNodeLivelinessProbeJob;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.CleanupProcessedEventsJob;
import com.eldanor.activitytimeline.server.service.cluster.events.InternalClusterAwareEventsProcessingJob;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EldanorJobService { // TODO rename.

    private static final Logger log = LoggerFactory.getLogger(EldanorJobService.class);
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, the interval between token-clearing runs.
     */
    private static final Long ONE_DAY_IN_MILLISECONDS = 86400000L;
    /**
     * Minutes to wait after startClearExpiredTokensJob before the first token-clearing run.
     */
    private static final int FIVE_MINUTES = 5;
    /**
     * Interval for Schedule.forInterval, which takes milliseconds, so 10000 means every 10 s; used
     * by the liveness probe.
     */
    public static final int TEN_SECONDS = 10000;
    /**
     * 15000 ms, so cluster-aware event processing runs every 15 s.
     */
    public static final int FIFTEEN_SECONDS = 15000;
    /**
     * Quartz-style cron fields are seconds, minutes, hours, day-of-month, month, day-of-week and
     * year, so this fires at 00:00:00 every Sunday; '?' leaves day-of-month open because
     * day-of-week is set.
     */
    public static final String ONCE_PER_WEEK_ON_SUNDAY = "0 0 0 ? * SUN *";

    /**
     * Brings the host's SchedulerService into this plugin's Spring context.
     */
    @ComponentImport
    private final SchedulerService schedulerService;
    private final JiraClusterManager clusterManager;
    private final ATConfigService atConfigService;
    private final APITokenService apiTokenService;
    private final ATProcessService atProcessService;
    private final InternalClusterAwareEventsProcessingJob internalClusterAwareEventsProcessingJob;
    private final CleanupProcessedEventsJob cleanupProcessedEventsJob;


    /**
     * Runners for event processing and cleanup are injected beans, while the probe and token
     * runners are created anew in their register methods.
     */
    @Autowired
    public EldanorJobService(SchedulerService schedulerService,
                            JiraClusterManager clusterManager,
                            ATConfigService atConfigService,
                            APITokenService apiTokenService, ATProcessService atProcessService,
                            InternalClusterAwareEventsProcessingJob internalClusterAwareEventsProcessingJob, CleanupProcessedEventsJob cleanupProcessedEventsJob) {
        this.schedulerService = schedulerService;
        this.clusterManager = clusterManager;
        this.atConfigService = atConfigService;
        this.apiTokenService = apiTokenService;
        this.atProcessService = atProcessService;
        this.internalClusterAwareEventsProcessingJob = internalClusterAwareEventsProcessingJob;
        this.cleanupProcessedEventsJob = cleanupProcessedEventsJob;
    }

    /**
     * First run is 2 minutes after this call, then every 10 s; RUN_ONCE_PER_CLUSTER means only one
     * node in the cluster executes each run.
     */
    public void registerMasterNodeLivelinessProbeJob() {
        // Register job runner
        schedulerService.registerJobRunner(JobRunnerKey.of(MasterNodeLivelinessProbeJob.class.getName()),
                new MasterNodeLivelinessProbeJob(clusterManager, atConfigService, atProcessService));

        // Schedule a job run
        Schedule schedule = Schedule.forInterval(TEN_SECONDS,
                DateUtils.addMinutes(new Date(), 2));
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(MasterNodeLivelinessProbeJob.class.getName()))
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        JobId jobId = JobId.of("eldanor-at-master-node-liveliness-probe-job");
        registerJob(jobConfig, jobId);
    }

    /**
     * RUN_LOCALLY runs the job only on the node that scheduled it, so each node that calls this
     * method polls for events targeted at itself; the first run is 1 minute out, then every 15 s.
     */
    public void registerClusterAwareEventProcessingJob() {
        // Register job runner
        schedulerService.registerJobRunner(JobRunnerKey.of(InternalClusterAwareEventsProcessingJob.class.getName()),
                internalClusterAwareEventsProcessingJob );

        // Schedule a job run
        Schedule schedule = Schedule.forInterval(FIFTEEN_SECONDS,
                DateUtils.addMinutes(new Date(), 1));
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(InternalClusterAwareEventsProcessingJob.class.getName()))
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_LOCALLY);
        JobId jobId = JobId.of("eldanor-at-cluster-aware-event-processing-job");
        registerJob(jobConfig, jobId);
    }

    /**
     * The cron expression fixes the run time, so no first-run delay is computed here, and
     * RUN_ONCE_PER_CLUSTER keeps the weekly delete to one node.
     */
    public void registerCleanupProcessedClusterEventsJob() {
        // Register job runner
        schedulerService.registerJobRunner(JobRunnerKey.of(CleanupProcessedEventsJob.class.getName()),
                cleanupProcessedEventsJob);

        // Schedule a job run
        Schedule schedule = Schedule.forCronExpression(ONCE_PER_WEEK_ON_SUNDAY);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(CleanupProcessedEventsJob.class.getName()))
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        JobId jobId = JobId.of("eldanor-at-cleanup-processed-cluster-events-job");
        registerJob(jobConfig, jobId);
    }

    /**
     * Example: called at 10:00, the first run is at 10:05 and the next at 10:05 the following day,
     * run by one node in the cluster.
     */
    public void startClearExpiredTokensJob() {
        // Register job runner
        schedulerService.registerJobRunner(JobRunnerKey.of(ClearExpiredTokensJob.class.getName()),
                new ClearExpiredTokensJob(apiTokenService));

        // Schedule a job run
        Date firstRunTime = DateUtils.addMinutes(new Date(), FIVE_MINUTES);
        Schedule schedule = Schedule.forInterval(ONE_DAY_IN_MILLISECONDS, firstRunTime);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(ClearExpiredTokensJob.class.getName()))
                .withSchedule(schedule)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        JobId jobId = JobId.of("eldanor-clear-expired-tokens-job");
        registerJob(jobConfig, jobId);
    }

    /**
     * The JobId and runner key must match those used in registerCleanupProcessedClusterEventsJob,
     * or nothing is removed.
     */
    public void stopCleanupProcessedClusterEventsJob() {
        JobId cleanupClusterJobId = JobId.of("eldanor-at-cleanup-processed-cluster-events-job");
        unregisterJob(cleanupClusterJobId, CleanupProcessedEventsJob.class.getName());
    }

    public void stopClusterAwareEventProcessingJob() {
        JobId clusterAwareEventJobId = JobId.of("eldanor-at-cluster-aware-event-processing-job");
        unregisterJob(clusterAwareEventJobId, InternalClusterAwareEventsProcessingJob.class.getName());
    }

    public void stopClearExpiredTokensJob() {
        JobId clearTokensJobId = JobId.of("eldanor-clear-expired-tokens-job");
        unregisterJob(clearTokensJobId, ClearExpiredTokensJob.class.getName());
    }

    public void stopMasterNodeLivenessProbeJob() {
        JobId masterNodeLivelinessProbeJobId = JobId.of("eldanor-at-master-node-liveliness-probe-job");
        unregisterJob(masterNodeLivelinessProbeJobId, MasterNodeLivelinessProbeJob.class.getName());
    }

    /**
     * Schedules only when the scheduler reports no runnable job under this ID, so a job that
     * already exists and is runnable keeps its old schedule even if the config passed here
     * differs. A job that exists but is not runnable goes through scheduleJob again.
     */
    private void registerJob(JobConfig jobConfig, JobId jobId) {
        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        if(jobDetails != null && jobDetails.isRunnable()) { // Is job already scheduled
            log.info("Job {} is already scheduled.", jobId);
        } else {
            try {
                schedulerService.scheduleJob(jobId, jobConfig);
                log.info("Successfully scheduled job {}", jobId);
            } catch (SchedulerServiceException e) {
                // Scheduling failures are logged, not rethrown, so callers get no signal that the
                // job was not scheduled.
                log.error("Cannot schedule job {}.", jobId, e);
            }
        }
    }

    /**
     * The runner key is removed before the job is unscheduled. Any exception from either call is
     * logged and swallowed, and if unregistering the runner throws, unscheduleJob is skipped.
     */
    private void unregisterJob(JobId jobId, String jobKey) {
        // TODO  call method in the loop? the same ID from several runners
        // TODO remove job if it was scheduled on several nodes
        try {
            schedulerService.unregisterJobRunner(JobRunnerKey.of(jobKey));
            schedulerService.unscheduleJob(jobId);
            log.info("Successfully unscheduled job {}", jobId);
        } catch (Exception e) {
            log.error("Cannot un schedule job {}", jobId);
            e.printStackTrace();
        }
    }
}
