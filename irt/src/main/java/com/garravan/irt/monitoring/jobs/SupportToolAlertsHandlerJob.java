/*
 * Runs a pass for one organization at a time that looks up and processes alerts for each
 * non-virtual support-tool agent of that organization. SupportToolAlertsHandlerRouter starts each
 * run through a Camel route that calls this bean's run method. The base job class calls back into
 * getEnableTaskProperty, getRouter and doInternal. The router reads the public cron constants
 * declared here, so the two classes must change together.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.Job;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.AlertProcessingService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SupportToolAlertsHandlerJob extends AbstractJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(SupportToolAlertsHandlerJob.class);
    private static final String JOB_TITLE = "SupportToolAlertsHandler";
    /**
     * Name of the per-organization property that getEnableTaskProperty reads and
     * getEnabledPropertyName reports.
     */
    public static final String ENABLE_TASK_PROPERTY = "enableSupportToolAlertsHandlerTask";
    public static final String CRON_EXPRESSION_PROPERTY = "supportToolAlertsHandlerTask";
    /**
     * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so this
     * fires at second 0 of every fifth minute, for example 10:00:00 and 10:05:00; the router also
     * returns this value from its getCronExpressionDefaultValue.
     */
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 */5 * ? * *";

    private final PropertyMapper propertyMapper;

    private final AgentMapper agentMapper;

    private final LicenseService licenseService;

    private final AlertProcessingService alertProcessingService;

    /**
     * At least two ScheduledRouter beans exist in this package, so the qualifier on the
     * constructor argument is needed to bind this job to its own router.
     */
    private final ScheduledRouter router;

    public SupportToolAlertsHandlerJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        AgentMapper agentMapper,
        LicenseService licenseService,
        AlertProcessingService alertProcessingService,
        @Qualifier("supportToolAlertsHandlerRouter") ScheduledRouter router
    ) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.agentMapper = agentMapper;
        this.licenseService = licenseService;
        this.alertProcessingService = alertProcessingService;
        this.router = router;
    }

    /**
     * Runs once after construction and injection, so resetScheduling can rely on every field set
     * in the constructor.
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
    protected ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_TASK_PROPERTY);
    }

    @Override
    protected void doInternal(String organizationId) {
        log.info("SupportToolAlertsHandlerJob.doInternal: {}", organizationId);
        // This call sits outside the per-agent try, so an exception thrown here ends the run for
        // this organization before any agent is searched.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);

        // Narrows the search to this organization's non-virtual agents on the platforms Platform
        // reports as available for the support tool.
        var agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setVirtual(false);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForSupportTool());
        var agents = agentMapper.searchByCriteria(agentSearchCriteria);
        for (Agent agent : agents) {
            // Each agent has its own try, so a failure while reading its additional data or while
            // processing its alerts is logged with its system id and organization, and the loop
            // moves on to the next agent.
            try {
                // Decentral adapter engine agents get no alert processing at all.
                if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                    continue;
                }
                alertProcessingService.lookupAndProcessAlertsForAllAgentConsumers(agent);
            } catch (Exception ex) {
                log.error(String.format(
                    "Error occurred while processing alerts for agent %s, organization: %s",
                    agent.getSystemId(),
                    organizationId
                ), ex);
            }
        }
    }

    @Override
    public String getJobTitle() {
        return JOB_TITLE;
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
}
