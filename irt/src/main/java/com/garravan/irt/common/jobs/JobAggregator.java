/*
 * Gathers seven jobs behind one Spring component so a caller can report on all of them, or reset
 * all of them, for a single organization in one call. Spring injects each job by bean qualifier
 * into a final field. getRuntimeInfo asks every job for its property names, title and
 * organization-specific scheduling state and pairs each job with a fixed help text.
 * resetScheduling passes the organization id to each job in turn. RuntimeJobInfo is the plain data
 * holder for the report, and in this class it is filled only through getInfo.
 */
package com.garravan.irt.common.jobs;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JobAggregator {

    private static final Logger log = LoggerFactory.getLogger(JobAggregator.class);

    private final Job templateResultNotifierJob;
    private final Job templateRunnerJob;
    private final Job testingResultsCleanerJob;
    private final Job alertsCleanerJob;
    private final Job supportToolAlertsHandlerJob;
    private final Job supportToolReprocessingJob;
    private final Job monitoredMessagesCleanerJob;

    /**
     * Each parameter is bound by its qualifier rather than by type, because all seven share the
     * Job type and Spring could not otherwise tell them apart; if a bean with any of these names
     * is missing, context startup fails.
     */
    @Autowired
    public JobAggregator(
        @Qualifier("templateResultNotifierJob") Job templateResultNotifierJob,
        @Qualifier("templateRunnerJob") Job templateRunnerJob,
        @Qualifier("testingResultsCleanerJob") Job testingResultsCleanerJob,
        @Qualifier("alertsCleanerJob") Job alertsCleanerJob,
        @Qualifier("supportToolAlertsHandlerJob") Job supportToolAlertsHandlerJob,
        @Qualifier("supportToolReprocessingJob") Job supportToolReprocessingJob,
        @Qualifier("monitoredMessagesCleanerJob") Job monitoredMessagesCleanerJob
    ) {
        this.templateResultNotifierJob = templateResultNotifierJob;
        this.templateRunnerJob = templateRunnerJob;
        this.testingResultsCleanerJob = testingResultsCleanerJob;
        this.alertsCleanerJob = alertsCleanerJob;
        this.supportToolAlertsHandlerJob = supportToolAlertsHandlerJob;
        this.supportToolReprocessingJob = supportToolReprocessingJob;
        this.monitoredMessagesCleanerJob = monitoredMessagesCleanerJob;
    }

    /**
     * Builds one entry per job, always seven, in the same order as the fields. Arrays.asList
     * returns a fixed-size list, so a caller that tries to add or remove entries gets
     * UnsupportedOperationException. Only the scheduled and delay values depend on organizationId;
     * every other value is the same for all organizations.
     */
    public List<RuntimeJobInfo> getRuntimeInfo(String organizationId) {
        return Arrays.asList(
            getInfo(organizationId, templateResultNotifierJob, "Cron expression used by job for test suite testing result notification, for example: 0 14 * * * * (job will be run every hour at 14th minute)"),
            getInfo(organizationId, templateRunnerJob, "Cron expression used by job for running test suites, for example: 0 14 * * * * (job will be run every hour at 14th minute)"),
            getInfo(organizationId, testingResultsCleanerJob, "Cron expression used by job for removing old testing results according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)"),
            getInfo(organizationId, alertsCleanerJob, "Cron expression used by job for removing old alerts according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)"),
            getInfo(organizationId, supportToolAlertsHandlerJob, "Cron expression used by job for handling alerts, for example: 0 1 * * * * (job will be run every hour at 1st minute)"),
            getInfo(organizationId, supportToolReprocessingJob, "Cron expression used by job for reprocessing PI messages, for example: 0 5 * * * * (job will be run every hour at 5th minute)"),
            getInfo(organizationId, monitoredMessagesCleanerJob, "Cron expression used by job for removing old monitored messages according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)")
        );
    }

    /**
     * Resets the jobs one after another in field order for the given organization; if one call
     * throws, the exception leaves this method at once and the jobs after it keep their previous
     * scheduling.
     */
    public void resetScheduling(String organizationId) {
        templateResultNotifierJob.resetScheduling(organizationId);
        templateRunnerJob.resetScheduling(organizationId);
        testingResultsCleanerJob.resetScheduling(organizationId);
        alertsCleanerJob.resetScheduling(organizationId);
        supportToolAlertsHandlerJob.resetScheduling(organizationId);
        supportToolReprocessingJob.resetScheduling(organizationId);
        monitoredMessagesCleanerJob.resetScheduling(organizationId);
    }

    /**
     * Mutable snapshot of one job as seen by one organization: the names of the properties that
     * hold its cron expression and enable flag, its default cron expression, a display title, a
     * help text, whether it is currently scheduled, and its delay as a string.
     */
    public static class RuntimeJobInfo {

        private String jobCronExpressionPropertyName;
        private String jobCronExpressionDefaultValue;
        private String jobEnablePropertyName;
        private String jobTitle;
        private String description;
        private boolean scheduled;
        private String delay;

        /**
         * Leaves every String field null and scheduled false until the setters fill them.
         */
        public RuntimeJobInfo() {

        }

        /**
         * Takes values in the order getInfo supplies them; because most parameters are Strings,
         * swapping two of them would still compile but would put values in the wrong fields.
         */
        public RuntimeJobInfo(final String jobCronExpressionPropertyName,
                              final String jobCronExpressionDefaultValue,
                              final String jobEnablePropertyName,
                              final String jobTitle,
                              final String description,
                              final boolean scheduled,
                              final String delay) {
            this.jobCronExpressionPropertyName = jobCronExpressionPropertyName;
            this.jobCronExpressionDefaultValue = jobCronExpressionDefaultValue;
            this.jobEnablePropertyName = jobEnablePropertyName;
            this.jobTitle = jobTitle;
            this.description = description;
            this.scheduled = scheduled;
            this.delay = delay;
        }

        public String getJobCronExpressionPropertyName() {
            return jobCronExpressionPropertyName;
        }

        public String getJobCronExpressionDefaultValue() {
            return jobCronExpressionDefaultValue;
        }

        public String getJobEnablePropertyName() {
            return jobEnablePropertyName;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public String getDescription() {
            return description;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public String getDelay() {
            return delay;
        }

        public void setJobCronExpressionPropertyName(final String jobCronExpressionPropertyName) {
            this.jobCronExpressionPropertyName = jobCronExpressionPropertyName;
        }

        public void setJobCronExpressionDefaultValue(final String jobCronExpressionDefaultValue) {
            this.jobCronExpressionDefaultValue = jobCronExpressionDefaultValue;
        }

        public void setJobEnablePropertyName(final String jobEnablePropertyName) {
            this.jobEnablePropertyName = jobEnablePropertyName;
        }

        public void setJobTitle(final String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public void setScheduled(final boolean scheduled) {
            this.scheduled = scheduled;
        }

        public void setDelay(final String delay) {
            this.delay = delay;
        }
    }

    /**
     * Combines the job's fixed descriptors with two per-organization answers, isScheduled and
     * getDelay, which are the only calls here that take organizationId; description comes from the
     * caller, not from the job.
     */
    private RuntimeJobInfo getInfo(String organizationId, Job job, String description) {
        return new RuntimeJobInfo(
            job.getCronExpressionPropertyName(), job.getCronExpressionDefaultValue(),
            job.getEnabledPropertyName(), job.getJobTitle(), description,
            job.isScheduled(organizationId), job.getDelay(organizationId)
        );
    }

}
