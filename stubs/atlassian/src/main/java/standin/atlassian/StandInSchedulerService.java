/*
 * Jobs and runners live only in memory, and a job config's run mode is never read, so every node
 * that schedules a job runs it itself. Atlassian-scheduler, by contrast, keeps cluster jobs in its
 * database and runs each one once across the cluster.
 */
package standin.atlassian;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronExpression;

/**
 * Stand-in for atlassian-scheduler: jobs run on a ScheduledExecutorService, at a fixed interval or
 * at the times a Quartz cron expression gives.
 */
public class StandInSchedulerService implements SchedulerService {
    private static final Logger LOG = Logger.getLogger(StandInSchedulerService.class.getName());

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        jobs.put(jobId, jobConfig);
        Schedule schedule = jobConfig.getSchedule();
        if (schedule.getCronExpression() != null) {
            scheduleNextCronRun(jobId, jobConfig);
        } else {
            long delay = schedule.getFirstRunTime() == null ? 0
                    : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
            futures.put(jobId, schedule.getIntervalInMillis() > 0
                    ? executor.scheduleAtFixedRate(() -> runJobNow(jobId), delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                    : executor.schedule(() -> runJobNow(jobId), delay, TimeUnit.MILLISECONDS));
        }
    }

    private void scheduleNextCronRun(JobId jobId, JobConfig jobConfig) {
        try {
            // The next cron time is worked out in the JVM's default time zone, whatever zone the
            // schedule itself names.
            Date next = new CronExpression(jobConfig.getSchedule().getCronExpression()).getNextValidTimeAfter(new Date());
            if (next != null && jobs.get(jobId) == jobConfig) {
                futures.put(jobId, executor.schedule(() -> {
                    runJobNow(jobId);
                    scheduleNextCronRun(jobId, jobConfig);
                }, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression: " + jobConfig.getSchedule().getCronExpression(), e);
        }
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Runs a scheduled job at once, as the scheduler does when its time comes; null when there is no such job or runner. */
    public JobRunnerResponse runJobNow(JobId jobId) {
        JobConfig config = jobs.get(jobId);
        JobRunner runner = config == null ? null : runners.get(config.getJobRunnerKey());
        if (runner == null) {
            return null;
        }
        try {
            return runner.runJob(new JobRunnerRequest());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Job " + jobId + " failed", e);
            return JobRunnerResponse.failed(e.toString());
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        JobConfig config = jobs.get(jobId);
        if (config == null) {
            return null;
        }
        return new JobDetails() {
            @Override
            public boolean isRunnable() {
                return runners.containsKey(config.getJobRunnerKey());
            }
        };
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
