/*
 * Deletes an organization's testing results once they are older than a lifetime given in days.
 * doInternal checks the license and reads the lifetime from the testRunLifeTimePeriod property,
 * falling back to 90. It computes a cut-off that many days before now, removes the test suite runs
 * older than the cut-off, and then removes the older test runs that have no test suite run. The
 * other overrides give the base class the logger, router, title and property names.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.TestingTemplateRunService;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TestingResultsCleanerJob extends AbstractJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(TestingResultsCleanerJob.class);

    private static final String JOB_TITLE = "TestingResultsCleaner";

    /**
     * The default cron value, 0 0 0 * * *, fires every day at midnight; the lifetime property
     * holds a whole number of days and defaults to 90.
     */
    public static String ENABLE_TASK_PROPERTY = "enableCleanerTask";
    public static String CRON_EXPRESSION_PROPERTY = "testRunCleaningCron";
    public static String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 0 * * *";
    public static String LIFETIME_PERIOD_PROPERTY = "testRunLifeTimePeriod";
    public static int LIFETIME_PERIOD_DEFAULT_VALUE = 90;

    private final PropertyMapper propertyMapper;
    private final TestRunService testRunService;
    private final TestRunMapper testRunMapper;
    private final TestingTemplateRunService testingTemplateRunService;
    private final LicenseService licenseService;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final ScheduledRouter router;

    public TestingResultsCleanerJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        TestRunService testRunService,
        TestRunMapper testRunMapper,
        TestingTemplateRunService testingTemplateRunService,
        LicenseService licenseService,
        TestingTemplateRunMapper testingTemplateRunMapper,
        @Qualifier("testingResultCleanerRouter") ScheduledRouter router) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.testRunService = testRunService;
        this.testRunMapper = testRunMapper;
        this.testingTemplateRunService = testingTemplateRunService;
        this.licenseService = licenseService;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.router = router;
    }

    @PostConstruct
    private void initialize() {
        resetScheduling();

    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public String getJobTitle() {
        return JOB_TITLE;
    }

    @Override
    public ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_TASK_PROPERTY);
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    /**
     * The license check runs before any property is read; an exception from it ends the execution
     * before anything is deleted.
     */
    @Override
    protected void doInternal(String organizationId) {
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, false);
        Property testRunLifeTimeProperty = propertyMapper.getByOrganizationIdAndName(organizationId, LIFETIME_PERIOD_PROPERTY);
        int testRunLifeTime = LIFETIME_PERIOD_DEFAULT_VALUE;

        // A missing property or a blank value keeps the 90-day default; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which ends the execution before anything
        // is deleted.
        if (testRunLifeTimeProperty != null && StringUtils.isNotBlank(testRunLifeTimeProperty.getValue())) {
            testRunLifeTime = Integer.parseInt(testRunLifeTimeProperty.getValue());
        }

        // With the default of 90, an execution at midnight on 100th day of a year sets the bound
        // to midnight on the 10th day; a lifetime of 0 sets the bound to the current moment.
        Date boundDate = DateUtils.addDays(new Date(), -1 * testRunLifeTime);
        log.info("#{}: TestCase testing results and test suite testing results which are older than {} will be removed", Thread.currentThread().getId(), boundDate);
        List<String> oldTestingTemplateRunIds = testingTemplateRunMapper.selectTestingTemplateRunIdsWhichAreOlderThanDate(boundDate, organizationId);
        // Suite runs are handled first, and the delete call is skipped when none are found, so
        // testingTemplateRunService never receives an empty id list from this job.
        if (!oldTestingTemplateRunIds.isEmpty()) {
            log.info("#{}: {} testing template runs which are older than {} have been found", Thread.currentThread().getId(), oldTestingTemplateRunIds.size(), boundDate);
            testingTemplateRunService.delete(oldTestingTemplateRunIds, organizationId, true);
            log.info("#{}: {} test suite runs which are older than {} have been removed", Thread.currentThread().getId(), oldTestingTemplateRunIds.size(), boundDate);
        } else {
            log.info("#{}: Test suite runs which are older than {} were not found", Thread.currentThread().getId(), boundDate);
        }

        // This query selects only test runs whose template run id is null, so a test run that
        // belongs to a test suite run is never selected here, whatever its age.
        List<String> oldTestRunIds = testRunMapper.selectTestRunIdsWhichAreOlderThanDateAndTestingTemplateRunIdIsNull(boundDate, organizationId);
        // As with suite runs, deleteByIds is called only when at least one id was found, and the
        // logged count is the number of ids passed to it.
        if (!oldTestRunIds.isEmpty()) {
            log.info("#{}: {} test runs which are older than {} with test_template_run_id is null have been found", Thread.currentThread().getId(), oldTestRunIds.size(), boundDate);
            testRunService.deleteByIds(oldTestRunIds, organizationId);
            log.info("#{}: {} test runs which are older than {} with test_template_run_id is null have been removed", Thread.currentThread().getId(), oldTestRunIds.size(), boundDate);
        } else {
            log.info("#{}: Test runs which are older than {} were not found", Thread.currentThread().getId(), boundDate);
        }
    }
}
