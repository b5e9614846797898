/*
 * Runs the preparation of PI scenario updates as a chain of Camel bean steps that all read and
 * write one ScenarioPreparationResult per request id in the cluster map
 * "scenarioPreparationResultMap". Each step reads the entry, changes it and stores it again with
 * put, because the map only holds what was explicitly written back. The steps run in this order:
 * create the entry, filter requests by agent, load each request's integration object, sort
 * requests into scenarios and pair them with related objects, then synchronize agents and gather
 * the finish events. After that the scenarios are updated, failures are recorded, per-agent
 * changelists are activated, and post-update synchronizations and a final summary are built. The
 * changelist helpers create, activate or revert one directory changelist per agent and report
 * channel and logging changes to the audit processor.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.dto.prodcomponent.AddOrRemoveProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ModuleType;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ScenarioType;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ProService;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult.ChangelistInfo;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult.ScenarioUpdateResultItem;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest.createRequestForPiScenarioPreparation;
import static com.garravan.irt.pro.integration.util.ExceptionHandler.handleDirectoryOperationException;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;

/**
 * Spring service whose public methods get their inputs from Camel headers and bodies, so route
 * code can call them directly. The request id header is the key of the shared result entry in
 * every step. The directory clients go to ProService, which provides changeListClient and the
 * other clients used here.
 */
@Service
public class PiScenarioPreparationService extends ProService {

    private static final Logger log = LoggerFactory.getLogger(PiScenarioPreparationService.class);

    protected final IntegrationObjectService integrationObjectService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final AgentDao agentDao;
    /**
     * Used only to list the changelists that are still open on an agent's directory, so that their
     * channel ids can be collected.
     */
    protected final DirectoryUtilsClient directoryUtilsClient;
    /**
     * Receives one audit record per updated channel and per updated logging configuration, but
     * only after a changelist has been activated.
     */
    protected final PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor;
    /**
     * Source of the distributed map "scenarioPreparationResultMap". Every step gets it by that
     * exact name, so renaming it in one place disconnects that step from the others.
     */
    protected final HazelcastInstance hazelcastInstance;

    public PiScenarioPreparationService(
        IntegrationObjectService integrationObjectService,
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient,
        ChangeListClient changeListClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        DirectoryUtilsClient directoryUtilsClient,
        PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor,
        HazelcastInstance hazelcastInstance) {
        // The seven directory clients are handed to ProService. changeListClient, which is used
        // below for create, activate, revert and object lookup, is not declared in this class and
        // comes from there.
        super(integratedConfigurationClient, integratedConfiguration750Client, senderAgreementClient, receiverAgreementClient,
            communicationChannelClient, businessComponentClient, changeListClient);
        this.integrationObjectService = integrationObjectService;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.directoryUtilsClient = directoryUtilsClient;
        this.piScenarioPreparationAuditProcessor = piScenarioPreparationAuditProcessor;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * First step: builds the result entry and stores it under requestId. A later entry created
     * with the same id replaces this one without warning.
     */
    public void createScenarioPreparationResultEntry(@Header("requestId") String requestId,
                                                     @Header("organizationId") String organizationId,
                                                     @Header("executedBy") String executedBy,
                                                     @Header("manualRequest") boolean manualRequest,
                                                     @Body ScenarioPreparationRequest scenarioPreparationRequest) {
        log.debug("Creating ScenarioPreparationResult entry request {}.", requestId);
        ScenarioPreparationResult scenarioPreparationResult = new ScenarioPreparationResult(requestId);
        scenarioPreparationResult.setOrganizationId(organizationId);
        scenarioPreparationResult.setExecutedBy(executedBy);
        scenarioPreparationResult.setManualRequest(manualRequest);
        // Starts in the filtering stage. initializeAgentModel keeps this stage rather than moving
        // to a new one.
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.AGENT_MODEL_INITIALIZATION_AND_FILTERING);
        scenarioPreparationResult.setInitialRequests(scenarioPreparationRequest.getRequests());
        // The explicitly requested agents form the base set that each request's own agent is added
        // to below.
        scenarioPreparationResult.setAgentIdsToSynchronize(scenarioPreparationRequest.getAgentIdsToSynchronize());
        // Every agent that a request targets is added to the agents to synchronize. This way the
        // initial synchronization covers the explicit list plus all request agents, including
        // agents whose requests are filtered out in the next step.
        for (ScenarioUpdateRequest request : scenarioPreparationRequest.getRequests()) {
            scenarioPreparationResult.getAgentIdsToSynchronize().add(request.getAgentId());
        }
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        // Nothing is stored until this put. A later step that calls get before this one has run
        // receives no entry.
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * Second step: keeps only the requests that may be processed, attaches each kept request's
     * Agent and resolves how its messages are retrieved. It expects the entry stored by
     * createScenarioPreparationResultEntry.
     */
    public void initializeAgentModel(@Header("requestId") String requestId,
                                     @Header("organizationId") String organizationId,
                                     @Header("batchMode") boolean batchMode) {
        log.debug("Initializing agent model for ScenarioPreparationResult: {}, organizationId: {}, batchMode: {}",
            requestId, organizationId, batchMode
        );

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        // Caches agents for this call only, so several requests for one agent cause a single DAO
        // lookup.
        Map<String, Agent> localAgentsCache = new HashMap<>();
        Map<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMap = new HashMap<>();
        List<ScenarioUpdateRequest> filteredRequests = new ArrayList<>();
        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {

            Agent agent;
            if (localAgentsCache.containsKey(request.getAgentId())) {
                agent = localAgentsCache.get(request.getAgentId());
            } else {
                // A lookup scoped by organization. The cache key is the id of the returned agent,
                // which is expected to equal the requested agent id.
                agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
                localAgentsCache.put(agent.getId(), agent);
            }

            // Requests for CPI agents are dropped before the duplicate check, so repeated CPI
            // requests never raise the error below.
            if (agent.getPlatform().equals(Platform.CPI)) {
                log.debug("ScenarioUpdateRequest will not be processed because current agent {} is CPI.", agent.getSystemId());
                continue;
            }

            // Only requests that passed every filter are registered (at the end of the loop). So a
            // duplicate raises only if an earlier entry for the same object was kept. Example: the
            // first request for object X is skipped by the manual-only rule, and the second
            // request for X is then accepted without error.
            if (proIntegrationObjectIdToRequestMap.containsKey(request.getIntegrationObjectId())) {
                throw new IllegalArgumentException("Input requests contain 2 or more entries for integration object " +
                    request.getIntegrationObjectId() + ". There must be only one entry.");
            }

            // Loads the integration object here only to work out the messages retrieving way. The
            // full object model is loaded again in initSourceIntegrationObjectModel.
            IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(request.getIntegrationObjectId(), organizationId, batchMode);
            request.setProMessagesRetrievingWay(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject));

            // Module requests that arrive without a module type get one from the retrieving way.
            // Requests that already carry a type keep it and skip the check.
            if (request instanceof AddOrRemoveProModuleRequest) {
                AddOrRemoveProModuleRequest addOrRemoveProModuleRequest = (AddOrRemoveProModuleRequest) request;
                if (addOrRemoveProModuleRequest.getModuleType() == null) {
                    ProMessagesRetrievingWay messagesRetrievingWay = request.getProMessagesRetrievingWay();
                    // Only the "AddProModuleRequest" type is restricted: adding a module requires
                    // AGENT_COMPONENT or SAP_LOG_MODULE retrieval. Other module requests with no
                    // type get a type derived from whatever way was resolved.
                    if ("AddProModuleRequest".equals(request.getType()) && !Arrays.asList(ProMessagesRetrievingWay.AGENT_COMPONENT, ProMessagesRetrievingWay.SAP_LOG_MODULE).contains(messagesRetrievingWay)) {
                        log.debug(
                            "Modules update request will not be processed for integration object {} (agent {}) " +
                                "because message retrieving way is not AGENT_COMPONENT/SAP_LOG_MODULE.",
                            request.getIntegrationObjectId(), agent.getSystemId()
                        );
                        continue;
                    }
                    addOrRemoveProModuleRequest.setModuleType(ModuleType.fromProMessageRetrievingWay(messagesRetrievingWay));
                }
            }

            // Automated runs skip agents that are configured to accept only manual module and
            // logging changes. Manual runs ignore this setting.
            if (!scenarioPreparationResult.isManualRequest() && agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()) {
                log.debug(
                    "ScenarioUpdateRequest will not be processed for integration object {} (agent {}) " +
                        "because only manual scenario update allowed for current agent.",
                    request.getIntegrationObjectId(), agent.getSystemId()
                );
                continue;
            }

            request.setAgent(agent);
            // Creates an empty channel-id to operation-type map for the agent. activateChangelist
            // later reads it per channel for auditing. Each further request for the same agent
            // replaces it with a new empty map.
            scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().put(agent.getId(), new HashMap<>());
            filteredRequests.add(request);
            proIntegrationObjectIdToRequestMap.put(request.getIntegrationObjectId(), request);
        }

        // The filtered list replaces the input list, so later steps never see the dropped
        // requests.
        scenarioPreparationResult.setInitialRequests(filteredRequests);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.AGENT_MODEL_INITIALIZATION_AND_FILTERING);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * Third step: loads the full model, including object data, of every remaining request's
     * integration object in one search. If any object is missing, the whole step fails.
     */
    public void initSourceIntegrationObjectModel(@Header("requestId") String requestId,
                                                 @Header("organizationId") String organizationId,
                                                 @Header("batchMode") Boolean batchMode) {
        log.debug(
            "Initializing source integration object models for ScenarioPreparationResult: {}, organizationId: {}, batchMode: {}",
            requestId, organizationId, batchMode
        );

        // The header may be absent on this route. A null is treated as non-batch mode so that the
        // boolean search parameter gets a value.
        if (batchMode == null) {
            batchMode = false;
        }

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        // The new stage is stored before the search, so the entry shows where the run stopped even
        // if the search or the not-found check below throws.
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.SOURCE_INT_OBJECT_INITIALIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        Set<String> integrationObjectIdsToFetch = new HashSet<>();
        // Keyed by integration object id. initializeAgentModel already rejected duplicates, so
        // each id maps to exactly one request.
        Map<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMap = new HashMap<>();

        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {
            proIntegrationObjectIdToRequestMap.put(request.getIntegrationObjectId(), request);
            integrationObjectIdsToFetch.add(request.getIntegrationObjectId());
        }

        // With no requests left, the search is skipped, the not-found check passes trivially, and
        // an empty list is stored.
        if (!integrationObjectIdsToFetch.isEmpty()) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIdsToFetch));
            integrationObjectSearchCriteria.setInitObjectData(true);

            // Each returned object is attached to its request through the id map. This relies on
            // the search returning only objects whose ids were asked for.
            integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode).forEach(integrationObject ->
                proIntegrationObjectIdToRequestMap.get(integrationObject.getId()).setIntegrationObject(integrationObject)
            );
        }

        // Collects every id that received no object, so the error message lists all missing ids at
        // once rather than only the first one.
        List<String> notFoundIntegrationObjectIds = new ArrayList<>();
        for (Map.Entry<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMapEntry : proIntegrationObjectIdToRequestMap.entrySet()) {
            if (proIntegrationObjectIdToRequestMapEntry.getValue().getIntegrationObject() == null) {
                notFoundIntegrationObjectIds.add(proIntegrationObjectIdToRequestMapEntry.getKey());
            }
        }

        if (!notFoundIntegrationObjectIds.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                "Integration objects with ids %s were not found!",
                notFoundIntegrationObjectIds
            ));
        }

        log.debug("Count of ScenarioUpdateRequests after filtering: {}.", proIntegrationObjectIdToRequestMap.values().size());

        // The request list is rebuilt from HashMap values, so its order no longer follows the
        // input order.
        scenarioPreparationResult.setInitialRequests(new ArrayList<>(proIntegrationObjectIdToRequestMap.values()));
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * Fourth step, in three passes. Pass 1 gives each request a scenario type, files it as primary
     * or additional, and collects the ids of related objects. Pass 2 moves each additional request
     * onto a free primary object. Pass 3 attaches the related objects and keeps only the requests
     * whose related objects were all found. Each kept request becomes an INITIAL result item, and
     * the first kept request of each agent creates that agent's ChangelistInfo.
     */
    public void enrichRequestsWithIntegrationObjectModel(@Header("requestId") String requestId,
                                                         @Header("organizationId") String organizationId,
                                                         @Header("batchMode") Boolean batchMode) {
        log.debug("Enriching integration object models request {}.", requestId);

        if (batchMode == null) {
            batchMode = false;
        }

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.FULL_REQUEST_INITIALIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        // With nothing to process, the step returns after storing the stage. It creates no result
        // items and, unlike the filtered-to-empty case below, throws nothing.
        if (CollectionUtils.isEmpty(scenarioPreparationResult.getInitialRequests())) {
            return;
        }

        // Primary requests are keyed by the id of the object that anchors the scenario. Additional
        // requests are keyed by their own object id until pass 2 finds them a primary object.
        Map<String, ScenarioUpdateRequest> requestsWithPrimaryIntegrationObject = new HashMap<>();
        Map<String, ScenarioUpdateRequest> requestsWithAdditionalIntegrationObject = new HashMap<>();

        Map<String, IntegrationObject> idToIntegrationObjectMap = new HashMap<>();

        Set<String> integrationObjectIdsToFetch = new HashSet<>();
        // Ids of objects already loaded by the previous step, removed from the fetch set so they
        // are not searched again.
        Set<String> alreadyLoadedIntegrationObjectIds = new HashSet<>();

        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {
            ProIntegrationObjectData objectData = request.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class);
            alreadyLoadedIntegrationObjectIds.add(request.getIntegrationObjectId());

            // Starts the id-to-object lookup with the request objects themselves. This lets pass 3
            // pair two input requests with each other without fetching anything.
            idToIntegrationObjectMap.put(request.getIntegrationObjectId(), request.getIntegrationObject());

            switch (request.getIntegrationObject().getObjectType()) {
                case ICO:
                    // A wildcard ICO on the receiver side anchors a receiver agreement scenario
                    // itself. Its related agreements are fetched so pass 3 can attach them as
                    // additional objects.
                    if (objectData.getDeserializedAdditionalData().getWildcard() && objectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.RECEIVER)) {

                        log.debug(
                            "Enriching. Step 1. Object type: ICO (wildcard receiver {}). " +
                                "Receiver agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        request.setScenarioType(ScenarioType.RECEIVER_AGREEMENT);
                        requestsWithPrimaryIntegrationObject.put(request.getIntegrationObjectId(), request);

                        if (CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedAgreementIds());
                        }

                        continue;
                    } else if (objectData.getDeserializedAdditionalData().getWildcard() && objectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.SENDER)) {
                        log.debug(
                            "Enriching. Step 1. Object type: ICO (wildcard sender {}). " +
                                "Sender agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        request.setScenarioType(ScenarioType.SENDER_AGREEMENT);
                        requestsWithAdditionalIntegrationObject.put(request.getIntegrationObjectId(), request);

                        if (CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedAgreementIds());
                        }

                        continue;
                    } else if (!objectData.getDeserializedAdditionalData().getWildcard() && (objectData.getDeserializedAdditionalData().getParentScenarioInTheBridge() != null
                        || CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getChildScenariosInTheBridge()))) {

                        log.debug(
                            "Enriching. Step 1. Object type: ICO ({}). " +
                                "Bridge scenario ({}) has been determined.",
                            request.getIntegrationObject().getId(), objectData.getDeserializedAdditionalData().getScenarioProcessingType().getTitle()
                        );
                        // Only SYNC_ASYNC_BRIDGE maps to the sync-async type. Every other
                        // processing type on a bridged ICO is treated as ASYNC_SYNC_BRIDGE.
                        request.setScenarioType(objectData.getDeserializedAdditionalData().getScenarioProcessingType().equals(ProcessingType.SYNC_ASYNC_BRIDGE)
                            ? ScenarioType.SYNC_ASYNC_BRIDGE : ScenarioType.ASYNC_SYNC_BRIDGE);

                        // The top of the bridge (it has no parent) is primary and fetches its
                        // children. A child is additional and fetches its parent, which pass 2
                        // then uses as the primary object.
                        if (objectData.getDeserializedAdditionalData().getParentScenarioInTheBridge() == null) {
                            requestsWithPrimaryIntegrationObject.put(request.getIntegrationObjectId(), request);
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getChildScenariosInTheBridge());
                        } else {
                            requestsWithAdditionalIntegrationObject.put(request.getIntegrationObjectId(), request);
                            integrationObjectIdsToFetch.add(objectData.getDeserializedAdditionalData().getParentScenarioInTheBridge());
                        }

                        continue;
                    } else {
                        log.debug(
                            "Enriching. Step 1. Object type: ICO ({}). " +
                                "Normal ICO scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        request.setScenarioType(ScenarioType.NORMAL_ICO);
                        requestsWithPrimaryIntegrationObject.put(request.getIntegrationObjectId(), request);
                        continue;
                    }
                case SENDER_AGREEMENT:
                    // A sender agreement that points to no wildcard ICO is put in neither map, so
                    // it gets no result item and drops out silently.
                    if (objectData.getDeserializedAdditionalData().getRelatedWildcardIco() == null) {
                        log.debug(
                            "Enriching. Step 1. Object type: SA ({}). " +
                                "Sender agreement scenario has been determined." +
                                "Step will be skipped because link to related wildcard ICO is empty.",
                            request.getIntegrationObject().getId()
                        );
                        continue;
                    }

                    log.debug(
                        "Enriching. Step 1. Object type: SA ({}). " +
                            "Sender agreement scenario has been determined.",
                        request.getIntegrationObject().getId()
                    );
                    // The sender agreement is the primary object itself. Its wildcard sender ICO
                    // is fetched so pass 3 can attach it.
                    request.setScenarioType(ScenarioType.SENDER_AGREEMENT);
                    requestsWithPrimaryIntegrationObject.put(request.getIntegrationObjectId(), request);

                    integrationObjectIdsToFetch.add(objectData.getDeserializedAdditionalData().getRelatedWildcardIco());
                    continue;
                case RECEIVER_AGREEMENT:
                    // A receiver agreement with no linked wildcard ICOs is put in neither map and
                    // drops out like the sender case above.
                    if (CollectionUtils.isEmpty(objectData.getDeserializedAdditionalData().getRelatedWildcardIcos())) {
                        log.debug(
                            "Enriching. Step 1. Object type: RA ({}). " +
                                "Receiver agreement scenario has been determined. " +
                                "Step will be skipped because links to related wildcard ICOs is empty.",
                            request.getIntegrationObject().getId()
                        );
                        continue;
                    }

                    log.debug(
                        "Enriching. Step 1. Object type: RA ({}). " +
                            "Receiver agreement scenario has been determined.",
                        request.getIntegrationObject().getId()
                    );
                    // The receiver agreement is additional. Its wildcard ICOs are fetched, and
                    // pass 2 moves the request onto the first one not already claimed as primary.
                    request.setScenarioType(ScenarioType.RECEIVER_AGREEMENT);
                    requestsWithAdditionalIntegrationObject.put(request.getIntegrationObjectId(), request);

                    integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedWildcardIcos());
                    continue;
                // Object types other than ICO and the two agreement types get no scenario type and
                // are dropped.
                default:
                    continue;
            }
        }

        // Example: a wildcard receiver ICO W and its agreement R are both in the input. W adds R
        // to the fetch set, and R adds W, but both are already loaded, so the removal leaves
        // nothing to search.
        integrationObjectIdsToFetch.removeAll(alreadyLoadedIntegrationObjectIds);

        if (CollectionUtils.isNotEmpty(integrationObjectIdsToFetch)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIdsToFetch));
            integrationObjectSearchCriteria.setInitObjectData(true);

            // One search with object data loads every related object that is still missing.
            List<IntegrationObject> integrationObjectsToFetch = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

            for (IntegrationObject integrationObject : integrationObjectsToFetch) {
                idToIntegrationObjectMap.put(integrationObject.getId(), integrationObject);
                // When a fetched object is a bridge parent, its other children are loaded as well.
                // This way pass 3 can attach every child of a parent that was fetched only because
                // one child was requested.
                addSiblingsIfNecessary(idToIntegrationObjectMap, integrationObject, organizationId, batchMode);
            }
        }

        // Pass 2. Each additional request gives up its own object and takes the first related
        // primary object that no other request has claimed. If every related object is already
        // claimed, the request stays out of the primary map and is dropped.
        for (Map.Entry<String, ScenarioUpdateRequest> requestsWithAdditionalIntegrationObjectEntry : requestsWithAdditionalIntegrationObject.entrySet()) {
            // Read before the request is moved, so the related ids below come from the request's
            // original object (the wildcard sender ICO, the receiver agreement or the bridge
            // child).
            IntegrationObject additionalIntegrationObject = requestsWithAdditionalIntegrationObjectEntry.getValue().getIntegrationObject();
            ProIntegrationObjectData additionalIntegrationObjectData = additionalIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

            ScenarioUpdateRequest request = requestsWithAdditionalIntegrationObjectEntry.getValue();
            switch (request.getScenarioType()) {
                case SENDER_AGREEMENT:
                    if (CollectionUtils.isEmpty(additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                        log.debug(
                            "Enriching. Step 2. Scenario type: Sender agreement (primary object ids are empty, step will be skipped)"
                        );
                        continue;
                    }
                    log.debug(
                        "Enriching. Step 2. " +
                            "Scenario type: Sender agreement (primary object ids: {})",
                        additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds()
                    );

                    // Example: wildcard sender ICO W relates to sender agreements [S1, S2], and S1
                    // was itself requested. S1 is skipped, the request's object becomes S2, and it
                    // is filed under S2.
                    for (String senderAgreementId : additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds()) {
                        if (!requestsWithPrimaryIntegrationObject.containsKey(senderAgreementId)) {
                            // The object comes from the fetch results. Its related wildcard ICO is
                            // read again in pass 3 to attach W back as an additional object.
                            request.setIntegrationObject(idToIntegrationObjectMap.get(senderAgreementId));
                            requestsWithPrimaryIntegrationObject.put(senderAgreementId, request);
                            break;
                        }
                    }
                    continue;
                case RECEIVER_AGREEMENT:
                    if (CollectionUtils.isEmpty(additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos())) {
                        log.debug(
                            "Enriching. Step 2. Scenario type: Receiver agreement (primary object ids are empty, step will be skipped)"
                        );
                        continue;
                    }

                    log.debug(
                        "Enriching. Step 2. " +
                            "Scenario type: Receiver agreement (primary object ids: {})",
                        additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos()
                    );

                    // Picks the first wildcard receiver ICO of the agreement that is not yet
                    // primary. Pass 3 then attaches that ICO's related agreements, including the
                    // one that was requested.
                    for (String wildcardReceiverIcoId : additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos()) {
                        if (!requestsWithPrimaryIntegrationObject.containsKey(wildcardReceiverIcoId)) {
                            request.setIntegrationObject(idToIntegrationObjectMap.get(wildcardReceiverIcoId));
                            requestsWithPrimaryIntegrationObject.put(wildcardReceiverIcoId, request);
                            break;
                        }
                    }
                    continue;
                case SYNC_ASYNC_BRIDGE:
                case ASYNC_SYNC_BRIDGE:
                    log.debug(
                        "Enriching. Step 2. " +
                            "Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(), additionalIntegrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge()
                    );

                    String firstScenarioInTheBridgeId = additionalIntegrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge();

                    // A bridge child takes the parent as its primary object only if the parent is
                    // not already primary. Otherwise the child's request is dropped, and the
                    // parent's request already covers the child in pass 3.
                    if (!requestsWithPrimaryIntegrationObject.containsKey(firstScenarioInTheBridgeId)) {
                        request.setIntegrationObject(idToIntegrationObjectMap.get(firstScenarioInTheBridgeId));
                        requestsWithPrimaryIntegrationObject.put(firstScenarioInTheBridgeId, request);
                    }

                    continue;
                default:
                    continue;
            }
        }

        // Pass 3. Only requests whose related objects were all found continue. Missing objects are
        // logged as errors rather than thrown, so one broken link drops one request but not the
        // whole run.
        List<ScenarioUpdateRequest> successfullyInitializedRequests = new ArrayList<>();
        for (ScenarioUpdateRequest request : requestsWithPrimaryIntegrationObject.values()) {
            ProIntegrationObjectData primaryIntegrationObjectData = request.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class);

            switch (request.getScenarioType()) {
                case SENDER_AGREEMENT:
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(), request.getIntegrationObject().getId()
                    );
                    // Starts the additional-object list from scratch for every request in this
                    // pass, so the list holds only what this pass adds.
                    request.setAdditionalIntegrationObjects(new ArrayList<>());

                    String wildcardSenderId = primaryIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();

                    // The wildcard sender ICO was either an input request or fetched in pass 1. If
                    // it is missing, the sender agreement is dropped.
                    if (idToIntegrationObjectMap.containsKey(wildcardSenderId)) {
                        request.getAdditionalIntegrationObjects().add(idToIntegrationObjectMap.get(wildcardSenderId));
                        successfullyInitializedRequests.add(request);
                    } else {
                        log.error(
                            "Couldn't find wildcard sender {} for sender agreement {}",
                            wildcardSenderId, request.getIntegrationObjectId()
                        );
                    }
                    continue;
                case RECEIVER_AGREEMENT:
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(), request.getIntegrationObject().getId()
                    );
                    request.setAdditionalIntegrationObjects(new ArrayList<>());

                    boolean successfullyInitialized = true;
                    // Every related receiver agreement must resolve. Any that are found are still
                    // added, but one missing id drops the whole request.
                    for (String receiverAgreementId : primaryIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds()) {
                        if (idToIntegrationObjectMap.containsKey(receiverAgreementId)) {
                            request.getAdditionalIntegrationObjects().add(idToIntegrationObjectMap.get(receiverAgreementId));
                        } else {
                            successfullyInitialized = false;
                            log.error(
                                "Couldn't find receiver agreement {} for wildcard receiver {}",
                                receiverAgreementId,
                                request.getIntegrationObjectId()
                            );
                        }
                    }

                    if (successfullyInitialized) {
                        successfullyInitializedRequests.add(request);
                    }
                    continue;
                case SYNC_ASYNC_BRIDGE:
                case ASYNC_SYNC_BRIDGE:
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(), request.getIntegrationObject().getId()
                    );

                    request.setAdditionalIntegrationObjects(new ArrayList<>());
                    // Reuses the flag declared in the receiver case. It is reset to true here, so
                    // the result from that case never carries over.
                    successfullyInitialized = true;
                    // Every child in the bridge must resolve. Children loaded by
                    // addSiblingsIfNecessary make this pass succeed even when only one child was
                    // requested.
                    for (String secondScenarioInTheBridgeId : primaryIntegrationObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge()) {
                        if (idToIntegrationObjectMap.containsKey(secondScenarioInTheBridgeId)) {
                            request.getAdditionalIntegrationObjects().add(idToIntegrationObjectMap.get(secondScenarioInTheBridgeId));
                        } else {
                            successfullyInitialized = false;
                            log.error(
                                "Couldn't find child scenario {} for bridge {}",
                                secondScenarioInTheBridgeId,
                                request.getIntegrationObjectId()
                            );
                        }
                    }

                    if (successfullyInitialized) {
                        successfullyInitializedRequests.add(request);
                    }

                    continue;
                case NORMAL_ICO:
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(), request.getIntegrationObject().getId()
                    );
                    // A normal ICO has no related objects and is always kept. Its
                    // additional-object list is not set in this pass.
                    successfullyInitializedRequests.add(request);
                    continue;
                default:
                    continue;
            }
        }

        // Each kept request gets one INITIAL result item. Result items, not requests, carry the
        // work from here on.
        successfullyInitializedRequests.forEach(successfullyInitializedRequest -> {
            ScenarioUpdateResultItem resultItem = new ScenarioUpdateResultItem(
                scenarioPreparationResult.getRequestId(),
                successfullyInitializedRequest
            );
            resultItem.setStatus(ScenarioPreparationResult.Status.INITIAL);
            scenarioPreparationResult.getResultItems().add(resultItem);

            // Only the first kept request of each agent creates its ChangelistInfo. So whether
            // channel ids are fetched from open changelists depends on that first request alone.
            if (!scenarioPreparationResult.getAgentIdToChangeListInfoMap().containsKey(successfullyInitializedRequest.getAgentId())) {
                ChangelistInfo changelistInfo = new ChangelistInfo(successfullyInitializedRequest.getAgent());

                // Only module requests of type IRT_MODULE collect the channel ids that are already
                // in the agent's open changelists. Other types leave that field as ChangelistInfo
                // sets it.
                if (successfullyInitializedRequest instanceof AddOrRemoveProModuleRequest &&
                    ModuleType.IRT_MODULE.equals(((AddOrRemoveProModuleRequest) successfullyInitializedRequest).getModuleType())) {
                    changelistInfo.setChannelIdsFromOpenChangeLists(
                        fetchChannelIdsFromOpenChangeLists(extractConnectionPropertiesFromAgent(successfullyInitializedRequest.getAgent()))
                    );
                }

                scenarioPreparationResult.getAgentIdToChangeListInfoMap().put(successfullyInitializedRequest.getAgentId(), changelistInfo);
            }
        });

        // The request list is cleared, since the result items now hold the requests.
        scenarioPreparationResult.setInitialRequests(null);
        // Stored before the empty check, so the entry keeps this pass's state even when the run
        // stops with the exception below.
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        // Reached only when requests existed but none survived the three passes. An input that was
        // empty from the start returned earlier without an error.
        if (CollectionUtils.isEmpty(scenarioPreparationResult.getResultItems())) {
            throw new ApplicationException("No objects can be processed after filtering.");
        }
    }

    /**
     * Builds one synchronization request per agent to synchronize and records each synchronization
     * id on the entry. The caller sends out the returned list.
     */
    public List<CttSynchronizationRequest> createInitialSynchronizationRequests(@Header("requestId") String requestId) {
        log.debug("Creating synchronization requests for ScenarioPreparationResult {}.", requestId);

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();

        for (String agentId : scenarioPreparationResult.getAgentIdsToSynchronize()) {
            CttSynchronizationRequest synchronizationRequest = createRequestForPiScenarioPreparation();
            cttSynchronizationRequests.add(synchronizationRequest);
            synchronizationRequest.setAgentId(agentId);

            // The finish event of each synchronization is routed to this SEDA queue. Its five
            // concurrent consumers can handle finish events at the same time, which is why
            // processSynchronizationResult locks the entry.
            synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:piScenarioPreparationAfterInitialSynchronization?purgeWhenStopping=true&concurrentConsumers=5"
            );
            // Carries the request id in the finish event, because the event is the only link back
            // to this entry.
            synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name(),
                requestId
            );

            // The id list of started synchronizations, which the finished list filled by
            // processSynchronizationResult can be compared against.
            scenarioPreparationResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        }

        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.INITIAL_SYNCHRONIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        return cttSynchronizationRequests;
    }

    /**
     * Handles one finish event. It finds the entry through the request id header of the event,
     * then appends the event and its synchronization id while the entry's key is locked, waiting
     * up to five minutes for the lock.
     */
    public ScenarioPreparationResult processSynchronizationResult(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");

        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name());
        // The lock serializes the read, change and put against other consumers. Without it, two
        // events finishing together could each store a list that lacks the other's id.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            requestId,
            (resultEntry, synchronizedMap) -> {
                resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                scenarioPreparationResultMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for ScenarioPreparationResult %s while processing synchronization result. Time elapsed.", requestId),
            String.format("Interrupted exception occurred while processing synchronization result. ScenarioPreparationResult request id: %s.", requestId)
        );

        // Read again after the locked update, so the returned entry also reflects any changes
        // other consumers made in the meantime.
        return scenarioPreparationResultMap.get(requestId);
    }

    /**
     * Moves the entry to the scenario update stage and returns it as the body for the update
     * steps. Changes to the returned object reach the map only through a later put.
     */
    public ScenarioPreparationResult setScenarioUpdateStageAndReturnResultEntry(@Header("requestId") String requestId) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.SCENARIO_UPDATE);
        scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);

        return scenarioPreparationResult;
    }

    /**
     * Error handler for one scenario update. It takes the exception that Camel stored on the
     * exchange and writes its message into the shared entry while the entry's key is locked.
     */
    public void doCatchScenariosUpdateFailure(@Body ScenarioUpdateResultItem scenarioUpdateResultItem, Exchange exchange) {
        log.debug("#doCatchScenariosUpdateFailure(ScenarioUpdateResultItem scenarioUpdateResultItem, Exchange exchange): {}", scenarioUpdateResultItem);
        Throwable throwable = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (resultEntry, synchronizedMap) -> {
                // A password-change failure also adds the object to a separate list on the entry,
                // alongside the error message set below.
                if (throwable instanceof ModuleWithPwdChangeException) {
                    resultEntry.getFailedDueToPasswordIntegrationObjects().add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObject());
                }

                // Matches by integration object id, so every result item for that object gets the
                // message. finishScenariosPreparation later numbers these messages in the summary.
                for (ScenarioUpdateResultItem resultItem : resultEntry.getResultItems()) {
                    if (resultItem.getRequestEntry().getIntegrationObjectId().equals(scenarioUpdateResultItem.getRequestEntry().getIntegrationObjectId())) {
                        resultItem.setErrorMessage(throwable.getMessage());
                    }
                }
                scenarioPreparationResultMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for ScenarioPreparationResult %s while handling Throwable. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            String.format("Interrupted exception occurred while handling Throwable. ScenarioPreparationResult request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
    }

    /**
     * Activates the open changelist of each agent that has one. The first directory failure is
     * logged and rethrown, which stops the loop and skips the final put, so activations already
     * done are not stored.
     */
    public void activateChangelistIfNeeds(@Header("requestId") String requestId) {
        log.debug("#activateChangelistIfNeeds(String requestId): {}", requestId);

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        for (Map.Entry<String, ChangelistInfo> changelistInfoEntry : scenarioPreparationResult.getAgentIdToChangeListInfoMap().entrySet()) {
            try {
                ChangelistInfo changelistInfo = changelistInfoEntry.getValue();

                // An agent with no active changelist had nothing created for it and is skipped.
                if (changelistInfo.getActiveChangelist() != null) {
                    activateChangelist(changelistInfo, scenarioPreparationResult);
                }

            } catch (DirectoryOperationException ex) {
                log.error(handleDirectoryOperationException(ex, "Error occurred while activating changelist:"), ex);
                throw new ApplicationException(handleDirectoryOperationException(ex, "Error occurred while activating changelist:"), ex);
            }
        }

        scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
    }

    /**
     * Builds one synchronization request per agent whose flag was set to true by
     * activateChangelist. A null or false flag means no synchronization.
     */
    public List<CttSynchronizationRequest> createPostSynchronizationRequests(@Header("requestId") String requestId) {
        log.debug("Creating synchronization requests after scenarios update {}.", requestId);

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        Map<String, CttSynchronizationRequest> agentIdToCttSynchronizationRequestMap = new HashMap<>();
        for (Map.Entry<String, Boolean> entry : scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().entrySet()) {
            String agentId = entry.getKey();
            Boolean needToPerformPostSynchronization = entry.getValue();

            // Checks for null before unboxing, because a missing value in the map would otherwise
            // throw when unboxed.
            if (needToPerformPostSynchronization != null && needToPerformPostSynchronization) {
                CttSynchronizationRequest synchronizationRequest = createRequestForPiScenarioPreparation();
                synchronizationRequest.setAgentId(agentId);
                // Keyed by agent id, so each agent gets at most one request. Unlike the initial
                // requests, these carry no finish headers, and their ids are not stored on the
                // entry.
                agentIdToCttSynchronizationRequestMap.put(agentId, synchronizationRequest);
            }
        }

        log.debug("Post Synchronization will be started for {} requests", agentIdToCttSynchronizationRequestMap.size());

        return new ArrayList<>(agentIdToCttSynchronizationRequestMap.values());
    }

    /**
     * Closes the run. It sets the finished flag, the end time and the duration in milliseconds
     * (end minus start time), and merges all errors into one message.
     */
    public void finishScenariosPreparation(@Header("requestId") String requestId,
                                           @Header("errorMessage") String errorMessage) {
        log.debug("#finishScenariosPreparation(String requestId, String errorMessage): {}", requestId);

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setFinished(true);
        scenarioPreparationResult.setEndTime(new Date());
        scenarioPreparationResult.setDuration(scenarioPreparationResult.getEndTime().getTime() - scenarioPreparationResult.getStartTime().getTime());

        StringBuilder totalErrorMessageBuilder = new StringBuilder();

        // An error from the route comes first, on its own line, before the per-item errors.
        if (errorMessage != null) {
            totalErrorMessageBuilder.append(errorMessage).append("\n");
        }

        int errorNumber = 1;
        // Example: route error "Timeout" and two failed items A and B give "Timeout\n1. A: x\n2.
        // B: y\n". Items without a message are left out of the count.
        for (ScenarioUpdateResultItem resultItem : scenarioPreparationResult.getResultItems()) {
            if (resultItem.getErrorMessage() != null) {
                totalErrorMessageBuilder.append(String.format("%d. %s: %s\n", errorNumber, resultItem.getRequestEntry().getIntegrationObject().getEntityTitle(),
                    resultItem.getErrorMessage()));
                errorNumber++;
            }
        }

        // An empty builder gives null rather than an empty string, so a run with no errors has no
        // error message.
        scenarioPreparationResult.setErrorMessage(
            StringUtils.isNotEmpty(totalErrorMessageBuilder.toString()) ? totalErrorMessageBuilder.toString() : null
        );

        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * Activates one agent's changelist and moves the objects it covers into the successfully
     * updated set. It flags the agent for post-update synchronization and audits the channel and
     * logging changes.
     */
    protected void activateChangelist(ChangelistInfo changelistInfo, ScenarioPreparationResult scenarioPreparationResult) throws DirectoryOperationException {
        log.debug(
            "Activating changelist {}. Count of objects: {}. Request id: {}",
            changelistInfo.getActiveChangelist(), changelistInfo.getObjectsCountInTheActiveChangelist(), scenarioPreparationResult.getRequestId()
        );

        // The flag stays true until activation and its bookkeeping have all succeeded. Any exit
        // before that point, including the reject case and any exception, reverts the changelist
        // in the finally block.
        boolean revertChangeList = true;

        try {
            // A changelist marked for rejection is not activated. Returning here leaves the flag
            // set, so the finally block reverts it.
            if (changelistInfo.isNeedToReject()) {
                return;
            }

            // If activation throws, the changelist is still active, so it is reverted in the
            // finally block and the exception goes on to activateChangelistIfNeeds.
            changeListClient.activate(extractConnectionPropertiesFromAgent(changelistInfo.getAgent()), changelistInfo.getActiveChangelist());
            changelistInfo.getProcessedChangelists().add(changelistInfo.getActiveChangelist());

            log.debug(
                "Changelist {} has been activated. Count of objects: {}. " +
                    "Count of covered integration objects: {}. Request id: {}",
                changelistInfo.getActiveChangelist(), changelistInfo.getObjectsCountInTheActiveChangelist(),
                changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().size(), scenarioPreparationResult.getRequestId()
            );
            // Clears the active changelist and its object count. The next
            // getOrCreateChangelistInfo call for this agent then starts from an empty state.
            changelistInfo.setActiveChangelist(null);
            changelistInfo.setObjectsCountInTheActiveChangelist(0);
            // Only the objects covered by a changelist that was actually activated count as
            // successfully updated. The covered set is then cleared so the next changelist starts
            // empty.
            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist());
            changelistInfo.setIntegrationObjectIdsWhichAreCoveredByActiveChangelist(null);
            // Cleared before the audit calls, so an audit failure does not revert a changelist
            // that is already active.
            revertChangeList = false;
            scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(changelistInfo.getAgent().getId(), true);

            changelistInfo.getChannelIdsInCurrentActiveChangelist().forEach(channelId ->
                piScenarioPreparationAuditProcessor.registerChannelUpdate(
                    scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().get(changelistInfo.getAgent().getId()).get(channelId),
                    channelId,
                    changelistInfo.getAgent(),
                    scenarioPreparationResult.getExecutedBy()
                )
            );
            // Logging changes are always audited with the single type BI_AND_AM_LOGGING_ENABLED,
            // whatever the request was.
            changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().forEach(trackedObjectId ->
                piScenarioPreparationAuditProcessor.registerLoggingConfigurationUpdate(
                    ScenarioUpdateRequest.OperationType.BI_AND_AM_LOGGING_ENABLED,
                    trackedObjectId,
                    changelistInfo.getAgent(),
                    scenarioPreparationResult.getExecutedBy()
                )
            );
        } finally {
            if (revertChangeList) {
                try {
                    // A failed revert is only logged, so the exception that caused the revert, if
                    // any, still reaches the caller.
                    changeListClient.revert(extractConnectionPropertiesFromAgent(changelistInfo.getAgent()), changelistInfo.getActiveChangelist());
                } catch (DirectoryOperationException ex) {
                    log.error(handleDirectoryOperationException(ex, "Error occurred while reverting changelist: "), ex);
                }
            }
        }
    }

    /**
     * Returns the agent's ChangelistInfo that was created in the enrichment step. When that info
     * asks for a new changelist, it first clears the covered object ids and the channel ids and
     * then opens a new directory changelist.
     */
    protected ChangelistInfo getOrCreateChangelistInfo(ScenarioPreparationResult scenarioPreparationResult, ScenarioUpdateRequest request) throws DirectoryOperationException {
        ChangelistInfo changelistInfo = scenarioPreparationResult.getAgentIdToChangeListInfoMap().get(request.getAgentId());

        if (changelistInfo.isCreateNewChangelist()) {
            changelistInfo.setIntegrationObjectIdsWhichAreCoveredByActiveChangelist(new HashSet<>());
            changelistInfo.setChannelIdsInCurrentActiveChangelist(new HashSet<>());

            // The name has the form IRT_<request type>_<request id>_<random UUID>. The UUID keeps
            // names unique when one request opens several changelists on one agent.
            changelistInfo.setActiveChangelist(changeListClient.create(
                extractConnectionPropertiesFromAgent(request.getAgent()),
                String.format(
                    "IRT_%s_%s_%s",
                    request.getType(),
                    scenarioPreparationResult.getRequestId(),
                    UUID.randomUUID())
            ));
        }

        return changelistInfo;
    }

    /**
     * Collects the ids of every communication channel held in the changelists that are still open
     * on the agent's directory. The set removes duplicates when a channel appears in several
     * changelists.
     */
    private Set<CommunicationChannelID> fetchChannelIdsFromOpenChangeLists(ConnectionProperties connectionProperties) {
        try {
            Set<CommunicationChannelID> channelIds = new HashSet<>();
            List<String> openChangeLists = directoryUtilsClient.queryOpenChangeListsByCreator(connectionProperties);

            for (String openChangeListId : openChangeLists) {
                try {
                    // A directory error on one changelist is logged as a warning and that
                    // changelist is skipped. The channels of the other changelists are still
                    // collected.
                    ChangeListGetObjectIdentifiersOut objectIdentifiers = changeListClient.getObjectIdentifiers(connectionProperties, openChangeListId);

                    if (CollectionUtils.isNotEmpty(objectIdentifiers.getCommunicationChannelID())) {
                        channelIds.addAll(objectIdentifiers.getCommunicationChannelID());
                    }
                } catch (DirectoryOperationException ex) {
                    String errorMsg = handleDirectoryOperationException(ex, "Error occurred while processing opened changelist " + openChangeListId + ": ");
                    log.warn(errorMsg);
                }
            }

            return channelIds;
        } catch (Exception ex) {
            // Any other failure, including failure to list the changelists, stops the step with
            // its root cause in the message.
            String errorMsg = "Error occurred while fetching channel ids from open changelists: " + ExceptionUtils.getRootCause(ex);
            log.error(errorMsg, ex);
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Hooks of the module add and remove requests, implemented by PiModuleManagementService; this
     * service's own stages handle no module request.
     */
    protected CommunicationChannel fetchCommunicationChannelModel(AddOrRemoveProModuleRequest request,
                                                                  ChannelInfo channelInfo,
                                                                  boolean batchMode) throws IOException {
        throw new UnsupportedOperationException("Channel models are fetched by the module management services");
    }

    protected void removeModuleFromTheChain(CommunicationChannel communicationChannel) {
        throw new UnsupportedOperationException("Modules are removed by the module management services");
    }

    /**
     * Loads, one call at a time, every bridge child of the given object that the lookup map does
     * not hold yet. An object with no children does nothing. Only one level is followed, so
     * children of those children are not loaded.
     */
    private void addSiblingsIfNecessary(Map<String, IntegrationObject> idToIntegrationObjectMap, IntegrationObject integrationObject, String organizationId, boolean batchMode) {
        Set<String> childScenarioIdsInTheBridge = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class)
            .getDeserializedAdditionalData()
            .getChildScenariosInTheBridge();
        if (CollectionUtils.isEmpty(childScenarioIdsInTheBridge)) {
            return;
        }

        for (String childScenarioId : childScenarioIdsInTheBridge) {
            // Children already loaded, whether as input requests or by an earlier call, are not
            // fetched again.
            if (!idToIntegrationObjectMap.containsKey(childScenarioId)) {
                IntegrationObject child = integrationObjectService.getIntegrationObjectById(
                    childScenarioId, organizationId, batchMode);
                idToIntegrationObjectMap.put(child.getId(), child);
            }
        }
    }
}
