/*
 * Emails test suite run reports for one organization once each run's report is old enough.
 * doInternal checks the license, loads the runs that are marked for email but not yet sent, and
 * loads their templates keyed by id. It keeps each run whose last report build date is earlier
 * than now minus that run's notification delay, then sends one email per kept run through
 * ReportSender. The overridden hooks give the base class the logger, router, title, property names
 * and the per-organization enable property.
 */
package com.garravan.irt.common.jobs;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.ReportSender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TemplateResultNotifierJob extends AbstractJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(TemplateResultNotifierJob.class);

    private static final String JOB_TITLE = "TestSuiteResultNotifier";

    /**
     * The default cron value, 0 0 6 * * * in Spring's six-field cron form, means every day at
     * 06:00:00.
     */
    public final static String ENABLE_TASK_PROPERTY = "enableTemplateResultNotifierJob";
    public static final String CRON_EXPRESSION_PROPERTY = "resultNotificationCron";
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 6 * * *";

    private final PropertyMapper propertyMapper;

    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final ReportSender reportSender;
    private final MailPropertiesService mailPropertiesService;
    private final LicenseService licenseService;
    private final ScheduledRouter router;

    /**
     * Set from irt.deployment-type; only the value "cloud" changes behaviour, by taking the email
     * recipient from the organization's emailTo property.
     */
    private final String deploymentType;

    public TemplateResultNotifierJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        TestingTemplateDao testingTemplateDao,
        TestingTemplateRunDao testingTemplateRunDao,
        MailPropertiesService mailPropertiesService,
        ReportSender reportSender,
        LicenseService licenseService,
        @Qualifier("templateResultNotifierRouter") ScheduledRouter router,
        @Value("${irt.deployment-type}") String deploymentType) {

        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.testingTemplateDao = testingTemplateDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.reportSender = reportSender;
        this.mailPropertiesService = mailPropertiesService;
        this.licenseService = licenseService;
        this.router = router;
        this.deploymentType = deploymentType;
    }

    /**
     * Calls the no-argument resetScheduling once the bean is constructed and injected; an
     * exception thrown there aborts creation of the bean.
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

    @Override
    protected void doInternal(String organizationId) {
        // The license check runs first and outside the try block, so if it throws, no runs are
        // loaded, no email is sent and the exception leaves doInternal.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, false);
        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(organizationId);
        testingTemplateRunSearchCriteria.setShouldBeSentByEmail(true);
        testingTemplateRunSearchCriteria.setSentByEmail(false);

        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(testingTemplateRunSearchCriteria, false);

        // All templates for the selected runs are fetched in one query and indexed by id, so the
        // loop and sendTestingTemplateReport read them from the map instead of querying once per
        // run.
        List<String> testingTemplateRunIds = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);

        List<TestingTemplate> testingTemplates = testingTemplateDao.getByTestingTemplateRunIds(testingTemplateRunIds, false);
        Map<String, TestingTemplate> testingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, AbstractEntity::getId);

        Date currentDate = new Date();

        List<TestingTemplateRun> reportsForSendingByEmail = new ArrayList<>();

        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            // The delay is in minutes: with the time now at 10:00 and a delay of 30, boundDate is
            // 09:30, so a run last built at 09:20 qualifies and one built at 09:45 waits for a
            // later execution.
            Date boundDate = DateUtils.addMinutes(currentDate, -testingTemplateRun.getResultNotificationDelay());
            TestingTemplate testingTemplate = testingTemplateMap.get(testingTemplateRun.getTestingTemplateId());
            // A run is also skipped when its loaded template has email notification turned off.
            if (boundDate.after(testingTemplateRun.getLastReportBuildDate())
                && (testingTemplate == null || testingTemplate.isEmailNotification())) {
                reportsForSendingByEmail.add(testingTemplateRun);
            }
        }

        log.debug("#{}: Prepared for send by email {}", Thread.currentThread().getId(), reportsForSendingByEmail.size());

        // When no run qualifies, mail properties are not loaded and nothing is sent.
        if (CollectionUtils.isNotEmpty(reportsForSendingByEmail)) {
            try {
                log.info("#{}: Sending {} email reports ...", Thread.currentThread().getId(), reportsForSendingByEmail.size());
                MailProperties mailProperties = mailPropertiesService.getMailProperties();

                // In a cloud deployment the recipient is always overwritten, and it becomes null
                // when the organization has no emailTo property.
                if ("cloud".equals(deploymentType)) {
                    Property emailToProperty = propertyMapper.getByOrganizationIdAndName(organizationId, "emailTo");
                    mailProperties.setEmailTo(emailToProperty != null
                        ? emailToProperty.getValue()
                        : null
                    );
                }

                sendTestingTemplateReport(testingTemplateMap, reportsForSendingByEmail, mailProperties);
            } catch (Exception ex) {
                log.error("It's not possible to send reports by email for organization {}: ", organizationId, ex);
            }
        }
    }

    /**
     * Sends one email per run in list order, all with the same mail properties; a run whose
     * template is not in the map gets an empty string as its title.
     */
    private void sendTestingTemplateReport(
        Map<String, TestingTemplate> testingTemplateMap,
        List<TestingTemplateRun> testingTemplateRuns,
        MailProperties mailProperties
    ) {
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            TestingTemplate testingTemplate = testingTemplateMap.get(testingTemplateRun.getTestingTemplateId());
            reportSender.sendEmail(
                mailProperties,
                testingTemplate != null ? testingTemplate.getTitle() : "",
                testingTemplateRun
            );
        }
    }
}
