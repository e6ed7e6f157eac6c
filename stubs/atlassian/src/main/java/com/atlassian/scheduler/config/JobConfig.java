package com.atlassian.scheduler.config;

/** Stand-in for Atlassian's JobConfig (Atlassian's artifacts are not served). */
public class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule = Schedule.forInterval(0, null);

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    /**
     * Mutates this config; Atlassian's JobConfig returns a new copy.
     */
    public JobConfig withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    /** The stand-in scheduler runs every job on this node, whatever its run mode. */
    public JobConfig withRunMode(RunMode runMode) {
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
