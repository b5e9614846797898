/*
 * Scheduled job that deletes an organization's alerts older than a configurable number of days. It
 * plugs into AbstractJob by supplying its title, cron and enable property names, default cron
 * expression and router, and by implementing doInternal for one organization. Its enable flag is
 * read from the organization's stored properties. It checks the monitoring license end date before
 * deleting anything.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.AlertService;
import lombok.extern.slf4j.Slf4j;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AlertsCleanerJob extends AbstractJob implements Job {

    private static final String JOB_TITLE = "AlertsCleaner";

    /**
     * Names of per-organization properties. The lifetime property is read in doInternal, and the
     * others are passed to AbstractJob through the getters below.
     */
    public static String ENABLE_ALERTS_CLEANER_TASK_PROPERTY = "enableAlertsCleanerTask";
    public static String CRON_EXPRESSION_PROPERTY = "alertsCleaningCron";
    public static String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 0 * * *"; // every day in 00:00 (at 12:00 midnight)

    public static String ALERTS_LIFETIME_PERIOD_PROPERTY = "alertsLifeTimePeriod";
    /**
     * Used when the lifetime property is missing or blank.
     */
    public static int LIFETIME_PERIOD_DEFAULT_VALUE = 90; // 3 months

    private final PropertyMapper propertyMapper;
    private final AlertService alertService;
    private final LicenseService licenseService;
    private final ScheduledRouter router;

    public AlertsCleanerJob(OrganizationDao organizationDao,
                            PropertyMapper propertyMapper,
                            AlertService alertService,
                            LicenseService licenseService,
                            @Qualifier("alertsCleanerRouter") ScheduledRouter router) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.alertService = alertService;
        this.licenseService = licenseService;
        this.router = router;
    }

    /**
     * Runs once after construction and dependency injection, before the job is used.
     */
    @PostConstruct
    private void initialize() {
        resetScheduling();
    }

    protected Logger getLogger() {
        return log;
    }

    @Override
    public String getJobTitle() {
        return JOB_TITLE;
    }

    public ScheduledRouter getRouter() {
        return router;
    }

    /**
     * Returns whatever is stored for the organization, which may be null if no such property
     * exists.
     */
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_ALERTS_CLEANER_TASK_PROPERTY);
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_ALERTS_CLEANER_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    protected void doInternal(String organizationId) {
        log.info("AlertsCleanerJob.doInternal: {}", organizationId);
        // Runs before any deletion, so if this call throws, no alerts are removed for this
        // organization.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);
        Property alertLifeTimeProperty = propertyMapper.getByOrganizationIdAndName(organizationId, ALERTS_LIFETIME_PERIOD_PROPERTY);
        int alertLifeTime = LIFETIME_PERIOD_DEFAULT_VALUE;
        // A missing or blank value keeps the 90-day default. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, and the run ends for this organization
        // without deleting anything.
        if ((alertLifeTimeProperty != null) && StringUtils.isNotBlank(alertLifeTimeProperty.getValue())) {
            alertLifeTime = Integer.parseInt(alertLifeTimeProperty.getValue());
        }
        // The lifetime is subtracted from the current moment: 90 gives a bound exactly 90 days
        // back at the same time of day, and 0 gives the current moment itself.
        Date boundDate = DateUtils.addDays(new Date(), -1 * alertLifeTime);
        // The returned count is only logged.
        int countOfRemovedAlerts = alertService.removeAlertsOlderThan(boundDate, organizationId);
        log.info("{} alerts were removed by AlertsCleanerJob, organization: {}", countOfRemovedAlerts, organizationId);
    }
}
