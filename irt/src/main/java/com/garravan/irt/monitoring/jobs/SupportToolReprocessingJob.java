/*
 * Runs a pass for one organization at a time that resubmits stored reprocess requests through the
 * support-tool service matching each agent's platform. All of the organization's reprocess records
 * are loaded once. Each non-virtual support-tool agent that is not a decentral adapter engine then
 * collects the records whose additional data names its id. PRO agents go to ProSupportToolService
 * and every other agent goes to CpiSupportToolService. SupportToolReprocessingRouter starts each
 * run and reads the public cron constants declared here.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.Job;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.CpiSupportToolService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.ProSupportToolService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SupportToolReprocessingJob extends AbstractJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(SupportToolReprocessingJob.class);
    private static final String JOB_TITLE = "SupportToolReprocessing";
    public static final String ENABLE_TASK_PROPERTY = "enableSupportToolReprocessingTask";
    public static final String CRON_EXPRESSION_PROPERTY = "supportToolReprocessingTask";
    /**
     * Quartz cron firing at second 0 of every tenth minute, for example 10:00:00, 10:10:00 and
     * 10:20:00; SupportToolReprocessingRouter returns this same value as its default.
     */
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 */10 * ? * *";

    private final PropertyMapper propertyMapper;

    private final AgentMapper agentMapper;

    private final ReprocessMapper reprocessMapper;

    private final ProSupportToolService proSupportToolService;

    private final CpiSupportToolService cpiSupportToolService;

    private final LicenseService licenseService;

    /**
     * The constructor qualifier binds this job to its own router, because more than one
     * ScheduledRouter bean exists in this package.
     */
    private final ScheduledRouter router;

    public SupportToolReprocessingJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        AgentMapper agentMapper,
        ReprocessMapper reprocessMapper,
        ProSupportToolService proSupportToolService,
        CpiSupportToolService cpiSupportToolService,
        LicenseService licenseService,
        @Qualifier("supportToolReprocessingRouter") ScheduledRouter router
    ) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.agentMapper = agentMapper;
        this.reprocessMapper = reprocessMapper;
        this.proSupportToolService = proSupportToolService;
        this.cpiSupportToolService = cpiSupportToolService;
        this.licenseService = licenseService;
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
        log.info("SupportToolReprocessingJob.doInternal: {}", organizationId);
        // Nothing in this method catches an exception from this call, so such an exception ends
        // the run before any reprocess record is loaded.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);

        // Loaded once per run and filtered per agent in memory, so with A agents and R records the
        // matching costs A times R comparisons.
        var allReprocesses = reprocessMapper.selectByOrganizationId(organizationId);

        var agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setVirtual(false);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForSupportTool());

        var agents = agentMapper.searchByCriteria(agentSearchCriteria);
        for (Agent agent : agents) {
            // This check is outside any try, so an exception from it stops the loop and skips
            // every remaining agent of the organization.
            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                continue;
            }

            List<Reprocess> foundReprocesses = findReprocessObjectsForAgent(agent, allReprocesses);

            // Platform.PRO is the receiver of equals, so an agent with a null platform does not
            // throw and falls into the CPI branch.
            if (Platform.PRO.equals(agent.getPlatform())) {
                for (Reprocess foundReprocess : foundReprocesses) {
                    // Each reprocess record has its own try, so one failed resubmission is logged
                    // with the record's id and the remaining records are still attempted.
                    try {
                        proSupportToolService.reprocessMessage(agent, foundReprocess);
                    } catch (Exception e) {
                        log.error(String.format("Error occurred while reprocessing PRO reprocess %s", foundReprocess.getId()), e);
                    }
                }
            } else {
                for (Reprocess foundReprocess : foundReprocesses) {
                    try {
                        cpiSupportToolService.reprocessMessage(agent, foundReprocess);
                    } catch (Exception e) {
                        log.error(String.format("Error occurred while reprocessing CPI reprocess %s", foundReprocess.getId()), e);
                    }
                }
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

    /**
     * Returns a new list of the records whose additional data carries this agent's id, kept in
     * their original order, or an empty list when none match. For agent id a1 and records naming
     * a1, a2, a1, it returns the first and third. A record with a null agent id never matches, but
     * an agent whose own id is null makes equals throw.
     */
    private List<Reprocess> findReprocessObjectsForAgent(Agent agent, List<Reprocess> reprocesses) {
        List<Reprocess> foundReprocesses = new ArrayList<>();
        for (Reprocess reprocess : reprocesses) {
            if (agent.getId().equals(reprocess.getDeserializedAdditionalData().getAgentId())) {
                foundReprocesses.add(reprocess);
            }
        }
        return foundReprocesses;
    }
}
