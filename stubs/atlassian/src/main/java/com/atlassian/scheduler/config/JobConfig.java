package com.atlassian.scheduler.config;

/** Stand-in for Atlassian's JobConfig (Atlassian's artifacts are not served). */
public class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule = Schedule.forInterval(0, null);
    private RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    public JobConfig withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobConfig withRunMode(RunMode runMode) {
        this.runMode = runMode;
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public RunMode getRunMode() {
        return runMode;
    }
}
