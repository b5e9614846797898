/*
 * Manages recording requests for integration objects: it loads one request with its message
 * counts, searches them, creates them in bulk and starts them on their agents, stops and deletes
 * them, and recomputes order numbers for recorded messages. Creation checks every model against
 * the integration objects, agents and license it loaded. It inserts each request, may create test
 * suites by title, and groups the requests per agent into start entries sent to the Camel route
 * direct:startRecordingRequests. When PRO objects need scenario updates first, a preparation
 * request goes to another route. The service then polls a Hazelcast map under a random request id
 * until the result is finished or ten minutes pass, and prunes the start entries by that result.
 * Stopping sends per-agent id lists to direct:stopRecordingRequests before deleting the requests
 * and their payload blobs.
 */
package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.dto.prodcomponent.UpdateLoggingConfigurationRequest;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntryItem;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.garravan.irt.util.ProcessingTypeValidator;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RecordingRequestService {

    private static final Logger log = LoggerFactory.getLogger(RecordingRequestService.class);

    /**
     * Mapper selected by the batchMessageMapper qualifier; in this class it is used only to write
     * back each message's recalculated order number.
     */
    private final MessageMapper batchMessageMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final PropertyDao propertyDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AgentService agentService;
    private final UserService userService;
    private final IntegrationObjectService integrationObjectService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final AuditService auditService;
    private final LicenseService licenseService;
    /**
     * Read from irt.testing.use-only-alphanumeric-order-numbers, default false, and passed
     * unchanged into OrderNumberHelper.calculateOrderNumber for every message.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Camel producer that hands start, stop and scenario preparation work to the direct: routes
     * named in the send calls.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only to read the scenarioPreparationResultMap that preparePiScenarios polls for the
     * outcome of a scenario preparation.
     */
    private final HazelcastInstance hazelcastInstance;

    public RecordingRequestService(
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        BlobStoreEntryDao blobStoreEntryDao,
        TestCaseDao testCaseDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        PropertyDao propertyDao,
        TestingTemplateDao testingTemplateDao,
        AgentService agentService,
        UserService userService,
        IntegrationObjectService integrationObjectService,
        ComparisonSettingsService comparisonSettingsService,
        AuditService auditService,
        LicenseService licenseService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance) {
        this.batchMessageMapper = batchMessageMapper;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.propertyDao = propertyDao;
        this.testingTemplateDao = testingTemplateDao;
        this.agentService = agentService;
        this.userService = userService;
        this.integrationObjectService = integrationObjectService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.auditService = auditService;
        this.licenseService = licenseService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Loads one request in non-batch mode and enriches it in place. First its agent object is
     * attached, with object data and recording configuration initialised. Then the inbound,
     * outbound and stored-remotely message counts are added. Wrapping the request in a singleton
     * list lets the list-based fill helpers of RecordingRequest and the id-list DAO queries be
     * reused for a single request.
     */
    public RecordingRequest getRecordingRequestByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getRecordingRequestByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        boolean batchMode = false;
        RecordingRequest recordingRequest = recordingRequestDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        List<RecordingRequest> recordingRequests = Collections.singletonList(recordingRequest);

        String integrationObjectId = recordingRequest.getAgentObjectId();
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // Attaches the loaded integration object to the request through the list-based helper,
        // before the counts are filled.
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        // The stored-remotely count per request is what the all-payloads-loaded flag is derived
        // from.
        RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode));

        return recordingRequest;
    }

    /**
     * Plain pass-through to the DAO in non-batch mode. Unlike
     * getRecordingRequestByIdAndOrganizationId, no agent objects or message counts are filled in.
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria) {
        log.debug("#searchByCriteria(RecordingRequestSearchCriteria criteria): {}", criteria);
        boolean batchMode = false;
        return recordingRequestDao.searchByCriteria(criteria, batchMode);
    }

    public Pair<List<String>, List<String>> createRecordingRequests(
        RecordingRequestCreationRequestV1 recordingRequestCreationRequest,
        String organizationId
    ) {
        log.debug(
            "#createRecordingRequestsNew(RecordingRequestCreationRequestV1 recordingRequestCreationRequest, String organizationId): {}, {}",
            recordingRequestCreationRequest,
            organizationId
        );
        boolean batchMode = true;
        // When no current user is found, the creator falls back to SYSTEM and the organizationId
        // argument is kept. When a user is found, its organization replaces the argument.
        String userName = "SYSTEM";
        AuthorizedUser currentUser = userService.retrieveCurrentUser(batchMode);
        if (currentUser != null) {
            organizationId = currentUser.getOrganizationId();
            userName = currentUser.getName();
        }
        List<RecordingRequestModelV1> recordingRequestModels = recordingRequestCreationRequest.getRecordingRequestModels();
        Map<String, TestingTemplate> titleToTestSuiteMap = new HashMap<>();
        Map<String, TestingTemplate> idToTestSuiteMap = new HashMap<>();
        // Preloads every existing test suite of the organization. Suite ids can then be checked
        // and new titles tested for clashes without one query per model.
        attachTestSuites(titleToTestSuiteMap, idToTestSuiteMap, organizationId, batchMode);

        // Agent objects and then their agents are each loaded with one query for all models. A
        // model whose object or agent is missing is refused later, in createRecordingRequest.
        Map<String, IntegrationObject> usedAgentObjects = getAgentObjectsForRecordingRequests(recordingRequestModels, organizationId, batchMode);
        Map<String, Agent> usedAgents = getAgentsForRecordingRequests(usedAgentObjects.values(), organizationId, batchMode);
        // The license check runs against the distinct set of platforms of the agents in use,
        // before any request or suite is inserted.
        Set<Platform> platforms = Utils.getValuesSet(usedAgents.values(), Agent::getPlatform);
        licenseService.validateRecordingCreation(organizationId, platforms, batchMode);
        // The whole batch is refused if any loaded object on a platform whose isCpi() is true
        // carries the parallel-multicast-not-yet-updated flag.
        for (IntegrationObject integrationObject : usedAgentObjects.values()) {
            if (integrationObject.getPlatform().isCpi()
                && integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()
            ) {
                throw new ApplicationException(
                    "IFlow has a Parallel Gateway element. " +
                        "Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. " +
                        "This can affect testing. Please re-save the IFlow and then synchronize it in the Contoso tool."
                );
            }
        }
        // The organization property isScheduleTemplates, read with a default of the string false,
        // decides whether test suites created in this call are marked as scheduled.
        boolean scheduledTemplate = Boolean.parseBoolean(
            propertyDao.getByOrganizationIdAndName(organizationId, "isScheduleTemplates", "false", batchMode).getValue()
        );

        // usedTestingTemplateIds is a set, so several models pointing at one suite return its id
        // once. titleToCreatedTestingTemplateMap lets models naming the same new title share one
        // created suite instead of inserting it twice.
        Set<String> usedTestingTemplateIds = new HashSet<>();
        List<RecordingRequest> recordingRequestsForStarting = new ArrayList<>();
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap = new HashMap<>();
        List<String> recordingRequestIds = new ArrayList<>();
        for (RecordingRequestModelV1 recordingRequestModel : recordingRequestModels) {
            RecordingRequest recordingRequest = createRecordingRequest(
                recordingRequestModel,
                organizationId,
                userName,
                usedAgentObjects,
                usedAgents,
                usedTestingTemplateIds,
                idToTestSuiteMap,
                titleToTestSuiteMap,
                titleToCreatedTestingTemplateMap,
                scheduledTemplate,
                batchMode
            );
            recordingRequestIds.add(recordingRequest.getId());
            // Each request is inserted right after it is built, before the next model is checked.
            // A later model that fails therefore throws after earlier inserts have already been
            // issued.
            recordingRequestDao.insert(recordingRequest, batchMode);
            // Requests that carry message processing log ids are saved but not started. Only the
            // others go into the start entries built below.
            if (CollectionUtils.isEmpty(recordingRequestModel.getMessageProcessingLogIds())) {
                recordingRequestsForStarting.add(recordingRequest);
            }
        }
        List<ScenarioUpdateRequest> scenarioUpdateRequests = new ArrayList<>();
        List<StartRecordingRequestEntry> startRecordingRequests = new ArrayList<>();
        createScenarioUpdateRequestsAndStartRecordingRequests(
            scenarioUpdateRequests,
            startRecordingRequests,
            recordingRequestsForStarting,
            recordingRequestCreationRequest.isActivateChangeList(),
            organizationId,
            batchMode
        );
        // Scenario preparation blocks until its result is finished or times out, and it can shrink
        // startRecordingRequests. It must therefore finish before the start message below is sent,
        // and a timeout aborts before anything is started.
        if (CollectionUtils.isNotEmpty(scenarioUpdateRequests)) {
            preparePiScenarios(scenarioUpdateRequests, startRecordingRequests, organizationId, batchMode);
        }
        // Start entries are sent after any scenario preparation, with a batchMode header of true,
        // even when the list holds no entries.
        producerTemplate.sendBodyAndHeader("direct:startRecordingRequests", startRecordingRequests, "batchMode", true);
        // An audit entry for created suites is written only when at least one new suite was
        // created in this call.
        if (!titleToCreatedTestingTemplateMap.isEmpty()) {
            creationTestSuitesAudit(titleToCreatedTestingTemplateMap.values(), userName, organizationId);
        }
        return new MutablePair<>(new ArrayList<>(usedTestingTemplateIds), recordingRequestIds);
    }

    /**
     * Stops and deletes those of the given ids that belong to the organization. The id list is
     * rebuilt from the search result, so ids that were not found are dropped. The stop message,
     * the payload lookup and both deletes then see only existing requests.
     */
    @Transactional
    public void stopRecording(List<String> recordingRequestIds, String organizationId) {
        log.debug("#stopRecording(List<String> recordingRequestIds, String organizationId): {}, {}", recordingRequestIds, organizationId);
        boolean batchMode = false;
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        List<Pair<Agent, List<String>>> stopRecordingRequests = buildStopRecordingRequests(recordingRequests, organizationId, batchMode);
        // The stop message, grouped per agent, goes out before any rows are deleted.
        producerTemplate.sendBodyAndHeader("direct:stopRecordingRequests", stopRecordingRequests, "batchMode", batchMode);
        // Payload ids are read before the requests are deleted, because the lookup goes through
        // the request ids.
        List<String> messagePayloadIds = messageDao.selectPayloadIdsByRecordingRequestIds(recordingRequestIds, batchMode);
        recordingRequestDao.deleteByIds(recordingRequestIds, batchMode);
        // The blob delete is skipped when no recorded message has a payload id, so no delete runs
        // with an empty id list.
        if (CollectionUtils.isNotEmpty(messagePayloadIds)) {
            blobStoreEntryDao.deleteByIds(messagePayloadIds, batchMode);
        }
    }

    /**
     * Recomputes and stores the order number of each recorded message of one request that has a
     * payload id. Comparison settings are chosen once per message group. Assert fails when the
     * request is not found or has no recorded messages. All changed messages are linked to one
     * CHANGED audit entry, saved at the end in the same transaction.
     */
    @Transactional
    public void calculateOrderNumbers(String recordingRequestId, String organizationId) {
        log.debug("#calculateOrderNumbers(String recordingRequestId, String organizationId): {}, {}", recordingRequestId, organizationId);
        boolean batchMode = true;
        Assert.notNull(recordingRequestId, "Recording request id must be not null!");

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));
        List<RecordingRequest> recordingRequestSearchResult = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        Assert.notEmpty(recordingRequestSearchResult, "Recording request with id " + recordingRequestId + " wasn't found!");
        RecordingRequest recordingRequest = recordingRequestSearchResult.get(0);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(recordingRequest.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        // Only the recording configuration is initialised on the agent object here; object data is
        // not requested.
        List<IntegrationObject> integrationObjectSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // The first search result is taken as the request's agent object.
        IntegrationObject agentObject = integrationObjectSearchResult.get(0);

        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));

        List<Message> recordedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for recording request " + recordingRequestId);

        // The wording is plural when more than one message was found. For example, 3 messages give
        // "Messages were changed (order number update)", and 1 gives the singular form.
        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(batchMode),
            EventName.CHANGED,
            recordedMessages.size() > 1 ? "Messages were changed (order number update)" : "Message was changed (order number update)",
            organizationId
        );

        // For each group key, the grouping yields the inbound messages on the left and, on the
        // right, the outbound messages split into sub-lists per outbound group.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages =
            TestCaseCreationService.groupAndFilterMessages(recordedMessages, 0, false, agentObject);

        // Flattens every outbound sub-list of the group. A group with outbound sub-lists of sizes
        // 1 and 0 therefore counts as having exactly one outbound message, and sizes 1 and 1 do
        // not.
        for (Pair<List<Message>, Map<String, List<Message>>> entry : groupedMessages.values()) {
            List<Message> inboundMessages = entry.getKey();
            List<Message> outboundMessages = new ArrayList<>();
            for (List<Message> outboundMessagesInOneOutboundGroup : entry.getValue().values()) {
                outboundMessages.addAll(outboundMessagesInOneOutboundGroup);
            }
            boolean groupHasOnlyOneOutboundMessage = CollectionUtils.size(outboundMessages) == 1;
            // Message and partner of the first inbound message select the comparison settings for
            // the whole group, so each group needs at least one inbound message.
            String message = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partner = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
            // The third argument is passed as null; the agent object id of the request narrows the
            // lookup.
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(message, partner, null, recordingRequest.getAgentObjectId(), batchMode);
            if (recordingRequest == null && comparisonSettings == null) {
                continue;
            }
            // Inbound and outbound messages of a group are processed with the same settings,
            // configuration and single-outbound flag.
            for (Message inboundMessage : inboundMessages) {
                calculateOrderNumberForMessage(inboundMessage, comparisonSettings, recordingConfiguration, groupHasOnlyOneOutboundMessage, messageAuditEntry, batchMode);
            }
            for (Message outboundMessage : outboundMessages) {
                calculateOrderNumberForMessage(outboundMessage, comparisonSettings, recordingConfiguration, groupHasOnlyOneOutboundMessage, messageAuditEntry, batchMode);
            }
        }
        // One audit entry holds the links of all updated messages across all groups and is saved
        // once, after every update.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

    /**
     * Messages without a payload id are skipped. They get neither a new order number nor an audit
     * link.
     */
    private void calculateOrderNumberForMessage(
        Message recordedMessage,
        ComparisonSettings comparisonSettings,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        boolean groupHasOnlyOneOutboundMessage,
        AuditEntry messageAuditEntry,
        boolean batchMode
    ) {
        if (recordedMessage.getPayloadId() == null) {
            return;
        }

        // The payload is supplied lazily: the blob entry is read and decompressed only if
        // OrderNumberHelper calls the supplier.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            recordedMessage,
            comparisonSettings,
            recordingConfiguration,
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(recordedMessage.getPayloadId(), batchMode);
                return payloadEntry.getDecompressedPayload();
            }
        );
        recordedMessage.setOrderNumber(orderNumber);
        // The new order number is written through the batch mapper, and the message link is added
        // to the shared audit entry afterwards.
        batchMessageMapper.update(recordedMessage);

        AuditService.addMessageLinkToAuditEntry(messageAuditEntry, recordedMessage);
    }

    /**
     * Builds an unsaved request from one model. PRO objects whose processing type is undefined, or
     * whose default adapter modules failed validation, are rejected here. The model's agent object
     * must be among the loaded objects, and its agent must be among the loaded agents; otherwise
     * the model is refused.
     */
    private RecordingRequest createRecordingRequest(
        RecordingRequestModelV1 recordingRequestModel,
        String organizationId,
        String userName,
        Map<String, IntegrationObject> usedAgentObjects,
        Map<String, Agent> usedAgents,
        Set<String> usedTestingTemplateIds,
        Map<String, TestingTemplate> idToTestingTemplateMap,
        Map<String, TestingTemplate> titleToTestingTemplateMap,
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
        boolean scheduledTemplate,
        boolean batchMode
    ) {
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(organizationId);
        recordingRequest.setAgentObjectId(recordingRequestModel.getAgentObjectId());
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy(userName);
        // The message count is taken from the model's recording configuration, not from the agent
        // object's configuration.
        recordingRequest.setMessageCount(recordingRequestModel.getRecordingConfiguration().getMessageCount());
        IntegrationObject agentObject = usedAgentObjects.get(recordingRequestModel.getAgentObjectId());
        if (agentObject == null) {
            throw new ApplicationException(String.format("Integration object with id '%s' wasn't found!", recordingRequestModel.getAgentObjectId()));
        }
        Agent agent = usedAgents.get(agentObject.getAgentId());
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with id '%s' wasn't found!", agentObject.getAgentId()));
        }
        // The agent is set on the object here because
        // createScenarioUpdateRequestsAndStartRecordingRequests later reads
        // getAgentObject().getAgent() to decide on updates and to group requests per agent.
        agentObject.setAgent(agent);
        if (Platform.PRO.equals(agent.getPlatform())) {
            ProIntegrationObjectData proIntegrationObjectData = agentObject.getProIntegrationObjectData();
            if (ProcessingTypeValidator.checkIfUndefined(
                proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
                agentObject.getObjectType(),
                ProMessagesRetrievingWayResolver.resolve(agent, agentObject)
            )) {
                throw new ApplicationException(String.format("Processing Type of %s is undefined", agentObject.getTitle()));
            }
            if (proIntegrationObjectData.isDefaultAdapterModulesValidationFailed()) {
                throw new ApplicationException(String.format("Default adapter modules of %s are not defined", agentObject.getTitle()));
            }
        }
        recordingRequest.setAgentObject(agentObject);

        recordingRequest.getDeserializedAdditionalData().setAgentId(agentObject.getAgentId());
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(
            RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationV1ToRecordingConfiguration(
                recordingRequestModel.getRecordingConfiguration()
            )
        );
        recordingRequest.getDeserializedAdditionalData().setUpdateChannelsWithPassword(recordingRequestModel.isUpdateChannelsWithPassword());
        recordingRequest.getDeserializedAdditionalData().setMessageProcessingLogIds(recordingRequestModel.getMessageProcessingLogIds());
        recordingRequest.setState(RecordingStatus.STARTED);
        recordingRequest.setHasConfidentialData(agent.isHasConfidentialData());
        // When messages come through the agent component, the fetch policy is forced to
        // FUTURE_MESSAGES. The model's fetch policy, historic lookup period and root message ids
        // are then ignored.
        if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(ProMessagesRetrievingWayResolver.resolve(agent, agentObject))) {
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);
        } else {
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(recordingRequestModel.getFetchPolicy());
            // The historic lookup period is copied only for HISTORIC_MESSAGES, and root message
            // ids only for FETCH_CHOSEN_MESSAGE_GROUPS. Any other policy keeps neither.
            if (FetchPolicyType.HISTORIC_MESSAGES.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setHistoricLookupPeriod(recordingRequestModel.getHistoricLookupPeriod());
            } else if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setRootMessageIds(recordingRequestModel.getRootMessageIds());
            }
        }
        // PRO requests additionally record how messages are retrieved and downloaded, and whether
        // JMS integration is on, as taken from the agent at creation time.
        if (Platform.PRO.equals(agent.getPlatform())) {
            recordingRequest.getDeserializedAdditionalData().setProMessagesRetrievingWay(ProMessagesRetrievingWayResolver.resolve(agent, agentObject));
            recordingRequest.getDeserializedAdditionalData().setJmsIntegrationEnabled(agent.getDeserializedAdditionalData().isJmsIntegrationEnabled());
            recordingRequest.getDeserializedAdditionalData().setProMessagesDownloadingWay(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
        }
        // The dual stack lookup period is kept only for receiver determination objects.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(agentObject.getObjectType())) {
            recordingRequest.getDeserializedAdditionalData().setDualStackHistoricLookupPeriod(recordingRequestModel.getDualStackHistoricLookupPeriod());
        }
        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(agentObject.getObjectType());
        // All additional data setters run before this serialization. The test suite and test run
        // fields set below are plain request fields.
        recordingRequest.serializeAdditionalData();

        // Exactly one link is chosen, in priority order: test run id, then existing test suite id,
        // then a suite found or created under the new title. A test run link adds nothing to
        // usedTestingTemplateIds.
        if (recordingRequestModel.getTestRunId() != null) {
            recordingRequest.setTestRunId(recordingRequestModel.getTestRunId());
        } else if (recordingRequestModel.getTestingTemplateId() != null) {
            // The suite id must be one of the organization's suites preloaded by attachTestSuites.
            if (!idToTestingTemplateMap.containsKey(recordingRequestModel.getTestingTemplateId())) {
                throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", recordingRequestModel.getTestingTemplateId()));
            }
            recordingRequest.setTestingTemplateId(recordingRequestModel.getTestingTemplateId());
            usedTestingTemplateIds.add(recordingRequestModel.getTestingTemplateId());
        } else {
            TestingTemplate testingTemplate = createTestSuiteOrGetByTitle(
                recordingRequestModel.getNewTestingTemplateTitle(),
                titleToTestingTemplateMap,
                titleToCreatedTestingTemplateMap,
                organizationId,
                userName,
                scheduledTemplate,
                batchMode
            );
            recordingRequest.setTestingTemplateId(testingTemplate.getId());
            usedTestingTemplateIds.add(testingTemplate.getId());
        }
        return recordingRequest;
    }

    /**
     * Returns the suite this call already created under the title, or inserts a new one and
     * remembers it in titleToCreatedTestingTemplateMap. A title that matches a suite existing
     * before the call is refused rather than reused, so the caller must pick that suite by id
     * instead.
     */
    private TestingTemplate createTestSuiteOrGetByTitle(
        String testSuiteTitle,
        Map<String, TestingTemplate> titleToTestingTemplateMap,
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
        String organizationId,
        String userName,
        boolean scheduledTemplate,
        boolean batchMode
    ) {
        if (titleToTestingTemplateMap.containsKey(testSuiteTitle)) {
            throw new ApplicationException(String.format("Test suite with title '%s' already exists! Select it and try again.", testSuiteTitle));
        }
        TestingTemplate testingTemplate;
        if (titleToCreatedTestingTemplateMap.containsKey(testSuiteTitle)) {
            testingTemplate = titleToCreatedTestingTemplateMap.get(testSuiteTitle);
        } else {
            testingTemplate = new TestingTemplate();
            testingTemplate.setOrganizationId(organizationId);
            testingTemplate.setTitle(testSuiteTitle);
            testingTemplate.setCreationDate(new Date());
            testingTemplate.setCreatedBy(userName);
            testingTemplate.setScheduled(scheduledTemplate);
            // The suite is inserted at once. The created map then serves both later models with
            // the same title and the final audit entry.
            testingTemplateDao.insert(testingTemplate, batchMode);
            titleToCreatedTestingTemplateMap.put(testingTemplate.getTitle(), testingTemplate);
        }
        return testingTemplate;
    }

    /**
     * Loads all agent objects named by the models in one search, with object data and recording
     * configuration initialised, and keys them by id. Ids that match nothing simply have no key,
     * which createRecordingRequest reports as not found.
     */
    private Map<String, IntegrationObject> getAgentObjectsForRecordingRequests(
        List<RecordingRequestModelV1> recordingRequestModels,
        String organizationId,
        boolean batchMode
    ) {
        List<String> agentObjectIds = recordingRequestModels.stream()
            .map(RecordingRequestModelV1::getAgentObjectId)
            .collect(Collectors.toList());

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(agentObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);

        return integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode).stream().collect(
            Collectors.toMap(
                AbstractEntity::getId,
                Function.identity()
            )
        );
    }

    /**
     * Only agents on the platforms from
     * getAvailablePlatformsForCreatingAndTestingIntegrationObjects are returned. An object whose
     * agent is on another platform has no agent in the map, and its model is refused.
     */
    private Map<String, Agent> getAgentsForRecordingRequests(
        Collection<IntegrationObject> integrationObjects,
        String organizationId,
        boolean batchMode
    ) {
        List<String> agentIds = integrationObjects.stream().map(IntegrationObject::getAgentId).collect(Collectors.toList());
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        agentSearchCriteria.setAgentIds(agentIds);
        return agentService.searchByCriteria(agentSearchCriteria, batchMode).stream().collect(
            Collectors.toMap(
                AbstractEntity::getId,
                Function.identity()
            )
        );
    }

    /**
     * Fills the two output lists. A scenario update request is built at most once per integration
     * object. This happens only for PRO agents that allow more than manual updates, for requests
     * with no test run, not dual stack and not fetching chosen message groups. Every request,
     * whether or not it needs an update, goes into the start entry of its agent.
     */
    private void createScenarioUpdateRequestsAndStartRecordingRequests(
        List<ScenarioUpdateRequest> scenarioUpdateRequests,
        List<StartRecordingRequestEntry> startRecordingRequests,
        List<RecordingRequest> recordingRequests,
        boolean activateChangelist,
        String organizationId,
        boolean batchMode
    ) {
        Map<String, ScenarioUpdateRequest> integrationObjectIdToScenarioUpdateRequestMap = new HashMap<>();
        Map<Agent, List<RecordingRequest>> agentToRecordingRequestsMap = new HashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            Agent agent = recordingRequest.getAgentObject().getAgent();
            IntegrationObject integrationObject = recordingRequest.getAgentObject();
            if (agent.getPlatform().equals(Platform.PRO)
                && !agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
                && recordingRequest.getTestRunId() == null
                && !recordingRequest.isDualStackObject()
                && !FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())
                && !integrationObjectIdToScenarioUpdateRequestMap.containsKey(integrationObject.getId())) {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
                ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
                // A message-log retrieving way with a logging configuration, in the model or in a
                // related wildcard sender object, gets a logging configuration update. A log
                // module or agent component way gets a module addition. Any other way gets no
                // update request.
                if (proMessagesRetrievingWay.isPiMessageLog()
                    && (proIntegrationObjectData.isLoggingConfigurationPresentedInModel()
                    || integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(integrationObject, organizationId, batchMode))) {
                    UpdateLoggingConfigurationRequest request = new UpdateLoggingConfigurationRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    request.setActivateChangeList(activateChangelist);
                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                    AddProModuleRequest request = new AddProModuleRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    // The third stage module and password channel flags come from the first
                    // request seen for this object. Later requests for the same object are skipped
                    // by the containsKey check in the condition above.
                    request.setAdd3rdStageModule(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage());
                    request.setActivateChangeList(activateChangelist);
                    request.setUpdateChannelsWithPassword(recordingRequest.getDeserializedAdditionalData().isUpdateChannelsWithPassword());
                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                }
            }
            // Agents are map keys, so grouping relies on Agent equality and hashing. Every request
            // is added, whatever the update decision above.
            if (!agentToRecordingRequestsMap.containsKey(agent)) {
                agentToRecordingRequestsMap.put(agent, new ArrayList<>());
            }
            agentToRecordingRequestsMap.get(agent).add(recordingRequest);
        }

        scenarioUpdateRequests.addAll(integrationObjectIdToScenarioUpdateRequestMap.values());
        for (Map.Entry<Agent, List<RecordingRequest>> entry : agentToRecordingRequestsMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // One entry per agent holds one item per request. Each item starts with just the
            // request's own agent object to record, which preparePiScenarios may later replace.
            // Entry order follows HashMap iteration, not model order.
            StartRecordingRequestEntry startRecordingRequestEntry = new StartRecordingRequestEntry(entry.getKey());

            entry.getValue().forEach(recordingRequest -> {
                StartRecordingRequestEntryItem startRecordingRequestEntryItem = new StartRecordingRequestEntryItem(recordingRequest);
                startRecordingRequestEntryItem.getIntegrationObjectsToRecord().add(recordingRequest.getAgentObject());
                startRecordingRequestEntry.getStartRecordingRequestEntryItems().add(startRecordingRequestEntryItem);
            });
            startRecordingRequests.add(startRecordingRequestEntry);
        }
    }

    /**
     * Fills both maps from every suite of the organization. If two suites share a title, the one
     * later in the search result wins in the title map.
     */
    private void attachTestSuites(Map<String, TestingTemplate> titleToTestSuiteMap, Map<String, TestingTemplate> idToTestSuiteMap, String organizationId, boolean batchMode) {
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        List<TestingTemplate> existedTestingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);
        for (TestingTemplate testingTemplate : existedTestingTemplates) {
            idToTestSuiteMap.put(testingTemplate.getId(), testingTemplate);
            titleToTestSuiteMap.put(testingTemplate.getTitle(), testingTemplate);
        }
    }

    /**
     * Sends the scenario update batch, then polls every 5 seconds for up to 600000 ms, that is ten
     * minutes or about 120 checks. On success it changes startRecordingRequests in place. On
     * timeout it throws ApplicationException, which aborts the caller before any start message is
     * sent.
     */
    private void preparePiScenarios(
        List<ScenarioUpdateRequest> scenarioUpdateRequests,
        List<StartRecordingRequestEntry> startRecordingRequests,
        String organizationId,
        boolean batchMode
    ) {
        // A fresh random id ties this call to its result entry in the shared map and is sent in
        // the requestId header.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(batchMode));
        headers.put("manualRequest", false);
        headers.put("batchMode", batchMode);
        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);
        // The reply body of the InOut exchange is not used; completion is read from the Hazelcast
        // map instead.
        producerTemplate.sendBodyAndHeaders("direct:piScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);

        long startTime = System.currentTimeMillis();
        long timeout = 600000;
        boolean scenariosUpdateIsFinished = false;
        while (!scenariosUpdateIsFinished && (System.currentTimeMillis() - startTime < timeout)) {
            try {
                // The first check happens only after the first 5 second sleep.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
            }
            // The result map is looked up by name and read under requestId on each pass.
            IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
            ScenarioPreparationResult resultEntry = scenarioPreparationResultMap.get(requestId);
            if (resultEntry.isFinished()) {
                scenariosUpdateIsFinished = true;
                // keep only items whose objects were updated successfully (or receiver determinations) and drop emptied entries
                CollectionUtils.filter(
                    startRecordingRequests,
                    entry -> {
                        CollectionUtils.filter(
                            entry.getStartRecordingRequestEntryItems(),
                            item -> {
                                // Only the first object to record is checked, which at this point
                                // is still the request's own agent object.
                                IntegrationObject integrationObjectToRecord = item.getIntegrationObjectsToRecord().get(0);
                                return resultEntry.getSuccessfullyUpdatedIntegrationObjectIds().contains(integrationObjectToRecord.getId())
                                    || IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObjectToRecord.getObjectType());
                            }
                        );
                        return !entry.getStartRecordingRequestEntryItems().isEmpty();
                    }
                );

                // Maps each additional object named by any result item to the primary objects
                // whose update listed it. For example, if the updates of A and B both list X, X
                // maps to [A, B].
                Map<String, List<IntegrationObject>> additionalIntegrationObjectToPrimaryIntegrationObjectsMap = new HashMap<>();
                resultEntry.getResultItems().forEach(scenarioUpdateResultItem -> {
                    if (CollectionUtils.isEmpty(scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects())) {
                        return;
                    }
                    scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects().forEach(additionalIntegrationObject -> {
                        if (!additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(additionalIntegrationObject.getId())) {
                            additionalIntegrationObjectToPrimaryIntegrationObjectsMap.put(additionalIntegrationObject.getId(), new LinkedList<>());
                        }
                        additionalIntegrationObjectToPrimaryIntegrationObjectsMap.get(additionalIntegrationObject.getId())
                            .add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObject());
                    });
                });
                startRecordingRequests.forEach(startRecordingRequestEntry ->
                    startRecordingRequestEntry.getStartRecordingRequestEntryItems().forEach(
                        startRecordingRequestEntryItem -> {
                            // An item whose object is such an additional object is rewritten to
                            // record its primary objects instead. Receiver determination items are
                            // left unchanged.
                            IntegrationObject currentLinkedIntegrationObject = startRecordingRequestEntryItem.getIntegrationObjectsToRecord().get(0);
                            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(currentLinkedIntegrationObject.getObjectType())) {
                                return;
                            }
                            if (additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(currentLinkedIntegrationObject.getId())) {
                                startRecordingRequestEntryItem.getIntegrationObjectsToRecord().clear();
                                startRecordingRequestEntryItem.getIntegrationObjectsToRecord()
                                    .addAll(additionalIntegrationObjectToPrimaryIntegrationObjectsMap.get(currentLinkedIntegrationObject.getId()));
                            }
                        }
                    ));
            }
        }
        if (!scenariosUpdateIsFinished) {
            throw new ApplicationException("Recording request starting failed due to timeout. ScenarioUpdateRequest: {}.", requestId);
        }
    }

    /**
     * Writes one CREATED audit entry linking every suite created in this call. The message is
     * plural when more than one suite was created; for example, 2 suites give "Test Suites were
     * created".
     */
    private void creationTestSuitesAudit(
        Collection<TestingTemplate> createdTestingTemplates,
        String userName,
        String organizationId
    ) {
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            userName,
            EventName.CREATED,
            createdTestingTemplates.size() > 1 ? "Test Suites were created" : "Test Suite was created",
            organizationId
        );
        createdTestingTemplates.forEach(testingTemplate -> AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate));
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
    }

    /**
     * Resolves, per agent, the ids of the requests to stop. It loads the requests' objects, then
     * their agents restricted to the creatable platforms, links them through the fill helpers and
     * groups the ids by agent into immutable pairs. Pair order follows HashMap iteration.
     */
    private List<Pair<Agent, List<String>>> buildStopRecordingRequests(
        List<RecordingRequest> recordingRequests,
        String organizationId,
        boolean batchMode
    ) {
        // Collected as a set, so requests sharing an object add one id to the lookup.
        Set<String> integrationObjectIds = Utils.getValuesSet(recordingRequests, RecordingRequest::getAgentObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Set<String> agentIds = Utils.getValuesSet(integrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, batchMode);
        IntegrationObject.fillAgent(integrationObjects, agents);
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);
        Map<Agent, List<String>> agentToRecordingRequestIdsMap = new HashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            // Requests are grouped by the Agent instance attached to their object, using it as the
            // map key.
            if (!agentToRecordingRequestIdsMap.containsKey(recordingRequest.getAgentObject().getAgent())) {
                agentToRecordingRequestIdsMap.put(recordingRequest.getAgentObject().getAgent(), new ArrayList<>());
            }
            agentToRecordingRequestIdsMap.get(recordingRequest.getAgentObject().getAgent()).add(recordingRequest.getId());
        }
        List<Pair<Agent, List<String>>> stopRecordingRequests = new ArrayList<>();
        for (Map.Entry<Agent, List<String>> entry : agentToRecordingRequestIdsMap.entrySet()) {
            stopRecordingRequests.add(new ImmutablePair<>(entry.getKey(), entry.getValue()));
        }
        return stopRecordingRequests;
    }
}
