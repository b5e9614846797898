/*
 * Scheduled job that calls the monitored message service's cleaning routine for the organization
 * id it is run with. It plugs into AbstractJob by supplying its title, logger and router, plus the
 * names and default values of its enable and cron properties. It reads the enable flag for each
 * organization through PropertyDao. Scheduling is reset once, after Spring has injected its
 * dependencies, and the router it holds starts its run method through Camel.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.Job;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.monitoring.service.MonitoredMessageService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring gives this bean the default name monitoredMessagesCleanerJob, which is the name the
 * router's bean step looks up, so renaming the class breaks that link.
 */
@Component
public class MonitoredMessagesCleanerJob extends AbstractJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(MonitoredMessagesCleanerJob.class);

    private static final String JOB_TITLE = "MonitoredMessagesCleaner";

    public static String ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY = "enableMonitoredMessagesCleanerTask";

    public static String CRON_EXPRESSION_PROPERTY = "monitoredMessagesCleanerCronExpression";

    /**
     * This is the fallback cron expression. The router returns this same constant from its own
     * getCronExpressionDefaultValue, so the job and the router always agree on the default.
     */
    public static String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 0 * * *";
    
    private final PropertyDao propertyDao;

    private final MonitoredMessageService monitoredMessageService;
    
    /**
     * The qualifier selects the router bean named monitoredMessagesCleanerRouter, which is the
     * MonitoredMessagesCleanerRouter component below.
     */
    private final ScheduledRouter router;

    public MonitoredMessagesCleanerJob(OrganizationDao organizationDao,
                                       PropertyDao propertyDao,
                                       MonitoredMessageService monitoredMessageService,
                                       @Qualifier("monitoredMessagesCleanerRouter") ScheduledRouter router) {
        super(organizationDao);
        this.propertyDao = propertyDao;
        this.monitoredMessageService = monitoredMessageService;
        this.router = router;
    }

    /**
     * resetScheduling is inherited. It runs here because a PostConstruct method is called only
     * after the constructor has set the router and the DAOs it may need.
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
    public ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        // Looks up the enable flag by organization id and by the same property name that
        // getEnabledPropertyName reports.
        return propertyDao.getByOrganizationIdAndName(organizationId, ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY, false);
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    /**
     * Does the work for one organization: it logs the id and passes it unchanged to
     * cleanMonitoredMessages.
     */
    @Override
    protected void doInternal(String organizationId) {
        log.info("MonitoredMessagesCleanerJob.doInternal: {}", organizationId);
        monitoredMessageService.cleanMonitoredMessages(organizationId);
    }

}
