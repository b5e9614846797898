/*
 * Keeps CPI integration flows at TRACE log level on each CPI agent of an organization that opted
 * in, for as long as a recording or test on that agent still awaits messages. It loads the
 * opted-in agents, the started recording requests that have not yet received all inbound messages,
 * and the unfinished test runs, grouping the last two by agent id. Each agent gets a left-bound
 * date from its timeout, and the two private helpers keep only items newer than that date and
 * resolve them to CpiIntegrationObjectData. The technical names of the union are sent to the CPI
 * client with a request context for that agent, and a failure on one agent is logged without
 * stopping the others.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CpiIflowStatusUpdateService {

    private static final Logger log = LoggerFactory.getLogger(CpiIflowStatusUpdateService.class);

    private final AgentDao agentDao;
    private final RecordingRequestDao recordingRequestDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Camel binds organizationId from the message header of that name, and every query below is
     * scoped to it; the method returns nothing, and its effect is the calls made to the CPI
     * client.
     */
    public void updateStatusesToTraceLevel(@Header("organizationId") String organizationId) {
        log.debug("#updateStatusesToTraceLevel(String organizationId): {}", organizationId);
        boolean batchMode = false;
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

        List<Agent> cpiAgents = agentDao.searchByCriteria(agentSearchCriteria, false);
        // Drops, in place, every agent that has not enabled keeping iflows in trace mode or whose
        // timeout is null or not positive, so the timeout arithmetic further down never meets a
        // null or zero window.
        CollectionUtils.filter(cpiAgents, agent -> agent.getDeserializedAdditionalData().isKeepIflowInTraceModeForActiveRecordingAndTesting()
            && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() != null
            && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() > 0);

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));
        // Keeps started recordings that expect at least one message and have received fewer
        // inbound messages than expected, for example 3 of 5, then groups them by agent id; a
        // recording with a message count of 0, or with 5 of 5 received, is left out.
        Map<String, List<RecordingRequest>> agentIdToRecordingRequestsMap = Utils.buildIdToObjectsMapFromList(
            ListUtils.select(
                recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false),
                recordingRequest -> recordingRequest.getMessageCount() > 0 && recordingRequest.getReceivedInboundCount() < recordingRequest.getMessageCount()),
            RecordingRequest::getAgentId
        );

        // Starts at now and moves back to the earliest left bound of all agents, so a single test
        // run query with this start date covers every agent's window; the per-agent cut is applied
        // later in the helper.
        Date minimumLeftBoundDate = new Date();
        Map<Agent, Date> agentToLeftBoundDateMap = new HashMap<>();
        for (Agent agent : cpiAgents) {
            // The timeout is read as hours: a timeout of 2 gives 2 * 60 * 60 * 1000 = 7,200,000
            // ms, so the left bound is two hours before now.
            Date leftBoundDate = new Date(System.currentTimeMillis() - agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() * 60 * 60 * 1000);
            if (leftBoundDate.before(minimumLeftBoundDate)) {
                minimumLeftBoundDate = leftBoundDate;
            }
            agentToLeftBoundDateMap.put(agent, leftBoundDate);
        }

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setStatus(ResultStatus.UNFINISHED.name());
        testRunSearchCriteria.setStartDate(minimumLeftBoundDate);
        testRunSearchCriteria.setEndDate(new Date());
        // Unfinished test runs in the date range are grouped by the agent of their test system,
        // which is then matched against each CPI agent id in the loop.
        Map<String, List<TestRun>> testAgentIdToTestRunsMap = Utils.buildIdToObjectsMapFromList(testRunDao.searchByCriteria(testRunSearchCriteria, false), TestRun::getTestSystemAgentId);

        Set<CpiIntegrationObjectData> cpiIntegrationObjectDataSet = new HashSet<>();
        for (Map.Entry<Agent, Date> agentToLeftBoundDate : agentToLeftBoundDateMap.entrySet()) {
            try {
                // The set is rebuilt for each agent, so iflows found for one agent are never sent
                // to another; recording and test run results are merged into it.
                cpiIntegrationObjectDataSet = new HashSet<>(getIFlowsForUpdatingLogLevelFromRecordingRequests(
                    organizationId,
                    agentIdToRecordingRequestsMap.getOrDefault(agentToLeftBoundDate.getKey().getId(), new ArrayList<>()),
                    agentToLeftBoundDate.getValue(),
                    false
                ));
                cpiIntegrationObjectDataSet.addAll(
                    getIFlowsForUpdatingLogLevelFromTestRuns(
                    organizationId,
                    testAgentIdToTestRunsMap.getOrDefault(agentToLeftBoundDate.getKey().getId(), new ArrayList<>()),
                    agentToLeftBoundDate.getValue(),
                    false
                ));
                // One call per agent, carrying the technical names collected for it and a request
                // context built from that agent.
                cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                    requestContextCreationService.createRequestContext(agentToLeftBoundDate.getKey()),
                    Utils.getValuesList(cpiIntegrationObjectDataSet, CpiIntegrationObjectData::getTechnicalName)
                );
            } catch (Exception ex) {
                // Logging instead of rethrowing lets the remaining agents still be processed after
                // one agent fails.
                log.error(String.format("Error occurred while updating log level to TRACE mode on agent %s for iflows [%s]: %s", agentToLeftBoundDate.getKey().getSystemId(), Utils.getValuesList(cpiIntegrationObjectDataSet, CpiIntegrationObjectData::getTechnicalName), ex.getMessage()), ex);
            }
        }
    }

    /**
     * Removes from the passed list, in place, each request not created strictly after the left
     * bound. It then loads the integration objects whose ids are the remaining requests' agent
     * object ids, with object data initialized, and casts that data to CpiIntegrationObjectData.
     * If no requests remain, it returns a new empty list without a query.
     */
    private List<CpiIntegrationObjectData> getIFlowsForUpdatingLogLevelFromRecordingRequests(String organizationId,
                                                                                            List<RecordingRequest> recordingRequests,
                                                                                            Date leftBoundDate,
                                                                                            boolean batchMode) {
        CollectionUtils.filter(recordingRequests, recordingRequest -> leftBoundDate.before(recordingRequest.getCreationDate()));
        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(recordingRequests, RecordingRequest::getAgentObjectId));
            return Utils.getValuesList(
                integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode),
                integrationObject -> (CpiIntegrationObjectData) integrationObject.getObjectData()
            );
        }
        return new ArrayList<>();
    }

    /**
     * Keeps test runs started strictly after the left bound and, with one count query per run,
     * counts each run's message runs still in NOT_SENT status; a run with a positive count adds
     * its test object id. The ids go into a set, so two runs of the same test object yield one id.
     * Those objects are loaded and their data cast to CpiIntegrationObjectData; with no ids, an
     * empty list is returned without a query.
     */
    private List<CpiIntegrationObjectData> getIFlowsForUpdatingLogLevelFromTestRuns(String organizationId,
                                                                                    List<TestRun> testRuns,
                                                                                    Date leftBoundDate,
                                                                                    boolean batchMode) {
        CollectionUtils.filter(testRuns, testRun -> leftBoundDate.before(testRun.getRunDate()));
        Set<String> cpiIntegrationObjectIds = new HashSet<>();
        testRuns.forEach(testRun -> {
            MessageRunFilter messageRunFilter = new MessageRunFilter(organizationId);
            messageRunFilter.setTestRunId(testRun.getId());
            messageRunFilter.setRunStatus(RunStatus.NOT_SENT.name());
            if (messageRunDao.getCountOfMessageRunsByFilter(messageRunFilter, batchMode) > 0) {
                cpiIntegrationObjectIds.add(testRun.getTestObjectId());
            }
        });

        if (CollectionUtils.isNotEmpty(cpiIntegrationObjectIds)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(cpiIntegrationObjectIds));
            return Utils.getValuesList(
                integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode),
                integrationObject -> (CpiIntegrationObjectData) integrationObject.getObjectData()
            );
        }
        return new ArrayList<>();
    }

    public CpiIflowStatusUpdateService(
            final AgentDao agentDao,
            final RecordingRequestDao recordingRequestDao,
            final IntegrationObjectDao integrationObjectDao,
            final TestRunDao testRunDao,
            final MessageRunDao messageRunDao,
            final RequestContextCreationService requestContextCreationService,
            final CpiIntegrationFlowClient cpiIntegrationFlowClient
    ) {
        this.agentDao = agentDao;
        this.recordingRequestDao = recordingRequestDao;
        this.integrationObjectDao = integrationObjectDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
    }
}
