/*
 * Detects build version changes for one agent and turns them into an HTML notification. The entry
 * point fetches the agent's CPI configurations through a request context built for that agent. It
 * maps each non-blank build number to a new AgentVersionChangeInfo stamped with the given hour,
 * then compares each one against the latest stored record of the same type. Changed or first-seen
 * versions are inserted through the DAO in the same transaction. The resulting deltas, changed or
 * not, go to NotificationGenerator, and an empty string comes back when no delta is flagged as
 * changed.
 */
package com.garravan.irt.service.agenthistory.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.ConfigurationsClient;
import com.garravan.integration.cpi.entity.configuration.CpiConfigurations;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;
import com.garravan.irt.dao.daowrapper.AgentVersionChangeInfoDao;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BuildVersionsTrackingProcessor {

    private static final Logger log = LoggerFactory.getLogger(BuildVersionsTrackingProcessor.class);

    private final ConfigurationsClient configurationsClient;

    private final AgentVersionChangeInfoDao agentVersionChangeInfoDao;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Runs the fetch, compare and insert steps in one Spring transaction. If a later DAO call or
     * the notification step throws a runtime exception, inserts already made for earlier build
     * types roll back with it.
     */
    @Transactional
    public String createBuildVersionsNotificationMessagePerAgent(LocalDateTime currentHour, Agent agent, boolean batchMode) {
        log.debug("#createBuildVersionsNotificationMessagePerAgent: currentHour={}, agent={}", currentHour, agent);
        String agentSystemId = agent.getSystemId();
        // The configurations are fetched with a context built from this agent, so every version
        // read below belongs to it.
        RequestContext requestContext = requestContextCreationService.createRequestContextPreservingIntegrationSuiteUrl(agent);
        CpiConfigurations cpiConfigurations = configurationsClient.getConfigurations(requestContext);
        log.debug("fetched CPI configurations={}, agent={}", cpiConfigurations, agentSystemId);
        List<AgentVersionChangeInfo> agentVersionChangeInfos = mapCpiConfigurationsToAgentVersionChangeInfo(
            cpiConfigurations,
            agent.getId(),
            currentHour
        );
        List<AgentVersionChangeInfoDelta> agentVersionChangeInfoDeltas = generateVersionChangeInfoDeltas(agentVersionChangeInfos, agentSystemId, agent.getId(), batchMode);
        // One changed type is enough to produce a message, and the unchanged types still appear in
        // it alongside the changed ones.
        boolean hasDeltaChange = agentVersionChangeInfoDeltas.stream().anyMatch(AgentVersionChangeInfoDelta::isVersionChanged);
        if (!hasDeltaChange) {
            log.debug("no changes detected agent={}", agentSystemId);
            // Returns an empty string rather than null when every delta is unchanged. In that case
            // no row was inserted either, because inserts happen only for changed deltas.
            return "";
        }
        log.debug("generating notification message for agent={}", agentSystemId);
        return NotificationGenerator.generateNotification(agentVersionChangeInfoDeltas, currentHour, agent);
    }

    /**
     * Builds one delta per fetched version, in input order, and inserts each changed version as it
     * goes, so the comparison and the insert for a type happen back to back.
     */
    private List<AgentVersionChangeInfoDelta> generateVersionChangeInfoDeltas(
        List<AgentVersionChangeInfo> agentVersionChangeInfos,
        String agentSystemId,
        String agentId,
        boolean batchMode
    ) {
        List<AgentVersionChangeInfoDelta> existingToNewAgentVersionChangeInfos = new ArrayList<>();
        for (AgentVersionChangeInfo agentVersionChangeInfoNew : agentVersionChangeInfos) {
            // Looks up the stored record for the same build type and agent. batchMode is passed
            // unchanged to both DAO calls.
            AgentVersionChangeInfo agentVersionChangeInfoExisting = agentVersionChangeInfoDao.selectLatestByBuildVersionTypeAndAgentId(
                agentVersionChangeInfoNew.getBuildVersionType(),
                agentId,
                batchMode
            );
            log.debug("fetched existing agentVersionChangeInfo={}, agent={}", agentVersionChangeInfoExisting, agentSystemId);
            // A null existing record counts as a change, so the first time a type is seen it is
            // inserted and marked [NEW]. Otherwise String.equals compares exactly: stored 1.2
            // against fetched 1.3 gives true, 1.3 against 1.3 gives false, and any difference in
            // case or whitespace also counts as a change.
            boolean versionChangeDetected = agentVersionChangeInfoExisting == null
                || !agentVersionChangeInfoExisting.getVersion().equals(agentVersionChangeInfoNew.getVersion());
            // Unchanged deltas are kept too, so the notification can list each current version
            // with the time it was last detected.
            existingToNewAgentVersionChangeInfos.add(new AgentVersionChangeInfoDelta(
                agentVersionChangeInfoExisting,
                agentVersionChangeInfoNew,
                versionChangeDetected
            ));
            if (versionChangeDetected) {
                agentVersionChangeInfoDao.insert(agentVersionChangeInfoNew, batchMode);
                log.debug("inserted new agentVersionChangeInfoNew={}", agentVersionChangeInfoNew);
            } else {
                log.debug("build version is still the same, agentVersionChangeInfoExisting={}", agentVersionChangeInfoNew);
            }
        }
        return existingToNewAgentVersionChangeInfos;
    }

    /**
     * Checks five build numbers in a fixed order, and that order becomes the line order of the
     * notification. A null, empty or whitespace-only value is skipped entirely, so that type gets
     * no delta, no insert and no line.
     */
    private List<AgentVersionChangeInfo> mapCpiConfigurationsToAgentVersionChangeInfo(CpiConfigurations cpiConfigurations, String agentId, LocalDateTime detectedAt) {
        List<AgentVersionChangeInfo> agentVersionChangeInfos = new ArrayList<>();

        if (!StringUtils.isBlank(cpiConfigurations.getTenantBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(
                BuildVersionType.GLOBAL_BUILD_NUMBER,
                cpiConfigurations.getTenantBuildNumber(),
                agentId,
                detectedAt
            ));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getCloudIntegrationBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(
                BuildVersionType.CLOUD_INTEGRATION_BUILD_NUMBER,
                cpiConfigurations.getCloudIntegrationBuildNumber(),
                agentId,
                detectedAt
            ));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getCloudIntegrationRunTimeBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(
                BuildVersionType.CLOUD_INTEGRATION_RUNTIME_BUILD_NUMBER,
                cpiConfigurations.getCloudIntegrationRunTimeBuildNumber(),
                agentId,
                detectedAt
            ));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getIntegrationAdvisorBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(
                BuildVersionType.INTEGRATION_ADVISOR_BUILD_NUMBER,
                cpiConfigurations.getIntegrationAdvisorBuildNumber(),
                agentId,
                detectedAt
            ));
        }
        if (!StringUtils.isBlank(cpiConfigurations.getApiManagementBuildNumber())) {
            agentVersionChangeInfos.add(createAgentVersionChangeInfo(
                BuildVersionType.API_MANAGEMENT_BUILD_NUMBER,
                cpiConfigurations.getApiManagementBuildNumber(),
                agentId,
                detectedAt
            ));
        }

        return agentVersionChangeInfos;
    }

    /**
     * All records built in one run share the same detectedAt, which is the hour passed to the
     * entry point rather than the current clock.
     */
    private AgentVersionChangeInfo createAgentVersionChangeInfo(BuildVersionType buildVersionType,
                                                                String version,
                                                                String agentId,
                                                                LocalDateTime detectedAt) {
        AgentVersionChangeInfo agentVersionChangeInfo = new AgentVersionChangeInfo();
        agentVersionChangeInfo.setBuildVersionType(buildVersionType);
        agentVersionChangeInfo.setVersion(version);
        agentVersionChangeInfo.setAgentId(agentId);
        agentVersionChangeInfo.setDetectedAt(detectedAt);
        return agentVersionChangeInfo;
    }

    public BuildVersionsTrackingProcessor(
        final ConfigurationsClient configurationsClient,
        final AgentVersionChangeInfoDao agentVersionChangeInfoDao,
        final RequestContextCreationService requestContextCreationService
    ) {
        this.configurationsClient = configurationsClient;
        this.agentVersionChangeInfoDao = agentVersionChangeInfoDao;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Pairs the previously stored record, which is null on first sighting, with the freshly built
     * one and a flag telling whether the version differs. NotificationGenerator reads all three to
     * render each line.
     */
    public static class AgentVersionChangeInfoDelta {
        private final AgentVersionChangeInfo existingState;
        private final AgentVersionChangeInfo newState;
        private boolean isVersionChanged;

        public AgentVersionChangeInfoDelta(AgentVersionChangeInfo existingState, AgentVersionChangeInfo newState, boolean isVersionChanged) {
            this.existingState = existingState;
            this.newState = newState;
            this.isVersionChanged = isVersionChanged;
        }

        public AgentVersionChangeInfo getExistingState() {
            return existingState;
        }

        public AgentVersionChangeInfo getNewState() {
            return newState;
        }

        public boolean isVersionChanged() {
            return isVersionChanged;
        }

        /**
         * The flag is the only mutable part of a delta; the two records are fixed at construction.
         */
        public void setVersionChanged(final boolean versionChanged) {
            isVersionChanged = versionChanged;
        }
    }
}
