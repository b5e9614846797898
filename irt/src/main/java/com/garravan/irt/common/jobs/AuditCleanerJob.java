/*
 * Scheduled job that deletes an organization's audit entries by age, with a separate lifetime for
 * each event level. It plugs into AbstractJob the same way as the alerts cleaner, but its enable
 * property is never read from storage. Each run cleans TRACE, INFO, WARNING and ERROR entries in
 * that order. Each level gets its own cutoff, taken from a stored property or from a default.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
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
public class AuditCleanerJob extends AbstractJob implements Job {

    private static final String JOB_TITLE = "AuditCleaner";

    /**
     * The lifetime names are read in getBoundDate; the cron and enable names are passed to
     * AbstractJob through the getters below.
     */
    public static String ENABLE_AUDIT_CLEANER_TASK_PROPERTY = "enableAuditCleanerTask";
    public static String CRON_EXPRESSION_PROPERTY = "auditCleaningCron";
    public static String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 15 * * *"; // every day in 15:00

    public static String AUDIT_TRACE_LIFETIME_PERIOD_PROPERTY = "auditTraceLifeTimePeriod";
    public static String AUDIT_INFO_LIFETIME_PERIOD_PROPERTY = "auditInfoLifeTimePeriod";
    public static String AUDIT_WARNING_LIFETIME_PERIOD_PROPERTY = "auditWarningLifeTimePeriod";
    public static String AUDIT_ERROR_LIFETIME_PERIOD_PROPERTY = "auditErrorLifeTimePeriod";

    /**
     * Defaults in days, which grow with severity; each is used when its level's property is
     * missing or blank.
     */
    public static int AUDIT_TRACE_LIFETIME_PERIOD_DEFAULT_VALUE = 7; // 1 week
    public static int AUDIT_INFO_LIFETIME_PERIOD_DEFAULT_VALUE = 90; // 3 months
    public static int AUDIT_WARNING_LIFETIME_PERIOD_DEFAULT_VALUE = 180; // 6 months
    public static int AUDIT_ERROR_LIFETIME_PERIOD_DEFAULT_VALUE = 365; // 12 months

    private final PropertyMapper propertyMapper;
    private final AuditService auditService;
    private final ScheduledRouter router;

    public AuditCleanerJob(OrganizationDao organizationDao,
                           PropertyMapper propertyMapper,
                           AuditService auditService,
                           @Qualifier("auditCleanerRouter") ScheduledRouter router) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.auditService = auditService;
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
     * Ignores any stored value and returns a new Property with value true for every organization.
     */
    protected Property getEnableTaskProperty(String organizationId) {
        return new Property(organizationId, ENABLE_AUDIT_CLEANER_TASK_PROPERTY, "true");
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_AUDIT_CLEANER_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    /**
     * The four levels are cleaned one after another. If one of them throws, for example on a
     * non-numeric lifetime, the later levels are not cleaned in this run.
     */
    protected void doInternal(String organizationId) {
        log.info("AuditCleanerJob.doInternal: {}", organizationId);
        cleanAuditEntries(AUDIT_TRACE_LIFETIME_PERIOD_PROPERTY, AUDIT_TRACE_LIFETIME_PERIOD_DEFAULT_VALUE, EventLevel.TRACE, organizationId);
        cleanAuditEntries(AUDIT_INFO_LIFETIME_PERIOD_PROPERTY, AUDIT_INFO_LIFETIME_PERIOD_DEFAULT_VALUE, EventLevel.INFO, organizationId);
        cleanAuditEntries(AUDIT_WARNING_LIFETIME_PERIOD_PROPERTY, AUDIT_WARNING_LIFETIME_PERIOD_DEFAULT_VALUE, EventLevel.WARNING, organizationId);
        cleanAuditEntries(AUDIT_ERROR_LIFETIME_PERIOD_PROPERTY, AUDIT_ERROR_LIFETIME_PERIOD_DEFAULT_VALUE, EventLevel.ERROR, organizationId);
    }

    /**
     * Each call reads its own property and deletes only entries of the given level, so one level's
     * lifetime never affects another's.
     */
    private void cleanAuditEntries(String propertyName, Integer defaultValue, EventLevel eventLevel, String organizationId) {
        Date boundDate = getBoundDate(propertyName, defaultValue, organizationId);
        log.info("clean {} entries older than {}", eventLevel, boundDate);
        int countOfDeletedEntries = auditService.deleteByDateAndEventLevel(boundDate, eventLevel, organizationId);
        log.info("{} audit entries of {} level were removed for organization: {}", countOfDeletedEntries, eventLevel, organizationId);
    }

    private Date getBoundDate(String propertyName, Integer defaultValue, String organizationId) {
        // With no auditWarningLifeTimePeriod stored, 180 is used and the bound is 180 days before
        // now. A stored 30 for the error level overrides 365. A non-numeric value throws
        // NumberFormatException.
        Property lifeTimeProperty = propertyMapper.getByOrganizationIdAndName(organizationId, propertyName);
        int lifeTimeValue = defaultValue;
        if ((lifeTimeProperty != null) && StringUtils.isNotBlank(lifeTimeProperty.getValue())) {
            lifeTimeValue = Integer.parseInt(lifeTimeProperty.getValue());
        }
        // Multiplying by -1 turns the lifetime into a step back in time; a stored negative value
        // would therefore place the bound in the future.
        return DateUtils.addDays(new Date(), -1 * lifeTimeValue);
    }

}
