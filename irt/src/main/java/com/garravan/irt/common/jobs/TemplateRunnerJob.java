/*
 * Runs an organization's test suites on a schedule. doInternal validates the license and then
 * starts the test suites through TestingTemplateService as the system user. The overridden hooks
 * give the base class the logger, router, title and property names, and the default cron value 0 0
 * 2 * * * fires every day at 02:00:00.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.TestingTemplateService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TemplateRunnerJob extends AbstractJob {

    private static final Logger log = LoggerFactory.getLogger(TemplateRunnerJob.class);

    private static final String JOB_TITLE = "TestSuiteRunner";

    public static final String ENABLE_TASK_PROPERTY = "enableTemplateRunnerJob";
    /**
     * These names are returned by getCronExpressionPropertyName and getEnabledPropertyName and
     * reported by JobAggregator; the enable name is also looked up per organization in
     * getEnableTaskProperty.
     */
    public static final String CRON_EXPRESSION_PROPERTY = "schedulerCron";
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 2 * * *";

    private final PropertyMapper propertyMapper;
    private final TestingTemplateService testingTemplateService;
    private final LicenseService licenseService;

    private final ScheduledRouter router;

    public TemplateRunnerJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        TestingTemplateService testingTemplateService,
        LicenseService licenseService,
        @Qualifier("templateRunnerRouter") ScheduledRouter router) {

        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.licenseService = licenseService;
        this.router = router;
        this.testingTemplateService = testingTemplateService;
    }

    /**
     * Calls resetScheduling once the bean is constructed and injected; an exception thrown there
     * aborts creation of the bean.
     */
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
    protected ScheduledRouter getRouter() {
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
     * Unlike the notifier and cleaner jobs, this job passes true to the license check; if the
     * check throws, runTestingTemplatesBySystemUser is never reached and no suite starts for the
     * organization.
     */
    @Override
    protected void doInternal(String organizationId) {
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        testingTemplateService.runTestingTemplatesBySystemUser(organizationId);
    }
}
