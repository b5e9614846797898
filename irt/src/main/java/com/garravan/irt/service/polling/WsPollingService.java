/*
 * Coordinates web-service polling of recorded messages and test results across a Hazelcast cluster
 * by building a three-level request tree: one global request, one request per agent, and one per
 * integration object, each holding recording-request and test-run entries. Polling is started by a
 * user check, by per-agent Camel cron routes set up at startup and in updateWsPollingRoute, or by
 * the automatic flow that counts sent test messages and waits for CPI message processing logs to
 * finish. createAndRegisterGlobalPollingRequest claims each integration object in a cluster map so
 * that two global requests cannot poll the same object at once, and it stores the tree in the
 * integration-object cache and the "globalPollingRequests" map. pollingForIntegrationObjects then
 * hands one object to the CPI or PRO polling service and releases its claim. The aggregate, merge
 * and summarize methods roll finished flags back up the tree, and a cancel status set on a stored
 * entry is kept through that roll-up.
 */
package com.garravan.irt.service.polling;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.testing.SplitTestRunIdsResult;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AdviceEntity;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.AutomaticMessagePollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.PollingProcessRegistrationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.dto.prodcomponent.CheckMessagesRequest;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.polling.cpi.dto.DelayedPollingEntity;
import com.garravan.irt.service.polling.cpi.dto.MplStatusCheckResult;
import com.garravan.irt.service.polling.pi.ProWsPollingService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Extends WsPollingCommonService, which supplies the recordingRequestDao, messageDao,
 * integrationObjectPollingCache and hazelcastInstance fields used here, as well as updateStatuses,
 * finishRecordingRequestIfNecessary and updateGlobalPollingRequestsMap. The cluster maps named in
 * string literals below are shared by every member: the two claim maps hold integration object id
 * to owning global request id, "globalPollingRequests" holds the request trees,
 * "automaticMessagePollingRequests" holds sent-message counters, and "delayedPollingEntities"
 * holds test runs whose processing logs were not yet finished.
 */
@Service
public class WsPollingService extends WsPollingCommonService {

    private static final Logger log = LoggerFactory.getLogger(WsPollingService.class);

    private final OrganizationDao organizationDao;
    private final AgentMapper agentMapper;
    private final TestRunMapper testRunMapper;
    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final AgentDao agentDao;
    /**
     * PRO-platform poller; pollingForIntegrationObjects passes it either the object's own agent or
     * an agent chosen from the sender channel's adapter engine.
     */
    private final ProWsPollingService proWsPollingService;
    /**
     * CPI-platform poller; pollingForIntegrationObjects always passes it the integration object's
     * own agent.
     */
    private final CpiWsPollingService cpiWsPollingService;
    private final IntegrationObjectService integrationObjectService;
    private final AgentService agentService;
    private final RecordingRequestService recordingRequestService;
    /**
     * Used only by checkMessageProcessingLogsStatus to fetch CPI message processing logs by
     * correlation id.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final PropertyMapper propertyMapper;
    /**
     * Builds the per-agent RequestContext that the processing-log client needs; one context is
     * created for each agent group in checkMessageProcessingLogsStatus.
     */
    private final RequestContextCreationService requestContextCreationService;


    /**
     * Per-agent scheduler routes are added to and removed from this context at runtime, so the
     * route ids built in cancelScheduling and createWsPollingScheduledRouter must match exactly.
     */
    private final CamelContext camelContext;

    /**
     * Hazelcast-backed idempotent repository used by each scheduler route, so a jobRunId seen by
     * one cluster member is treated as a duplicate on all the others.
     */
    private final HazelcastIdempotentRepository repository;

    /**
     * The DAOs, mapper, cache and Hazelcast instance handed to super are kept by the parent and
     * used here through inherited fields; only the remaining dependencies are stored in this
     * class.
     */
    public WsPollingService(OrganizationDao organizationDao,
                            RecordingRequestDao recordingRequestDao,
                            MessageDao messageDao,
                            TestRunResultDao testRunResultDao,
                            TestRunDao testRunDao,
                            MessageRunDao messageRunDao, AgentDao agentDao,
                            AgentMapper agentMapper,
                            TestRunMapper testRunMapper,
                            ProWsPollingService proWsPollingService,
                            CpiWsPollingService cpiWsPollingService,
                            IntegrationObjectService integrationObjectService,
                            MessageMapper messageMapper,
                            AgentService agentService,
                            RecordingRequestService recordingRequestService,
                            MessageProcessingLogClient messageProcessingLogClient,
                            PropertyMapper propertyMapper,
                            IntegrationObjectPollingCache integrationObjectPollingCache,
                            CamelContext camelContext,
                            HazelcastInstance hazelcastInstance,
                            RequestContextCreationService requestContextCreationService,
                            @Qualifier("wsPollingIdempotentRepository") HazelcastIdempotentRepository repository) {
        super(messageMapper, recordingRequestDao, messageDao, integrationObjectPollingCache, hazelcastInstance);
        this.organizationDao = organizationDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.agentDao = agentDao;
        this.agentMapper = agentMapper;
        this.testRunMapper = testRunMapper;
        this.proWsPollingService = proWsPollingService;
        this.cpiWsPollingService = cpiWsPollingService;
        this.integrationObjectService = integrationObjectService;
        this.agentService = agentService;
        this.recordingRequestService = recordingRequestService;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.propertyMapper = propertyMapper;
        this.camelContext = camelContext;
        this.requestContextCreationService = requestContextCreationService;
        this.repository = repository;
    }

    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForWsPolling());
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    try {
                        // Agents flagged as a decentral adapter engine get no route of their own;
                        // pollingForIntegrationObjects reaches them through the main agent's
                        // objects instead.
                        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                            continue;
                        }
                        // updateWsPollingRoute can throw when cancelScheduling fails; that is
                        // caught just below and only logged.
                        updateWsPollingRoute(agent);
                    } catch (Exception e) {
                        log.error("Cannot initialize Ws Polling Route for agent {}", agent.getId(), e);
                    }
                }
            } catch (Exception e) {
                log.error("Cannot initialize Ws Polling Route for organization {}", organizationId, e);
            }
        }
    }

    /**
     * Builds the full request tree for the given recording requests and regression test runs and,
     * unless every object turns out to need no polling, registers it in the cache and the global
     * map. Objects are grouped by agent, and each one is checked against the two claim maps so
     * that an object already claimed by another global request is skipped and that request's id is
     * recorded as covering this one. When nothing is left to poll, the request's
     * SkippedGlobalPollingRequestsRegistrationStrategy decides whether to register the skipped
     * tree, drop it, or throw PollingProcessRegistrationException.
     */
    public GlobalPollingRequest createAndRegisterGlobalPollingRequest(CheckMessagesRequest request,
                                                                      String organizationId,
                                                                      String username) {

        // Shared by initRecordingRequests and initTestRuns and keyed by integration object id, so
        // an object used by both a recording request and a test run gets a single polling request.
        Map<String, IntegrationObject> integrationObjectMap = new HashMap<>();

        // Integration object id to the recording requests recorded on it; the recording skip
        // helper reads its entity list from here.
        Map<String, List<RecordingRequest>> agentObjectIdToRecordingRequests = new HashMap<>();
        if (CollectionUtils.isNotEmpty(request.getRecordingRequestIds())) {
            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setRecordingRequestIds(request.getRecordingRequestIds());
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);
            // Attaches integration objects and received inbound counts to the recording requests;
            // the skip helper compares those counts with getMessageCount to decide whether a
            // recording is already complete.
            initRecordingRequests(recordingRequests, integrationObjectMap, organizationId);
            agentObjectIdToRecordingRequests.putAll(Utils.buildMultiValueMapFromList(recordingRequests, RecordingRequest::getAgentObjectId, RecordingRequest::getSelf));
        }

        Map<String, List<TestRun>> testObjectIdToTestRuns = new HashMap<>();
        // Test runs are loaded when either direct test run ids or testing-template run ids are
        // given; each id list is sent only when it is non-empty and is left null otherwise.
        if (CollectionUtils.isNotEmpty(request.getTestRunIds()) || CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestRunIds(CollectionUtils.isNotEmpty(request.getTestRunIds()) ? request.getTestRunIds() : null);
            testRunSearchCriteria.setTestingTemplateRunIds(CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds()) ? request.getTestingTemplateRunIds() : null);
            // Only REGRESSION runs are loaded here, so ids of other case types passed in the
            // request produce no polling entries.
            testRunSearchCriteria.setTestCaseType(TestCaseType.REGRESSION);
            List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
            initTestRuns(testRuns, integrationObjectMap, organizationId);
            testObjectIdToTestRuns = Utils.buildMultiValueMapFromList(testRuns, TestRun::getTestObjectId, TestRun::getSelf);
        }

        // The agent search below is limited to the agents of the loaded objects and to WS-polling
        // platforms. Objects whose agent is on another platform get no polling request at all, and
        // their claim maps are never touched.
        Map<String, List<IntegrationObject>> agentIdToIntegrationObjects = Utils.buildMultiValueMapFromList(new ArrayList<>(integrationObjectMap.values()), IntegrationObject::getAgentId, IntegrationObject::getSelf);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIdToIntegrationObjects.keySet()));
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForWsPolling());
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        // Claim maps: each maps an integration object id to the id of the global request currently
        // polling it, one for recording requests and one for test runs, so the same object can be
        // claimed independently for each kind.
        IMap<String, String> integrationObjectPollingRequestWithRecordingsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithRecordingsMap");
        IMap<String, String> integrationObjectPollingRequestWithTestRunsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithTestRunsMap");

        // Created with a random UUID; that id is copied into every agent, object and entity
        // request as its owner and is what the claim maps store.
        GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest(UUID.randomUUID().toString(), organizationId, username);
        globalPollingRequest.setIgnoreMessagesCache(request.isIgnoreMessagesCache());

        List<IntegrationObjectPollingRequest> preparedIntegrationObjectPollingRequests = new ArrayList<>();

        // Stays true only if every agent of this request is skipped, i.e. not a single recording
        // request or test run needs polling.
        boolean skipPolling = true;

        for (Agent agent : agents) {
            AgentPollingRequest agentPollingRequest = new AgentPollingRequest(globalPollingRequest.getPollingRequestId(), agent);

            // The new-strategy flag is read only from PRO agents and is then copied to each of the
            // agent's object requests below.
            if (agent.getPlatform().equals(Platform.PRO)) {
                agentPollingRequest.setUseNewPollingStrategyForProRegressionTestRuns(agent.getDeserializedAdditionalData().isUseNewPollingStrategyForProRegressionTestRuns());
            }

            agentPollingRequest.setIgnoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache());
            globalPollingRequest.getAgentPollingRequests().add(agentPollingRequest);

            // Stays true only if every object of this agent is skipped.
            boolean skipCurrentAgentPolling = true;
            // The agent list was searched by the key set of this map, so every returned agent has
            // at least one object here.
            for (IntegrationObject integrationObject : agentIdToIntegrationObjects.get(agent.getId())) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = new IntegrationObjectPollingRequest(globalPollingRequest.getPollingRequestId(), integrationObject);
                integrationObjectPollingRequest.setUseNewPollingStrategyForProRegressionTestRuns(agentPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns());

                if (agent.getPlatform().equals(Platform.PRO)) {
                    ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                    // For PRO objects an explicit list of message interfaces to poll is passed
                    // along only when it is non-empty; otherwise the request keeps its default.
                    if (CollectionUtils.isNotEmpty(proIntegrationObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled())) {
                        integrationObjectPollingRequest.setMessageInterfacesWhichShouldBePolled(proIntegrationObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled());
                    }

                    // A related wildcard object is loaded with its object data and attached to the
                    // PRO data as related objects, so the PRO poller can reach it through this
                    // object.
                    if (proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco() != null) {
                        IntegrationObjectSearchCriteria wildcardIcoSearchCriteria = new IntegrationObjectSearchCriteria(integrationObject.getOrganizationId());
                        wildcardIcoSearchCriteria.setIntegrationObjectIds(Collections.singletonList(proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco()));
                        wildcardIcoSearchCriteria.setInitObjectData(true);
                        proIntegrationObjectData.setRelatedObjects(integrationObjectService.searchByCriteria(wildcardIcoSearchCriteria, false));
                    }
                }

                integrationObjectPollingRequest.setIgnoreMessagesCache(agentPollingRequest.isIgnoreMessagesCache());

                // Both helpers run for every object and neither call is short-circuited, so
                // recording entries and test-run entries are both added and both claim maps are
                // checked even when one kind already has work.
                boolean skipCurrentIntegrationObjectPollingAndRecordingPollingRequest =
                    skipCurrentIntegrationObjectAndRecordingPollingRequestsIfNecessary(globalPollingRequest, agentObjectIdToRecordingRequests, integrationObjectPollingRequestWithRecordingsMap, integrationObjectPollingRequest);

                boolean skiCurrentIntegrationObjectPollingAndTestRunPollingRequest =
                    skipCurrentIntegrationObjectAndTestRunPollingRequestsIfNecessary(globalPollingRequest, testObjectIdToTestRuns, integrationObjectPollingRequestWithTestRunsMap, integrationObjectPollingRequest);

                // The object is skipped only when both kinds have nothing to poll; in that case
                // the status and reason set inside a helper are replaced with this combined
                // reason.
                if (skipCurrentIntegrationObjectPollingAndRecordingPollingRequest && skiCurrentIntegrationObjectPollingAndTestRunPollingRequest) {
                    integrationObjectPollingRequest.setFinished(true);
                    integrationObjectPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                    integrationObjectPollingRequest.setReason("Integration object doesn't have any unfinished recording/testing results to poll.");
                } else {
                    integrationObjectPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                    skipCurrentAgentPolling = false;
                }

                preparedIntegrationObjectPollingRequests.add(integrationObjectPollingRequest);
                agentPollingRequest.getIntegrationObjectPollingRequestIds().add(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
            }

            // An agent whose objects were all skipped is left unfinished with SKIPPED_AS_DUPLICATE
            // when any object so far was covered by another global request. Otherwise it is
            // finished as SKIPPED. The covering list belongs to the whole global request, so a
            // covered object seen under an earlier agent also affects the agents after it.
            if (skipCurrentAgentPolling) {
                if (CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds())) {
                    agentPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
                } else {
                    agentPollingRequest.setFinished(true);
                    agentPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                    agentPollingRequest.setReason("Agent system doesn't have any unfinished recording/testing results to poll.");
                }
            } else {
                agentPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                skipPolling = false;
            }
        }

        // A claim entry is written only when a helper finds work, and that work always makes this
        // request IN_PROGRESS. So no branch of this block leaves an object claimed by a request
        // that is never registered.
        if (skipPolling) {
            // Duplicate means at least one object was covered by another request. Such a request
            // is not marked finished, unlike a plain skip, which is finished at once with end time
            // and duration set.
            boolean isPollingSkippedAsDuplicate = CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds());
            if (isPollingSkippedAsDuplicate) {
                globalPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
            } else {
                globalPollingRequest.setFinished(true);
                globalPollingRequest.setEndTime(new Date());
                globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
                globalPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                globalPollingRequest.setReason("Unfinished objects for polling were not found.");
            }

            // REGISTER stores the skipped object requests and the global tree just as the
            // in-progress branch does. DO_NOT_REGISTER only returns the tree to the caller.
            // THROW_AN_ERROR aborts, with a message chosen by whether the skip was caused by a
            // duplicate.
            switch (request.getSkippedGlobalPollingRequestsRegistrationStrategy()) {
                case REGISTER:
                    log.debug("Registering skipped polling {} for request {}", globalPollingRequest.getPollingRequestId(), request);
                    preparedIntegrationObjectPollingRequests.forEach(integrationObjectPollingCache::save);

                    IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

                    updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                    break;
                case DO_NOT_REGISTER:
                    log.debug("Skipping registration of skipped polling {} for request {}", globalPollingRequest.getPollingRequestId(), request);
                    break;
                case THROW_AN_ERROR:
                    String message;
                    if (isPollingSkippedAsDuplicate) {
                        message = "Polling is not started because there is already a started polling requests with same objects in progress";
                    } else {
                        message = "Polling was already completed for all selected objects";
                    }
                    throw new PollingProcessRegistrationException(message);
            }
        } else {
            globalPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
            // Object requests go to the cache before the global tree is stored, because agent
            // requests refer to them only by id.
            preparedIntegrationObjectPollingRequests.forEach(integrationObjectPollingCache::save);

            IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

            updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
        }

        return globalPollingRequest;
    }

    /**
     * Replaces the agent's cron route. An agent without additional data is left untouched. For any
     * other agent the old route is removed first, and a new one is added only when the agent is
     * not virtual and WS polling is enabled for it.
     */
    public void updateWsPollingRoute(Agent agent) {
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData != null) {
            // Cancelling before the checks means that a virtual or disabled agent, or one whose
            // new expression fails, ends up with no route at all. A failure to remove the route
            // throws ApplicationException out of this method.
            cancelScheduling(agentId);
            if (agent.isVirtual() || !deserializedAdditionalData.isProdWsPollingEnabled()) {
                return;
            }
            // When blank, the six-field default "0 0 * * * *" is used.
            String cronExpression = deserializedAdditionalData.getPoolingCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                cronExpression = "0 0 * * * *";
            }
            try {
                // The expression is converted by SchedulerUtils and then checked with Quartz's
                // CronExpression.validateExpression; a ParseException from either step is logged
                // and no route is added.
                cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createWsPollingScheduledRouter(agentId, cronExpression));
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    /**
     * Called from the scheduler route with the agentId header bound by Camel. It collects the
     * agent's started recording requests that have no test run, plus unfinished recent test runs.
     * Baseline runs are polled through their recording requests and all other runs directly. A
     * request is built with DO_NOT_REGISTER, so a scheduled run with nothing to do is not stored.
     */
    public GlobalPollingRequest prepareGlobalPollingRequest(@Header("agentId") String agentId) {
        log.debug("prepareGlobalPollingRequest(String agentId): {}", agentId);
        Agent agent = agentMapper.getById(agentId);

        List<String> recordingRequestIds = recordingRequestDao.selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId);
        // The agent's "testRunTimeout" property gives the look-back in hours. It defaults to 1
        // when the property is absent or blank and must otherwise parse as an int, or parseInt
        // throws.
        Property testRunTimeoutProperty = propertyMapper.getByAgentIdAndName(agentId, "testRunTimeout");
        int testRunTimeout = 1;
        if (testRunTimeoutProperty != null && StringUtils.isNotBlank(testRunTimeoutProperty.getValue())) {
            testRunTimeout = Integer.parseInt(testRunTimeoutProperty.getValue());
        }
        // Example: a value of 6 at 12:00 gives a left bound of 06:00, and the runs are queried
        // with the agent id and that bound.
        Date leftBoundDate = DateUtils.addHours(new Date(), -testRunTimeout);
        List<TestRun> testRuns = testRunMapper.selectByAgentIdAndLeftBoundDate(agentId, leftBoundDate);
        List<String> testRunIds = new ArrayList<>();
        List<String> baselineTestRunIds = new ArrayList<>();
        // Only UNFINISHED runs are kept. BASELINE runs are collected separately so their recording
        // requests can be looked up; every other case type is polled as a test run.
        testRuns.stream()
                .filter(testRun -> testRun.getStatus() == ResultStatus.UNFINISHED)
                .forEach(testRun -> {
                    if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
                        baselineTestRunIds.add(testRun.getId());
                    } else {
                        testRunIds.add(testRun.getId());
                    }
                });
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(agent.getOrganizationId());
        recordingRequestSearchCriteria.setTestRunIds(baselineTestRunIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);

        List<String> recordingRequestIdsForBaselineTestRuns = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        recordingRequestIds.addAll(recordingRequestIdsForBaselineTestRuns);
        // A run with no work gets a finished SKIPPED request owned by "SYSTEM". It is returned
        // without being registered anywhere, and no object requests are created.
        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(testRunIds)) {
            log.debug("Not found any recordingRequests and testRun for which necessary to check messages. Agent id = {}", agentId);
            GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest(UUID.randomUUID().toString(), agent.getOrganizationId(), "SYSTEM");

            globalPollingRequest.setFinished(true);
            globalPollingRequest.setEndTime(new Date());
            globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
            globalPollingRequest.setStatus(WsPollingStatus.SKIPPED);
            globalPollingRequest.setReason("Unfinished objects for polling were not found.");

            return globalPollingRequest;
        }

        // Regression and other non-baseline run ids are passed as test run ids;
        // createAndRegisterGlobalPollingRequest still filters them to REGRESSION.
        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(recordingRequestIds, testRunIds, null,
                false, CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.DO_NOT_REGISTER);

        return createAndRegisterGlobalPollingRequest(checkMessagesRequest, agent.getOrganizationId(), "SYSTEM");
    }

    /**
     * Polls one integration object, identified by its cache id, through the poller for the agent's
     * platform. Whatever the outcome, the finally block releases this request's claims in both
     * claim maps. It then re-reads the stored request to update statuses, finish recordings, build
     * PRO advice and set the CPI "at least one polling completed" flags. Errors from polling are
     * logged and stored as the initial request's error message, not thrown.
     */
    public void pollingForIntegrationObjects(String integrationObjectPollingRequestId) {
        log.debug("#pollingForIntegrationObjects(String integrationObjectPollingRequestId): {}", integrationObjectPollingRequestId);
        IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

        IntegrationObject integrationObject = initialIntegrationObjectPollingRequest.getIntegrationObject();
        if (log.isTraceEnabled()) {
            log.trace("#pollingForIntegrationObjects(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest): {}", initialIntegrationObjectPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#pollingForIntegrationObjects(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest). ownerId: {}, integration object id: {}", initialIntegrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(), integrationObject.getId());
        }

        Agent agent = agentDao.getById(integrationObject.getAgentId());
        String integrationObjectId = integrationObject.getId();
        try {

            switch (agent.getPlatform()) {
                case CPI:
                    cpiWsPollingService.checkAndPollMessages(agent, initialIntegrationObjectPollingRequest);
                    break;
                case PRO:
                    String adapterEngineName = null;
                    // Receiver-determination objects have no sender channel here, so for them the
                    // adapter engine name stays null and the object's own agent is used.
                    if(!IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
                        ChannelInfo senderChannel = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class)
                            .getDeserializedAdditionalData().getSenderChannel();
                        adapterEngineName = senderChannel.getAdapterEngineName();
                    }
                    // With an adapter engine name, polling may have to go to the decentral agent
                    // for that engine rather than to the object's own agent.
                    if (StringUtils.isNotEmpty(adapterEngineName)) {
                        Agent agentToUseInThePolling = null;
                        Agent decentralAgent = agentService.getDecentralAgent(
                                adapterEngineName,
                                agent.getId(),
                                agent.getOrganizationId(),
                                false
                        );
                        // When test runs are being polled, the first test run's recorded system id
                        // decides the agent. Example: if it equals the decentral agent's system
                        // id, the decentral agent is used; if it equals the object agent's, that
                        // agent is used; otherwise the agent with that system id in the same
                        // organization is looked up, and a missing one aborts with
                        // IllegalStateException.
                        if (CollectionUtils.isNotEmpty(initialIntegrationObjectPollingRequest.getTestRunPollingRequests())) {
                            TestRunPollingRequest testRunPollingRequest = initialIntegrationObjectPollingRequest.getTestRunPollingRequests().get(0);
                            String systemIdOfAgentWhereTestCaseWasExecuted = testRunPollingRequest.getTestRun().getDeserializedAdditionalData().getSystemIdOfAgentToConnect();
                            if (systemIdOfAgentWhereTestCaseWasExecuted.equals(decentralAgent.getSystemId())) {
                                agentToUseInThePolling = decentralAgent;
                            } else if (systemIdOfAgentWhereTestCaseWasExecuted.equals(agent.getSystemId())) {
                                agentToUseInThePolling = agent;
                            } else {
                                agentToUseInThePolling = agentMapper.getBySystemIdAndOrganizationId(systemIdOfAgentWhereTestCaseWasExecuted, agent.getOrganizationId());
                                if (agentToUseInThePolling == null) {
                                    throw new IllegalStateException(String.format("Couldn't find agent with system id %s", systemIdOfAgentWhereTestCaseWasExecuted));
                                }
                            }
                        } else {
                            // Recording-only polling always goes through the decentral agent when
                            // an adapter engine name is set.
                            agentToUseInThePolling = decentralAgent;
                        }
                        proWsPollingService.checkAndPollMessages(agentToUseInThePolling, initialIntegrationObjectPollingRequest);
                    } else {
                        proWsPollingService.checkAndPollMessages(agent, initialIntegrationObjectPollingRequest);
                    }
                    break;
            }
            log.debug("Polling for integration object with id {} has been processed.", integrationObjectId);
        } catch (Throwable e) {
            Throwable exceptionToLog = e;
            // A CamelExecutionException is replaced by its cause so that the log and the stored
            // error message show the underlying failure.
            if (e instanceof CamelExecutionException) {
                exceptionToLog = e.getCause();
            }

            log.error("Error occurred while processing integration object polling request: " + initialIntegrationObjectPollingRequest
                + ". Cause: " + exceptionToLog.getMessage(), exceptionToLog);
            initialIntegrationObjectPollingRequest.setErrorMessage(exceptionToLog.getMessage());
        } finally {
            // Each claim map is released in its own try so that a failure on one map does not stop
            // the release of the other or the status update below.
            IMap<String, Object> integrationObjectPollingRequestWithRecordingsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithRecordingsMap");
            try {
                removeIntegrationObjectPollingRequestFromMap(integrationObjectPollingRequestWithRecordingsMap, initialIntegrationObjectPollingRequest);
            } catch (Throwable e) {
                log.error("Couldn't process removing of " + integrationObjectId + " integration object from integrationObjectPollingRequestWithRecordingsMap: " + e.getMessage(), e);
            }

            IMap<String, Object> integrationObjectPollingRequestWithTestRunsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithTestRunsMap");
            try {
                removeIntegrationObjectPollingRequestFromMap(integrationObjectPollingRequestWithTestRunsMap, initialIntegrationObjectPollingRequest);
            } catch (Throwable e) {
                log.error("Couldn't process removing of " + integrationObjectId + " integration object from integrationObjectPollingRequestWithTestRunsMap: " + e.getMessage(), e);
            }

            try {
                // Re-read by id rather than reusing the instance read at the start, so the status
                // update and advice work on the copy stored in the cache.
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                updateStatuses(integrationObjectPollingRequest);

                finishRecordingRequestIfNecessary(integrationObjectPollingRequest);

                buildAdviceListForIntegrationObject(agent, integrationObjectPollingRequest);
                // Uses the instance read at the start, whose recording and test-run entries carry
                // the entities checked there.
                initFlagAtLeastOnePollingWasCompleted(initialIntegrationObjectPollingRequest);
            } catch (Throwable e) {
                log.error("Couldn't update integrationObjectPollingRequestsMap properly for integration object {}", integrationObjectId);
            }
        }
    }

    /**
     * Marks the agent request finished only when every object request found in the cache is
     * finished. Ids missing from the cache are logged and ignored, so they do not hold the agent
     * open. If anything throws, the request is set to ERROR with a message and returned
     * unfinished, since the finally block checks that the loop completed.
     */
    public AgentPollingRequest aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest): {}", agentPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest). ownerId: {}, agent id: {}", agentPollingRequest.getOwnerGlobalPoolingRequestId(), agentPollingRequest.getAgent().getId());
        }

        boolean allIntegrationObjectPollingRequestsAreFinished = true;
        boolean allIntegrationObjectPollingRequestsAreChecked = false;
        try {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                if (integrationObjectPollingRequest == null) {
                    log.error("Unexpected state. Can't find integrationObjectPollingRequest in the cache by id {}", integrationObjectPollingRequestId);
                    continue;
                }
                if (!integrationObjectPollingRequest.isFinished()) {
                    allIntegrationObjectPollingRequestsAreFinished = false;
                }
            }

            allIntegrationObjectPollingRequestsAreChecked = true;
        } catch (Throwable e) {
            String errorMessage = String.format("Error occurred while aggregating agent polling request results. Request: %s. Error: %s", agentPollingRequest, ExceptionUtils.getMessage(e));
            log.error(errorMessage, e);
            agentPollingRequest.setStatus(WsPollingStatus.ERROR);
            agentPollingRequest.setErrorMessage(errorMessage);

            return agentPollingRequest;
        } finally {
            // Runs after the early return in the catch as well, where the checked flag is still
            // false, so an errored agent request is never marked finished here.
            if (allIntegrationObjectPollingRequestsAreChecked && allIntegrationObjectPollingRequestsAreFinished) {
                agentPollingRequest.setFinished(true);
            }

        }

        return agentPollingRequest;
    }

    /**
     * Writes an agent's finished request back into its stored global tree, replacing the entry
     * with the same agent id. The merged entry becomes COMPLETED unless the stored entry was
     * already NEED_TO_CANCEL or CANCELED, in which case it becomes CANCELED, so a cancel made
     * while the agent was polling is not lost. Errors are only logged.
     */
    public void mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest): {}", agentPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest). ownerId: {}, agent id: {}", agentPollingRequest.getOwnerGlobalPoolingRequestId(), agentPollingRequest.getAgent().getId());
        }

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        try {
            GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(agentPollingRequest.getOwnerGlobalPoolingRequestId());
            List<AgentPollingRequest> agentPollingRequests = globalPollingRequest.getAgentPollingRequests();
            for (int i = 0; i < agentPollingRequests.size(); i++) {
                AgentPollingRequest oldAgentPollingRequest = agentPollingRequests.get(i);
                if (oldAgentPollingRequest.getAgent().getId().equals(agentPollingRequest.getAgent().getId())) {
                    if (WsPollingStatus.NEED_TO_CANCEL.equals(oldAgentPollingRequest.getStatus())
                        || WsPollingStatus.CANCELED.equals(oldAgentPollingRequest.getStatus())) {
                        agentPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    } else {
                        agentPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                    }
                    // The whole stored entry is replaced by the incoming object, so any field set
                    // only on the stored copy apart from the status checked above is overwritten.
                    agentPollingRequests.set(i, agentPollingRequest);
                }
            }
            updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
        } catch (Throwable e) {
            String errorMessage = String.format("Error occurred while merging agent polling request results. Request: %s. Error: %s", agentPollingRequest, ExceptionUtils.getMessage(e));
            log.error(errorMessage, e);
        }
    }

    /**
     * Rolls up agent results and stores the tree, keeping a requested cancel.
     */
    public void summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest) {

        if (log.isTraceEnabled()) {
            log.trace("#summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest): {}", globalPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest). id: {}", globalPollingRequest.getPollingRequestId());
        }

        // Read before summarizing because summarizePollingResults may change the status to
        // COMPLETED. Example: a NEED_TO_CANCEL request whose agents are all finished is first set
        // to COMPLETED and then set back to CANCELED below.
        boolean cancelRequested = WsPollingStatus.NEED_TO_CANCEL.equals(globalPollingRequest.getStatus())
            || WsPollingStatus.CANCELED.equals(globalPollingRequest.getStatus());

        summarizePollingResults(globalPollingRequest);

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        if (cancelRequested) {
            globalPollingRequest.setStatus(WsPollingStatus.CANCELED);
        }
        updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
    }

    /**
     * Updates elapsed time and sets the finished flag, with end time and duration, once all agent
     * requests are finished. An already finished request is left as is, and a request with no
     * agent requests counts as finished on its first call.
     */
    public void summarizePollingResults(GlobalPollingRequest globalPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#summarizePollingResults(GlobalPollingRequest globalPollingRequest): {}", globalPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#summarizePollingResults(GlobalPollingRequest globalPollingRequest). id: {}", globalPollingRequest.getPollingRequestId());
        }

        if (globalPollingRequest.isFinished()) {
            return;
        }

        globalPollingRequest.setTimePassed(new Date().getTime() - globalPollingRequest.getStartTime().getTime());

        boolean isPollingFinished = true;

        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            if (!agentPollingRequest.isFinished()) {
                isPollingFinished = false;
                break;
            }
        }

        globalPollingRequest.setFinished(isPollingFinished);

        if (isPollingFinished) {
            globalPollingRequest.setStatus(WsPollingStatus.COMPLETED);
            globalPollingRequest.setEndTime(new Date());
            globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
        }
    }

    /**
     * Pushes a status down the tree: the global request, each agent request, each object request
     * read from the cache, and each recording and test-run entry. At every level only entries
     * still IN_PROGRESS are changed, so skipped, completed or errored entries keep their status.
     */
    public void setStatusToGlobalPollingRequest(GlobalPollingRequest globalPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(globalPollingRequest.getStatus())) {
            globalPollingRequest.setStatus(wsPollingStatus);
        }
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            setStatusToAgentPollingRequest(agentPollingRequest, wsPollingStatus);
        }
    }

    public void setStatusToAgentPollingRequest(AgentPollingRequest agentPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(agentPollingRequest.getStatus())) {
            agentPollingRequest.setStatus(wsPollingStatus);
        }

        for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
            IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
            setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, wsPollingStatus);
        }
    }

    /**
     * Test-run entries are handled before recording entries; both go through the same
     * IN_PROGRESS-only rule.
     */
    public void setStatusToIntegrationObjectPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            integrationObjectPollingRequest.setStatus(wsPollingStatus);
        }
        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            setStatusToAbstractEntityPollingRequest(testRunPollingRequest, wsPollingStatus);
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            setStatusToAbstractEntityPollingRequest(recordingRequestPollingRequest, wsPollingStatus);
        }
    }

    /**
     * Creates the sent-message counter for an automatic run and returns its id. Only test runs of
     * CPI agents get a counter, each starting at 0; runs of other agents are not tracked. Counts
     * are filled in later by
     * updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData.
     */
    public String registerNewAutomaticMessagePollingRequest(@Header("organizationId") String organizationId,
                                                            SplitTestRunIdsResult splitTestRunIdsResult) {
        log.debug("registerNewAutomaticMessagePollingRequest(String organizationId, SplitTestRunIdsResult splitTestRunIdsResult): {}, {}", organizationId, splitTestRunIdsResult);
        boolean batchMode = false;

        String requestId = UUID.randomUUID().toString();
        AutomaticMessagePollingRequest automaticMessagePollingRequest = new AutomaticMessagePollingRequest(requestId, organizationId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(splitTestRunIdsResult.getAgentIdToTestRunIds().keySet()));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, false);

        for (Agent agent : agents) {
            // Agents are found by the keys of the split result, so each CPI agent has a test run
            // id list there.
            if (Platform.CPI.equals(agent.getPlatform())) {
                for (String testRunId : splitTestRunIdsResult.getAgentIdToTestRunIds().get(agent.getId())) {
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, 0);
                }
            }
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        automaticMessagePollingRequests.put(requestId, automaticMessagePollingRequest);

        return requestId;
    }

    /**
     * Tags each message group with the automatic request id and the disable flag, then stores the
     * expected inbound message count per test run in the shared counter map. Groups of the same
     * run are summed. Example: two groups of run T with 3 and 2 inbound messages store 5 for T.
     * putAll replaces the stored value for T, including the 0 set at registration, rather than
     * adding to it.
     */
    public void updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
                                                                                          @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
                                                                                          @Header("disableAutomaticPolling") boolean disableAutomaticPolling,
                                                                                          Agent agent) {
        log.debug("updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(String automaticMessagePollingRequestId, List<TestMessageGroupData> testMessageGroupDataList, Agent agent): {}, {}, {}",
            automaticMessagePollingRequestId, testMessageGroupDataList, agent);

        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            testMessageGroupData.setAutomaticMessagePollingRequestId(automaticMessagePollingRequestId);
            testMessageGroupData.setDisableAutomaticPolling(disableAutomaticPolling);
        }

        Map<String, Integer> testRunIdToMessagesCountMap = new HashMap<>();
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            String testRunId = testMessageGroupData.getTestRunId();
            testRunIdToMessagesCountMap.put(testRunId, testRunIdToMessagesCountMap.getOrDefault(testRunId, 0) + testMessageGroupData.getInboundMessagesCount());
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        // The read-modify-write of the stored request runs through HazelcastUtils keyed by the
        // request id, with a five-minute limit, so concurrent updates of the same request are
        // serialized.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().putAll(testRunIdToMessagesCountMap);
                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. Time elapsed.", automaticMessagePollingRequestId),
            String.format("Interrupted exception occurred while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. AutomaticMessagePollingRequestId: %s.", automaticMessagePollingRequestId)
        );
    }

    /**
     * Returns true when the stored request has no runs left waiting for sent messages and no runs
     * waiting to be polled. The check runs through the same keyed HazelcastUtils call as the
     * updates.
     */
    public boolean checkAutomaticMessagePollingRequestDeletionConditions(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId) {
        log.debug("checkAutomaticMessagePollingRequestDeletionConditions(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                return CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet())
                    && CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdsForPolling());
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while checking the automatic messages polling request deletion conditions. Time elapsed.", automaticMessagePollingRequestId),
            "Interrupted exception occurred while checking the automatic messages polling request deletion conditions.",
            true
        );
    }

    /**
     * IMap.tryRemove waits up to five minutes for the key's lock; if it cannot get the lock, the
     * entry stays and only an error is logged.
     */
    public void deleteAutomaticMessagePollingRequest(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId) {
        log.debug("deleteAutomaticMessagePollingRequest(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        if (!automaticMessagePollingRequests.tryRemove(automaticMessagePollingRequestId, 5, TimeUnit.MINUTES)) {
            log.error(String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while removing this key. Time elapsed.", automaticMessagePollingRequestId));
        }
    }

    /**
     * Drops the given test runs from both the counter map and the list of runs ready for polling,
     * so failed runs no longer hold the automatic request open. A request that no longer exists is
     * ignored.
     */
    public void deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
                                                                          @Header("testRunIds") List<String> testRunIds) {
        log.debug("deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(String automaticMessagePollingRequestId, List<String> testRunIds): {}, {}", automaticMessagePollingRequestId, testRunIds);

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                if (automaticMessagePollingRequest == null) {
                    return;
                }

                for (String testRunId : testRunIds) {
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                    automaticMessagePollingRequest.getTestRunIdsForPolling().remove(testRunId);
                }

                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. Time elapsed.", automaticMessagePollingRequestId),
            String.format("Interrupted exception occurred while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. AutomaticMessagePollingRequestId: %s.", automaticMessagePollingRequestId)
        );
    }

    /**
     * Counts down one sent message for a test run. When its last expected message is counted, the
     * run moves from the counter map to the runs ready for polling. Example: a count of 3 becomes
     * 2, then 1, then the run is moved on the third call. The stored request is returned only when
     * no counters remain, so the caller starts polling once; otherwise the result is null.
     */
    public AutomaticMessagePollingRequest processingSentMessage(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId, @Header("testRunId") String testRunId) {
        log.debug("processingSentMessage(String automaticMessagePollingRequestId, String testRunId): {}, {}", automaticMessagePollingRequestId, testRunId);
        if (automaticMessagePollingRequestId == null) {
            return null;
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                if (automaticMessagePollingRequest == null) {
                    return null;
                }

                // Runs not tracked by the counter map change nothing, and nothing is written back
                // for them.
                if (automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().containsKey(testRunId)) {
                    int messageCount = automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().get(testRunId);
                    if (messageCount == 1) {
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                        automaticMessagePollingRequest.getTestRunIdsForPolling().add(testRunId);
                    } else {
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, messageCount - 1);
                    }

                    synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
                }

                // The emptiness check runs even for an untracked run id, so such a call still
                // returns the request when all counters were already cleared.
                if (CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet())) {
                    return automaticMessagePollingRequest;
                }

                return null;
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while processing sent message. Time elapsed.", automaticMessagePollingRequestId),
            "Interrupted exception occurred while processing sent message.",
            null
        );
    }

    /**
     * Turns a fully counted automatic request into a global polling request. Runs whose processing
     * logs are not all finished, or have none yet, are saved as a delayed entity under the request
     * id for prepareGlobalPollingRequestsBasedOnDelayedPollingEntities. Polling starts now for the
     * recording requests of all ready runs and for the runs that already have a finished log.
     */
    public GlobalPollingRequest prepareAutomaticMessagesPollingRequest(AutomaticMessagePollingRequest automaticMessagePollingRequest) {
        log.debug("#prepareAutomaticMessagesPollingRequest(AutomaticMessagePollingRequest automaticMessagePollingRequest): {}", automaticMessagePollingRequest);
        List<String> testRunIdsForPolling = new ArrayList<>(automaticMessagePollingRequest.getTestRunIdsForPolling());
        String organizationId = automaticMessagePollingRequest.getOrganizationId();

        MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(testRunIdsForPolling, organizationId);

        // A run whose logs are mixed, for example one COMPLETED and one still running, is in both
        // result sets, so it is polled now and is also delayed for another pass.
        if (CollectionUtils.isNotEmpty(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls())) {
            IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");
            DelayedPollingEntity delayedPollingEntity = new DelayedPollingEntity(organizationId, automaticMessagePollingRequest.getRequestId());
            delayedPollingEntity.getTestRunIds().addAll(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls());

            delayedPollingEntities.put(automaticMessagePollingRequest.getRequestId(), delayedPollingEntity);
        }

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIdsForPolling);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequestService.searchByCriteria(recordingRequestSearchCriteria), AbstractEntity::getId);

        // With no recording requests and no run having a finished log there is nothing to poll,
        // and null is returned; any delayed entity stored above stays for the next pass.
        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
            return null;
        }

        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(recordingRequestIds, mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(), null, false);
        return createAndRegisterGlobalPollingRequest(checkMessagesRequest, organizationId, "SYSTEM");
    }

    /**
     * Rechecks each delayed entity's runs against their processing logs. Runs with at least one
     * finished log are polled in a new global request and removed from the entity. An entity is
     * dropped once it has no runs left or it is more than one day old.
     */
    public List<GlobalPollingRequest> prepareGlobalPollingRequestsBasedOnDelayedPollingEntities() {
        log.debug("#prepareGlobalPollingRequestsBasedOnDelayedPollingEntities()");
        IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");

        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        for (Map.Entry<String, DelayedPollingEntity> entry : delayedPollingEntities.entrySet()) {
            DelayedPollingEntity delayedPollingEntity = entry.getValue();

            MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(
                delayedPollingEntity.getTestRunIds(),
                delayedPollingEntity.getOrganizationId()
            );

            // Runs skipped by the log check for lacking correlation ids are in neither result set,
            // so they stay here until the one-day limit.
            delayedPollingEntity.getTestRunIds().removeAll(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl());

            // Entries with nothing finished yet are not polled, but the removal check still
            // applies to them, so they are dropped after the one-day limit.
            if (CollectionUtils.isNotEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
                CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(null, mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(), null, false);
                GlobalPollingRequest globalPollingRequest = createAndRegisterGlobalPollingRequest(checkMessagesRequest, delayedPollingEntity.getOrganizationId(), "SYSTEM");
                globalPollingRequests.add(globalPollingRequest);
            }
            // Example: an entity registered at 10:00 on one day is removed by the first pass after
            // 10:00 on the next day, even if some runs never finished.
            if (delayedPollingEntity.getTestRunIds().isEmpty() || DateUtils.addDays(delayedPollingEntity.getRegistrationDate(), 1).before(new Date())) {
                String automaticMessagePollingRequestId = delayedPollingEntity.getAutomaticMessagePollingRequestId();
                delayedPollingEntities.remove(automaticMessagePollingRequestId);
                log.debug("delayedPollingEntity with id {} is removed from cache", automaticMessagePollingRequestId);
            }
        }
        log.debug("current delayedPollingEntities keys: {}", delayedPollingEntities.keySet());

        return globalPollingRequests;
    }

    /**
     * Sorts test runs by the state of their CPI message processing logs. Runs are grouped by
     * test-system agent so that one request context is built per agent. Each run's logs are found
     * through the correlation ids of its message runs and narrowed to its target integration flow.
     * Correlation ids of finished logs are removed from the cluster set "cpiCorrelationIds".
     */
    private MplStatusCheckResult checkMessageProcessingLogsStatus(List<String> testRunIds, String organizationId) {
        ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(testRunIds);
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false);

        Map<String, List<TestRun>> agentIdToTestRuns = Utils.buildIdToObjectsMapFromList(testRuns, TestRun::getTestSystemAgentId);
        // Both maps group by id; a run without message runs gets no correlation ids and is handled
        // by the empty check below.
        Map<String, List<MessageRun>> testRunIdToMessageRuns = Utils.buildIdToObjectsMapFromList(messageRuns, MessageRun::getTestRunId);

        MplStatusCheckResult mplStatusCheckResult = new MplStatusCheckResult();
        for (Map.Entry<String, List<TestRun>> entry : agentIdToTestRuns.entrySet()) {
            String agentId = entry.getKey();
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);

            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            for (TestRun testRun : entry.getValue()) {
                List<MessageRun> messageRunsOfTheTestCase = testRunIdToMessageRuns.get(testRun.getId());
                Set<String> correlationIds = Utils.getValuesSet(messageRunsOfTheTestCase, messageRun -> messageRun.getDeserializedAdditionalData().getCorrelationId());

                // A run without correlation ids is logged and left out of both result sets.
                if (CollectionUtils.isEmpty(correlationIds)) {
                    log.error("correlationIds are empty for test run {}, messageRunsOfTheTestCase: {}", testRun, messageRunsOfTheTestCase);
                    continue;
                }

                // A log only counts for the run when its integration flow name equals the run's
                // target flow name, using an exact, case-sensitive comparison.
                List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationIds(requestContext, correlationIds)
                    .stream()
                    .filter(mpl -> mpl.getIntegrationFlowName().equals(testRun.getDeserializedAdditionalData().getTargetIFlowName()))
                    .collect(Collectors.toList());

                boolean hasFinishedMpls = messageProcessingLogs.stream().anyMatch(this::isMplFinished);
                // Finding no matching logs counts as not finished. Example: logs COMPLETED and
                // PROCESSING put the run in both sets; no logs at all put it only in the
                // not-finished set.
                boolean hasNotFinishedMpls = messageProcessingLogs.isEmpty() || messageProcessingLogs.stream().anyMatch(messageProcessingLog1 -> !isMplFinished(messageProcessingLog1));

                if (hasFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl().add(testRun.getId());
                }
                if (hasNotFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls().add(testRun.getId());
                }

                // Only correlation ids of finished logs are removed from the shared set; those of
                // unfinished logs stay.
                for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
                    if (isMplFinished(messageProcessingLog)) {
                        cpiCorrelationIds.remove(messageProcessingLog.getCorrelationId());
                    }
                }
            }
        }

        return mplStatusCheckResult;
    }

    /**
     * A log counts as finished when its status is exactly one of the six listed terminal strings;
     * any other value, including null, counts as unfinished.
     */
    private boolean isMplFinished(MessageProcessingLog messageProcessingLog) {
        return Arrays.asList("COMPLETED", "FAILED", "ESCALATED", "CANCELLED", "DISCARDED", "ABANDONED").contains(messageProcessingLog.getStatus());
    }

    /**
     * Changes an entity's status only while it is still IN_PROGRESS; used for both recording and
     * test-run entries.
     */
    private void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(abstractEntityPollingRequest.getStatus())) {
            abstractEntityPollingRequest.setStatus(wsPollingStatus);
        }
    }

    /**
     * This override ignores the object request argument and applies the same IN_PROGRESS-only
     * rule.
     */
    @Override
    public void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, WsPollingStatus wsPollingStatus, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        setStatusToAbstractEntityPollingRequest(abstractEntityPollingRequest, wsPollingStatus);
    }

    /**
     * Loads the integration objects of the recording requests with object data, recording
     * configuration and test configuration, and attaches them together with each request's
     * received inbound message count. The objects are added to the shared map.
     */
    private void initRecordingRequests(List<RecordingRequest> recordingRequests,
                                       Map<String, IntegrationObject> integrationObjectsMap,
                                       String organizationId) {
        List<String> integrationObjectIds = Utils.getValuesList(recordingRequests, RecordingRequest::getAgentObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, false));

        for (IntegrationObject integrationObject : integrationObjects) {
            // putIfAbsent keeps the first instance for an id, so an object loaded by
            // initRecordingRequests keeps that instance when initTestRuns loads it again.
            integrationObjectsMap.putIfAbsent(integrationObject.getId(), integrationObject);
        }
    }

    /**
     * Loads each distinct test object once with object data and test configuration, attaches it to
     * the runs, and fills in each run's count of results not yet received and whether it has any
     * results at all. The objects are added to the shared map.
     */
    private void initTestRuns(List<TestRun> testRuns, Map<String, IntegrationObject> integrationObjectsMap, String organizationId) {
        Set<String> integrationObjectIds = new HashSet<>();
        testRuns.forEach(testRun -> integrationObjectIds.add(testRun.getTestObjectId()));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        TestRun.fillTestObjects(testRuns, integrationObjects);

        List<String> testRunIds = Utils.getValuesList(testRuns, AbstractEntity::getId);
        TestRun.fillNotReceivedTestRunResultsCount(testRuns, testRunResultDao.selectNotReceivedCountByTestRunIds(testRunIds, false));

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        Map<String, List<TestRunResult>> testRunIdToTestRunResults = Utils.buildMultiValueMapFromList(testRunResults, TestRunResult::getTestRunId, TestRunResult::getSelf);
        for (TestRun testRun : testRuns) {
            // The test-run skip helper treats a run as done only when it has results and none are
            // outstanding. Example: a run with a count of 0 and no results is still polled.
            testRun.setHasTestRunResults(CollectionUtils.isNotEmpty(testRunIdToTestRunResults.get(testRun.getId())));
        }

        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectsMap.putIfAbsent(integrationObject.getId(), integrationObject);
        }
    }

    /**
     * Removes an agent's scheduler route if it exists. A missing route is not an error.
     */
    private void cancelScheduling(String agentId) {
        try {
            String routeId = Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.routeId + "-" + agentId;
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            // The route is stopped, with a 60-second timeout, before removal; if removal then
            // returns false, that is turned into an exception.
            camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (Exception ex) {
            // Any failure, including the refused removal above, is rethrown as
            // ApplicationException, so updateWsPollingRoute does not add a new route on top of one
            // it could not remove.
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the per-agent cron route. Each firing is given a jobRunId of the agent id plus the
     * fire time to the minute, and the agentId header is set. The message is then filtered by the
     * idempotent consumer, so one firing is handled once across the cluster, before being passed
     * to the route that prepares the global polling request.
     */
    private RouteBuilder createWsPollingScheduledRouter(String agentId, String cronExpression) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                // Minute precision makes firings within the same minute share a jobRunId. Example:
                // agent A1 fired at 14:00 gets "A1-<yyyyMMddHHmm of that minute>".
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

                // The agent id is inserted before each "?" of the shared source channel, giving
                // each agent its own endpoint; for example, a channel "base?params" becomes
                // "base-A1?params". Whitespace in the cron expression is replaced by "+" for the
                // endpoint URI, so "0 0 * * * *" becomes "0+0+*+*+*+*".
                fromF(StringUtils.replace(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.sourceChannel, "?", "-" + agentId + "?"), cronExpression.replaceAll("\\s", "+"))
                    .routeId(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.routeId + "-" + agentId)
                    .process(exchange -> exchange.getIn().setHeader(
                        "jobRunId",
                        String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                    ))
                    .setHeader("agentId", simple(agentId))
                    .log(LoggingLevel.DEBUG, log, "Start WS polling preparations, jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .delay(50)
                    .to(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel)
                    .end();
            }
        };
    }

    /**
     * Creates the recording-request entries of one object and reports whether none of them needs
     * polling. If another global request holds the object, every entry is skipped and that
     * request's id is added to this request's covering list. Otherwise, an entry is skipped as
     * complete when the per-message-and-partner strategy is off and enough inbound messages were
     * received. Example: with a message count of 10, 10 received is skipped and 9 received is
     * polled; with the strategy on, the entry is always polled.
     */
    private boolean skipCurrentIntegrationObjectAndRecordingPollingRequestsIfNecessary(GlobalPollingRequest globalPollingRequest,
                                                                                       Map<String, List<RecordingRequest>> agentObjectIdToRecordingRequests,
                                                                                       IMap<String, String> integrationObjectPollingRequestsMap,
                                                                                       IntegrationObjectPollingRequest integrationObjectPollingRequest) {

        boolean skipCurrentIntegrationObjectPolling = skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
            agentObjectIdToRecordingRequests,
            integrationObjectPollingRequestsMap,
            integrationObjectPollingRequest,
            coveringGlobalPollingRequestId -> {

                boolean skipCurrentIntegrationObjectPollingFlagToReturn = true;
                for (RecordingRequest recordingRequest : agentObjectIdToRecordingRequests.get(integrationObjectPollingRequest.getIntegrationObject().getId())) {
                    RecordingRequestPollingRequest recordingRequestPollingRequest = new RecordingRequestPollingRequest(
                        integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(),
                        recordingRequest.getCreationDate(),
                        recordingRequest
                    );

                    recordingRequestPollingRequest.setIgnoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache());

                    // The covering id is added once for each entry, so one covered object with
                    // several entries adds it several times.
                    if (StringUtils.isNotEmpty(coveringGlobalPollingRequestId)) {
                        globalPollingRequest.getCoveringGlobalPollingRequestIds().add(coveringGlobalPollingRequestId);

                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        recordingRequestPollingRequest.setReason("Related integration object processing is skipped because it's already processing.");
                    } else if (!recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()
                        && recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        recordingRequestPollingRequest.setReason("Recording request has been already finished.");
                    } else {
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                        skipCurrentIntegrationObjectPollingFlagToReturn = false;
                    }

                    integrationObjectPollingRequest.getRecordingRequestPollingRequests().add(recordingRequestPollingRequest);
                }
                return skipCurrentIntegrationObjectPollingFlagToReturn;
            }
        );

        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * Same as the recording helper but for test runs: a covered object skips every run. A run is
     * skipped as finished only when it has results and its not-received count is zero or less;
     * every other run is IN_PROGRESS and makes the object pollable. Each entry takes the run date
     * as its start point and inherits the object's ignore-cache flag.
     */
    private boolean skipCurrentIntegrationObjectAndTestRunPollingRequestsIfNecessary(GlobalPollingRequest globalPollingRequest,
                                                                                     Map<String, List<TestRun>> testObjectIdToTestRuns,
                                                                                     IMap<String, String> integrationObjectPollingRequestsMap,
                                                                                     IntegrationObjectPollingRequest integrationObjectPollingRequest) {

        boolean skipCurrentIntegrationObjectPolling = skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
            testObjectIdToTestRuns,
            integrationObjectPollingRequestsMap,
            integrationObjectPollingRequest,
            coveringGlobalPollingRequestId -> {
                boolean skipCurrentIntegrationObjectPollingFlagToReturn = true;
                for (TestRun testRun : testObjectIdToTestRuns.get(integrationObjectPollingRequest.getIntegrationObject().getId())) {
                    TestRunPollingRequest testRunPollingRequest = new TestRunPollingRequest(
                        integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(),
                        testRun.getRunDate(),
                        testRun
                    );

                    testRunPollingRequest.setIgnoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache());

                    if (StringUtils.isNotEmpty(coveringGlobalPollingRequestId)) {
                        globalPollingRequest.getCoveringGlobalPollingRequestIds().add(coveringGlobalPollingRequestId);

                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        testRunPollingRequest.setReason("Related integration object processing is skipped because it's already processing.");
                    } else if (testRun.getNotReceivedTestRunResultCount() <= 0 && testRun.isHasTestRunResults()) {
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        testRunPollingRequest.setReason("Test run has been already finished");
                    } else {
                        testRunPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                        skipCurrentIntegrationObjectPollingFlagToReturn = false;
                    }

                    integrationObjectPollingRequest.getTestRunPollingRequests().add(testRunPollingRequest);
                }
                return skipCurrentIntegrationObjectPollingFlagToReturn;
            }
        );

        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * Shared claim logic for one kind of entity. Without entities of this kind for the object, it
     * returns true (skip) without touching the map. Otherwise, inside a HazelcastUtils call keyed
     * by the object id with a five-minute limit, it reads any existing claim, lets the callback
     * build the entries, and claims the object for this request's global id only when the callback
     * found work. Example: G1 claims object X; a later G2 for X sees G1, skips all its entries and
     * lists G1 as covering.
     */
    private boolean skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
        Map<String, ? extends List<? extends AbstractEntity>> agentObjectIdToObjects,
        IMap<String, String> integrationObjectPollingRequestsMap,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        SkipCurrentIntegrationObjectCallback callback) {
        boolean skipCurrentIntegrationObjectPolling = true;

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        if (agentObjectIdToObjects.containsKey(integrationObject.getId())) {
            skipCurrentIntegrationObjectPolling = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                integrationObjectPollingRequestsMap,
                integrationObject.getId(),
                (item, synchronizedMap) -> {
                    String coveringGlobalPollingRequestId = null;
                    // An existing claim marks this object request finished and SKIPPED, and the
                    // claiming global id is handed to the callback as the covering id.
                    if (synchronizedMap.containsKey(integrationObject.getId())) {
                        integrationObjectPollingRequest.setFinished(true);
                        integrationObjectPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        integrationObjectPollingRequest.setReason("Current integration object is already processing by another polling request.");
                        coveringGlobalPollingRequestId = synchronizedMap.get(integrationObject.getId());
                    }

                    boolean skipCurrentIntegrationObjectPollingFlagToReturn = callback.apply(coveringGlobalPollingRequestId);

                    // The claim is written only when there is work, so an object in which every
                    // entry was skipped is never claimed by this request.
                    if (!skipCurrentIntegrationObjectPollingFlagToReturn) {
                        synchronizedMap.put(integrationObject.getId(), integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId());
                    }

                    return skipCurrentIntegrationObjectPollingFlagToReturn;
                },
                5,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for integration object %s while filtering already started polling. Time elapsed.", integrationObject.getId()),
                "Interrupted exception occurred while filtering already started polling.",
                true
            );
        }

        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * Releases an object's claim only if it is still held by this request's global id, so
     * finishing one request never removes a claim made by another.
     */
    private void removeIntegrationObjectPollingRequestFromMap(IMap<String, Object> integrationObjectPollingRequestsMap, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        String integrationObjectId = initialIntegrationObjectPollingRequest.getIntegrationObject().getId();
        if (integrationObjectPollingRequestsMap.containsKey(integrationObjectId)
            && integrationObjectPollingRequestsMap.get(integrationObjectId).equals(initialIntegrationObjectPollingRequest.getOwnerGlobalPoolingRequestId())) {
            integrationObjectPollingRequestsMap.remove(integrationObjectId);
        }
    }

    /**
     * After CPI polling, sets and saves the "at least one polling was completed" flag on each
     * recording request and test run whose entry is COMPLETED and whose flag is still false.
     * Recording requests additionally need a non-zero count of polled messages or groups. Each
     * entity is re-read from its DAO before the update, and only that re-read copy is changed and
     * saved.
     */
    private void initFlagAtLeastOnePollingWasCompleted(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        boolean batchMode = false;

        IntegrationObject integrationObject = initialIntegrationObjectPollingRequest.getIntegrationObject();
        // The platform check uses the integration object's own platform, not the agent's.
        if (!Platform.CPI.equals(integrationObject.getPlatform())) {
            return;
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : initialIntegrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            if (WsPollingStatus.COMPLETED.equals(recordingRequestPollingRequest.getStatus())
                && recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() != 0
                && !recordingRequestPollingRequest.getRecordingRequest().getDeserializedAdditionalData().isAtLeastOnePollingWasCompleted()) {
                RecordingRequest recordingRequest = recordingRequestDao.getById(recordingRequestPollingRequest.getEntityId(), batchMode);
                recordingRequest.getDeserializedAdditionalData().setAtLeastOnePollingWasCompleted(true);
                recordingRequest.serializeAdditionalData();
                recordingRequestDao.update(recordingRequest, batchMode);
            }
        }
        for (TestRunPollingRequest testRunPollingRequest : initialIntegrationObjectPollingRequest.getTestRunPollingRequests()) {
            if (WsPollingStatus.COMPLETED.equals(testRunPollingRequest.getStatus())
                && !testRunPollingRequest.getTestRun().getDeserializedAdditionalData().isAtLeastOnePollingWasCompleted()) {
                TestRun testRun = testRunDao.getById(testRunPollingRequest.getEntityId(), batchMode);
                testRun.getDeserializedAdditionalData().setAtLeastOnePollingWasCompleted(true);
                testRun.serializeAdditionalData();
                testRunDao.update(testRun, batchMode);
            }
        }
    }

    /**
     * For PRO agents whose messages are not retrieved via AGENT_COMPONENT, adds one advice entry
     * when any polled message's payload was not found. The text lists the ERROR and WARNING
     * validation results relevant to the retrieval way, and the advice id is linked to each
     * affected polling result. When there are no such results, nothing is added.
     */
    private void buildAdviceListForIntegrationObject(Agent agent,
                                                     IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        ProIntegrationObjectData proIntegrationObjectData = integrationObjectPollingRequest.getIntegrationObject().getProIntegrationObjectData();
        // The retrieval way depends on both the agent and the object and decides which validation
        // types are relevant below.
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObjectPollingRequest.getIntegrationObject());

        if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(proMessagesRetrievingWay)) {
            return;
        }

        // Collects the results of every message entry of both recording and test-run entries and
        // keeps those with PAYLOAD_NOT_FOUND.
        List<MessagePollingResult> messagePollingResultsHavingNotLoadedPayloads = Stream.concat(
                integrationObjectPollingRequest.getRecordingRequestPollingRequests().stream().flatMap(recordingRequestPollingRequest -> recordingRequestPollingRequest.getMessageEntryPollingRequestMap().values().stream()),
                integrationObjectPollingRequest.getTestRunPollingRequests().stream().flatMap(testRunPollingRequest -> testRunPollingRequest.getMessageEntryPollingRequestMap().values().stream())
            )
            .flatMap(messageEntryPollingRequest -> messageEntryPollingRequest.getMessagePollingResults().stream())
            .filter(messagePollingResult -> MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus()))
            .collect(Collectors.toList());

        if (messagePollingResultsHavingNotLoadedPayloads.isEmpty()) {
            return;
        }

        // The log-module way checks the CONFIGURED_MODULES and PARAMETER_GROUPS validations; any
        // other non-agent way checks ICO_LOGGING only.
        List<ValidationType> validationTypes = ProMessagesRetrievingWay.SAP_LOG_MODULE.equals(proMessagesRetrievingWay) ? Arrays.asList(ValidationType.CONFIGURED_MODULES, ValidationType.PARAMETER_GROUPS) : Collections.singletonList(ValidationType.ICO_LOGGING);
        List<Severity> severityList = Arrays.asList(Severity.ERROR, Severity.WARNING);

        List<IntegrationObjectValidationResult> validationResults = proIntegrationObjectData.getDeserializedAdditionalData().getValidationResults().stream()
            .filter(validationResult -> validationTypes.contains(validationResult.getValidationType()) && severityList.contains(validationResult.getSeverity()))
            .collect(Collectors.toList());

        StringBuilder adviceBuilder = new StringBuilder();

        if (ProMessagesRetrievingWay.SAP_LOG_MODULE.equals(proMessagesRetrievingWay)) {
            adviceBuilder.append("Usually it happens when the integration scenario doesn't have (or didn't have in the past if it's an old message) needed modules.\n");
        } else {
            adviceBuilder.append("Usually it happens when the integration scenario doesn't have (or didn't have in the past if it's an old message) correct logging settings.\n");
        }

        if (validationResults.isEmpty()) {
            adviceBuilder.append("Integration object validator doesn't detect any problems for the current version of the integration scenario.");
        } else {
            adviceBuilder.append("Integration object validator detected the following problems for the current version of the integration scenario:\n");
            for (IntegrationObjectValidationResult validationResult : validationResults) {
                adviceBuilder.append(validationResult.getMessage())
                    .append("\n");
            }
        }

        // One advice is shared by every affected result, which holds only its id, so the message
        // text is stored once on the object request.
        AdviceEntity adviceEntity = new AdviceEntity(
            "Some payloads were not found. ",
            "Payload is not found. ",
            adviceBuilder.toString()
        );
        integrationObjectPollingRequest.getAdviceEntityList().add(adviceEntity);

        for (MessagePollingResult messagePollingResult : messagePollingResultsHavingNotLoadedPayloads) {
            messagePollingResult.getAdviceIds().add(adviceEntity.getId());
        }
    }

    /**
     * Called with the covering global request id, or null when the object is not claimed by
     * anyone. It builds the entity entries and returns true when none of them needs polling.
     */
    private interface SkipCurrentIntegrationObjectCallback {
        boolean apply(String coveringGlobalPollingRequestId);
    }
}
