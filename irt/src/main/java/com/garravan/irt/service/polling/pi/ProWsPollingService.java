/*
 * Polls messages from a remote integration system for the recording requests and test runs of one
 * integration object, and hands each message group it finds to its owner. The entry point
 * validates the object, then routes the work to one of three paths: a dual-stack service, the
 * agent component's stored-message service, or message-monitor lookups that page through entries
 * between a left bound and right bounds kept per lookup. Progress lives in
 * IntegrationObjectPollingRequest objects read from a shared cache by id. Per-entry outcomes go to
 * a message-entries cache that later passes read. Flags choose between pipeline-based steps and an
 * older paging loop.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AdviceEntity;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.common.dto.wspolling.MessageListResponseData;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForDualStackRecordingException;
import com.garravan.irt.common.exception.PollingHttpClientException;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.scenario.ProPollingOptions;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.dto.GetMessagesByScenarioIdsResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.dto.prodcomponent.AdapterFrameworkDataWrapper;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.DualStackPollingService;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;
import com.garravan.irt.service.polling.MessageEntriesCache;
import com.garravan.irt.service.polling.WsPollingCommonService;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupOptions;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.service.polling.pi.pipeline.PiMessagesPollingPipelineApi;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.garravan.irt.util.ProcessingTypeValidator;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;
import static com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils.createMessageInterfaceFromAdapterFrameworkData;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

/**
 * Spring bean. Each public entry point takes the agent to talk to and a polling request whose id
 * is the key into the polling cache that the base class WsPollingCommonService provides.
 */
@Service
public class ProWsPollingService extends WsPollingCommonService {

    private static final Logger log = LoggerFactory.getLogger(ProWsPollingService.class);

    /**
     * Client for the agent component's stored-message service. It lists stored messages, downloads
     * one message (in chunks when the agent splits it) and deletes handled messages.
     */
    private final StoredMessageClient storedMessageClient;
    /**
     * Turns a StoredMessage into a ProReceivedMessage and handles it for an organization. The
     * monitor path also passes its handleMessage and persistRecordedMessage methods as callbacks
     * to PolledMessage.
     */
    private final ProMessageHandler proMessageHandler;
    /**
     * May be null, because the constructor marks it as not required. Only receiver-determination
     * objects use it, and checkAndPollMessages throws
     * MissingDependenciesForDualStackRecordingException when it is absent.
     */
    private final DualStackPollingService dualStackPollingService;
    /**
     * Resolves the web application id sent with every stored-message request, looked up by
     * organization id.
     */
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    /**
     * Qualified factory handed to each PollingHttpClient that is created when the agent downloads
     * messages by web page scraping.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Queries the remote message monitor for entry lists by interface, by aggregation settings or
     * by scenario id. It is also handed to every InboundMessageIdAndTestRunIdFinder.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Gives not-received result counts per test run and, when asked, the UNFINISHED results of a
     * test run.
     */
    private final TestRunResultDao testRunResultDao;
    /**
     * Finds the message runs of test runs that were not tested with aggregation. These runs are
     * the input of the pipeline path for standard test runs.
     */
    private final MessageRunDao messageRunDao;
    /**
     * Pipeline used by the new approach, both for standard test runs and for recording requests
     * whose root message ids are known.
     */
    private final PiMessagesPollingPipelineApi piMessagesPollingPipelineApi;
    /**
     * Loads the whole message group around one monitor entry for the older path, through
     * loadMessageGroupOld.
     */
    private final PiMessageGroupPollingProcessor piMessageGroupPollingProcessor;
    /**
     * Downloads the payloads of a loaded group into MessageEntryPollingRequest items, and polls
     * groups that were tested with an aggregator.
     */
    private final PiMessagePayloadsLoader piMessagePayloadsLoader;
    /**
     * Its processHandleMessageResult is passed as the callback that post-processes each persisted
     * recorded message.
     */
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    /**
     * Looks up message groups since a date, for recording requests with future or historic fetch
     * policies under the new approach.
     */
    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;

    /**
     * Per-entry results keyed by message entry id. The status stored here decides whether a later
     * pass skips an entry, retries it or lets another owner take it.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Four switches read from properties, all false by default. Each one forces the older polling
     * loop for one kind of scenario, and they are read only in
     * checkIfOldPollingApproachShouldBeUsedForScenario.
     */
    private final boolean useOldPollingApproachForTestingOfAsyncScenarioWithSplitter;
    private final boolean useOldPollingApproachForTestingOfAsyncScenarioWithoutSplitter;
    private final boolean useOldPollingApproachForTestingOfSyncScenario;
    private final boolean useOldPollingApproachForTestingOfAsyncSyncBridgeScenario;

    /**
     * Only stores dependencies. The mapper, the recording request DAO, the message DAO, the
     * polling cache and the cluster instance go to the base class, whose messageMapper, messageDao
     * and integrationObjectPollingCache fields are used throughout this class.
     */
    public ProWsPollingService(MessageMapper messageMapper,
                               RecordingRequestDao recordingRequestDao,
                               StoredMessageClient storedMessageClient,
                               ProMessageHandler proMessageHandler,
                               WebApplicationIdSupplier webApplicationIdSupplier,
                               HazelcastInstance hazelcastInstance,
                               @Autowired(required = false) DualStackPollingService dualStackPollingService,
                               @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
                               AdapterMessageMonitorClient adapterMessageMonitorClient,
                               MessageDao messageDao,
                               TestRunResultDao testRunResultDao,
                               MessageRunDao messageRunDao,
                               PiMessagesPollingPipelineApi piMessagesPollingPipelineApi,
                               PiMessageGroupPollingProcessor piMessageGroupPollingProcessor,
                               PiMessagePayloadsLoader piMessagePayloadsLoader,
                               PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
                               IntegrationObjectPollingCache integrationObjectPollingCache,
                               PiMessageRootMessagesFinder piMessageRootMessagesFinder,
                               MessageEntriesCache messageEntriesCache,
                               @Value("${irt.testing.pro.polling.async-with-splitter-scenario.use-old-approach:false}") boolean useOldPollingApproachForTestingOfAsyncScenarioWithSplitter,
                               @Value("${irt.testing.pro.polling.async-without-splitter-scenario.use-old-approach:false}") boolean useOldPollingApproachForTestingOfAsyncScenarioWithoutSplitter,
                               @Value("${irt.testing.pro.polling.sync-scenario.use-old-approach:false}") boolean useOldPollingApproachForTestingOfSyncScenario,
                               @Value("${irt.testing.pro.polling.async-sync-bridge-scenario.use-old-approach:false}") boolean useOldPollingApproachForTestingOfAsyncSyncBridgeScenario) {
        super(messageMapper, recordingRequestDao, messageDao, integrationObjectPollingCache, hazelcastInstance);
        this.storedMessageClient = storedMessageClient;
        this.proMessageHandler = proMessageHandler;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.dualStackPollingService = dualStackPollingService;
        this.httpClientsFactory = httpClientsFactory;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.testRunResultDao = testRunResultDao;
        this.messageRunDao = messageRunDao;
        this.piMessagesPollingPipelineApi = piMessagesPollingPipelineApi;
        this.piMessageGroupPollingProcessor = piMessageGroupPollingProcessor;
        this.piMessagePayloadsLoader = piMessagePayloadsLoader;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.piMessageRootMessagesFinder = piMessageRootMessagesFinder;
        this.messageEntriesCache = messageEntriesCache;
        this.useOldPollingApproachForTestingOfAsyncScenarioWithSplitter = useOldPollingApproachForTestingOfAsyncScenarioWithSplitter;
        this.useOldPollingApproachForTestingOfAsyncScenarioWithoutSplitter = useOldPollingApproachForTestingOfAsyncScenarioWithoutSplitter;
        this.useOldPollingApproachForTestingOfSyncScenario = useOldPollingApproachForTestingOfSyncScenario;
        this.useOldPollingApproachForTestingOfAsyncSyncBridgeScenario = useOldPollingApproachForTestingOfAsyncSyncBridgeScenario;
    }

    /**
     * Validates the object and routes polling by the way its messages are retrieved. The request
     * passed in supplies only its id and its integration object; the working copy comes from the
     * polling cache, so the agent URL and every later state change land on that cached instance.
     * Throws ApplicationException when the processing type is undefined for the resolved
     * retrieving way, or when the default adapter modules failed validation.
     */
    public void checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        log.debug(
            "#checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest: {}, {}",
            agent.getId(),
            initialIntegrationObjectPollingRequest
        );

        // The request must already be in the cache under this id, because the next line
        // dereferences the result without a null check.
        IntegrationObjectPollingRequest integrationObjectPollingRequest =
            this.integrationObjectPollingCache.get(initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId());

        // Stores the agent URL on the cached request, after getUrlRemovingDefaultPortIfNecessary
        // has adjusted it.
        integrationObjectPollingRequest.setUrlOfAgentToConnect(agent.getUrlRemovingDefaultPortIfNecessary());

        IntegrationObject integrationObject = initialIntegrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // The undefined check also takes the retrieving way, which is resolved here from the agent
        // and the object. The same object can therefore pass for one agent and fail for another.
        if (ProcessingTypeValidator.checkIfUndefined(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            integrationObject.getObjectType(), ProMessagesRetrievingWayResolver.resolve(agent, integrationObject)
        )) {
            throw new ApplicationException(String.format("processingType of %s is undefined", integrationObject.getTitle()));
        }

        // This flag was set on the object earlier; here it only turns into an error before any
        // remote call is made.
        if (proIntegrationObjectData.isDefaultAdapterModulesValidationFailed()) {
            throw new ApplicationException(String.format("Default adapter modules of %s are not defined", integrationObject.getTitle()));
        }

        // Receiver-determination objects are polled only through the dual-stack service and never
        // reach the retrieving-way switch below.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
            if (dualStackPollingService == null) {
                throw new MissingDependenciesForDualStackRecordingException();
            }
            dualStackPollingService.pollMessagesFromDualStack(agent, integrationObjectPollingRequest);
        } else {
            // AGENT_COMPONENT reads stored messages from the agent. SAP_LOG_MODULE and
            // PI_MESSAGE_LOG share the message-monitor path.
            switch (ProMessagesRetrievingWayResolver.resolve(agent, integrationObjectPollingRequest.getIntegrationObject())) {
                case AGENT_COMPONENT:
                    checkAndPollMessagesViaAgentComponent(agent, integrationObjectPollingRequest);
                    break;
                case SAP_LOG_MODULE:
                case PI_MESSAGE_LOG:
                    checkAndPollMessagesViaMessageMonitoringApi(agent, integrationObjectPollingRequest);
                    break;
                // Any other retrieving way does nothing and leaves the request unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * Polls through the agent component. It refreshes counts, works out which recording requests
     * and test runs still need messages, and fetches the stored-message list for their ids. It
     * then downloads and handles each new message one by one, deletes the handled ones on the
     * agent, and collects every result in one shared MessageEntryPollingRequest whose entry id is
     * empty.
     */
    private void checkAndPollMessagesViaAgentComponent(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        log.debug("#checkAndPollMessagesViaAgentComponent(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest): " +
                "agentId = {}, integrationObjectPollingRequest = {}",
            agent.getId(),
            integrationObjectPollingRequest
        );

        // All DAO reads in this method use non-batch mode.
        boolean batchMode = false;
        String integrationObjectPollingRequestId = integrationObjectPollingRequest.getIntegrationObjectPollingRequestId();

        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        // Refreshes each recording request's received inbound count from the database before the
        // remaining quotas are computed from it.
        List<RecordingRequest> recordingRequests = new ArrayList<>(getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
        RecordingRequest.fillInboundCount(
            recordingRequests,
            messageDao.selectInboundCountByRecordingRequestIds(getValuesList(recordingRequests, RecordingRequest::getId), batchMode)
        );

        List<String> recordingRequestIds = new ArrayList<>();
        // Only IN_PROGRESS recording requests are polled. Their ids form half of the
        // stored-message filter.
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                continue;
            }
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // The remaining quota is the total minus what was received. For example, a request for
            // 10 messages with 4 inbound already received needs 6 more.
            recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount()
            );
            recordingRequestIds.add(recordingRequest.getId());
        }

        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();
        List<TestRun> testRuns = new ArrayList<>(getValuesList(testRunPollingRequests, TestRunPollingRequest::getTestRun));
        // Loads the not-received result count of every test run in the request, including runs
        // that are not IN_PROGRESS.
        TestRun.fillNotReceivedTestRunResultsCount(
            testRuns,
            testRunResultDao.selectNotReceivedCountByTestRunIds(getValuesList(testRuns, TestRun::getId), batchMode)
        );

        List<String> testRunIds = new ArrayList<>();
        Set<String> groupIds = new HashSet<>();
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                continue;
            }
            TestRun testRun = testRunPollingRequest.getTestRun();

            // A test run that has results, none of them still unreceived, is marked SKIPPED. A run
            // whose isHasTestRunResults is false stays in, even when its count is zero.
            if (testRun.getNotReceivedTestRunResultCount().intValue() <= 0 && testRun.isHasTestRunResults()) {
                testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                continue;
            }

            testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                testRun.getNotReceivedTestRunResultCount()
            );
            testRunIds.add(testRun.getId());

            // The group ids of this run's results feed the aggregator check below.
            groupIds.addAll(Utils.getValuesSet(testRun.getTestRunResults(), TestRunResult::getGroupId));
        }

        // Groups tested with an aggregator can't be served this way. If any inbound message in
        // these groups carries the aggregator flag, the whole call fails before anything is
        // fetched.
        if (testRunIds.size() > 0) {
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
            messageSearchCriteria.setDirection(Direction.INBOUND);
            messageSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

            for (Message inboundMessage : inboundMessages) {
                if (inboundMessage.isTestWithAggregator()) {
                    throw new ApplicationException(String.format(
                        "'AGENT_COMPONENT' can't be used for testing with aggregator but message %s needs to be testes with aggregator",
                        inboundMessage.getId()
                    ));
                }
            }
        }

        // With nothing left to poll, an error text is set on the request and no remote call is
        // made.
        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(testRunIds)) {
            String errorMessage = "There is no either not skipped recording requests or test runs";
            log.debug(errorMessage);
            integrationObjectPollingRequest.setErrorMessage(errorMessage);
            return;
        }

        // Lists stored messages filtered by recording request ids and test run ids. The
        // single-message download in pollMessagesViaAgentComponent passes one message id and true
        // flags instead.
        GetStoredMessagesOut storedMessagesResponse = storedMessageClient.getStoredMessages(
            extractConnectionPropertiesFromAgent(agent),
            webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
            null,
            recordingRequestIds,
            testRunIds,
            false,
            false,
            null,
            null
        );
        // A non-blank error text from the agent aborts the whole pass with an exception. Nothing
        // has been handled at that point.
        if (StringUtils.isNotBlank(storedMessagesResponse.getErrorMessage())) {
            throw new ApplicationException(storedMessagesResponse.getErrorMessage());
        }
        // Collects the external ids of messages handled successfully in this pass. They are
        // deleted on the agent in one call after the loop.
        List<String> storedMessagesToBeRemovedOnRemoteSystem = new ArrayList<>();

        // One shared entry, created IN_PROGRESS with an empty id and an empty owner, receives
        // every MessagePollingResult of this pass. It is set to COMPLETED only after the loop.
        MessageEntryPollingRequest commonMessageEntryPollingRequest =
            MessageEntryPollingRequest.create("", integrationObjectPollingRequest.getIntegrationObject().getId(), true, "", MessageEntryPollingRequestStatus.IN_PROGRESS, null);

        for (StoredMessage storedMessage : storedMessagesResponse.getStoredMessages()) {

            String ownerEntityId;
            boolean isRecordingRequest;
            // A stored message belongs to a recording request when it carries that request's id;
            // otherwise its test run id is used as the owner.
            if (storedMessage.getRecordingRequestId() != null) {
                ownerEntityId = storedMessage.getRecordingRequestId();
                isRecordingRequest = true;
            } else {
                ownerEntityId = storedMessage.getTestRunId();
                isRecordingRequest = false;
            }

            AbstractEntityPollingRequest abstractEntityPollingRequest =
                integrationObjectPollingRequest.getAbstractEntityPollingRequestByOwnerEntityId(ownerEntityId);

            // A message whose owner is not part of this polling request is skipped, and no result
            // is recorded for it.
            if (abstractEntityPollingRequest == null) {
                log.debug("Something unexpected: cannot find abstractEntityPollingRequest by ownerEntityId = {}", ownerEntityId);
                continue;
            }
            // Owners that are not IN_PROGRESS are skipped. NEED_TO_CANCEL is turned into a
            // finished CANCELED here, so a cancellation takes effect when the next message of that
            // owner comes up.
            if (!WsPollingStatus.IN_PROGRESS.equals(abstractEntityPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(abstractEntityPollingRequest.getStatus())) {
                    abstractEntityPollingRequest.setFinished(true);
                    abstractEntityPollingRequest.setStatus(WsPollingStatus.CANCELED);
                }
                continue;
            }

            String messageExternalId = storedMessage.getMessageId();
            // The result is added to the shared entry before its status is known; the later steps
            // fill it in.
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            commonMessageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
            // Any stored message or test run result that already has this external id marks the
            // message MESSAGE_ALREADY_EXISTS. Messages left on the agent by an earlier pass are
            // therefore not stored twice.
            if (CollectionUtils.isNotEmpty(messageMapper.selectMessageIdOrTestRunResultIdByExternalId(messageExternalId))) {
                log.debug("message with external id {} was already stored in the DB", messageExternalId);
                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
            } else {
                log.debug("message with external id {} is not found in DB so it will be handled", messageExternalId);

                // Downloads and handles the message. The status ends up on messagePollingResult,
                // and the returned message may be null after a failure or a cancellation.
                ProReceivedMessage proReceivedMessage =
                    pollMessagesViaAgentComponent(agent, messageExternalId, messagePollingResult, ownerEntityId, integrationObjectPollingRequestId);

                // Only a successful handling records the stage and interface and queues the
                // message for deletion on the agent.
                if (MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus()) && proReceivedMessage != null) {
                    messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());
                    messagePollingResult.setMessageInterface(proReceivedMessage.toMessageInterface());
                    storedMessagesToBeRemovedOnRemoteSystem.add(proReceivedMessage.getExternalId());

                    // An inbound message counts toward the quota of the recording request whose id
                    // it carries, and the search stops at the first match. Test run counts are not
                    // incremented here.
                    if (Direction.INBOUND.equals(proReceivedMessage.getDirection())) {
                        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                            if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(proReceivedMessage.getRecordingRequestId())) {
                                recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                                break;
                            }
                        }
                    }
                }
            }

            // Folded into the polling request for every message that reached this point, including
            // duplicates that were skipped and failed downloads.
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                commonMessageEntryPollingRequest, ownerEntityId, isRecordingRequest, messagePollingResult, null
            );
        }

        // Runs once, after the loop, with every external id handled successfully in this pass.
        deleteProcessedMessages(agent, storedMessagesToBeRemovedOnRemoteSystem);

        // The shared entry is marked done only after the deletion has been attempted.
        commonMessageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.COMPLETED);
    }

    /**
     * Downloads one stored message by id, reassembles its payload when the agent sends it in
     * chunks, then transforms and handles it. The status goes on messagePollingResult: SUCCESSFUL
     * or FAILED from handling, FAILED on a wrong message count or any exception, CANCELED when the
     * owner stops being IN_PROGRESS during a chunked download. The caller uses the returned
     * message only when the status is SUCCESSFUL.
     */
    private ProReceivedMessage pollMessagesViaAgentComponent(Agent agent,
                                                             String messageId,
                                                             MessagePollingResult messagePollingResult,
                                                             String ownerEntityId,
                                                             String integrationObjectPollingRequestId) {
        log.debug(
            "#pollMessagesViaAgentComponent(Agent agent, String messageId, MessagePollingRequest messagePollingRequest, String ownerEntityId, String integrationObjectPollingRequestId): " +
                "agentId = {}, ownerEntityId = {}, messagePollingRequest = {}, integrationObjectPollingRequestId = {}",
            agent.getId(),
            ownerEntityId,
            messagePollingResult,
            integrationObjectPollingRequestId
        );
        boolean batchMode = false;
        String webApplicationId;
        ProReceivedMessage proReceivedMessage = null;
        try {
            webApplicationId = webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false);
            // This is the download call: one message id and both flags true. The list call in the
            // caller passes false for both.
            GetStoredMessagesOut storedMessagesResponse = storedMessageClient.getStoredMessages(
                extractConnectionPropertiesFromAgent(agent),
                webApplicationId,
                Collections.singletonList(messageId),
                null,
                null,
                true,
                true,
                null,
                null
            );
            // Thrown inside the try, so an agent error text becomes a FAILED result through the
            // catch below rather than escaping.
            if (StringUtils.isNotBlank(storedMessagesResponse.getErrorMessage())) {
                throw new ApplicationException(storedMessagesResponse.getErrorMessage());
            }
            List<StoredMessage> storedMessages = storedMessagesResponse.getStoredMessages();
            // Exactly one stored message must come back for one id. Zero or several fail this
            // message without throwing.
            if (CollectionUtils.isEmpty(storedMessages) || storedMessages.size() > 1) {
                String errorMessage = String.format(
                    "Collection of storeMessage should have one and only one element, but it has %d",
                    storedMessages.size()
                );
                log.error(errorMessage);
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                messagePollingResult.setAdditionalMessage(errorMessage);
                return null;
            }

            // From here on, the single stored message is the one transformed and handled.
            StoredMessage storedMessage = storedMessages.get(0);

            // A non-blank chunked id means the first response held only part of the payload. buf
            // is sized to the full size the agent reports, and the first chunk is copied to its
            // start. For example, with a 1000-byte message and a 400-byte first chunk, bytes 0 to
            // 399 are copied, then each request asks from offset 400, then 400 plus the next
            // chunk, and so on until 1000 bytes are loaded.
            if (StringUtils.isNotBlank(storedMessagesResponse.getChunkedMessageId())) {
                int loadedBytesCount = storedMessagesResponse.getPayloadChunk().length;
                byte[] buf = new byte[storedMessagesResponse.getChunkedMessageSize()];
                for (int ind = 0; ind < storedMessagesResponse.getPayloadChunk().length; ind++) {
                    buf[ind] = storedMessagesResponse.getPayloadChunk()[ind];
                }
                do {
                    // The polling request is re-read from the cache before each chunk, so a
                    // cancellation set elsewhere stops the download. An owner that can't be found
                    // does not stop it.
                    IntegrationObjectPollingRequest integrationObjectPollingRequest = this.integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                    AbstractEntityPollingRequest abstractEntityPollingRequest =
                        integrationObjectPollingRequest.getAbstractEntityPollingRequestByOwnerEntityId(ownerEntityId);
                    // When the owner is no longer IN_PROGRESS, the message is marked CANCELED and
                    // null is returned. Nothing is handled and nothing is queued for deletion.
                    if (abstractEntityPollingRequest != null && !WsPollingStatus.IN_PROGRESS.equals(abstractEntityPollingRequest.getStatus())) {
                        if (WsPollingStatus.NEED_TO_CANCEL.equals(abstractEntityPollingRequest.getStatus())) {
                            abstractEntityPollingRequest.setFinished(true);
                            abstractEntityPollingRequest.setStatus(WsPollingStatus.CANCELED);
                        }
                        messagePollingResult.setStatus(MessagePollingStatus.CANCELED);
                        return null;
                    }
                    // Requests the next chunk by chunked id, passing the number of bytes already
                    // loaded as the offset.
                    storedMessagesResponse = storedMessageClient.getStoredMessages(
                        extractConnectionPropertiesFromAgent(agent),
                        webApplicationId,
                        null,
                        null,
                        null,
                        false,
                        false,
                        storedMessagesResponse.getChunkedMessageId(),
                        loadedBytesCount
                    );
                    // Copies the chunk right after the bytes already loaded. A chunk running past
                    // the reported size throws an index exception, which the catch turns into
                    // FAILED.
                    for (int ind = 0; ind < storedMessagesResponse.getPayloadChunk().length; ind++) {
                        buf[loadedBytesCount + ind] = storedMessagesResponse.getPayloadChunk()[ind];
                    }
                    // The loop condition compares against the reported full size, so an exact fit
                    // ends the loop.
                    loadedBytesCount += storedMessagesResponse.getPayloadChunk().length;
                } while (loadedBytesCount < buf.length);
                // The reassembled payload replaces the partial one before the transform.
                storedMessage.setPayload(buf);
            }
            // The transform runs before handleMessage, and the transformed message is returned
            // even when handling fails.
            proReceivedMessage = proMessageHandler.transform(storedMessage);
            HandleMessageResult handleMessageResult = this.proMessageHandler.handleMessage(proReceivedMessage, agent.getOrganizationId());

            boolean handledSuccessfully = handleMessageResult.isSuccess();
            if (handledSuccessfully) {
                // Success only sets the status here; the caller records the stage and interface
                // and queues the deletion.
                log.debug("Stored message {} (size {}) is processed.", storedMessage.getMessageId(), storedMessage.getMessageSize());
                messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            } else {
                log.warn("Stored message {} (size {}) is not processed.", storedMessage.getMessageId(), storedMessage.getMessageSize());
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                // The handler's own error text is kept as the additional message of the result.
                messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
            }
            return proReceivedMessage;
        } catch (Exception ex) {
            // Any exception, including an agent error text thrown above, is logged and recorded as
            // FAILED, with the agent's system id in the text.
            log.error(String.format("Error occurred while fetching stored messages from %s PROD component through WS: ", agent.getSystemId()), ex);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(String.format("Error occurred while fetching stored messages from %s PROD component through WS: %s ", agent.getSystemId(), ExceptionUtils.getMessage(ex)));
        }

        // Reached only after an exception. It holds the transformed message if the transform had
        // succeeded, and null otherwise.
        return proReceivedMessage;
    }

    /**
     * Polls through the message monitor. It first refreshes counts and metadata on the recording
     * requests, the test runs and the polling request, and rejects objects that need aggregation
     * but have no aggregation settings. Then either the new approach runs, or the older approach
     * runs for everything after the chosen root groups. The new approach runs the pipeline for
     * standard test runs, chosen root groups, and future and historic recordings, and uses the
     * older loop only for aggregator test runs. A scraping HTTP client, when one was created, is
     * closed at the end whatever happens.
     */
    public void checkAndPollMessagesViaMessageMonitoringApi(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        log.debug(
            "#checkAndPollMessagesViaMessageMonitoringApi(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest): {}, {}",
            agent.getId(),
            integrationObjectPollingRequest
        );

        // All DAO reads in this flow use non-batch mode; the flag is passed down to the helpers.
        boolean batchMode = false;

        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        //Setting additional metadata
        boolean hasRecordingRequestsThatShouldBePolled = selectAndFilterRecordingRequestPollingRequests(recordingRequestPollingRequests, false, true);
        // Sets the remaining quota of each recording request that is not skipped. The distribution
        // code compares against this quota.
        fillAdditionalMetadataInRecordingRequestPollingRequests(recordingRequestPollingRequests);

        // The true flag loads the unfinished results of each test run still to poll. The metadata
        // step right after derives counts and id maps from those results.
        boolean hasTestRunsThatShouldBePolled = selectAndFilterTestRuns(agent, integrationObject, testRunPollingRequests, true);
        // Must run after the results are loaded above, since it reads each run's results.
        fillAdditionalMetadataInTestRunPollingRequests(agent, integrationObjectPollingRequest, testRunPollingRequests);

        // Decides whether standard groups, aggregator groups or both are present. Both later paths
        // branch on these two flags.
        fillAdditionalMetadataInIntegrationObjectPollingRequest(integrationObjectPollingRequest, agent, testRunPollingRequests,
            hasRecordingRequestsThatShouldBePolled, hasTestRunsThatShouldBePolled, batchMode);

        // Aggregator groups need the object's aggregation settings, which loadAFDListFromSAPSystem
        // reads without a null check.
        if (integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator() &&
            !integrationObject.isHasAggregationSettings()
        ) {
            throw new ApplicationException(String.format(
                "Integration object %s doesn't have aggregation settings but it has group(s) which needs to be tested with aggregator",
                integrationObject.getEntityTitle()
            ));
        }

        PollingHttpClient pollingHttpClient = null;

        // Only the scraping download way needs a PollingHttpClient. Otherwise null is passed down
        // to every loader.
        if (agent.getDeserializedAdditionalData().getProMessagesDownloadingWay().equals(ProMessagesDownloadingWay.WEB_PAGE_SCRAPING)) {
            pollingHttpClient = new PollingHttpClient(agent, httpClientsFactory);
        }

        try {
            // Decided once per call from the object's polling options, its processing type and the
            // four property switches.
            boolean oldPollingApproachShouldBeUsedForScenario = checkIfOldPollingApproachShouldBeUsedForScenario(integrationObjectPollingRequest.getIntegrationObject());
            if (!oldPollingApproachShouldBeUsedForScenario) {

                //Checking and polling test runs without aggregator
                hasTestRunsThatShouldBePolled = executePollingForStandardRegressionTestRuns(
                    agent,
                    integrationObjectPollingRequest,
                    testRunPollingRequests,
                    pollingHttpClient,
                    hasTestRunsThatShouldBePolled,
                    batchMode
                );

                //Checking and polling recording requests with FETCH_CHOSEN_MESSAGE_GROUPS policy
                hasRecordingRequestsThatShouldBePolled = executePollingForRecordingsWithSpecifiedRootMessages(
                    agent,
                    integrationObjectPollingRequest,
                    recordingRequestPollingRequests,
                    pollingHttpClient,
                    hasRecordingRequestsThatShouldBePolled
                );

                //Checking and polling recording requests with FUTURE_MESSAGES and HISTORIC_MESSAGES policies
                executeNewPollingApproachForFutureAndHistoricRecordingRequests(
                    agent,
                    integrationObjectPollingRequest,
                    recordingRequestPollingRequests,
                    pollingHttpClient,
                    hasRecordingRequestsThatShouldBePolled
                );

                // Here the older loop serves only aggregator test runs. It gets an empty recording
                // list, so recordings handled by the new steps are not polled again, and it uses
                // the test run flag as left by standard polling.
                if (integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator()) {
                    executeOldPollingApproachForRecordingRequestsAndTestRuns(
                        agent,
                        integrationObjectPollingRequest,
                        Collections.emptyList(),
                        testRunPollingRequests,
                        pollingHttpClient,
                        hasRecordingRequestsThatShouldBePolled,
                        hasTestRunsThatShouldBePolled
                    );
                }
            } else {
                log.debug(
                    "New polling approach is skipped for scenario {}. Old one will be used instead",
                    integrationObjectPollingRequest.getIntegrationObject().getTitle()
                );

                //Executing polling for recording requests with FETCH_CHOSEN_MESSAGE_GROUPS policy
                hasRecordingRequestsThatShouldBePolled = executePollingForRecordingsWithSpecifiedRootMessages(
                    agent,
                    integrationObjectPollingRequest,
                    recordingRequestPollingRequests,
                    pollingHttpClient,
                    hasRecordingRequestsThatShouldBePolled
                );

                // Older loop for both recordings and test runs. Recordings with chosen root groups
                // have already had their own pass just above.
                executeOldPollingApproachForRecordingRequestsAndTestRuns(
                    agent,
                    integrationObjectPollingRequest,
                    recordingRequestPollingRequests,
                    testRunPollingRequests,
                    pollingHttpClient,
                    hasRecordingRequestsThatShouldBePolled,
                    hasTestRunsThatShouldBePolled
                );
            }
        } finally {
            // Errors from closing are logged, not thrown, so they can't hide an exception raised
            // by the polling itself.
            if (pollingHttpClient != null) {
                try {
                    pollingHttpClient.closeSession();
                    pollingHttpClient.close();
                } catch (IOException | PollingHttpClientException ex) {
                    log.error("Error occurred while closing http client after processing all afd objects: ", ex);
                }
            }
        }
    }

    /**
     * Runs the pipeline for test runs whose groups were tested without aggregation, then returns
     * whether any test run still needs polling. Without standard groups the incoming flag comes
     * back unchanged; without pollable test runs it returns false at once. The message runs are
     * searched for every test run in the list, not only the pollable ones.
     */
    private boolean executePollingForStandardRegressionTestRuns(Agent agent,
                                                                IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                List<TestRunPollingRequest> testRunPollingRequests,
                                                                PollingHttpClient pollingHttpClient,
                                                                boolean hasTestRunsThatShouldBePolled,
                                                                boolean batchMode) {
        if (!integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator()) {
            log.debug("Test runs with standard message groups were not found in request");
            return hasTestRunsThatShouldBePolled;
        }

        if (!hasTestRunsThatShouldBePolled) {
            log.debug("Not skipped test runs were not found in request");
            return false;
        }

        // Only message runs not tested with aggregation are loaded, so aggregator groups stay with
        // the older loop.
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(MessageRunSearchCriteria
                .builder(agent.getOrganizationId())
                .testRunIds(testRunPollingRequests.stream().map(testRunPollingRequest -> testRunPollingRequest.getTestRun().getId()).collect(Collectors.toList()))
                .testedWithAggregation(false)
                .build(),
            batchMode
        );

        // The timer serves only the debug log below.
        long startTime = System.currentTimeMillis();

        piMessagesPollingPipelineApi.pollPiTestMessages(
            messageRuns,
            agent,
            integrationObjectPollingRequest,
            testRunPollingRequests,
            pollingHttpClient
        );

        log.debug("Polling of standard regression test runs is completed in {} ms", System.currentTimeMillis() - startTime);

        // Recomputes the flag after polling without reloading results (false), so later steps see
        // runs that the pipeline completed as done.
        return selectAndFilterTestRuns(agent, integrationObjectPollingRequest.getIntegrationObject(), testRunPollingRequests, false);
    }

    /**
     * Runs the pipeline for recording requests that list root message ids, then returns whether
     * any recording request still needs polling. It returns false when none needs polling. When no
     * root ids are listed it returns true without any call, leaving the remaining requests to the
     * other steps.
     */
    private boolean executePollingForRecordingsWithSpecifiedRootMessages(Agent agent,
                                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                         List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
                                                                         PollingHttpClient pollingHttpClient,
                                                                         boolean hasRecordingRequestsThatShouldBePolled) {
        if (!hasRecordingRequestsThatShouldBePolled) {
            log.debug("Not skipped recording requests were not found in request");
            return false;
        }

        // Root ids are gathered from every recording request in the list, whatever its status or
        // fetch policy.
        List<String> rootAfdIds = recordingRequestPollingRequests.stream()
            .flatMap(recordingRequestPollingRequest -> recordingRequestPollingRequest.getRecordingRequest()
                .getDeserializedAdditionalData()
                .getRootMessageIds()
                .stream())
            .collect(Collectors.toList());

        // Returning true keeps the later steps running for requests that have no root ids.
        if (CollectionUtils.isEmpty(rootAfdIds)) {
            return true;
        }

        long startTime = System.currentTimeMillis();

        piMessagesPollingPipelineApi.pollPiMessagesForRecordings(
            rootAfdIds,
            agent,
            integrationObjectPollingRequest,
            recordingRequestPollingRequests,
            pollingHttpClient
        );

        log.debug("Polling of recording requests with specified root message id is completed in {} ms", System.currentTimeMillis() - startTime);

        // Requests with the FETCH_CHOSEN_MESSAGE_GROUPS policy are left out of the recount and
        // none is marked SKIPPED. The result therefore tells whether future or historic requests
        // still need messages.
        return selectAndFilterRecordingRequestPollingRequests(recordingRequestPollingRequests, true, false);
    }

    /**
     * Finds message groups for recording requests with a future or historic fetch policy, hands
     * them out as root ids, and polls them through the root-id path. One lookup covers all such
     * requests: it starts at the earliest left bound and asks for the sum of their needs.
     */
    private void executeNewPollingApproachForFutureAndHistoricRecordingRequests(Agent agent,
                                                                                IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
                                                                                PollingHttpClient pollingHttpClient,
                                                                                boolean hasRecordingRequestsThatShouldBePolled) {
        if (!hasRecordingRequestsThatShouldBePolled) {
            return;
        }

        Date currentDate = new Date();

        // Computed over recording requests only; the empty list keeps test runs out of the bound.
        Date leftBoundDate = defineLeftBoundDate(recordingRequestPollingRequests, Collections.emptyList(), currentDate);

        // Holds only the requests that still need messages, with their needs summed into
        // totalCountOfNeededMessages.
        List<RecordingRequestPollingRequest> filteredRecordingRequestPollingRequests = new ArrayList<>();
        int totalCountOfNeededMessages = 0;

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            // Other fetch policies, chosen groups included, are left alone here.
            if (!FetchPolicyType.futureOrHistoricFetchPolicyTypes().contains(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                continue;
            }
            int countOfNeededMessages = recordingRequest.getCountOfNeededMessages();
            // For example, two requests needing 3 and 2 messages make the lookup ask for 5 groups.
            if (countOfNeededMessages > 0) {
                // Root ids left from an earlier pass are cleared, so each request's distribution
                // starts from zero.
                recordingRequest.getDeserializedAdditionalData().getRootMessageIds().clear();
                filteredRecordingRequestPollingRequests.add(recordingRequestPollingRequest);
                totalCountOfNeededMessages += countOfNeededMessages;
            }
        }

        // When no request needs anything, no lookup is made.
        if (totalCountOfNeededMessages == 0) {
            return;
        }

        // Oldest request first, so it gets first pick of the groups in
        // distributeMessageGroupLookupResults.
        filteredRecordingRequestPollingRequests.sort(
            Comparator.comparing(recordingRequestPollingRequest -> recordingRequestPollingRequest.getRecordingRequest().getCreationDate())
        );

        // One lookup for all filtered requests, given the shared left bound, the summed need and
        // the request's progress logs.
        List<MessageGroupLookupResult> messageGroupLookupResults = piMessageRootMessagesFinder
            .lookupMessageGroups(
                integrationObjectPollingRequest.getIntegrationObject(),
                agent,
                leftBoundDate,
                null,
                totalCountOfNeededMessages,
                integrationObjectPollingRequest.getProgressLogs()
            );

        // An empty result records an error and advice on the request instead of polling.
        if (CollectionUtils.isEmpty(messageGroupLookupResults)) {
            handleMessagesNotFoundCaseForNewPolling(
                agent,
                integrationObjectPollingRequest,
                leftBoundDate
            );
            return;
        }

        // Fills each filtered request's root ids; the call below reads them.
        distributeMessageGroupLookupResults(currentDate, filteredRecordingRequestPollingRequests, messageGroupLookupResults);

        // Passes true because the filtered list only holds requests that need messages. Its return
        // value is not used.
        executePollingForRecordingsWithSpecifiedRootMessages(
            agent,
            integrationObjectPollingRequest,
            filteredRecordingRequestPollingRequests,
            pollingHttpClient,
            true
        );
    }

    /**
     * Hands found groups to recording requests in list order. Groups are sorted by root start
     * time, oldest first. Each request takes, in that order, the groups whose root started after
     * its own left bound, until it has as many root ids as it needs; taken groups are removed
     * before the next request looks. Example: requests A then B need 2 and 1, and groups start at
     * t1 < t2 < t3, all after both bounds. A gets t1 and t2, and B gets t3.
     */
    private void distributeMessageGroupLookupResults(Date currentDate,
                                                     List<RecordingRequestPollingRequest> filteredRecordingRequestPollingRequests,
                                                     List<MessageGroupLookupResult> messageGroupLookupResults) {
        // Sorts the caller's list in place, so the removals below also shrink that list.
        messageGroupLookupResults
            .sort(Comparator.comparing(messageGroupLookupResult -> messageGroupLookupResult.getRootAfd().getStartTime()));

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : filteredRecordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            // Each request has its own bound, computed from its settings and the current time. A
            // null bound means the request gets no groups.
            Date leftBoundDate = recordingRequest.calculateLeftBoundDate(currentDate);

            List<MessageGroupLookupResult> distributedMessageGroupLookupResults = new ArrayList<>();
            for (MessageGroupLookupResult messageGroupLookupResult : messageGroupLookupResults) {
                // The comparison is strict: a group that starts exactly at the bound is not taken.
                if (leftBoundDate != null && leftBoundDate.before(messageGroupLookupResult.getRootAfd().getStartTime())) {
                    // The quota check relies on the root ids cleared by the caller, so the size
                    // starts at zero for each request.
                    if (CollectionUtils.size(recordingRequest.getDeserializedAdditionalData().getRootMessageIds()) < recordingRequest.getCountOfNeededMessages()) {
                        recordingRequest.getDeserializedAdditionalData().getRootMessageIds().add(messageGroupLookupResult.getRootAfd().getMessageId());
                        distributedMessageGroupLookupResults.add(messageGroupLookupResult);
                    }
                }
            }

            // Removed after the inner loop rather than during it, so the list is not changed while
            // it is being iterated.
            messageGroupLookupResults.removeAll(distributedMessageGroupLookupResults);
        }
    }

    /**
     * Older paging loop. Each iteration loads one page of monitor entries between the left bound
     * and the stored right bounds, and hands it to the standard processor, the aggregator
     * processor or both. It then reloads the polling request from the cache and recomputes what is
     * left. The loop stops when nothing is left, when no page remains, or when a page comes back
     * empty, in which case an error text is set.
     */
    private void executeOldPollingApproachForRecordingRequestsAndTestRuns(Agent agent,
                                                                          IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                          List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
                                                                          List<TestRunPollingRequest> testRunPollingRequests,
                                                                          PollingHttpClient pollingHttpClient,
                                                                          boolean hasRecordingRequestsThatShouldBePolled,
                                                                          boolean hasTestRunsThatShouldBePolled) {
        log.debug("hasRecordingRequestsThatShouldBePolled = {}, hasTestRunsThatShouldBePolled = {}",
            hasRecordingRequestsThatShouldBePolled,
            hasTestRunsThatShouldBePolled
        );

        long recordingRequestsAndTestRunsWithAggregationPollingStartTime = System.currentTimeMillis();

        // Read once; the object is not replaced when the request is reloaded inside the loop.
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        // Starts true, so the first iteration always runs when something needs polling.
        boolean hasMessagesToCheckOnNextPages = true;
        // Null on the first iteration, which makes each lookup run without a right bound.
        // Afterwards it holds, per lookup key, the date that the previous page returned.
        Map<String, Date> rightBoundDateMap = null;
        // The counter serves only the logs.
        int iterationCounter = 0;

        // All three conditions are recomputed at the end of each iteration.
        while ((hasRecordingRequestsThatShouldBePolled || hasTestRunsThatShouldBePolled) && hasMessagesToCheckOnNextPages) {
            iterationCounter++;
            long outerPollingIterationStartTime = System.currentTimeMillis();

            //Finding leftBoundDate
            Date leftBoundDate = defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests);
            // Recomputed each iteration from the current lists, which come from the reloaded
            // request after the first pass.
            log.debug("leftBoundDate = {}", leftBoundDate);

            ///Loading List of Adapter Framework Data
            MessageListResponseData messageListResponseData = loadAFDListFromSAPSystem(
                agent,
                integrationObject,
                integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator(),
                integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator(),
                leftBoundDate,
                rightBoundDateMap
            );

            // Entries from all lookups of this page, in the order loadAFDListFromSAPSystem
            // appended them.
            List<AdapterFrameworkData> adapterFrameworkDataList = messageListResponseData.getAdapterFrameworkDataList();
            // Keeps the new map for the next page. Keys whose lookup was not repeated drop out of
            // it, which stops those lookups.
            rightBoundDateMap = messageListResponseData.getRightBoundDateMap();
            log.debug("rightBoundDateMap = {}", rightBoundDateMap);

            // An empty page ends the loop, even if other lookups might still have pages.
            if (CollectionUtils.isEmpty(adapterFrameworkDataList)) {
                handleMessagesNotFoundCase(leftBoundDate, integrationObjectPollingRequest);
                log.debug(
                    "Outer polling iteration {} duration: {} sec, integration object: {}, request id: {}",
                    iterationCounter,
                    (System.currentTimeMillis() - outerPollingIterationStartTime) / 1000,
                    integrationObject.getObjectData().getTitle(),
                    integrationObjectPollingRequest.getIntegrationObjectPollingRequestId()
                );
                return;
            }

            // Both processors may run on the same page when the request has both kinds of groups.
            // Each one reloads the polling request from the cache by id.
            if (integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator()) {
                checkAndPollMessagesViaMessageMonitoringApiForRecordingRequestsAndTestRunsWithoutAggregation(
                    agent,
                    integrationObjectPollingRequest.getIntegrationObjectPollingRequestId(),
                    adapterFrameworkDataList,
                    pollingHttpClient
                );
            }

            if (integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator()) {
                checkAndPollMessagesTestedWithAggregation(
                    agent,
                    integrationObjectPollingRequest.getIntegrationObjectPollingRequestId(),
                    adapterFrameworkDataList,
                    pollingHttpClient
                );
            }

            // Reloads the request and its lists, so the recount sees the state that the processors
            // left in the cache.
            integrationObjectPollingRequest = this.integrationObjectPollingCache.get(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
            recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
            testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();

            //Checking loop condition
            hasRecordingRequestsThatShouldBePolled = selectAndFilterRecordingRequestPollingRequests(recordingRequestPollingRequests, true, false);
            // Recounts test runs without reloading their results.
            hasTestRunsThatShouldBePolled = selectAndFilterTestRuns(agent, integrationObject, testRunPollingRequests, false);
            // Whether the response reports more pages, as decided by MessageListResponseData.
            hasMessagesToCheckOnNextPages = messageListResponseData.doesHavePagesToCheck();
            log.debug(
                "hasRecordingRequestsThatShouldBePolled = {}, hasTestRunsThatShouldBePolled = {}, hasMessagesToCheckOnNextPages = {}",
                hasRecordingRequestsThatShouldBePolled,
                hasTestRunsThatShouldBePolled,
                hasMessagesToCheckOnNextPages
            );

            log.debug(
                "Recording requests and test runs with aggregation polling. Outer polling iteration {} duration: {} sec, int object messages polling duration: {} sec, integration object: {}, request id: {}",
                iterationCounter,
                (System.currentTimeMillis() - outerPollingIterationStartTime) / 1000,
                (System.currentTimeMillis() - recordingRequestsAndTestRunsWithAggregationPollingStartTime) / 1000,
                integrationObject.getObjectData().getTitle(),
                integrationObjectPollingRequest.getIntegrationObjectPollingRequestId()
            );

        }
    }

    /**
     * Fills the total result count and the two group-kind flags. The standard-group flag starts
     * true when any recording request needs polling, so recordings count as standard groups here.
     * Test runs then set a flag according to the aggregator flag of each inbound message in their
     * groups, and the scan stops once both flags are true.
     */
    private void fillAdditionalMetadataInIntegrationObjectPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                         Agent agent,
                                                                         List<TestRunPollingRequest> testRunPollingRequests,
                                                                         boolean hasNotSkippedRecordingRequests,
                                                                         boolean hasNotSkippedTestRuns,
                                                                         boolean batchMode) {
        integrationObjectPollingRequest.setTotalCountOfTestRunResults(calculateTotalCountOfTestRunResults(testRunPollingRequests));

        // Reset first, so the aggregator flag is true only when an inbound message actually has
        // that flag.
        integrationObjectPollingRequest.setHasGroupsWhichNeedsToBeTestedWithAggregator(false);
        integrationObjectPollingRequest.setHasGroupsWhichWereTestedWithoutAggregator(hasNotSkippedRecordingRequests);

        // Test runs are inspected only when at least one of them still needs polling.
        if (hasNotSkippedTestRuns) {
            Set<String> groupIds = getGroupIdsFromTestRunResults(testRunPollingRequests, batchMode);

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
            messageSearchCriteria.setDirection(Direction.INBOUND);
            messageSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            // Inbound messages of the collected groups, searched within the agent's organization.
            List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

            for (Message inboundMessage : inboundMessages) {
                if (inboundMessage.isTestWithAggregator()) {
                    integrationObjectPollingRequest.setHasGroupsWhichNeedsToBeTestedWithAggregator(true);
                } else {
                    integrationObjectPollingRequest.setHasGroupsWhichWereTestedWithoutAggregator(true);
                }
                if (
                    integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator() &&
                        integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator()
                ) {
                    break;
                }
            }
        }

        log.debug(
            "hasGroupsWhichNeedsToBeTestedWithAggregator: {}, hasGroupsWhichWereTestedWithoutAggregator: {}",
            integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator(),
            integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator()
        );
    }

    /**
     * Sets each test run's quota to its not-received count, skipping runs with either skip status.
     * For the log-module and message-log ways it also builds two lookups. The first maps each sent
     * id to its test run request and is used to match monitor entries to test runs; the second
     * holds the ids whose results were already RECEIVED or COMPARED, so those entries are not
     * handled twice.
     */
    private void fillAdditionalMetadataInTestRunPollingRequests(Agent agent,
                                                                IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                List<TestRunPollingRequest> testRunPollingRequests) {
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                continue;
            }

            TestRun testRun = testRunPollingRequest.getTestRun();
            testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                testRun.getNotReceivedTestRunResultCount()
            );

            // Resolved per test run. For other retrieving ways both lookups stay as they are.
            if (ProMessagesRetrievingWayResolver
                .resolve(agent, integrationObjectPollingRequest.getIntegrationObject())
                .isSapLogModuleOrPiMessageLog()
            ) {
                for (TestRunResult testRunResult : testRun.getTestRunResults()) {
                    // Only results with exactly one external id go into the map, and a later run
                    // with the same id overwrites an earlier one.
                    if (CollectionUtils.size(testRunResult.getDeserializedAdditionalData().getExternalMessageIds()) == 1) {
                        integrationObjectPollingRequest.getSentXiMessageIdToTestRunPollingRequestMap().put(
                            new LinkedList<>(testRunResult.getDeserializedAdditionalData().getExternalMessageIds()).get(0), testRunPollingRequest
                        );
                    }
                    // All external ids of finished results are collected, however many a result
                    // has.
                    if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds()) && (
                        testRunResult.getRunStatus().equals(RunStatus.RECEIVED) || testRunResult.getRunStatus().equals(RunStatus.COMPARED))
                    ) {
                        testRunPollingRequest.getXiMessageIdOfAlreadyReceivedResults()
                            .addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
                    }
                }
            }
        }
    }

    /**
     * Sums the result counts of test runs that are not skipped by either skip status. For example,
     * runs with 3 and 4 results plus a skipped run with 5 give 7.
     */
    private int calculateTotalCountOfTestRunResults(List<TestRunPollingRequest> testRunPollingRequests) {
        int totalCountOfTestRunResults = 0;
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                continue;
            }
            totalCountOfTestRunResults += testRunPollingRequest.getTestRun().getTestRunResults().size();
        }
        return totalCountOfTestRunResults;
    }

    /**
     * Collects the group ids of test runs that are not skipped, taken from their results. A run
     * whose results give no group id falls back to the groups of its test case that have no
     * outbound messages.
     */
    private Set<String> getGroupIdsFromTestRunResults(List<TestRunPollingRequest> testRunPollingRequests, boolean batchMode) {
        Set<String> groupIds = new HashSet<>();
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                continue;
            }

            Set<String> groupIdsFromCurrentTestRun = new HashSet<>();

            // Null results are treated like an empty list, and null group ids are dropped.
            if (testRunPollingRequest.getTestRun().getTestRunResults() != null) {
                groupIdsFromCurrentTestRun = testRunPollingRequest.getTestRun().getTestRunResults()
                    .stream()
                    .map(TestRunResult::getGroupId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            }

            // The fallback applies per run, only to runs that yielded no group id.
            if (groupIdsFromCurrentTestRun.isEmpty()) {
                groupIdsFromCurrentTestRun.addAll(messageDao.selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(
                    testRunPollingRequest.getTestRun().getTestCaseId(), batchMode
                ));
            }
            groupIds.addAll(groupIdsFromCurrentTestRun);
        }
        return groupIds;
    }

    /**
     * Sets the remaining quota of each recording request that is not skipped. With the
     * per-message-and-partner strategy the quota is set up per combination from the counts
     * received so far and the message count. Otherwise it is the total minus the received inbound
     * count, for example 10 - 4 = 6.
     */
    private void fillAdditionalMetadataInRecordingRequestPollingRequests(List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                continue;
            }

            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            if (recordingRequest.getDeserializedAdditionalData()
                .getUsedRecordingConfiguration()
                .isEnablePerMessageAndPartnerCombinationStrategy()) {
                recordingRequestPollingRequest.initCountOfRequiredForPollingMessagesOrGroups(
                    recordingRequest.getReceivedMessageGroupsCountPerMessageAndPartner(),
                    recordingRequest.getMessageCount()
                );
            } else {
                recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                    recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount()
                );
            }
        }
    }

    /**
     * Builds one page of monitor entries for the older loop. Standard groups are looked up by the
     * object's sender interface and by each configured receiver interface; aggregator groups are
     * looked up by the aggregation settings. Each lookup appends to the shared list and writes its
     * next right bound into a fresh map, which is returned together with the list.
     */
    private MessageListResponseData loadAFDListFromSAPSystem(Agent agent,
                                                             IntegrationObject integrationObject,
                                                             MessageHeaderID header,
                                                             boolean hasGroupsWhichNeedsToBeTestedWithAggregator,
                                                             boolean hasGroupsWhichNeedsToBeTestedWithoutAggregator,
                                                             Date leftBoundDate,
                                                             Map<String, Date> rightBoundDateMap) {
        log.debug(
            "#getAdapterFrameworkDataListFromSAPSystem(Agent agent, IntegrationObject integrationObject, MessageHeaderID header, boolean hasGroupsWhichNeedsToBeTestedWithAggregator, boolean hasGroupsWhichNeedsToBeTestedWithoutAggregator, Date leftBoundDate, Map<String, Date> rightBoundDateMap): {}, {}, {}, {}, {}, {}, {}",
            agent,
            integrationObject.getId(),
            header,
            hasGroupsWhichNeedsToBeTestedWithAggregator,
            hasGroupsWhichNeedsToBeTestedWithoutAggregator,
            leftBoundDate,
            rightBoundDateMap
        );

        // A fresh map per page, so only lookups that ran on this page carry a bound into the next
        // one.
        List<AdapterFrameworkData> adapterFrameworkDataList = new ArrayList<>();
        Map<String, Date> newRightBoundDateMap = new HashMap<>();

        ProIntegrationObjectData.AdditionalData integrationObjectAdditionalData =
            integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();

        // Passed as lookupEntriesWithDeliveringOrToBeDeliveredStatuses to every lookup, so only
        // run-on-sender objects ask for those statuses. The waiting and system-error flag is
        // always true.
        boolean splitterScenarioIsUsed = integrationObject.getTestConfiguration() != null
            && integrationObject.getTestConfiguration().isRunOnSenderScenario();

        // Standard groups query both sides. Recordings count as standard groups, as set in
        // fillAdditionalMetadataInIntegrationObjectPollingRequest.
        if (hasGroupsWhichNeedsToBeTestedWithoutAggregator) {
            log.debug("Trying to fetch AFD list by sender interface.");
            getAdapterFrameworkDataListFromSAPSystemBySenderInterface(
                agent,
                header,
                leftBoundDate,
                rightBoundDateMap,
                newRightBoundDateMap,
                integrationObjectAdditionalData.isAddLogVersionStatusToTheMessagesLookup(),
                splitterScenarioIsUsed,
                true,
                adapterFrameworkDataList
            );
            log.debug("{} entries were found by sender interface.", adapterFrameworkDataList.size());

            // Receiver results go into their own list first, because that method sorts the list it
            // is given. The sender results keep their order ahead of them.
            List<AdapterFrameworkData> adapterFrameworkDataListFoundByReceiverInterface = new ArrayList<>();
            log.debug("Trying to fetch AFD list by receiver interface.");
            getAdapterFrameworkDataListFromSAPSystemByReceiverInterface(
                agent,
                header,
                integrationObjectAdditionalData,
                leftBoundDate,
                rightBoundDateMap,
                newRightBoundDateMap,
                integrationObjectAdditionalData.isAddLogVersionStatusToTheMessagesLookup(),
                splitterScenarioIsUsed,
                true,
                adapterFrameworkDataListFoundByReceiverInterface
            );
            log.debug("{} entries were found by receiver interface.", adapterFrameworkDataListFoundByReceiverInterface.size());
            adapterFrameworkDataList.addAll(adapterFrameworkDataListFoundByReceiverInterface);
        }

        // Aggregator lookups run in addition to the standard ones when both kinds are present, and
        // their results are appended last.
        if (hasGroupsWhichNeedsToBeTestedWithAggregator) {
            List<AdapterFrameworkData> adapterFrameworkDataListFoundByAggregationSettings = new ArrayList<>();

            // Read without a null check. The caller rejects aggregator groups on objects without
            // aggregation settings before this point.
            IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = integrationObject.getTestConfiguration().getAggregationSettings();
            log.debug("Trying to fetch AFD list by aggregation settings");
            getAdapterFrameworkDataListFromSAPByAggregationSettings(
                agent,
                aggregationSettings.getSenderComponent().getPartyID(),
                aggregationSettings.getSenderComponent().getComponentID(),
                aggregationSettings.getSenderInterface().getName(),
                aggregationSettings.getSenderInterface().getNamespace(),
                aggregationSettings.getReceiverComponent().getPartyID(),
                aggregationSettings.getReceiverComponent().getComponentID(),
                aggregationSettings.getReceiverInterface().getName(),
                aggregationSettings.getReceiverInterface().getNamespace(),
                leftBoundDate,
                rightBoundDateMap,
                newRightBoundDateMap,
                integrationObjectAdditionalData.isAddLogVersionStatusToTheMessagesLookup(),
                splitterScenarioIsUsed,
                true,
                adapterFrameworkDataListFoundByAggregationSettings
            );

            log.debug("{} entries were found by aggregation settings", adapterFrameworkDataListFoundByAggregationSettings.size());
            adapterFrameworkDataList.addAll(adapterFrameworkDataListFoundByAggregationSettings);
        }

        // Pairs the combined entries with the new bounds; doesHavePagesToCheck on this object
        // drives the loop.
        return new MessageListResponseData(adapterFrameworkDataList, newRightBoundDateMap);
    }

    /**
     * Sender-interface lookup under the single key "default". On the first page (null map) it
     * queries from the left bound with no right bound. On later pages it queries only when the
     * previous page stored a date under this key, and then stores the new end date. Without a
     * stored date the key is left out of the new map, and this lookup stops for the rest of the
     * loop.
     */
    private void getAdapterFrameworkDataListFromSAPSystemBySenderInterface(Agent agent,
                                                                           MessageHeaderID header,
                                                                           Date leftBoundDate,
                                                                           Map<String, Date> rightBoundDateMap,
                                                                           Map<String, Date> newRightBoundDateMap,
                                                                           boolean lookupLogVersionEntries,
                                                                           boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                                                                           boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
                                                                           List<AdapterFrameworkData> adapterFrameworkDataList) {
        // The key under which this lookup's bound is read and written; the aggregation lookup uses
        // the same key.
        String key = "default";

        if (rightBoundDateMap != null) {
            Date rightBoundDate = rightBoundDateMap.get(key);
            if (rightBoundDate != null) {
                Date newEndDate = adapterMessageMonitorClient.getMessageList(
                    extractConnectionPropertiesFromAgent(agent),
                    leftBoundDate,
                    rightBoundDate,
                    header.getInterfaceName(),
                    header.getInterfaceNamespace(),
                    header.getSenderPartyID(),
                    header.getSenderComponentID(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    lookupLogVersionEntries,
                    lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                    lookupEntriesWithWaitingOrSystemErrorStatuses,
                    adapterFrameworkDataList
                );
                newRightBoundDateMap.put(key, newEndDate);
            }
        } else {
            // First page: the right bound is null and the returned date seeds the next page.
            Date newEndDate = adapterMessageMonitorClient.getMessageList(
                extractConnectionPropertiesFromAgent(agent),
                leftBoundDate,
                null,
                header.getInterfaceName(),
                header.getInterfaceNamespace(),
                header.getSenderPartyID(),
                header.getSenderComponentID(),
                null,
                null,
                null,
                null,
                null,
                null,
                lookupLogVersionEntries,
                lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                lookupEntriesWithWaitingOrSystemErrorStatuses,
                adapterFrameworkDataList
            );
            newRightBoundDateMap.put(key, newEndDate);
        }
    }

    /**
     * Receiver-interface lookups: one per receiver and interface pair, each under its own key from
     * buildReceiverKey, with the same first-page and next-page rules as the sender lookup. Every
     * query includes the sender party and component from the header together with the receiver's
     * party and component.
     */
    private void getAdapterFrameworkDataListFromSAPSystemByReceiverInterface(Agent agent,
                                                                             MessageHeaderID header,
                                                                             ProIntegrationObjectData.AdditionalData integrationObjectAdditionalData,
                                                                             Date leftBoundDate,
                                                                             Map<String, Date> rightBoundDateMap,
                                                                             Map<String, Date> newRightBoundDateMap,
                                                                             boolean lookupLogVersionEntries,
                                                                             boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                                                                             boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
                                                                             List<AdapterFrameworkData> adapterFrameworkDataList) {
        // No configured receivers adds nothing and skips the sort.
        if (CollectionUtils.isEmpty(integrationObjectAdditionalData.getReceiverInterfacesList())) {
            return;
        }

        for (ReceiverInterfaces receiverInterfaces : integrationObjectAdditionalData.getReceiverInterfacesList()) {

            // One receiver entry may list several interfaces; each is queried separately and has
            // its own key.
            List<DesignObjectID> interfaces = IntegrationDirectoryUtils.getInterfacesListFromReceiverInterfacesDto(receiverInterfaces);

            for (DesignObjectID interfaceEntry : interfaces) {
                String key = buildReceiverKey(receiverInterfaces.getReceiver(), interfaceEntry);

                // A key that has no stored date is not queried, so each receiver lookup can stop
                // paging on its own.
                if (rightBoundDateMap != null) {
                    Date rightBoundDate = rightBoundDateMap.get(key);

                    if (rightBoundDate != null) {
                        Date newEndDate = adapterMessageMonitorClient.getMessageList(
                            extractConnectionPropertiesFromAgent(agent),
                            leftBoundDate,
                            rightBoundDate,
                            interfaceEntry.getName(),
                            interfaceEntry.getNamespace(),
                            header.getSenderPartyID(),
                            header.getSenderComponentID(),
                            null,
                            null,
                            receiverInterfaces.getReceiver().getPartyID(),
                            receiverInterfaces.getReceiver().getComponentID(),
                            null,
                            null,
                            lookupLogVersionEntries,
                            lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                            lookupEntriesWithWaitingOrSystemErrorStatuses,
                            adapterFrameworkDataList
                        );
                        newRightBoundDateMap.put(key, newEndDate);
                    }
                } else {
                    Date newEndDate = adapterMessageMonitorClient.getMessageList(
                        extractConnectionPropertiesFromAgent(agent),
                        leftBoundDate,
                        null,
                        interfaceEntry.getName(),
                        interfaceEntry.getNamespace(),
                        header.getSenderPartyID(),
                        header.getSenderComponentID(),
                        null,
                        null,
                        receiverInterfaces.getReceiver().getPartyID(),
                        receiverInterfaces.getReceiver().getComponentID(),
                        null,
                        null,
                        lookupLogVersionEntries,
                        lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                        lookupEntriesWithWaitingOrSystemErrorStatuses,
                        adapterFrameworkDataList
                    );
                    newRightBoundDateMap.put(key, newEndDate);
                }
            }
        }
        // Sorts this method's list newest first by start time, by negating the ascending
        // comparison.
        adapterFrameworkDataList.sort((o1, o2) -> -1 * o1.getStartTime().getValue().toGregorianCalendar().getTime().compareTo(o2.getStartTime().getValue().toGregorianCalendar().getTime()));
    }

    /**
     * Aggregation-settings lookup under the key "default", with the same paging rules as the
     * sender lookup. The sender and receiver party, component and interface come from the
     * settings, while the plain interface name and namespace arguments are null.
     */
    private void getAdapterFrameworkDataListFromSAPByAggregationSettings(Agent agent,
                                                                         String senderParty,
                                                                         String senderComponent,
                                                                         String senderInterfaceName,
                                                                         String senderInterfaceNamespace,
                                                                         String receiverParty,
                                                                         String receiverComponent,
                                                                         String receiverInterfaceName,
                                                                         String receiverInterfaceNamespace,
                                                                         Date leftBoundDate,
                                                                         Map<String, Date> rightBoundDateMap,
                                                                         Map<String, Date> newRightBoundDateMap,
                                                                         boolean lookupLogVersionEntries,
                                                                         boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                                                                         boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
                                                                         List<AdapterFrameworkData> adapterFrameworkDataList) {
        // Shares the "default" key with the sender-interface lookup in both maps.
        String key = "default";

        if (rightBoundDateMap != null) {
            Date rightBoundDate = rightBoundDateMap.get(key);
            if (rightBoundDate != null) {
                Date newEndDate = adapterMessageMonitorClient.getMessageList(
                    extractConnectionPropertiesFromAgent(agent),
                    leftBoundDate,
                    rightBoundDate,
                    null,
                    null,
                    senderParty,
                    senderComponent,
                    senderInterfaceName,
                    senderInterfaceNamespace,
                    receiverParty,
                    receiverComponent,
                    receiverInterfaceName,
                    receiverInterfaceNamespace,
                    lookupLogVersionEntries,
                    lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                    lookupEntriesWithWaitingOrSystemErrorStatuses,
                    adapterFrameworkDataList
                );
                newRightBoundDateMap.put(key, newEndDate);
            }
        } else {
            Date newEndDate = adapterMessageMonitorClient.getMessageList(
                extractConnectionPropertiesFromAgent(agent),
                leftBoundDate,
                null,
                null,
                null,
                senderParty,
                senderComponent,
                senderInterfaceName,
                senderInterfaceNamespace,
                receiverParty,
                receiverComponent,
                receiverInterfaceName,
                receiverInterfaceNamespace,
                lookupLogVersionEntries,
                lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
                lookupEntriesWithWaitingOrSystemErrorStatuses,
                adapterFrameworkDataList
            );
            newRightBoundDateMap.put(key, newEndDate);
        }
    }

    /**
     * Builds the key for one receiver lookup by joining party, component, interface name and
     * namespace with '|', blanks becoming empty text. For example, party P, component C, name N
     * and a blank namespace give "P|C|N|".
     */
    private String buildReceiverKey(CommunicationComponentID communicationComponentID, DesignObjectID designObjectID) {
        return String.format(
            "%s|%s|%s|%s",
            defaultIfBlank(communicationComponentID.getPartyID(), ""),
            defaultIfBlank(communicationComponentID.getComponentID(), ""),
            defaultIfBlank(designObjectID.getName(), ""),
            defaultIfBlank(designObjectID.getNamespace(), "")
        );
    }

    /**
     * Refreshes not-received counts and decides, per test run, whether it still needs polling.
     * COMPLETED runs are ignored. Runs that have results with nothing left, and runs recorded for
     * a retrieving way other than the current one, are set SKIPPED. With initTestRunResults, each
     * remaining run's results are replaced by its UNFINISHED results from the database. Returns
     * true when any run passes these checks.
     */
    private boolean selectAndFilterTestRuns(Agent agent,
                                            IntegrationObject integrationObject,
                                            List<TestRunPollingRequest> testRunPollingRequests,
                                            boolean initTestRunResults) {
        boolean batchMode = false;

        // Counts are refreshed for every run, whatever its status.
        List<TestRun> testRuns = new ArrayList<>(getValuesList(testRunPollingRequests, TestRunPollingRequest::getTestRun));
        TestRun.fillNotReceivedTestRunResultsCount(
            testRuns,
            testRunResultDao.selectNotReceivedCountByTestRunIds(getValuesList(testRuns, TestRun::getId), batchMode)
        );

        boolean hasTestRunsThatShouldBePolled = false;
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            // Only COMPLETED is excluded. Other statuses, SKIPPED and CANCELED included, go
            // through the checks again.
            if (testRunPollingRequest.getStatus().equals(WsPollingStatus.COMPLETED)) {
                continue;
            }

            // Same rule as the agent-component path: a run without results is never skipped by
            // count.
            if (testRun.getNotReceivedTestRunResultCount().intValue() <= 0 && testRun.isHasTestRunResults()) {
                testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                continue;
            }

            // Resolved inside the loop, and the value is the same for every run of a given agent
            // and object.
            ProMessagesRetrievingWay resolvedProMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
            ProMessagesRetrievingWay testRunProMessagesRetrievingWay = testRun.getDeserializedAdditionalData().getProMessagesRetrievingWay();
            // A run recorded for another retrieving way is marked SKIPPED, so this path leaves it
            // alone.
            if (!resolvedProMessagesRetrievingWay.equals(testRunProMessagesRetrievingWay)) {
                log.debug(
                    "resolvedProMessagesRetrievingWay = {} which is not equal to testRunProMessagesRetrievingWay = {} ",
                    resolvedProMessagesRetrievingWay,
                    testRunProMessagesRetrievingWay
                );
                testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                continue;
            }

            if (initTestRunResults) {
                TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(agent.getOrganizationId());
                // Loads only this run's UNFINISHED results, within the agent's organization.
                testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
                testRunResultSearchCriteria.setResultStatus(ResultStatus.UNFINISHED);
                List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
                testRun.setTestRunResults(testRunResults);
            }

            hasTestRunsThatShouldBePolled = true;
        }
        return hasTestRunsThatShouldBePolled;
    }

    /**
     * Refreshes inbound counts and returns whether any recording request has not yet recorded
     * everything it needs. Requests with the chosen-groups policy can be left out of the count,
     * and SKIPPED is set on finished requests only when asked. As a side effect, the caller's list
     * is sorted by creation date, oldest first.
     */
    private boolean selectAndFilterRecordingRequestPollingRequests(List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
                                                                   boolean skipRecordingRequestsWithFetchChosenMessageGroupsPolicy,
                                                                   boolean setStatusSkippedIfNecessary) {
        boolean batchMode = false;

        // Counts are refreshed for every request in the list, including ones left out below.
        List<RecordingRequest> recordingRequests = new ArrayList<>(getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
        RecordingRequest.fillInboundCount(
            recordingRequests,
            messageDao.selectInboundCountByRecordingRequestIds(getValuesList(recordingRequests, RecordingRequest::getId), batchMode)
        );

        boolean hasNotSkippedRecordingRequests = false;

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            // Excluded requests are neither counted nor marked SKIPPED.
            if (skipRecordingRequestsWithFetchChosenMessageGroupsPolicy &&
                FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())
            ) {
                continue;
            }

            // The per-combination strategy needs the received inbound messages, so it can count
            // groups per message and partner before checkIfAllRequiredMessagesRecorded runs.
            if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()) {
                MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(recordingRequest.getOrganizationId());
                messageSearchCriteria.setDirection(Direction.INBOUND);
                messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequest.getId()));
                List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

                recordingRequest.fillReceivedMessageGroupsPerMessageAndPartner(inboundMessages);
            }

            // Without setStatusSkippedIfNecessary, a finished request keeps its status and only
            // affects the return value.
            if (recordingRequest.checkIfAllRequiredMessagesRecorded()) {
                if (setStatusSkippedIfNecessary) {
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                }

                continue;
            }

            hasNotSkippedRecordingRequests = true;
        }

        // Sorted in place, so later loops over the same list see the oldest requests first.
        recordingRequestPollingRequests.sort(Comparator.comparing(o -> o.getRecordingRequest().getCreationDate()));

        return hasNotSkippedRecordingRequests;
    }

    /**
     * Walks one page of monitor entries for standard groups. Each entry first goes through skip
     * rules: missing end time, cached result, foreign scenario, interface filter and delivering
     * statuses. Under the older approach it is then matched to a test run through sent ids;
     * otherwise it is offered to IN_PROGRESS recording requests in order until one takes it. Any
     * reason text collected for an entry records it as skipped on the polling request, and an
     * exception ends the whole page with only a log entry.
     */
    private void checkAndPollMessagesViaMessageMonitoringApiForRecordingRequestsAndTestRunsWithoutAggregation(Agent agent,
                                                                                                              String integrationObjectPollingRequestId,
                                                                                                              List<AdapterFrameworkData> adapterFrameworkDataList,
                                                                                                              PollingHttpClient pollingHttpClient) {

        // Works on the request read from the cache; every state change below goes to this
        // instance.
        IntegrationObjectPollingRequest integrationObjectPollingRequest = this.integrationObjectPollingCache.get(integrationObjectPollingRequestId);
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData =
            integrationObject
                .getConcreteObjectData(ProIntegrationObjectData.class);
        String integrationObjectId = integrationObject.getId();

        // The counter and timers serve only the trace and debug timing logs.
        int countOfProcessedAfdEntries = 0;
        long afdBlockProcessingStartTime = System.currentTimeMillis();
        // This try spans the whole page, so one failing entry stops processing of all entries
        // after it.
        try {
            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                countOfProcessedAfdEntries++;
                long afdProcessingStartTime = System.currentTimeMillis();

                // A derived copy of the entry, read for id, times, status, interface and scenario
                // id below.
                AdapterFrameworkIrtData adapterFrameworkIrtData = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData);

                String originalReferenceId = null;
                String originalParentId = null;

                // Recomputed for each entry, though it does not change within the page.
                boolean splitterScenarioIsUsed = integrationObject.getTestConfiguration() != null
                    && integrationObject.getTestConfiguration().isRunOnSenderScenario();

                // With an external sender, the original parent and reference ids are kept for
                // test-run matching. They are cleared on the entry unless the scenario runs on the
                // sender or the polling options force the matching lookup, which changes what
                // later steps read from the entry.
                if (proIntegrationObjectData.getDeserializedAdditionalData().getHasExternalSender()) {
                    ProPollingOptions pollingOptions = proIntegrationObjectData.getDeserializedAdditionalData().getPollingOptions();

                    // Example: with an external sender, no run-on-sender and forced parent lookup
                    // off, an entry whose parent is P keeps P in originalParentId while
                    // getParentID becomes null.
                    if (adapterFrameworkData.getParentID() != null) {
                        originalParentId = adapterFrameworkData.getParentID().getValue();
                        if (!splitterScenarioIsUsed && !pollingOptions.isForcibleParentLookupEnabled()) {
                            adapterFrameworkData.setParentID(null);
                        }
                    }
                    if (adapterFrameworkData.getReferenceID() != null) {
                        originalReferenceId = adapterFrameworkData.getReferenceID().getValue();
                        if (!splitterScenarioIsUsed && !pollingOptions.isForcibleLookupByRefIdAndCorrelationIdEnabled()) {
                            adapterFrameworkData.setReferenceID(null);
                            adapterFrameworkIrtData.setReferenceId(null);
                        }
                    }
                }

                // Captured before the try, because the finally block needs them to record a
                // skipped entry.
                String messageEntryId = adapterFrameworkIrtData.getMessageId();
                String messageInterface = createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData);
                Date afdStartTime = adapterFrameworkIrtData.getStartTime();
                // Collects the skip reasons for this entry; the finally block reads it.
                StringBuilder errorMessageBuilder = new StringBuilder();

                try {
                    // Entries without an end time are skipped. The recording window checks below
                    // compare against the end time.
                    if (adapterFrameworkIrtData.getEndTime() == null) {
                        String errorMessage = String.format(
                            "polling of AFD %s (interface: %s) is skipped because that AFD End date is null",
                            adapterFrameworkIrtData.getMessageId(),
                            adapterFrameworkIrtData.getCompressedMessageInterface()
                        );
                        log.trace(errorMessage);
                        errorMessageBuilder.append(errorMessage).append("\n");
                        log.trace(
                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                            System.currentTimeMillis() - afdProcessingStartTime,
                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                            adapterFrameworkData.getMessageID().getValue(),
                            countOfProcessedAfdEntries
                        );
                        continue;
                    }

                    // A cached result from an earlier pass or page decides whether this entry is
                    // handled again.
                    MessageEntryPollingRequest messageEntryPollingRequestInCache = this.messageEntriesCache.get(messageEntryId);

                    // With isIgnoreMessagesCache, a cached result is dropped and the entry is
                    // handled afresh.
                    if (messageEntryPollingRequestInCache != null && integrationObjectPollingRequest.isIgnoreMessagesCache()) {
                        messageEntriesCache.remove(messageEntryId);
                        messageEntryPollingRequestInCache = null;
                    }

                    // A cached result blocks reprocessing unless it says some payloads were
                    // missing, or that the entry didn't suit test runs or recordings. Those three
                    // statuses allow another attempt.
                    if (messageEntryPollingRequestInCache != null
                        && !asList(
                        MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED,
                        MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS,
                        MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS
                    ).contains(messageEntryPollingRequestInCache.getStatus())) {
                        String errorMessage = String.format(
                            "AFD with id %s is already in cache and in the past it could be used for test run or/and for recording requests",
                            messageEntryId
                        );
                        log.trace(errorMessage);
                        errorMessageBuilder.append(errorMessage).append("\n");
                        log.trace(
                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                            System.currentTimeMillis() - afdProcessingStartTime,
                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                            adapterFrameworkData.getMessageID().getValue(),
                            countOfProcessedAfdEntries
                        );
                        continue;
                    }

                    // Only entries of the object's own scenario are processed; a null scenario id
                    // falls to the mismatch branch at the end.
                    String scenarioId = adapterFrameworkIrtData.getScenarioIdentifier();

                    /*
                    Main criteria of processing:
                    - if there is something in messageInterfacesWhichShouldBePolled, then adapterFrameworkIrtData.getCompressedMessageInterface() from messageInterfacesWhichShouldBePolled
                    - if scenarioId of message equals to scenarioId of integration object
                    - if status is not delivering, toBeDelivered
                    */
                    if (scenarioId != null && scenarioId.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioId())) {
                        // An empty interface list means every interface is accepted.
                        if (CollectionUtils.isNotEmpty(integrationObjectPollingRequest.getMessageInterfacesWhichShouldBePolled()) &&
                            !integrationObjectPollingRequest.getMessageInterfacesWhichShouldBePolled().contains(adapterFrameworkIrtData.getCompressedMessageInterface())
                        ) {
                            String errorMessage = String.format(
                                "polling of AFD %s (interface: %s) is skipped because that interface is not configured for integration object %s",
                                adapterFrameworkIrtData.getMessageId(),
                                adapterFrameworkIrtData.getCompressedMessageInterface(),
                                proIntegrationObjectData.getTitle()
                            );
                            errorMessageBuilder.append(errorMessage).append("\n");
                            log.trace(
                                "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                System.currentTimeMillis() - afdProcessingStartTime,
                                (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                adapterFrameworkData.getMessageID().getValue(),
                                countOfProcessedAfdEntries
                            );
                            continue;
                        }

                        // Entries still delivering or to be delivered are skipped. Nothing is
                        // cached for them, so a later pass can pick them up.
                        if (asList("delivering", "toBeDelivered").contains(adapterFrameworkIrtData.getStatus())) {
                            String errorMessage = String.format(
                                "Polling of AFD %s is skipped because it has status '%s', so message is not yet processed by PI system",
                                adapterFrameworkIrtData.getMessageId(),
                                adapterFrameworkIrtData.getStatus()
                            );
                            errorMessageBuilder.append(errorMessage).append("\n");
                            log.trace(
                                "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                System.currentTimeMillis() - afdProcessingStartTime,
                                (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                adapterFrameworkData.getMessageID().getValue(),
                                countOfProcessedAfdEntries
                            );
                            continue;
                        }

                        // Test runs are matched here only under the older approach. Under the new
                        // approach the pipeline serves them, and entries go straight to recording
                        // requests.
                        if (checkIfOldPollingApproachShouldBeUsedForScenario(integrationObject)) {
                            // A cached NOT_SUITABLE_FOR_TEST_RUNS means this entry was already
                            // tried for test runs, so only recordings are tried.
                            if (messageEntryPollingRequestInCache == null ||
                                !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())
                            ) {
                                // The candidate ids are the entry's own id plus, with an external
                                // sender, its original parent and reference ids. The first one
                                // found in the sent-id map picks the test run, and since a HashSet
                                // has no defined order, any match may win when several exist.
                                Set<String> xiMessageIdsToCheck = new HashSet<>();
                                xiMessageIdsToCheck.add(messageEntryId);
                                if (proIntegrationObjectData.getDeserializedAdditionalData().getHasExternalSender()) {
                                    if (originalParentId != null) {
                                        xiMessageIdsToCheck.add(originalParentId);
                                    }
                                    if (originalReferenceId != null) {
                                        xiMessageIdsToCheck.add(originalReferenceId);
                                    }
                                }

                                // Stays null when none of the candidate ids was sent by a test
                                // run.
                                TestRunPollingRequest testRunPollingRequest = null;
                                for (String xiMessageId : xiMessageIdsToCheck) {
                                    if (integrationObjectPollingRequest.getSentXiMessageIdToTestRunPollingRequestMap().containsKey(xiMessageId)) {
                                        testRunPollingRequest = integrationObjectPollingRequest.getSentXiMessageIdToTestRunPollingRequestMap().get(xiMessageId);
                                        break;
                                    }
                                }
                                // No matching test run: the entry falls through to recording
                                // requests.
                                if (testRunPollingRequest == null) {
                                    log.trace(
                                        "test run polling request wasn't found for xi messages {}, integration object {}",
                                        xiMessageIdsToCheck,
                                        proIntegrationObjectData.getTitle()
                                    );
                                } else {
                                    // A test run that is not IN_PROGRESS skips the entry entirely,
                                    // including the recording step. NEED_TO_CANCEL becomes a
                                    // finished CANCELED.
                                    if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                                        if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                                            testRunPollingRequest.setFinished(true);
                                            testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                                        }
                                        log.trace(
                                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                            System.currentTimeMillis() - afdProcessingStartTime,
                                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                            adapterFrameworkData.getMessageID().getValue(),
                                            countOfProcessedAfdEntries
                                        );
                                        continue;
                                    }

                                    // A run whose quota is already met is completed, and the entry
                                    // is skipped without reaching recordings.
                                    if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups() &&
                                        testRunPollingRequest.getTestRun().isHasTestRunResults()) {
                                        testRunPollingRequest.setFinished(true);
                                        testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                                        log.trace(
                                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                            System.currentTimeMillis() - afdProcessingStartTime,
                                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                            adapterFrameworkData.getMessageID().getValue(),
                                            countOfProcessedAfdEntries
                                        );
                                        continue;
                                    }

                                    // Entries whose ids match results that were already received
                                    // are skipped as processed earlier.
                                    if (CollectionUtils.containsAny(testRunPollingRequest.getXiMessageIdOfAlreadyReceivedResults(), xiMessageIdsToCheck)) {
                                        String errorMessage = String.format("AFD %s was already processed before", messageEntryId);
                                        errorMessageBuilder.append(errorMessage).append("\n");
                                        log.trace(
                                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                            System.currentTimeMillis() - afdProcessingStartTime,
                                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                            adapterFrameworkData.getMessageID().getValue(),
                                            countOfProcessedAfdEntries
                                        );
                                        continue;
                                    }

                                    TestRun testRun = testRunPollingRequest.getTestRun();

                                    // Receives one item per message of the group; the called
                                    // method also caches those items.
                                    List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();
                                    MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage =
                                        checkAndPollMessagesViaMessageMonitoringApiForTestRun(
                                            agent,
                                            testRun,
                                            integrationObjectPollingRequest,
                                            adapterFrameworkData,
                                            messageEntryPollingRequestList,
                                            pollingHttpClient
                                        );

                                    // The root entry is cached under the test run's id with the
                                    // returned status. A NOT_SUITABLE_FOR_TEST_RUNS status here
                                    // lets the recording step below take the entry.
                                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                                        messageEntryId,
                                        integrationObjectId,
                                        true,
                                        testRun.getId(),
                                        messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus(),
                                        adapterFrameworkIrtData.getStartTime()
                                    );
                                    messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                                    messageEntryPollingRequest.setMessageInterface(messageInterface);
                                    // Saved after the items the called method cached, so the root
                                    // entry holds this status.
                                    messageEntriesCache.save(messageEntryPollingRequest);
                                    log.debug("messageEntryPollingRequestList: {} entries", CollectionUtils.size(messageEntryPollingRequestList));
                                    log.trace("messageEntryPollingRequestList = {}", messageEntryPollingRequestList);
                                    boolean atLeastOneMessageWasDownloadedSuccessfully =
                                        MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(messageEntryPollingRequestList);
                                    Map<String, MessageEntryPollingRequest> stringMessageEntryPollingRequestMap =
                                        buildIdToObjectMap(messageEntryPollingRequestList, MessageEntryPollingRequest::getMessageEntryId);

                                    // The root is found by the entry's own id among the loaded
                                    // items.
                                    MessageEntryPollingRequest rootMessageEntryPollingRequest = stringMessageEntryPollingRequestMap.get(messageEntryId);

                                    log.debug(
                                        "testRun's rootMessageEntryPollingRequest = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                                        rootMessageEntryPollingRequest,
                                        atLeastOneMessageWasDownloadedSuccessfully
                                    );

                                    // The entry counts as processed only when its root is in the
                                    // list, was not PROCESSED_EARLIER and at least one message
                                    // downloaded.
                                    if (rootMessageEntryPollingRequest != null && !rootMessageEntryPollingRequest.getStatus().equals(MessageEntryPollingRequestStatus.PROCESSED_EARLIER)
                                        && atLeastOneMessageWasDownloadedSuccessfully) {
                                        integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                                    } else {
                                        String errorMessage = MessageEntryPollingRequest.buildErrorMessageForAfdThatWasNotHandledSuccessfully(
                                            messageEntryId,
                                            rootMessageEntryPollingRequest,
                                            atLeastOneMessageWasDownloadedSuccessfully,
                                            messageEntryPollingRequestList
                                        );
                                        errorMessageBuilder.append(errorMessage).append("\n");
                                    }

                                    // The polled count is compared with the quota again after the
                                    // download.
                                    if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()
                                        && testRunPollingRequest.getTestRun().isHasTestRunResults()) {
                                        testRunPollingRequest.setFinished(true);
                                        testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                                    }
                                }
                            }
                        }

                        // Re-read, so the decision below uses what the test run step just cached.
                        messageEntryPollingRequestInCache = messageEntriesCache.get(messageEntryId);

                        // Any cached status other than NOT_SUITABLE_FOR_TEST_RUNS means a test run
                        // took, or already had, this entry, so recordings don't get it.
                        if (messageEntryPollingRequestInCache != null
                            && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                            log.trace(
                                "AFD with id {} distributed to test run {}",
                                messageEntryId,
                                messageEntryPollingRequestInCache.getMessageEntryId()
                            );
                            log.debug(
                                "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                System.currentTimeMillis() - afdProcessingStartTime,
                                (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                adapterFrameworkData.getMessageID().getValue(),
                                countOfProcessedAfdEntries
                            );
                            continue;
                        }

                        // The group is downloaded at most once per entry and then reused for every
                        // recording request it is offered to.
                        PolledMessage polledMessage = null;
                        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                            // Requests that are not IN_PROGRESS are passed over; NEED_TO_CANCEL is
                            // finalised as CANCELED.
                            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                                if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                                    recordingRequestPollingRequest.setFinished(true);
                                    recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                                }
                                continue;
                            }

                            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

                            IntegrationObject.RecordingConfiguration usedRecordingConfiguration =
                                recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();

                            // Without the per-combination strategy, a met quota completes the
                            // request. With it, completion is decided per combination further
                            // down.
                            if (!usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()
                                && recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()
                            ) {
                                recordingRequestPollingRequest.setFinished(true);
                                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                                continue;
                            }

                            // FUTURE_MESSAGES requests skip entries outside their window. Any
                            // entry that ended at or before the request's creation is skipped, and
                            // with the per-combination strategy so is an entry that ended after
                            // creation plus the recording period in hours. Example: created 10:00
                            // with a 2-hour period, an entry ending 13:00 is past 12:00 and
                            // skipped, one ending 09:00 is before creation and skipped, and one
                            // ending 11:00 is kept.
                            if ((usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()
                                && FetchPolicyType.FUTURE_MESSAGES.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy()))
                                && (DateUtils
                                .addHours(recordingRequest.getCreationDate(), usedRecordingConfiguration.getRecordingPeriod())
                                .before(adapterFrameworkIrtData.getEndTime()))
                                || (!recordingRequest.getCreationDate().before(adapterFrameworkIrtData.getEndTime())
                                && FetchPolicyType.FUTURE_MESSAGES.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy()))
                            ) {
                                continue;
                            }

                            // The group is loaded against the first eligible request, whose id the
                            // loader uses as owner.
                            if (polledMessage == null) {
                                List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();
                                MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage =
                                    checkAndPollMessagesViaMessageMonitoringApiForRecordingRequest(
                                        agent,
                                        recordingRequest,
                                        integrationObjectPollingRequest,
                                        adapterFrameworkData,
                                        messageEntryPollingRequestList,
                                        pollingHttpClient
                                    );

                                // Wraps the loaded items so that each following recording request
                                // can handle, check and persist them.
                                polledMessage = new PolledMessage(
                                    integrationObjectPollingRequest,
                                    messageEntryPollingRequestList
                                );
                                log.debug("messageEntryPollingRequestList = {}", polledMessage.getMessageEntryPollingRequestList());
                                // The new empty list is only the second argument the check
                                // requires.
                                boolean allMessagesInTheGroupWereDownloadedSuccessfully = checkIfAllMessagesInTheGroupWereDownloadedSuccessfully(
                                    polledMessage.getMessageEntryPollingRequestList(),
                                    new ArrayList<>()
                                );

                                // When not every message downloaded, or the result is FAILED or
                                // unsuitable for recordings, the items are cached and updated for
                                // this request. The entry is then no longer offered to other
                                // requests.
                                if (!allMessagesInTheGroupWereDownloadedSuccessfully ||
                                    messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus().equals(MessageEntryPollingRequestStatus.FAILED) ||
                                    messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus().equals(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS)
                                ) {
                                    log.debug(
                                        "allMessagesInTheGroupWereDownloadedSuccessfully: {}, messageEntryPollingRequestStatus: {}",
                                        allMessagesInTheGroupWereDownloadedSuccessfully,
                                        messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus()
                                    );
                                    // Saved both before and after
                                    // updateMessageEntryPollingRequests, so the cache ends up
                                    // holding the updated items.
                                    for (MessageEntryPollingRequest messageEntryPollingRequest : polledMessage.getMessageEntryPollingRequestList()) {
                                        messageEntriesCache.save(messageEntryPollingRequest);
                                    }
                                    // The items are marked for this request, with the
                                    // received-message type resolved from it.
                                    MessageEntryPollingRequest.updateMessageEntryPollingRequests(
                                        polledMessage.getMessageEntryPollingRequestList(),
                                        recordingRequest.getId(),
                                        integrationObjectPollingRequest, ReceivedMessage.Type.resolveType(recordingRequest)
                                    );
                                    polledMessage.getMessageEntryPollingRequestList().forEach(messageEntriesCache::save);
                                    errorMessageBuilder.append(String.format("AFD %s was not handled successfully, ", messageEntryId));
                                    errorMessageBuilder.append("messageEntryPollingRequestStatusAndMessage = ")
                                        .append(messageEntryPollingRequestStatusAndMessage);
                                    if (!allMessagesInTheGroupWereDownloadedSuccessfully) {
                                        errorMessageBuilder.append(String.format(
                                            ", at least one of %d messages in hierarchy has status MESSAGE_ALREADY_EXISTS which " +
                                                "means that it was already processed in the past",
                                            CollectionUtils.size(polledMessage.getMessageEntryPollingRequestList())
                                        ));
                                    }

                                    errorMessageBuilder.append("\n");
                                    break;
                                }
                            }

                            // Handles the group in this request's context without saving, so that
                            // belongsTo and the parsed message and partner values can be checked
                            // first.
                            polledMessage.tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(
                                recordingRequest,
                                proMessageHandler::handleMessage
                            );

                            // A group that doesn't belong to this request is offered to the next
                            // one.
                            if (!polledMessage.belongsTo(recordingRequest)) {
                                continue;
                            }

                            // With the per-combination strategy, a full quota for the group's
                            // message and partner completes the whole request, and the group moves
                            // on to the next request.
                            if (usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy() &&
                                (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups(
                                    polledMessage.getParsedMessageValue(),
                                    polledMessage.getParsedPartnerValue()
                                ) >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups(
                                    polledMessage.getParsedMessageValue(),
                                    polledMessage.getParsedPartnerValue(),
                                    recordingRequest.getMessageCount())
                                )
                            ) {
                                recordingRequestPollingRequest.setFinished(true);
                                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                                continue;
                            }

                            // Persists only after every check has passed;
                            // processHandleMessageResult post-processes each result.
                            polledMessage.persistHandledMessages(
                                proMessageHandler::persistRecordedMessage,
                                piMessagePayloadPollingProcessor::processHandleMessageResult
                            );

                            // Marks the items for this request before they are cached and folded
                            // into the polling request.
                            MessageEntryPollingRequest.updateMessageEntryPollingRequests(
                                polledMessage.getMessageEntryPollingRequestList(),
                                recordingRequest.getId(),
                                integrationObjectPollingRequest, ReceivedMessage.Type.resolveType(recordingRequest)
                            );

                            polledMessage.getMessageEntryPollingRequestList().forEach(messageEntriesCache::save);

                            // Each message result is folded into the polling request under its
                            // entry's owner.
                            for (MessageEntryPollingRequest messageEntryPollingRequest : polledMessage.getMessageEntryPollingRequestList()) {
                                for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                                    integrationObjectPollingRequest.updateIntegrationPollingRequest(
                                        messageEntryPollingRequest,
                                        messageEntryPollingRequest.getOwnerEntityId(),
                                        ReceivedMessage.Type.resolveType(recordingRequest),
                                        messagePollingResult,
                                        null
                                    );
                                }
                            }

                            // Computed on the same items as the test run branch, so both count
                            // processed roots the same way.
                            boolean atLeastOneMessageWasDownloadedSuccessfully =
                                MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(polledMessage.getMessageEntryPollingRequestList());
                            Map<String, MessageEntryPollingRequest> messageEntryPollingRequestsMapForRecordingRequest =
                                buildIdToObjectMap(polledMessage.getMessageEntryPollingRequestList(), MessageEntryPollingRequest::getMessageEntryId);

                            MessageEntryPollingRequest rootMessageEntryPollingRequest =
                                messageEntryPollingRequestsMapForRecordingRequest.get(messageEntryId);

                            log.debug(
                                "recordingRequest's rootMessageEntryPollingRequest = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                                rootMessageEntryPollingRequest,
                                atLeastOneMessageWasDownloadedSuccessfully
                            );

                            // Root counting mirrors the test run branch. The quota grows per
                            // combination or in total, depending on the strategy.
                            if (rootMessageEntryPollingRequest != null &&
                                !rootMessageEntryPollingRequest.getStatus().equals(MessageEntryPollingRequestStatus.PROCESSED_EARLIER) &&
                                atLeastOneMessageWasDownloadedSuccessfully
                            ) {
                                integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                                if (usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()) {
                                    recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups(
                                        polledMessage.getParsedMessageValue(),
                                        polledMessage.getParsedPartnerValue()
                                    );
                                } else {
                                    recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                                }
                            } else {
                                String errorMessage = MessageEntryPollingRequest.buildErrorMessageForAfdThatWasNotHandledSuccessfully(
                                    messageEntryId,
                                    rootMessageEntryPollingRequest,
                                    atLeastOneMessageWasDownloadedSuccessfully,
                                    polledMessage.getMessageEntryPollingRequestList()
                                );

                                errorMessageBuilder.append(errorMessage).append("\n");
                            }
                            // The first request that reaches this point keeps the group; later
                            // requests are not tried.
                            break;
                        }

                        // Re-read, so the decision uses the results that the recording step
                        // cached.
                        messageEntryPollingRequestInCache = messageEntriesCache.get(messageEntryId);

                        // The entry counts as distributed when the cache holds a status other than
                        // the two not-suitable ones; otherwise it is reported as not distributed.
                        if (messageEntryPollingRequestInCache != null
                            && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS.equals(messageEntryPollingRequestInCache.getStatus())
                            && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                            log.debug(
                                "AFD with id {} distributed to recording request {}",
                                messageEntryId,
                                messageEntryPollingRequestInCache.getOwnerEntityId()
                            );
                            log.debug(
                                "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                                System.currentTimeMillis() - afdProcessingStartTime,
                                (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                                adapterFrameworkData.getMessageID().getValue(),
                                countOfProcessedAfdEntries
                            );
                            continue;
                        }

                        // Appended without a newline, unlike the other reasons.
                        String errorMessage = String.format(
                            "AFD with id %s wasn't distributed neither to test run nor to recording request",
                            messageEntryId
                        );
                        errorMessageBuilder.append(errorMessage);
                        log.trace(errorMessage);
                        log.trace(
                            "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                            System.currentTimeMillis() - afdProcessingStartTime,
                            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                            adapterFrameworkData.getMessageID().getValue(),
                            countOfProcessedAfdEntries
                        );

                        continue;
                    }

                    // Entries with another scenario id, or none at all, end here as skipped.
                    String errorMessage = String.format(
                        "integration object %s has scenarioId %s which is not equal to scenarioId of AFD: %s",
                        integrationObject,
                        proIntegrationObjectData.getDeserializedAdditionalData().getScenarioId(),
                        scenarioId
                    );
                    log.trace(errorMessage);
                    errorMessageBuilder.append(errorMessage).append("\n");

                    log.trace(
                        "AFD processing duration: {} ms, total duration for current block: {} sec, id: {}, number in the block: {}",
                        System.currentTimeMillis() - afdProcessingStartTime,
                        (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
                        adapterFrameworkData.getMessageID().getValue(),
                        countOfProcessedAfdEntries
                    );
                } finally {
                    // Runs on every exit from the per-entry try, continue included. Any reason
                    // collected, even from a branch that later handed the entry to an owner,
                    // counts the entry as skipped, with all reasons joined into one text.
                    String errorMessage = errorMessageBuilder.toString();

                    if (StringUtils.isNotEmpty(errorMessage)) {
                        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests()
                            .add(MessageEntryPollingRequest.createForSkippedRootEntryForPro(
                                messageEntryId,
                                integrationObjectId,
                                messageInterface,
                                errorMessageBuilder.toString(),
                                afdStartTime
                            ));
                    }
                }
            }
        } catch (Exception ex) {
            // Logged only; the polling request keeps whatever the entries before the failure
            // recorded.
            log.error("Error occurred while processing AFD block", ex);
        }

        log.debug(
            "AFD block processing duration:{} sec, object: {}, polling request: {}",
            (System.currentTimeMillis() - afdBlockProcessingStartTime) / 1000,
            integrationObject.getObjectData().getTitle(),
            integrationObjectPollingRequest.getIntegrationObjectPollingRequestId()
        );
    }

    /**
     * Handles one page for groups tested with an aggregator. For each entry it reloads the polling
     * request and skips cached results unless they are SOME_PAYLOADS_NOT_LOADED or
     * NOT_SUITABLE_FOR_TEST_RUNS. It then finalises cancelled and full test runs, polls the group
     * through the log module, caches the root result and counts it as processed or skipped.
     * Finally it checks the cache again and records the entry as skipped when no settled status is
     * there. This method has no catch of its own.
     */
    private void checkAndPollMessagesTestedWithAggregation(Agent agent,
                                                           String integrationObjectPollingRequestId,
                                                           List<AdapterFrameworkData> adapterFrameworkDataList,
                                                           PollingHttpClient pollingHttpClient) {
        for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
            AdapterFrameworkIrtData adapterFrameworkIrtData = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData);

            // Reloaded for every entry, so each entry sees what the previous ones left in the
            // cache.
            IntegrationObjectPollingRequest integrationObjectPollingRequest = this.integrationObjectPollingCache.get(integrationObjectPollingRequestId);
            IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
            String integrationObjectId = integrationObject.getId();

            String messageEntryId = adapterFrameworkIrtData.getMessageId();
            String messageInterface = createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData);
            Date afdStartTime = adapterFrameworkIrtData.getStartTime();

            // Same cache rules as the standard walker, except that
            // NOT_SUITABLE_FOR_RECORDING_REQUESTS does not allow a retry here.
            MessageEntryPollingRequest messageEntryPollingRequestInCache = this.messageEntriesCache.get(messageEntryId);

            // With isIgnoreMessagesCache, a cached result is dropped and the entry is handled
            // afresh.
            if (messageEntryPollingRequestInCache != null && integrationObjectPollingRequest.isIgnoreMessagesCache()) {
                messageEntriesCache.remove(messageEntryId);
                messageEntryPollingRequestInCache = null;
            }

            // Skipped entries are recorded right away, with one reason, instead of through a
            // finally block.
            if (messageEntryPollingRequestInCache != null
                && !asList(
                MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED,
                MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS
            ).contains(messageEntryPollingRequestInCache.getStatus())) {
                String errorMessage = String.format(
                    "AFD with id %s is already in cache and in the past it could be used for test run requests",
                    messageEntryId
                );
                log.trace(errorMessage);

                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests()
                    .add(MessageEntryPollingRequest.createForSkippedRootEntryForPro(
                        messageEntryId,
                        integrationObjectId,
                        messageInterface,
                        errorMessage,
                        afdStartTime
                    ));

                continue;
            }

            // Entries marked NOT_SUITABLE_FOR_TEST_RUNS pass the first check but are not polled;
            // they go straight to the final cache check.
            if (messageEntryPollingRequestInCache == null ||
                !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())
            ) {
                // Only updates test run statuses; the polling below runs regardless of them.
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                        if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                            testRunPollingRequest.setFinished(true);
                            testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                        }
                        continue;
                    }

                    if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups() &&
                        testRunPollingRequest.getTestRun().isHasTestRunResults()) {
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                    }
                }

                List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

                // Returns a status with a message; the single loaded item is added to the list
                // inside.
                MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage =
                    checkAndPollMessagesTestedWithAggregatorForTestRun(
                        agent,
                        integrationObjectPollingRequest,
                        adapterFrameworkData,
                        messageEntryPollingRequestList,
                        pollingHttpClient
                    );

                // The cached entry's owner is taken from the first entry the loader produced, and
                // is empty when the loader produced none.
                MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageEntryId,
                    integrationObjectId,
                    true,
                    messageEntryPollingRequestList.isEmpty() ? "" : messageEntryPollingRequestList.get(0).getOwnerEntityId(),
                    messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus(),
                    afdStartTime
                );
                messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                messageEntryPollingRequest.setMessageInterface(createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData));
                // Cached with the entry's own start time and the status the poll returned.
                messageEntriesCache.save(messageEntryPollingRequest);
                log.debug("messageEntryPollingRequestList: {} entries", CollectionUtils.size(messageEntryPollingRequestList));
                log.trace("messageEntryPollingRequestList = {}", messageEntryPollingRequestList);
                boolean atLeastOneMessageWasDownloadedSuccessfully =
                    MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(messageEntryPollingRequestList);

                Map<String, MessageEntryPollingRequest> stringMessageEntryPollingRequestMap =
                    buildIdToObjectMap(messageEntryPollingRequestList, MessageEntryPollingRequest::getMessageEntryId);

                MessageEntryPollingRequest rootMessageEntryPollingRequest = stringMessageEntryPollingRequestMap.get(messageEntryId);

                log.debug(
                    "testRun's rootMessageEntryPollingRequest = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                    rootMessageEntryPollingRequest,
                    atLeastOneMessageWasDownloadedSuccessfully
                );

                // The same processed rule as the other paths. A failure is added to the skipped
                // list at once, with the text built from the loaded items.
                if (rootMessageEntryPollingRequest != null &&
                    !rootMessageEntryPollingRequest.getStatus().equals(MessageEntryPollingRequestStatus.PROCESSED_EARLIER) &&
                    atLeastOneMessageWasDownloadedSuccessfully
                ) {
                    integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                } else {
                    String errorMessage = MessageEntryPollingRequest.buildErrorMessageForAfdThatWasNotHandledSuccessfully(
                        messageEntryId,
                        rootMessageEntryPollingRequest,
                        atLeastOneMessageWasDownloadedSuccessfully,
                        messageEntryPollingRequestList
                    );
                    integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                    integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests()
                        .add(MessageEntryPollingRequest.createForSkippedRootEntryForPro(
                            messageEntryId,
                            integrationObjectId,
                            messageInterface,
                            errorMessage,
                            afdStartTime
                        ));
                }
            }

            // Re-read, so the decision sees the entry just saved.
            messageEntryPollingRequestInCache = messageEntriesCache.get(messageEntryId);

            // Any cached status other than the two retryable ones counts as distributed, FAILED
            // included.
            if (messageEntryPollingRequestInCache != null &&
                !asList(
                    MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED,
                    MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS
                ).contains(messageEntryPollingRequestInCache.getStatus())
            ) {
                log.trace("AFD with id {} distributed to test run {}", messageEntryId, messageEntryPollingRequestInCache.getMessageEntryId());
                continue;
            }

            // Reached when nothing is cached or the cached status is retryable.
            String errorMessage = String.format("AFD with id %s wasn't distributed", messageEntryId);
            log.trace(errorMessage);

            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
            integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests()
                .add(MessageEntryPollingRequest.createForSkippedRootEntryForPro(
                    messageEntryId,
                    integrationObjectId,
                    messageInterface,
                    errorMessage,
                    afdStartTime
                ));
        }
    }

    /**
     * Loads and downloads one group for a recording request. A group is refused when its entry has
     * a parent or reference id and the object runs neither on sender, nor with an external sender,
     * nor as part of a bridge. It is also refused when its root sender doesn't match the header,
     * or when its root carries test identifiers. Refusals add FAILED or
     * NOT_SUITABLE_FOR_RECORDING_REQUESTS items where the entries are known, and any exception
     * returns FAILED.
     */
    private MessageEntryPollingRequestStatusAndMessage checkAndPollMessagesViaMessageMonitoringApiForRecordingRequest(Agent agent,
                                                                                                                      RecordingRequest recordingRequest,
                                                                                                                      IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                                      AdapterFrameworkData adapterFrameworkData,
                                                                                                                      List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                                                                                      PollingHttpClient pollingHttpClient) {
        try {
            IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // The header's sender component and party are the expected values for the root check
            // below.
            MessageHeaderID header = proIntegrationObjectData.getHeader();
            String ownerEntityId = recordingRequest.getId();
            ReceivedMessage.Type receivedMessageType = ReceivedMessage.Type.resolveType(recordingRequest);

            boolean splitterScenarioIsUsed = integrationObject.getTestConfiguration() != null
                && integrationObject.getTestConfiguration().isRunOnSenderScenario();

            // In this setup only entries without parent and reference ids are accepted as roots.
            // One FAILED item is returned without loading anything.
            if (!splitterScenarioIsUsed
                && !proIntegrationObjectData.getDeserializedAdditionalData().getHasExternalSender()
                && (adapterFrameworkData.getParentID() != null || adapterFrameworkData.getReferenceID() != null)
                && proIntegrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge() == null
            ) {
                String messageEntryId = adapterFrameworkData.getMessageID().getValue();
                MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageEntryId,
                    integrationObject.getId(),
                    true,
                    ownerEntityId,
                    MessageEntryPollingRequestStatus.FAILED,
                    adapterFrameworkData.getStartTimeAsDate()
                );
                messageEntryPollingRequest.setMessageInterface(createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData));
                // The ids are read only to build the error text.
                String parentId = adapterFrameworkData.getParentID() != null
                    ? adapterFrameworkData.getParentID().getValue()
                    : null;
                String referenceId = adapterFrameworkData.getReferenceID() != null
                    ? adapterFrameworkData.getReferenceID().getValue()
                    : null;

                String errorMessage = String.format(
                    "Building hierarchy error: parentID and referenceID should be null, but parentID = %s, referenceID = %s",
                    parentId,
                    referenceId
                );
                log.debug(errorMessage);
                messageEntryPollingRequest.setAdditionalMessage(errorMessage);
                messageEntryPollingRequestList.add(messageEntryPollingRequest);
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, errorMessage);
            }

            // false selects the recording variant of the lookup options; the test run path passes
            // true.
            MessageGroupLookupOptions messageGroupLookupOptions = new PiPollingOptionsResolver(integrationObject).resolve(false);

            log.debug(
                "Integration object: {}, recording request {}, AFD: {}, messageGroupLookupOptions: {}",
                proIntegrationObjectData.getCompressedHeader(),
                ownerEntityId,
                adapterFrameworkData.getMessageKey(),
                messageGroupLookupOptions
            );

            // Loads the group around this entry, with the options resolved for recordings.
            AdapterFrameworkDataWrapper adapterFrameworkDataWrapper = piMessageGroupPollingProcessor.loadMessageGroupOld(
                adapterFrameworkData,
                agent,
                messageGroupLookupOptions
            );
            // A null wrapper returns FAILED without adding items, so the caller sees an empty
            // list.
            if (adapterFrameworkDataWrapper == null) {
                String errorMessage = String.format(
                    "Initial adapterFrameworkData is not valid, senderParty = %s, senderName = %s",
                    adapterFrameworkData.getSenderParty(),
                    adapterFrameworkData.getSenderName()
                );
                log.debug(errorMessage);
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, errorMessage);
            }
            // The root's sender component and party must match the header, except in run-on-sender
            // scenarios. Every entry of the group gets a FAILED item.
            if (!splitterScenarioIsUsed && !checkRootAdapterFrameworkData(adapterFrameworkDataWrapper, header.getSenderComponentID(), header.getSenderPartyID())) {
                String errorMessage = String.format(
                    "Parameters of root adapterFrameworkData %s are not equals to senderComponent or/and senderParty: %s, %s",
                    adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue(),
                    header.getSenderComponentID(),
                    header.getSenderPartyID()
                );
                log.debug(errorMessage);
                // The items carry the start time of the entry that was polled, not each entry's
                // own start time.
                for (AdapterFrameworkData afd : adapterFrameworkDataWrapper.extractFlatListOfEntriesFromCurrentPosition()) {
                    String messageEntryId = afd.getMessageID().getValue();
                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                        messageEntryId,
                        integrationObject.getId(),
                        true,
                        ownerEntityId,
                        MessageEntryPollingRequestStatus.FAILED,
                        adapterFrameworkData.getStartTimeAsDate()
                    );
                    messageEntryPollingRequest.setMessageInterface(createMessageInterfaceFromAdapterFrameworkData(afd));
                    messageEntryPollingRequest.setAdditionalMessage(errorMessage);
                    messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                    messageEntryPollingRequestList.add(messageEntryPollingRequest);
                }
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, errorMessage);
            }

            // Passed to the finder as its last argument; the test run path passes false there.
            boolean testSeparately = proIntegrationObjectData.getDeserializedAdditionalData().isTestSeparately();

            InboundMessageIdAndTestRunIdFinder inboundMessageIdAndTestRunIdFinder;

            // Scraping needs the shared HTTP client; the other ways use the monitor client only.
            if (agent.getDeserializedAdditionalData().getProMessagesDownloadingWay().equals(ProMessagesDownloadingWay.WEB_PAGE_SCRAPING)) {
                inboundMessageIdAndTestRunIdFinder = new InboundMessageIdAndTestRunIdFinder(
                    adapterMessageMonitorClient,
                    agent,
                    integrationObject,
                    adapterFrameworkDataWrapper,
                    null,
                    testSeparately
                ).findInboundMessageIdAndTestRunIdForOldSystem(pollingHttpClient);
            } else {
                inboundMessageIdAndTestRunIdFinder = new InboundMessageIdAndTestRunIdFinder(
                    adapterMessageMonitorClient,
                    agent,
                    integrationObject,
                    adapterFrameworkDataWrapper,
                    null,
                    testSeparately
                ).findInboundMessageIdAndTestRunId();
            }

            // Both identifiers are read from the group that was found; either one is enough to
            // refuse the group for recordings.
            String inboundMessageId = inboundMessageIdAndTestRunIdFinder.getInboundMessageId();

            String testRunId = inboundMessageIdAndTestRunIdFinder.getTestRunId();

            // Either identifier makes the group unsuitable for recordings. Each entry is marked
            // NOT_SUITABLE_FOR_RECORDING_REQUESTS, a status the standard walker lets through for
            // another attempt.
            if (StringUtils.isNotEmpty(inboundMessageId) || StringUtils.isNotEmpty(testRunId)) {
                String message = String.format(
                    "Found inboundMessageId or/and testRunId in dynamic properties of the root adapterFrameworkData which is not " +
                        "suitable for recording requests: inboundMessageId = %s, testRunId = %s",
                    inboundMessageId,
                    testRunId
                );
                log.debug(message);
                for (AdapterFrameworkData afd : adapterFrameworkDataWrapper.extractFlatListOfEntriesFromCurrentPosition()) {
                    String messageEntryId = afd.getMessageID().getValue();
                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                        messageEntryId,
                        integrationObject.getId(),
                        true,
                        ownerEntityId,
                        MessageEntryPollingRequestStatus.FAILED,
                        adapterFrameworkData.getStartTimeAsDate()
                    );
                    messageEntryPollingRequest.setMessageInterface(createMessageInterfaceFromAdapterFrameworkData(afd));
                    messageEntryPollingRequest.setAdditionalMessage(message);
                    messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS);
                    messageEntryPollingRequestList.add(messageEntryPollingRequest);
                }
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS, message);
            }

            // A missing processing type defaults to EXACTLY_ONCE.
            ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType() == null ?
                ProcessingType.EXACTLY_ONCE : proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

            // The owner is the recording request, with no inbound or test run id. A fresh random
            // UUID is passed for each group downloaded.
            piMessagePayloadsLoader.downloadMessagePayloads(
                adapterFrameworkDataWrapper,
                agent,
                messageEntryPollingRequestList,
                receivedMessageType,
                scenarioProcessingType,
                integrationObjectPollingRequest,
                ownerEntityId,
                null,
                null,
                true,
                UUID.randomUUID().toString(),
                pollingHttpClient
            );

            // COMPLETED even when some payloads failed; the caller checks the item statuses
            // itself.
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.COMPLETED, null);
        } catch (Exception e) {
            // Any failure, loading or downloading, becomes FAILED with the exception text.
            log.error("Error while executing checkAndPollMessagesViaMessageMonitoringApiForRecordingRequest: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, ExceptionUtils.getMessage(e));
        }
    }

    /**
     * Loads, identifies and downloads one group for a test run. The group must carry both an
     * inbound message id and a test run id; otherwise NOT_SUITABLE_FOR_TEST_RUNS is returned, so
     * recordings may take it. Payloads are downloaded as TESTING_RESULT, then the items are
     * updated and cached, and the returned status tells whether every payload loaded.
     */
    private MessageEntryPollingRequestStatusAndMessage checkAndPollMessagesViaMessageMonitoringApiForTestRun(Agent agent,
                                                                                                             TestRun testRun,
                                                                                                             IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                             AdapterFrameworkData adapterFrameworkData,
                                                                                                             List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                                                                             PollingHttpClient pollingHttpClient) {
        try {
            IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

            String ownerEntityId = testRun.getId();

            // true selects the test run variant of the lookup options.
            MessageGroupLookupOptions messageGroupLookupOptions = new PiPollingOptionsResolver(integrationObject).resolve(true);

            log.debug(
                "Integration object: {}, test run {}, AFD: {}, messageGroupLookupOptions: {}",
                proIntegrationObjectData.getCompressedHeader(),
                testRun.getId(),
                adapterFrameworkData.getMessageKey(),
                messageGroupLookupOptions
            );

            AdapterFrameworkDataWrapper adapterFrameworkDataWrapper = piMessageGroupPollingProcessor.loadMessageGroupOld(
                adapterFrameworkData,
                agent,
                messageGroupLookupOptions
            );
            // A null wrapper returns FAILED and leaves the list empty.
            if (adapterFrameworkDataWrapper == null) {
                String errorMessage = String.format(
                    "Initial adapterFrameworkData is not valid, senderParty = %s, senderName = %s",
                    adapterFrameworkData.getSenderParty(),
                    adapterFrameworkData.getSenderName()
                );
                log.debug(errorMessage);
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, errorMessage);
            }

            InboundMessageIdAndTestRunIdFinder inboundMessageIdAndTestRunIdFinder;

            // The finder uses the caption label from the run's test configuration. Its last flag
            // is false here, while the recording path passes isTestSeparately.
            if (agent.getDeserializedAdditionalData().getProMessagesDownloadingWay().equals(ProMessagesDownloadingWay.WEB_PAGE_SCRAPING)) {
                inboundMessageIdAndTestRunIdFinder = new InboundMessageIdAndTestRunIdFinder(
                    adapterMessageMonitorClient,
                    agent,
                    integrationObject,
                    adapterFrameworkDataWrapper,
                    testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getCaptionLabelOfMessageEntryToLookupTestIdentifiers(),
                    false
                ).findInboundMessageIdAndTestRunIdForOldSystem(pollingHttpClient);
            } else {
                inboundMessageIdAndTestRunIdFinder = new InboundMessageIdAndTestRunIdFinder(
                    adapterMessageMonitorClient,
                    agent,
                    integrationObject,
                    adapterFrameworkDataWrapper,
                    testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getCaptionLabelOfMessageEntryToLookupTestIdentifiers(),
                    false
                ).findInboundMessageIdAndTestRunId();
            }

            String inboundMessageId = inboundMessageIdAndTestRunIdFinder.getInboundMessageId();
            String testRunId = inboundMessageIdAndTestRunIdFinder.getTestRunId();
            // Both identifiers are required, and the list stays empty in this case.
            if (StringUtils.isEmpty(inboundMessageId) || StringUtils.isEmpty(testRunId)) {
                String message = String.format(
                    "Cannot find inboundMessageId or/and testRunId in dynamic properties of the root adapterFrameworkData: " +
                        "inboundMessageId = %s, testRunId = %s",
                    inboundMessageId,
                    testRunId
                );
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS, message);
            }

            // A missing processing type defaults to EXACTLY_ONCE, as in the recording path.
            ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType() == null ?
                ProcessingType.EXACTLY_ONCE : proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

            // The loader gets the polled run's id as owner, together with the inbound message id
            // and test run id found in the group.
            piMessagePayloadsLoader.downloadMessagePayloads(
                adapterFrameworkDataWrapper,
                agent,
                messageEntryPollingRequestList,
                ReceivedMessage.Type.TESTING_RESULT,
                scenarioProcessingType,
                integrationObjectPollingRequest,
                ownerEntityId,
                inboundMessageId,
                testRunId,
                false,
                null,
                pollingHttpClient
            );

            // The items are updated with the test run id found in the group, which may differ from
            // the run that was matched through sent ids.
            MessageEntryPollingRequest.updateMessageEntryPollingRequests(
                messageEntryPollingRequestList,
                testRunId,
                integrationObjectPollingRequest, ReceivedMessage.Type.TESTING_RESULT
            );

            // Cached here, so callers don't need to save these items.
            messageEntryPollingRequestList.forEach(messageEntriesCache::save);
            boolean hasNotLoadedMessages =
                MessageEntryPollingRequest.checkIfMessageEntryPollingRequestHasNotLoadedMessages(messageEntryPollingRequestList);

            // SOME_PAYLOADS_NOT_LOADED is a status the walkers let through for another attempt on
            // a later pass.
            return new MessageEntryPollingRequestStatusAndMessage(
                hasNotLoadedMessages ? MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED : MessageEntryPollingRequestStatus.COMPLETED,
                null
            );
        } catch (WsPollingGettingPayloadException e) {
            // A payload error maps to SOME_PAYLOADS_NOT_LOADED, which allows a retry, rather than
            // FAILED.
            log.error("Error while executing checkAndPollMessagesViaMessageMonitoringApiForTestRun: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED, ExceptionUtils.getMessage(e));
        } catch (Exception e) {
            log.error("Error while executing checkAndPollMessagesViaMessageMonitoringApiForTestRun: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, ExceptionUtils.getMessage(e));
        }
    }

    /**
     * Polls one aggregator-tested group. Only EO and EOIO processing types are allowed, with a
     * missing type counting as EXACTLY_ONCE; other types raise an exception that the catch turns
     * into FAILED. The loader returns one item, and that item's owner is then used to update and
     * cache the list.
     */
    private MessageEntryPollingRequestStatusAndMessage checkAndPollMessagesTestedWithAggregatorForTestRun(Agent agent,
                                                                                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                                         AdapterFrameworkData adapterFrameworkData,
                                                                                                                         List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                                                                                         PollingHttpClient pollingHttpClient) {
        ProIntegrationObjectData proIntegrationObjectData =
            integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class);
        IntegrationObject.TestConfiguration testConfiguration = integrationObjectPollingRequest.getIntegrationObject().getTestConfiguration();
        IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
        try {
            // A missing type counts as EXACTLY_ONCE, so it passes the check below.
            ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType() == null ?
                ProcessingType.EXACTLY_ONCE : proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

            if (!ProcessingType.EXACTLY_ONCE.equals(scenarioProcessingType) &&
                !ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(scenarioProcessingType)) {
                throw new ApplicationException(String.format(
                    "Polling of messages which were tested with aggregator is possible only for EO/EOIO scenarios " +
                        "but integration object %s is %s",
                    proIntegrationObjectData.getTitle(),
                    scenarioProcessingType
                ));
            }

            // Passes the outbound correlation id regex from the aggregation settings together with
            // the entry to poll.
            MessageEntryPollingRequest messageEntryPollingRequest = piMessagePayloadsLoader.pollMessagesTestedWithAggregatorUsingLogModuleForEOAndEOIO(
                agent,
                aggregationSettings.getOutboundMessageCorrelationIdRegex(),
                integrationObjectPollingRequest,
                adapterFrameworkData,
                ReceivedMessage.Type.TESTING_RESULT,
                pollingHttpClient
            );

            // The list holds just this item, so the caller's owner and root lookups read it.
            messageEntryPollingRequestList.add(messageEntryPollingRequest);

            // The owner comes from the loaded item rather than from a matched test run.
            MessageEntryPollingRequest.updateMessageEntryPollingRequests(
                messageEntryPollingRequestList,
                messageEntryPollingRequest.getOwnerEntityId(),
                integrationObjectPollingRequest,
                ReceivedMessage.Type.TESTING_RESULT
            );

            // Cached here; the caller also caches a root entry under the same id.
            messageEntryPollingRequestList.forEach(messageEntriesCache::save);
            boolean hasFailedMessagePollingResults =
                MessageEntryPollingRequest.checkIfMessageEntryPollingRequestHasNotLoadedMessages(messageEntryPollingRequestList);

            return new MessageEntryPollingRequestStatusAndMessage(
                hasFailedMessagePollingResults ? MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED : MessageEntryPollingRequestStatus.COMPLETED,
                null
            );
        } catch (Exception e) {
            log.error("Error while executing checkAndPollMessagesTestedWithAggregatorForTestRun: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.FAILED, ExceptionUtils.getMessage(e));
        }
    }

    /**
     * Deletes handled messages on the agent as a best effort: any failure is logged and swallowed.
     * Messages that stay on the agent are found by external id on a later pass and marked
     * MESSAGE_ALREADY_EXISTS.
     */
    private void deleteProcessedMessages(Agent agent, List<String> storedMessagesToBeRemovedOnRemoteSystem) {
        try {
            log.debug("{} message will be removed from PROD component", storedMessagesToBeRemovedOnRemoteSystem);
            // An empty list makes no remote call.
            if (CollectionUtils.isNotEmpty(storedMessagesToBeRemovedOnRemoteSystem)) {
                storedMessageClient.deleteStoredMessages(
                    extractConnectionPropertiesFromAgent(agent),
                    storedMessagesToBeRemovedOnRemoteSystem
                );
            }
        } catch (Exception ex) {
            // Only the exception message is logged, with the agent's system id.
            String errorMsg = String.format(
                "Error occurred while removing stored messages on %s PROD component through WS: %s",
                agent.getSystemId(),
                ExceptionUtils.getMessage(ex)
            );
            log.error(errorMsg);
        }
    }

    /**
     * Checks the root entry's sender against the expected component name and party. Trimmed values
     * must be equal, and a blank expected party requires the entry to have no party name. Example:
     * a blank expected party and an entry party name "X" give false.
     */
    private boolean checkRootAdapterFrameworkData(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper, String senderName, String senderParty) {
        log.debug(
            "#checkRootAdapterFrameworkData(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper, String senderName, String senderParty): {}, {}",
            senderName,
            senderParty
        );

        AdapterFrameworkData adapterFrameworkData = adapterFrameworkDataWrapper.getAdapterFrameworkData();
        // A missing sender name fails only when a name is expected.
        if (adapterFrameworkData.getSenderName() == null && StringUtils.isNotEmpty(senderName)) {
            log.debug("adapterFrameworkData.getSenderName() == null, senderName = {}", senderName);
            return false;
        }
        // Both sides are trimmed before comparing, so surrounding spaces don't matter.
        if (adapterFrameworkData.getSenderName() != null && !adapterFrameworkData.getSenderName().getValue().trim().equals(senderName.trim())) {
            log.debug("adapterFrameworkData.getSenderName().getValue() = {}, senderName = {}", adapterFrameworkData.getSenderName().getValue(), senderName);
            return false;
        }
        // A missing party, or a missing party name, fails only when a party is expected.
        if (
            (adapterFrameworkData.getSenderParty() == null || adapterFrameworkData.getSenderParty().getValue().getName() == null) &&
                StringUtils.isNotEmpty(senderParty)
        ) {
            log.debug(
                "adapterFrameworkData.getSenderParty() == null || adapterFrameworkData.getSenderParty().getValue().getName() == null," +
                    " senderParty = {}",
                senderParty
            );
            return false;
        }
        // When no party is expected, the entry must not carry a non-empty party name.
        if (StringUtils.isEmpty(senderParty) && adapterFrameworkData.getSenderParty() != null &&
            adapterFrameworkData.getSenderParty().getValue().getName() != null &&
            StringUtils.isNotEmpty(adapterFrameworkData.getSenderParty().getValue().getName().getValue())
        ) {
            log.debug(
                "adapterFrameworkData.getSenderParty().getValue().getName().getValue() = {}, senderParty = {}",
                adapterFrameworkData.getSenderParty().getValue().getName().getValue(),
                senderParty
            );
            return false;
        }
        // When both sides have a party, the trimmed names must match.
        if (adapterFrameworkData.getSenderParty() != null && adapterFrameworkData.getSenderParty().getValue().getName() != null &&
            StringUtils.isNotEmpty(senderParty) &&
            !adapterFrameworkData.getSenderParty().getValue().getName().getValue().trim().equals(senderParty.trim())
        ) {
            log.debug(
                "adapterFrameworkData.getSenderParty().getValue().getName().getValue() = {}, senderParty = {}",
                adapterFrameworkData.getSenderParty().getValue().getName().getValue(),
                senderParty
            );
            return false;
        }
        return true;
    }

    /**
     * The per-object option wins. Otherwise the processing type picks one of the four switches: EO
     * and EOIO are split by run-on-sender, and BEST_EFFORT and the two bridge types each have one
     * switch. UNDEFINED always uses the new approach, and any type not listed uses the old one.
     */
    private boolean checkIfOldPollingApproachShouldBeUsedForScenario(IntegrationObject integrationObject) {
        ProIntegrationObjectData piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        // An object that opts in always uses the older approach, whatever the property switches
        // say.
        if (piObjectData.getDeserializedAdditionalData().getPollingOptions().isUseOldPollingApproach()) {
            return true;
        }

        // The type is read without a default here, unlike the download paths.
        ProcessingType scenarioType = piObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
        boolean isScenarioWithEdiSplitter = integrationObject.getTestConfiguration() != null
            && integrationObject.getTestConfiguration().isRunOnSenderScenario();
        // Cases that break out of the switch end at the final false, meaning the new approach.
        switch (scenarioType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
                if ((isScenarioWithEdiSplitter && useOldPollingApproachForTestingOfAsyncScenarioWithSplitter) ||
                    (!isScenarioWithEdiSplitter && useOldPollingApproachForTestingOfAsyncScenarioWithoutSplitter)) {
                    return true;
                }
                break;
            case BEST_EFFORT:
                if (useOldPollingApproachForTestingOfSyncScenario) {
                    return true;
                }
                break;
            case ASYNC_SYNC_BRIDGE_EO:
            case ASYNC_SYNC_BRIDGE_EOIO:
                if (useOldPollingApproachForTestingOfAsyncSyncBridgeScenario) {
                    return true;
                }
                break;
            // UNDEFINED ignores every switch.
            case UNDEFINED:
                return false;
            // Any processing type not listed above falls back to the older approach.
            default:
                return true;
        }
        return false;
    }

    /**
     * Records a plain not-found error for the older loop, with the left bound formatted to
     * milliseconds.
     */
    private void handleMessagesNotFoundCase(Date leftBoundDate, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
        String leftBoundDateString = dateFormat.format(leftBoundDate);
        String errorMessage = String.format("Cannot find needed data since %s", leftBoundDateString);
        log.warn(errorMessage);
        integrationObjectPollingRequest.setErrorMessage(errorMessage);
    }

    /**
     * Records the not-found error, then inspects entries of the object's scenario since the left
     * bound and adds at most one advice. A processing-type mismatch with an entry's quality of
     * service wins. Otherwise the first entry with a parent id gives advice that depends on the
     * wildcard and logging settings.
     */
    private void handleMessagesNotFoundCaseForNewPolling(Agent agent,
                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                         Date leftBoundDate) {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
        String leftBoundDateString = dateFormat.format(leftBoundDate);
        String errorMessage = String.format("Cannot find needed data since %s. See Progress Logs for more details.", leftBoundDateString);
        log.warn(errorMessage);
        integrationObjectPollingRequest.setErrorMessage(errorMessage);

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // Looks up entries by the object's scenario id only, without interface filters, starting
        // at the same left bound.
        GetMessagesByScenarioIdsResult getMessagesByScenarioIdsResult = adapterMessageMonitorClient.getMessagesByScenarioIds(
            extractConnectionPropertiesFromAgent(agent),
            leftBoundDate,
            null,
            Collections.singletonList(proIntegrationObjectData.getScenarioId()),
            500
        );

        List<AdapterFrameworkData> adapterFrameworkDataList = getMessagesByScenarioIdsResult.getAdapterFrameworkDataList();

        // Advice checks run only when the scenario lookup returned entries.
        if (CollectionUtils.isNotEmpty(adapterFrameworkDataList)) {
            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                if (adapterFrameworkData.getQualityOfService() != null
                    && StringUtils.isNotEmpty(adapterFrameworkData.getQualityOfService().getValue())
                    && !adapterFrameworkData.getQualityOfService().getValue().equals(proIntegrationObjectData.getProcessingTypeShortName())
                ) {
                    // The first mismatching entry adds its advice and ends the method, so the
                    // parent id check is not reached.
                    integrationObjectPollingRequest.getAdviceEntityList().add(
                        new AdviceEntity(String.format(
                            "Processing Type mismatch. Integration Object Processing Type: %s, AFD Quality of Service: %s. " +
                                "Update Processing Type on the Integration Object page.",
                            proIntegrationObjectData.getProcessingTypeShortName(),
                            adapterFrameworkData.getQualityOfService().getValue()
                        ))
                    );

                    return;
                }
            }

            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                // The first entry with a non-empty parent id decides the advice.
                if (adapterFrameworkData.getParentID() != null && StringUtils.isNotEmpty(adapterFrameworkData.getParentID().getValue())) {
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("Found AFD with not empty Parent ID. ");

                    // Wildcard receiver objects get advice by retrieving way: for the message-log
                    // way it depends on the resolved logging options, and otherwise it points at
                    // the modules. All other objects get the external-sender advice.
                    if (TRUE.equals(proIntegrationObjectData.getDeserializedAdditionalData().getWildcard())
                        && ChannelDirection.RECEIVER.equals(proIntegrationObjectData.getDeserializedAdditionalData().getWildcardSide())
                    ) {
                        if (ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isPiMessageLog()) {
                            String loggingOptions = ProIcoOptionsResolver.resolveLoggingOptions(
                                agent,
                                proIntegrationObjectData
                            );
                            // Null logging options give the same advice as options that contain
                            // "BI=2".
                            if (loggingOptions == null || loggingOptions.contains("BI=2")) {
                                messageBuilder.append(
                                    "This Integration Object is a Wildcard receiver ICO. The root AFD is not found. " +
                                        "Please check that BI logging is enabled for the object."
                                );
                            } else {
                                messageBuilder.append(
                                    "This Integration Object is a Wildcard receiver ICO that currently doesn't have BI logging enabled. " +
                                        "As a result, the root AFD is not found. Please enable BI logging for the object."
                                );
                            }
                        } else {
                            messageBuilder.append(
                                "This Integration Object is a Wildcard receiver ICO. The root AFD is not found. " +
                                    "Please check that modules are added on the sender side."
                            );
                        }
                    } else {
                        messageBuilder.append(
                            "Most likely, External sender was used to trigger this message. " +
                                "Enable 'Has external sender' flag on the Integration Object page."
                        );
                    }

                    // One advice is added, and the loop ends at the first entry with a parent id.
                    integrationObjectPollingRequest.getAdviceEntityList().add(
                        new AdviceEntity(messageBuilder.toString())
                    );

                    return;
                }
            }
        }
    }
}
