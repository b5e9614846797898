package com.garravan.irt.common.jobs;

/**
 * A job that runs per organization on a cron schedule kept in the organization's properties.
 */
public interface Job {

    String getJobTitle();

    /**
     * Name of the property that holds the job's cron expression.
     */
    String getCronExpressionPropertyName();

    String getCronExpressionDefaultValue();

    /**
     * Name of the property that switches the job on and off.
     */
    String getEnabledPropertyName();

    /**
     * Reschedules the job for every active organization.
     */
    void resetScheduling();

    /**
     * Schedules the job for the organization with its current cron expression when it is enabled,
     * and cancels it otherwise.
     */
    void resetScheduling(String organizationId);

    boolean isScheduled(String organizationId);

    /**
     * Time until the next run, e.g. "1d 2h 3m 4s"; empty when the job is not scheduled.
     */
    String getDelay(String organizationId);

    /**
     * Number of runs in progress.
     */
    int getInflightCount();
}
