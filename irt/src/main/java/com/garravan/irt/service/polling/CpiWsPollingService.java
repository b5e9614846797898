/*
 * Polls finished message processing logs from the integration tenant and turns their traced run
 * steps into stored messages for recording requests and test runs. The public entry point collects
 * candidate logs since a left bound date: logs of the first flow, of its subsequent flows when
 * chain polling is on, of a separate test target flow, and of explicitly requested message GUIDs.
 * The private overload sorts these logs by start time and attaches logs that share a correlation
 * ID to a root log. It then offers each root first to the in-progress test runs and then to the
 * recording requests. Progress per log is stored in the Hazelcast map
 * "messageEntryPollingRequestsMap" under its message GUID, so later passes skip a log that has
 * already been placed. pollMessages builds received messages from the combined run steps, passes
 * them through a Camel route for payload download, and then hands each one to the message handler.
 */
package com.garravan.irt.service.polling;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.hcp.integration.CpiMessageHandler;
import com.garravan.irt.hcp.integration.dto.CpiReceivedMessage;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.util.CpiRunStepsFilterUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service. The mapper, recording request DAO, message DAO, polling cache and Hazelcast
 * instance go to the common base class, and this class reads them back as inherited fields
 * (messageMapper, messageDao, integrationObjectPollingCache, hazelcastInstance).
 */
@Service
public class CpiWsPollingService extends WsPollingCommonService {

    private static final Logger log = LoggerFactory.getLogger(CpiWsPollingService.class);

    /**
     * Tenant clients: the message processing log client supplies logs, runs, run steps, trace
     * messages, payloads and attachments, while the data store client supplies data store entries
     * linked to a log.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final DataStoreEntriesClient dataStoreEntriesClient;
    /**
     * Receives each built message at the end of pollMessages, and its result decides whether that
     * message's polling result is SUCCESSFUL or FAILED.
     */
    private final CpiMessageHandler cpiMessageHandler;
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDataDao messageDataDao;
    private final TestRunMapper testRunMapper;
    private final MessageDataService messageDataService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Sends the list of built messages to the direct route that downloads trace payloads, with the
     * agent in the "agent" header.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Constructor injection only. The five arguments passed to super are kept by the base class,
     * so they have no field here.
     */
    public CpiWsPollingService(
            MessageProcessingLogClient messageProcessingLogClient,
            DataStoreEntriesClient dataStoreEntriesClient,
            CpiMessageHandler cpiMessageHandler,
            WebApplicationIdSupplier webApplicationIdSupplier,
            TestRunMapper testRunMapper,
            MessageMapper messageMapper,
            RecordingRequestDao recordingRequestDao,
            BlobStoreEntryDao blobStoreEntryDao,
            MessageDao messageDao,
            TestRunResultDao testRunResultDao,
            MessageDataDao messageDataDao,
            IntegrationObjectPollingCache integrationObjectPollingCache,
            HazelcastInstance hazelcastInstance,
            MessageDataService messageDataService,
            TrackedObjectsUtilsService trackedObjectsUtilsService,
            RequestContextCreationService requestContextCreationService,
            ProducerTemplate producerTemplate
    ) {
        super(messageMapper, recordingRequestDao, messageDao, integrationObjectPollingCache, hazelcastInstance);
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.dataStoreEntriesClient = dataStoreEntriesClient;
        this.cpiMessageHandler = cpiMessageHandler;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.testRunMapper = testRunMapper;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testRunResultDao = testRunResultDao;
        this.messageDataDao = messageDataDao;
        this.messageDataService = messageDataService;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.requestContextCreationService = requestContextCreationService;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Checks which relevant message processing logs (messageProcessingLog = mpl) are available on tenant since provided date, relevant means:
     * - if user wants to collect messages for recording request, then all messages where flow which initially was provided relation to this recording request
     * - if user wants to run tests, then all messages where flow which initially was provided appears as part of the chain, where mpl's flow is inbound message
     * and one of initially provided to recording request/test run flow or its subsequently called flow is final one (appears as outgoing message)
     * If such mpls are found, then those messages should be downloaded and processed
     **/
    public void checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        log.debug("#checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest): {}, {}",
                agent.getId(), initialIntegrationObjectPollingRequest
        );
        // Works on the instance held in the polling cache, not on the argument, so status and
        // counter changes below land on the cached request.
        String integrationObjectPollingRequestId = initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId();
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        // Maps flow technical name to tracked object for the current flow and its subsequent
        // flows. An empty map means the first flow is not tracked, and polling stops with an
        // exception.
        Map<String, TrackedObject> iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectMapForCurrentIFlowAndItsSubsequentIFlows(integrationObject, false);
        if (iflowTrackedObjectMap.isEmpty()) {
            throw new ApplicationException(String.format(
                    "Can't find IFlow tracked object for %s",
                    cpiIntegrationObjectData.getTechnicalName()
            ));
        }
        TrackedObject firstIFlowTrackedObject = iflowTrackedObjectMap.get(cpiIntegrationObjectData.getTechnicalName());
        // The first flow's model step IDs are the reference used to report include-filter step IDs
        // that the flow does not contain.
        Set<String> iflowStepIds = firstIFlowTrackedObject.getDeserializedAdditionalData().getModelStepIds();

        // Set to true when any recording request or test run in the lists, skipped ones included,
        // asks for the whole flow chain.
        boolean pollIFlowChain = false;

        // Marks as SKIPPED any recording request that already has all its inbound messages, and
        // sorts the list by creation date. It returns true if at least one request is still open.
        boolean hasNotSkippedRecordingRequests = filterRecordingRequestPollingRequests(recordingRequestPollingRequests);
        Set<String> messageGuids = new HashSet<>();
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                // The number still to poll is the requested count minus the inbound messages
                // already received. For example, 10 requested and 7 received leaves 3. The
                // explicit log IDs of open requests are gathered for a direct fetch below.
                recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount());
                messageGuids.addAll(recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds());
            }

            // The warning about unknown filter step IDs is computed for plain SKIPPED requests
            // too. Only SKIPPED_AS_DUPLICATE ones are left out.
            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(recordingRequestPollingRequest.getStatus())) {
                Set<String> notFoundRunStepIds = CpiRunStepsFilterUtils.getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(
                        iflowStepIds,
                        recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration()
                );
                recordingRequestPollingRequest.setNotFoundRunStepIds(notFoundRunStepIds);
                recordingRequestPollingRequest.setErrorMessage(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(notFoundRunStepIds));
            }

            if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecordIFlowChain()) {
                pollIFlowChain = true;
            }
        }
        // Target flow of the test runs. When several test runs are open, the one last in list
        // order determines the value.
        String testIflowTechnicalName = null;

        // Loads not-received result counts, marks test runs with none left as SKIPPED, and
        // attaches the unfinished results to the rest.
        boolean hasNotSkippedTestRuns = filterTestRuns(testRunPollingRequests, agent.getOrganizationId());
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();

            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                testIflowTechnicalName = testRun.getDeserializedAdditionalData().getTargetIFlowName();
                // A test run needs as many polled groups as it has results still not received.
                testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(testRun.getNotReceivedTestRunResultCount());
            }

            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(testRunPollingRequest.getStatus())) {
                Set<String> notFoundRunStepIds = CpiRunStepsFilterUtils.getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(
                        iflowStepIds,
                        testRun.getDeserializedAdditionalData().getUsedTestConfiguration()
                );
                testRunPollingRequest.setNotFoundRunStepIds(notFoundRunStepIds);
                testRunPollingRequest.setErrorMessage(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(notFoundRunStepIds));
            }

            if (testRun.getDeserializedAdditionalData().getUsedTestConfiguration().isTestIFlowChain()) {
                pollIFlowChain = true;
            }
        }

        // When every recording request and test run is skipped, nothing is fetched and the polling
        // request is left as it is.
        if (hasNotSkippedRecordingRequests || hasNotSkippedTestRuns) {
            // The base class derives the search start from both request lists. The start is then
            // moved back one minute.
            Date boundDate = defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests);
            // search one minute earlier than the left bound
            boundDate = DateUtils.addMinutes(boundDate, -1);

            // One request context serves all the list queries below.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

            // Keeps insertion order. Whether two fetched logs collapse into one depends on
            // MessageProcessingLog equality. Order does not matter here because the private
            // overload sorts by log start.
            Set<MessageProcessingLog> messageProcessingLogs = new LinkedHashSet<>();
            messageProcessingLogs.addAll(messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevel(
                    requestContext,
                    cpiIntegrationObjectData.getTechnicalName(),
                    boundDate
            ));

            // Stays null unless chain polling is on. That also disables the correlation-ID lookup
            // for explicitly requested logs further down.
            List<String> subsequentIFlowNames = null;
            if (pollIFlowChain) {
                subsequentIFlowNames = cpiIntegrationObjectData.getDeserializedAdditionalData().getSubsequentIflows()
                        .stream()
                        .map(CpiObjectShortInfo::getTechnicalName)
                        .collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(subsequentIFlowNames)) {
                    messageProcessingLogs.addAll(messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevelByIFlowTechnicalNames(
                            requestContext,
                            subsequentIFlowNames,
                            boundDate
                    ));
                }
            }

            // When test runs target another flow, that flow's name is mapped to the first flow's
            // tracked object. pollMessages can then resolve the target flow's logs by name, and
            // those logs are fetched as well.
            if (testIflowTechnicalName != null && !StringUtils.equals(testIflowTechnicalName, cpiIntegrationObjectData.getTechnicalName())) {
                iflowTrackedObjectMap.put(testIflowTechnicalName, firstIFlowTrackedObject);
                messageProcessingLogs.addAll(messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevel(
                        requestContext,
                        testIflowTechnicalName,
                        boundDate
                ));
            }

            // Explicitly requested logs are fetched by GUID whatever their date. Their correlation
            // IDs then pull in matching logs of the subsequent flows.
            if (CollectionUtils.isNotEmpty(messageGuids)) {
                List<MessageProcessingLog> messageProcessingLogsByMessageGuids = messageProcessingLogClient.getMessageProcessingLogsByMessageGuids(
                        requestContext,
                        messageGuids,
                        false
                );
                List<String> correlationIds = messageProcessingLogsByMessageGuids.stream()
                        .map(MessageProcessingLog::getCorrelationId)
                        .collect(Collectors.toList());
                messageProcessingLogs.addAll(messageProcessingLogsByMessageGuids);
                if (CollectionUtils.isNotEmpty(correlationIds) && CollectionUtils.isNotEmpty(subsequentIFlowNames)) {
                    messageProcessingLogs.addAll(messageProcessingLogClient.getMessageProcessingLogsByCorrelationIdsAndIFlowNames(
                            requestContext,
                            correlationIds,
                            subsequentIFlowNames
                    ));
                }
            }

            // With no candidate logs, the reason (agent, flow and formatted bound) is saved on the
            // polling request and no message entry is created.
            if (messageProcessingLogs.size() == 0) {
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
                String boundDateString = dateFormat.format(boundDate);
                String errorMessage = String.format(
                        "Message processing logs are not found for agent %s, IFlow %s since %s",
                        agent.getSystemId(), cpiIntegrationObjectData.getTechnicalName(), boundDateString
                );
                log.debug(errorMessage);
                integrationObjectPollingRequest.setErrorMessage(errorMessage);
                return;
            }

            // The Hazelcast map is shared state keyed by message GUID. The log cache is local to
            // this call and only saves repeated run fetches.
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");
            Map<String, MessageProcessingLog> messageProcessingLogCache = new HashMap<>();
            checkAndPollMessages(agent, integrationObjectPollingRequest, integrationObject, iflowTrackedObjectMap, testIflowTechnicalName, new ArrayList<>(messageProcessingLogs), messageEntryPollingRequestsMap, messageProcessingLogCache, pollIFlowChain);
        }
    }

    /**
     * Distributes the sorted candidate logs. Each root log not yet placed gets its correlated
     * dependent logs merged into its run steps. It is then offered to the open test runs, and if
     * none takes it, to the open recording requests in creation order. Every root ends as
     * processed or skipped on the polling request, and its state and that of its dependents is
     * written to the shared map.
     */
    private void checkAndPollMessages(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject integrationObject,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            String testIflowTechnicalName,
            List<MessageProcessingLog> messageProcessingLogs,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            Map<String, MessageProcessingLog> messageProcessingLogCache,
            boolean pollIFlowChain
    ) {
        boolean batchMode = false;

        // Sender metadata maps for the first flow and, when different, the test target flow. They
        // are used to decide whether a root log has dependents.
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = getTechnicalNameToSenderMetadataMap(integrationObject, testIflowTechnicalName);

        // Ascending start time means an earlier log becomes the root and claims the later logs of
        // its correlation group as dependents. Those dependents are then skipped as roots.
        messageProcessingLogs.sort(Comparator.comparing(MessageProcessingLog::getLogStart));

        // Built from the sorted list, so each correlation group is also in start order. The GUID
        // map gains the dependents below so pollMessages can resolve every step's log.
        Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs =
                Utils.buildIdToObjectsMapFromList(messageProcessingLogs, MessageProcessingLog::getCorrelationId);
        Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap =
                Utils.buildIdToObjectMap(messageProcessingLogs, MessageProcessingLog::getMessageGuid);

        // Cancellation of the whole polling request is checked only once, before any log is
        // handled. NEED_TO_CANCEL becomes CANCELED.
        if (!WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            if (WsPollingStatus.NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
                integrationObjectPollingRequest.setStatus(WsPollingStatus.CANCELED);
            }
            return;
        }

        List<String> allDependedMessageProcessingLogIds = new ArrayList<>();
        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // Re-read from the polling cache for each root log, so the counters and lists updated
            // below belong to the current cached instance.
            integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());

            // logs already attached to an earlier root log are not processed again
            String messageGuid = messageProcessingLog.getMessageGuid();
            if (allDependedMessageProcessingLogIds.contains(messageGuid)) {
                continue;
            }

            // A cached entry with a status other than NOT_SUITABLE_FOR_TEST_RUNS or
            // NOT_SUITABLE_FOR_RECORDING_REQUESTS makes the log count as a skipped root. With
            // either of those two statuses, the log is offered again.
            MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(messageGuid);
            boolean messageEntryPollingRequestIsAlreadyInCache = checkIfMessageEntryPollingRequestIsAlreadyInCache(integrationObjectPollingRequest, messageProcessingLog, messageEntryPollingRequestInCache);
            if (messageEntryPollingRequestIsAlreadyInCache) {
                continue;
            }

            Date logStartDate = messageProcessingLog.getLogStart();

            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // Runs are fetched once per GUID and reused through the local cache.
            List<MessageProcessingLogRun> runsMetadata = getMessageProcessingLogRuns(requestContext, messageProcessingLogCache, messageProcessingLog);

            // A log without runs is stored as FAILED and counted as a skipped root.
            boolean runsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(integrationObjectPollingRequest, integrationObject, messageEntryPollingRequestsMap, messageProcessingLog, runsMetadata);
            if (runsMetadataIsEmpty) {
                continue;
            }

            // Only the first run is used. Its steps are flagged as belonging to the first log
            // before the dependents' steps are appended, so the appended steps are not flagged
            // here.
            MessageProcessingLogRun messageProcessingLogRun = runsMetadata.get(0);
            initRunSteps(requestContext, messageProcessingLogRun);
            for (MessageProcessingLogRunStep messageProcessingLogRunStep : messageProcessingLogRun.getRunSteps()) {
                messageProcessingLogRunStep.setRelatesToFirstMpl(true);
            }

            List<MessageProcessingLog> dependentMessageProcessingLogs = determineDependentMessageProcessingLogs(
                    requestContext,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequestsMap,
                    messageProcessingLogCache,
                    technicalNameToSenderMetadataMap,
                    correlationIdToMessageProcessingLogs,
                    messageProcessingLog,
                    pollIFlowChain
            );
            // Each dependent is remembered so it is not handled again as a root, and is added to
            // the GUID map. Its first run's steps are appended to the root's step list, in
            // log-start order, which gives one combined step sequence for the chain.
            for (MessageProcessingLog dependentMessageProcessingLog : dependentMessageProcessingLogs) {
                allDependedMessageProcessingLogIds.add(dependentMessageProcessingLog.getMessageGuid());
                messageIdToMessageProcessingLogMap.put(dependentMessageProcessingLog.getMessageGuid(), dependentMessageProcessingLog);
                messageProcessingLogRun.getRunSteps().addAll(dependentMessageProcessingLog.getRuns().get(0).getRunSteps());
            }

            // Test runs are tried unless an earlier pass already found that this log carries no
            // usable test marker.
            if (messageEntryPollingRequestInCache == null || !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    // Test runs that are not IN_PROGRESS are passed over. A NEED_TO_CANCEL one is
                    // finished as CANCELED on the way.
                    if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                        if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                            testRunPollingRequest.setFinished(true);
                            testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                        }
                        continue;
                    }

                    // A test run that has polled its required count is finished as COMPLETED and
                    // takes no more logs.
                    if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                        continue;
                    }

                    TestRun testRun = testRunPollingRequest.getTestRun();

                    // The entry starts IN_PROGRESS, owned by this test run, and records the first
                    // run's ID and the log start.
                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                            messageGuid,
                            integrationObject.getId(),
                            true,
                            testRun.getId(),
                            MessageEntryPollingRequestStatus.IN_PROGRESS,
                            messageProcessingLogRun.getId(),
                            messageProcessingLog.getLogStart()
                    );

                    MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForTestRuns(
                            agent,
                            testRun,
                            messageProcessingLog,
                            messageIdToMessageProcessingLogMap,
                            messageProcessingLogRun.getRunSteps(),
                            integrationObjectPollingRequest,
                            messageEntryPollingRequest,
                            iflowTrackedObjectMap
                    );
                    MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();
                    // The log belongs to another test run. Nothing is stored, and the next test
                    // run is tried.
                    if (MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_THIS_TEST_RUN.equals(messageEntryPollingRequestStatus)) {
                        log.debug(
                                "MessageProcessingLog with id {} is not suitable for test run with id {}",
                                messageGuid,
                                testRun.getId()
                        );
                        continue;
                    }

                    messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
                    messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                    // Every other status, NOT_SUITABLE_FOR_TEST_RUNS included, is stored; apart from
                    // NOT_SUITABLE_FOR_TEST_RUNS, the dependents are marked ATTACHED to this test run.
                    messageEntryPollingRequestsMap.put(messageGuid, messageEntryPollingRequest);
                    // The marker check does not depend on the test run, so no other test run can
                    // take the log either. The loop stops and the log moves on to the recording
                    // requests.
                    if (MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestStatus)) {
                        break;
                    }

                    // Dependents are stored as ATTACHED to the same test run, so later passes
                    // treat them as already placed.
                    for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                        MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                                dependingMessageProcessingLog.getMessageGuid(),
                                integrationObject.getId(),
                                false,
                                testRun.getId(),
                                MessageEntryPollingRequestStatus.ATTACHED,
                                CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ? dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                                dependingMessageProcessingLog.getLogStart()
                        );
                        messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
                    }
                    // The root counts as processed when at least one of its messages was
                    // downloaded. Otherwise it counts as skipped and its entry is kept in the
                    // skipped list.
                    boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(Collections.singletonList(messageEntryPollingRequest));

                    log.debug(
                            "polling results for {}: messageEntryPollingRequestStatus = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                            messageGuid, messageEntryPollingRequestStatus, atLeastOneMessageWasDownloadedSuccessfully
                    );

                    if (atLeastOneMessageWasDownloadedSuccessfully) {
                        integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                    } else {
                        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                    }
                    // A log goes to at most one test run, whatever the result.
                    break;
                }
            }
            // Any stored entry other than NOT_SUITABLE_FOR_TEST_RUNS, including FAILED or one left
            // from an earlier pass, ends work on this log here, and it is not offered to recording
            // requests.
            messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(messageGuid);
            if (messageEntryPollingRequestInCache != null && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                log.debug(
                        "MessageProcessingLog with id {} distributed to test run {}",
                        messageGuid,
                        messageEntryPollingRequestInCache.getMessageEntryId()
                );
                continue;
            }

            // The list was sorted by creation date during filtering, so the oldest eligible
            // request gets the log.
            for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                    if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    }
                    continue;
                }

                // A request that has polled its required count is finished as COMPLETED.
                if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                    recordingRequestPollingRequest.setFinished(true);
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                    continue;
                }

                RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

                // The fetch policy may restrict the log by start date or by GUID.
                if (!recordingRequestCanBeUsedForPolling(recordingRequest, logStartDate, messageGuid)) {
                    continue;
                }

                MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                        messageGuid,
                        integrationObject.getId(),
                        true,
                        recordingRequest.getId(),
                        MessageEntryPollingRequestStatus.IN_PROGRESS,
                        messageProcessingLogRun.getId(),
                        messageProcessingLog.getLogStart()
                );
                // Returns NOT_SUITABLE_FOR_RECORDING_REQUESTS for logs that carry a test marker,
                // COMPLETED after polling, or FAILED with the exception message.
                MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForRecordingRequests(
                        agent,
                        recordingRequest,
                        messageProcessingLog,
                        messageIdToMessageProcessingLogMap,
                        messageProcessingLogRun.getRunSteps(),
                        integrationObjectPollingRequest,
                        messageEntryPollingRequest,
                        iflowTrackedObjectMap
                );

                MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();
                messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
                messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                // The result is stored whatever the status. The dependents are marked ATTACHED to
                // this request even when the log was not suitable.
                messageEntryPollingRequestsMap.put(messageGuid, messageEntryPollingRequest);

                for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                    MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                            dependingMessageProcessingLog.getMessageGuid(),
                            integrationObject.getId(),
                            false,
                            recordingRequest.getId(),
                            MessageEntryPollingRequestStatus.ATTACHED,
                            CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ? dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                            dependingMessageProcessingLog.getLogStart()
                    );
                    messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
                }

                List<MessageEntryPollingRequest> messageEntryPollingRequestList = Collections.singletonList(messageEntryPollingRequest);
                List<String> irtInsertedEntityIds = new ArrayList<>();
                // The base class fills irtInsertedEntityIds with the IDs of messages already
                // stored for this group while checking whether all were downloaded.
                boolean allMessagesInTheGroupWereDownloadedSuccessfully = checkIfAllMessagesInTheGroupWereDownloadedSuccessfully(messageEntryPollingRequestList, irtInsertedEntityIds);
                boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(messageEntryPollingRequestList);
                log.debug(
                        "polling results for {}: messageEntryPollingRequestStatus = {}, allMessagesInTheGroupWereDownloadedSuccessfully = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                        messageGuid, messageEntryPollingRequestStatus, allMessagesInTheGroupWereDownloadedSuccessfully, atLeastOneMessageWasDownloadedSuccessfully
                );
                // Partial groups are rolled back. The stored messages are read first to collect
                // their message data and payload IDs, then messages, message data and payload
                // blobs are deleted, and the root counts as skipped.
                if (!allMessagesInTheGroupWereDownloadedSuccessfully) {
                    log.debug("All downloaded messages in the group have to be deleted because not all messages were downloaded successfully: {}", irtInsertedEntityIds);
                    MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
                    messageSearchCriteria.setMessageIds(irtInsertedEntityIds);
                    List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
                    List<String> messageDataIds = Utils.getValuesList(messages, Message::getMessageDataId);
                    List<String> payloadIds = Utils.getValuesList(messages, Message::getPayloadId);
                    messageDao.deleteByIds(irtInsertedEntityIds, false);
                    messageDataDao.deleteByIds(messageDataIds, false);
                    blobStoreEntryDao.deleteByIds(payloadIds, false);
                    integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                    integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                } else if (atLeastOneMessageWasDownloadedSuccessfully) {
                    integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                    recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                } else {
                    integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                    integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                }
                // A log is offered to at most one recording request: the first one that passes the
                // status, count and fetch policy checks.
                break;
            }

            // A stored entry with either not-suitable status means no owner took the log, so it is
            // recorded as a skipped root with an explanatory message.
            messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(messageGuid);
            if (messageEntryPollingRequestInCache != null
                    && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS.equals(messageEntryPollingRequestInCache.getStatus())
                    && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                log.debug(
                        "MessageProcessingLog with id {} distributed to recording request {}",
                        messageGuid,
                        messageEntryPollingRequestInCache.getOwnerEntityId()
                );
            } else {
                String errorMessage = String.format(
                        "MessageProcessingLog with id %s wasn't distributed neither to test run nor to recording request",
                        messageGuid
                );
                log.debug(errorMessage);
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                        messageGuid,
                        integrationObject.getId(),
                        messageProcessingLogRun.getId(),
                        errorMessage,
                        messageProcessingLog.getLogStart()
                ));
            }
        }

    }

    /**
     * FUTURE_MESSAGES requires a known log start strictly after the request's creation. MPL_IDS
     * requires the GUID to be in the request's list. Every other policy passes both checks. For
     * example, a request created at 10:00 under FUTURE_MESSAGES rejects a log that started at
     * 09:59 and accepts one that started at 10:01.
     */
    private boolean recordingRequestCanBeUsedForPolling(RecordingRequest recordingRequest, Date logStartDate, String messageGuid) {
        FetchPolicyType fetchPolicy = recordingRequest.getDeserializedAdditionalData().getFetchPolicy();
        boolean logStartDateSatisfiesToRecordingRequest = !FetchPolicyType.FUTURE_MESSAGES.equals(fetchPolicy) ||
                (logStartDate != null && recordingRequest.getCreationDate().before(logStartDate));

        boolean messageGuidSatisfiesToRecordingRequest = !FetchPolicyType.MPL_IDS.equals(fetchPolicy) ||
                recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds().contains(messageGuid);

        return logStartDateSatisfiesToRecordingRequest && messageGuidSatisfiesToRecordingRequest;
    }

    /**
     * Keyed by flow technical name. An entry for a flow with no metadata list maps to an empty
     * map, not to null.
     */
    private Map<String, Map<String, SenderMetadata>> getTechnicalNameToSenderMetadataMap(IntegrationObject integrationObject, String testIflowTechnicalName) {
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = new HashMap<>();

        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        technicalNameToSenderMetadataMap.put(
                cpiIntegrationObjectData.getTechnicalName(),
                getModelStepIdToSenderMetadataMap(
                        cpiIntegrationObjectData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().getOrDefault(
                                cpiIntegrationObjectData.getTechnicalName(),
                                new ArrayList<>()
                        )
                )
        );

        if (testIflowTechnicalName != null && !testIflowTechnicalName.equals(cpiIntegrationObjectData.getTechnicalName())) {
            technicalNameToSenderMetadataMap.put(
                    testIflowTechnicalName,
                    getModelStepIdToSenderMetadataMap(
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().getOrDefault(
                                    testIflowTechnicalName,
                                    new ArrayList<>()
                            )
                    )
            );
        }

        return technicalNameToSenderMetadataMap;
    }

    /**
     * Indexes sender metadata by each related model step ID. When an ID appears twice, the later
     * metadata replaces the earlier one.
     */
    private Map<String, SenderMetadata> getModelStepIdToSenderMetadataMap(List<SenderMetadata> senderMetadataList) {
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = new HashMap<>();
        for (SenderMetadata senderMetadata : senderMetadataList) {
            for (String modelStepId : senderMetadata.getIdsRelatedToThisProcess()) {
                modelStepIdToSenderMetadataMap.put(modelStepId, senderMetadata);
            }
        }
        return modelStepIdToSenderMetadataMap;
    }

    /**
     * Returns false when runs exist. Otherwise it stores a FAILED entry without owner under the
     * log's GUID and adds a skipped root. The run ID is null in both because there are no runs.
     */
    private boolean checkIfRunsMetadataIsEmpty(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject integrationObject,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            MessageProcessingLog messageProcessingLog,
            List<MessageProcessingLogRun> runsMetadata
    ) {
        if (CollectionUtils.isNotEmpty(runsMetadata)) {
            return false;
        }

        String errorMessage = "Unexpected state found during fetching message processing logs: runs metadata is empty";

        log.warn(errorMessage);

        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                messageProcessingLog.getMessageGuid(),
                integrationObject.getId(),
                true,
                null,
                MessageEntryPollingRequestStatus.FAILED,
                CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
                messageProcessingLog.getLogStart()
        );
        messageEntryPollingRequest.setAdditionalMessage(errorMessage);
        messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                messageProcessingLog.getMessageGuid(),
                integrationObject.getId(),
                CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
                errorMessage,
                messageProcessingLog.getLogStart()
        ));

        return true;
    }

    /**
     * Returns true and records a skipped root when the cached entry shows the log was already
     * placed, that is, any status other than the two not-suitable ones. A null entry returns
     * false.
     */
    private boolean checkIfMessageEntryPollingRequestIsAlreadyInCache(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageProcessingLog messageProcessingLog,
            MessageEntryPollingRequest messageEntryPollingRequestInCache) {
        if (
                messageEntryPollingRequestInCache != null &&
                        !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus()) &&
                        !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS.equals(messageEntryPollingRequestInCache.getStatus())
        ) {
            String errorMessage = String.format(
                    "MessageEntryPollingRequest with id %s is already in cache and in the past it could be used for test run or/and for recording requests",
                    messageProcessingLog.getMessageGuid()
            );
            log.debug(errorMessage);

            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
            integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                    messageProcessingLog.getMessageGuid(),
                    integrationObjectPollingRequest.getIntegrationObject().getId(),
                    messageEntryPollingRequestInCache.getRunId(),
                    errorMessage,
                    messageProcessingLog.getLogStart()
            ));
            return true;
        }
        return false;
    }

    /**
     * Run steps are fetched only when the run has none, so repeated calls do not refetch. Each
     * step is stamped with the run's log ID, which pollMessages uses to find the step's log.
     */
    private void initRunSteps(RequestContext requestContext, MessageProcessingLogRun messageProcessingLogRun) {
        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(requestContext, messageProcessingLogRun.getId());
            for (MessageProcessingLogRunStep runStep : runSteps) {
                runStep.setMessageProcessingLogId(messageProcessingLogRun.getMessageProcessingLogId());
            }
            messageProcessingLogRun.getRunSteps().addAll(runSteps);
        }
    }

    /**
     * On a cache hit, the runs of the cached log instance are returned and the argument is left
     * unchanged. On a miss, the runs are fetched, set on the argument, and the argument is cached
     * under its GUID.
     */
    private List<MessageProcessingLogRun> getMessageProcessingLogRuns(
            RequestContext requestContext,
            Map<String, MessageProcessingLog> messageProcessingLogCache,
            MessageProcessingLog messageProcessingLog
    ) {
        List<MessageProcessingLogRun> runsMetadata;
        if (messageProcessingLogCache.containsKey(messageProcessingLog.getMessageGuid())) {
            runsMetadata = messageProcessingLogCache.get(messageProcessingLog.getMessageGuid()).getRuns();
        } else {
            messageProcessingLog.setRuns(messageProcessingLogClient.getRunsMetadata(requestContext, messageProcessingLog.getMessageGuid()));
            messageProcessingLogCache.put(messageProcessingLog.getMessageGuid(), messageProcessingLog);
            runsMetadata = messageProcessingLog.getRuns();
        }
        return runsMetadata;
    }

    /**
     * Finds logs that share the root's correlation ID. This happens only when the sender metadata
     * for the root's first step (looked up by flow name and model step ID) links to another
     * process, or when chain polling is on. A missing map, metadata or steps gives an empty list.
     * Candidates are dropped when they are the root itself, already placed, or without runs. Both
     * checks also count them as skipped roots. Kept candidates get their run steps loaded.
     */
    private List<MessageProcessingLog> determineDependentMessageProcessingLogs(
            RequestContext requestContext,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            Map<String, MessageProcessingLog> messageProcessingLogCache,
            Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap,
            Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs,
            MessageProcessingLog messageProcessingLog,
            boolean pollIFlowChain) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        MessageProcessingLogRun messageProcessingLogRun = messageProcessingLog.getRuns().get(0);
        List<MessageProcessingLog> dependentMessageProcessingLog = new ArrayList<>();
        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            return dependentMessageProcessingLog;
        }

        MessageProcessingLogRunStep messageProcessingLogRunStep = messageProcessingLogRun.getRunSteps().get(0);

        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = technicalNameToSenderMetadataMap.get(messageProcessingLog.getIntegrationFlowName());
        if (modelStepIdToSenderMetadataMap == null) {
            log.warn("Cannot find senderMetadataMap by technicalName {}", messageProcessingLog.getIntegrationFlowName());
            return dependentMessageProcessingLog;
        }

        SenderMetadata senderMetadata = modelStepIdToSenderMetadataMap.get(messageProcessingLogRunStep.getModelStepId());
        if (senderMetadata == null) {
            log.warn("Cannot find senderMetadata by modelStepId {}", messageProcessingLogRunStep.getModelStepId());
            return dependentMessageProcessingLog;
        }

        if (!senderMetadata.isHasLinkToAnotherProcessInTheIFlow() && !pollIFlowChain) {
            return dependentMessageProcessingLog;
        }

        // The root came from the same sorted list as the grouping, so its correlation group is
        // present and contains the root.
        List<MessageProcessingLog> messageProcessingLogsWithCommonCorrelationId = correlationIdToMessageProcessingLogs.get(messageProcessingLog.getCorrelationId());
        for (MessageProcessingLog currentMessageProcessingLog : messageProcessingLogsWithCommonCorrelationId) {
            if (messageProcessingLog.getMessageGuid().equals(currentMessageProcessingLog.getMessageGuid())) {
                continue;
            }

            MessageEntryPollingRequest currentMessageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(currentMessageProcessingLog.getMessageGuid());

            boolean currentMessageEntryPollingRequestIsAlreadyInCache = checkIfMessageEntryPollingRequestIsAlreadyInCache(
                    integrationObjectPollingRequest,
                    currentMessageProcessingLog,
                    currentMessageEntryPollingRequestInCache
            );
            if (currentMessageEntryPollingRequestIsAlreadyInCache) {
                continue;
            }

            List<MessageProcessingLogRun> runsMetadataForCurrentMessageProcessingLog = getMessageProcessingLogRuns(
                    requestContext,
                    messageProcessingLogCache,
                    currentMessageProcessingLog
            );

            boolean currentRunsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(
                    integrationObjectPollingRequest,
                    integrationObject,
                    messageEntryPollingRequestsMap,
                    currentMessageProcessingLog,
                    runsMetadataForCurrentMessageProcessingLog
            );
            if (currentRunsMetadataIsEmpty) {
                continue;
            }

            MessageProcessingLogRun currentMessageProcessingLogRun = runsMetadataForCurrentMessageProcessingLog.get(0);
            initRunSteps(requestContext, currentMessageProcessingLogRun);
            dependentMessageProcessingLog.add(currentMessageProcessingLog);
        }
        return dependentMessageProcessingLog;
    }


    /**
     * Decides whether the log belongs to this test run. The correlation ID must carry an inbound
     * message ID and test run ID, and a NOT_RECEIVED result must exist for that pair. Otherwise
     * the result is NOT_SUITABLE_FOR_TEST_RUNS. A different test run ID gives
     * NOT_SUITABLE_FOR_THIS_TEST_RUN. Any exception, including one thrown while polling, becomes
     * FAILED with its message.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForTestRuns(
            Agent agent,
            TestRun testRun,
            MessageProcessingLog messageProcessingLog,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap
    ) {
        try {
            String messageProcessingLogId = messageProcessingLog.getMessageGuid();
            Pair<String, String> inboundMessageIdAndTestRunIdOfRegressionTest =
                    tryToFindInboundMessageIdAndTestRunIdOfRegressionTest(messageProcessingLog);

            if (!checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(inboundMessageIdAndTestRunIdOfRegressionTest, agent.getOrganizationId())) {
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS, null);
            }

            if (!testRun.getId().equals(inboundMessageIdAndTestRunIdOfRegressionTest.getRight())) {
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_THIS_TEST_RUN, null);
            }

            pollMessages(
                    agent,
                    testRun,
                    ReceivedMessage.Type.TESTING_RESULT,
                    inboundMessageIdAndTestRunIdOfRegressionTest.getLeft(),
                    messageProcessingLogId,
                    messageIdToMessageProcessingLogMap,
                    recordedRunSteps,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap
            );
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.COMPLETED, null);
        } catch (Exception e) {
            log.error("Some error occurred during pollMessagesForTestRuns: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.FAILED,
                    ExceptionUtils.getMessage(e)
            );
        }
    }


    /**
     * Logs with a test marker in their correlation ID are left to test runs. Messages of a request
     * tied to a test run are typed as baseline results, all others as recorded messages.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForRecordingRequests(
            Agent agent,
            RecordingRequest recordingRequest,
            MessageProcessingLog messageProcessingLog,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap
    ) {
        try {
            String messageProcessingLogId = messageProcessingLog.getMessageGuid();
            Pair<String, String> inboundMessageIdAndTestRunIdOfRegressionTest = tryToFindInboundMessageIdAndTestRunId(messageProcessingLog);

            if (inboundMessageIdAndTestRunIdOfRegressionTest != null) {
                return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS, null);
            }

            ReceivedMessage.Type receivedMessageType = recordingRequest.getTestRunId() != null
                    ? ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT
                    : ReceivedMessage.Type.RECORDED_MESSAGE;
            pollMessages(
                    agent,
                    recordingRequest,
                    receivedMessageType,
                    null,
                    messageProcessingLogId,
                    messageIdToMessageProcessingLogMap,
                    recordedRunSteps,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap
            );
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.COMPLETED, null);
        } catch (Exception e) {
            log.error("Some error occurred during pollMessagesForRecordingRequests: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.FAILED,
                    ExceptionUtils.getMessage(e)
            );
        }
    }

    private Pair<String, String> tryToFindInboundMessageIdAndTestRunIdOfRegressionTest(MessageProcessingLog messageProcessingLog) {
        return tryToFindInboundMessageIdAndTestRunId(messageProcessingLog);
    }

    /**
     * Splits a correlation ID that starts with "IRT|" or "IRT_conf|" on "|". For example,
     * "IRT|m1|t1" gives inbound message ID "m1" and test run ID "t1". StringUtils.split treats
     * adjacent separators as one. Any other or empty correlation ID gives null.
     */
    private Pair<String, String> tryToFindInboundMessageIdAndTestRunId(MessageProcessingLog messageProcessingLog) {
        String correlationId = messageProcessingLog.getCorrelationId();
        if (!StringUtils.isEmpty(correlationId) &&
                (correlationId.startsWith("IRT|") || correlationId.startsWith("IRT_conf|"))) {
            String[] splittedCorrelationId = StringUtils.split(correlationId, "|");
            return new ImmutablePair<>(splittedCorrelationId[1], splittedCorrelationId[2]);
        }
        return null;
    }

    /**
     * Builds one received message per traced step of the combined run and updates the polling
     * results as it goes. The built list goes through the download route and then the message
     * handler, one message at a time. The first traced step is inbound only when its flow is the
     * first flow.
     */
    private void pollMessages(
            Agent agent,
            AbstractEntity ownerEntity,
            ReceivedMessage.Type receivedMessageType,
            String inboundMessageId,
            String messageProcessingLogId,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap
    ) {
        boolean batchMode = false;
        String ownerEntityId = ownerEntity.getId();
        boolean firstStep = true;
        String groupId = null;
        Message existingInboundMessage = null;
        // Test results reuse the group of the recorded inbound message they answer. Recordings, or
        // a missing inbound message, get a new random group ID.
        if (receivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT)) {
            existingInboundMessage = messageMapper.selectById(inboundMessageId);
            if (existingInboundMessage != null) {
                groupId = existingInboundMessage.getGroupId();
            } else {
                log.warn("Cannot find inbound message by id {}", inboundMessageId);
            }
        }
        if (groupId == null) {
            groupId = UUID.randomUUID().toString();
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String webApplicationId = webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false);

        CpiReceivedMessage inboundCpiReceivedMessage = null;
        boolean inboundMessageRelatesToHttpsSender = false;
        boolean inboundMessageIsMergedWithFirstOutbound = false;

        // Title counters for order numbering, and polling results by external ID so the final loop
        // can report each message's outcome.
        Map<String, Integer> messageTitleToOrderNumber = new HashMap<>();
        Map<String, MessagePollingResult> externalIdToMessagePollingRequestMap = new HashMap<>();
        List<CpiReceivedMessage> cpiReceivedMessages = new ArrayList<>();

        // Collects the log of every traced step, with its flow's tracked object, so attachments
        // can be fetched per log later.
        Map<String, TrackedObject> messageProcessingLogIdToIFlowTrackedObject = new HashMap<>();

        for (MessageProcessingLogRunStep recordedRunStep : recordedRunSteps) {
            // Steps without a trace ID have no payload and are ignored entirely, including for the
            // first-step check.
            if (recordedRunStep.getTraceId() == null) {
                continue;
            }
            // Each step's log must be known through the GUID map, and its flow through the tracked
            // object map (the test target alias included). Otherwise polling of this entry fails
            // with an exception.
            MessageProcessingLog messageProcessingLog = messageIdToMessageProcessingLogMap.get(recordedRunStep.getMessageProcessingLogId());
            if (messageProcessingLog == null) {
                throw new ApplicationException(String.format(
                        "Unexpected error: can't find messageProcessingLog by id %s",
                        recordedRunStep.getMessageProcessingLogId()
                ));
            }

            TrackedObject iflowTrackedObject = iflowTrackedObjectMap.get(messageProcessingLog.getIntegrationFlowName());
            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format(
                        "Unexpected error: can't find iflowTrackedObject by name %s",
                        messageProcessingLog.getIntegrationFlowName()
                ));
            }
            messageProcessingLogIdToIFlowTrackedObject.put(messageProcessingLog.getMessageGuid(), iflowTrackedObject);

            // The external ID joins run ID and trace ID, for example "R1|T7". It serves as the
            // duplicate check key against stored messages.
            String uniqueMessageId = String.format("%s|%s", recordedRunStep.getRunId(), recordedRunStep.getTraceId());

            String modelStepId = recordedRunStep.getModelStepId();
            String activity = recordedRunStep.getActivity();
            // The title has four parts with empty fields kept. For example, a step without branch
            // gives "S1|act||flowA". Equal titles are numbered in sequence.
            String currentMessageTitle = String.format(
                    "%s|%s|%s|%s",
                    StringUtils.defaultIfEmpty(modelStepId, ""),
                    StringUtils.defaultIfEmpty(activity, ""),
                    StringUtils.defaultIfEmpty(recordedRunStep.getBranchId(), ""),
                    StringUtils.defaultIfEmpty(iflowTrackedObject.getName(), "")
            );

            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(uniqueMessageId);
            messagePollingResult.setMessageEntryId(messageProcessingLogId);
            messagePollingResult.setMessageInterface(currentMessageTitle);
            messagePollingResult.setStep(recordedRunStep.getChildCount());

            externalIdToMessagePollingRequestMap.put(uniqueMessageId, messagePollingResult);
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            // Only the first traced step can be inbound, and only if it belongs to the first flow.
            // All later steps are outbound.
            Direction direction = Direction.OUTBOUND;
            if (firstStep) {
                String firstIflowTechnicalName = integrationObjectPollingRequest.getIntegrationObject().getCpiIntegrationObjectData().getTechnicalName();
                if (iflowTrackedObject.getName().equals(firstIflowTechnicalName)) {
                    direction = Direction.INBOUND;
                }
                firstStep = false;
            }

            // A duplicate stops the whole poll. The remaining steps are not processed, and nothing
            // is sent to the route or the handler.
            List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(uniqueMessageId);
            if (CollectionUtils.isNotEmpty(foundIdsByExternalId)) {
                log.debug("Message with key {} already stored in DB", uniqueMessageId);

                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);

                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest,
                        ownerEntityId,
                        receivedMessageType,
                        messagePollingResult,
                        null
                );
                return;
            }

            // The inbound step of a test result was already stored when it was recorded, so it is
            // not downloaded again. Its trace is read only to copy the step metadata onto that
            // inbound message.
            if (receivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT) && direction.equals(Direction.INBOUND)) {
                log.debug("message with key {} will not be downloaded because it's INBOUND message of TESTING_RESULT", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);

                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest,
                        ownerEntityId,
                        receivedMessageType,
                        messagePollingResult,
                        null
                );

                MessageProcessingLogRunStep.TraceMessage traceMessage = getTraceMessage(requestContext, recordedRunStep);
                Integer splitIndex = defineSplitIndex(traceMessage);
                Integer multicastIndex = defineMulticastIndex(traceMessage);

                updateInboundMessageIfNecessary(ownerEntity, iflowTrackedObject, inboundMessageId, messageProcessingLogId, recordedRunStep, splitIndex, multicastIndex, defineGarravanSplitIndex(traceMessage), defineGarravanMulticastIndex(traceMessage));
                continue;
            }

            // Outbound logAdapterProcessing steps are marked as not needed. The polling request is
            // not updated for them, and no message is built.
            if (Direction.OUTBOUND.equals(direction) && "logAdapterProcessing".equals(recordedRunStep.getActivity())) {
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                continue;
            }

            // A step rejected by the owner's filter is not stored. When the inbound is from an
            // HTTPS sender and still unmerged, this first outbound step nevertheless lends it its
            // payload and HTTP properties.
            if (
                    Direction.OUTBOUND.equals(direction) &&
                            checkIfMessageNeedsToBeSkipped(ownerEntity, iflowTrackedObject, uniqueMessageId, modelStepId, activity)) {
                if (inboundMessageRelatesToHttpsSender && !inboundMessageIsMergedWithFirstOutbound) {
                    mergeInboundMessageWithFirstOutboundForHttpsSender(
                            inboundCpiReceivedMessage,
                            recordedRunStep,
                            requestContext
                    );
                    inboundMessageIsMergedWithFirstOutbound = true;
                }
                continue;
            }

            CpiReceivedMessage cpiReceivedMessage = new CpiReceivedMessage();
            cpiReceivedMessage.setType(receivedMessageType);
            cpiReceivedMessage.setExternalId(uniqueMessageId);
            // For example, run "R1" with child count 3 gives "RunId='R1',ChildCount=3".
            cpiReceivedMessage.setMessageId(String.format("RunId='%s',ChildCount=%d", recordedRunStep.getRunId(), recordedRunStep.getChildCount()));
            cpiReceivedMessage.setGroupId(groupId);
            cpiReceivedMessage.setOutboundGroupId(recordedRunStep.getBranchId());
            cpiReceivedMessage.setWebAppId(webApplicationId);
            cpiReceivedMessage.setDirection(direction);
            cpiReceivedMessage.setStage(MessageProcessingStage.NONE);
            // The order number set here is a default. updateOrderNumberIfNecessary replaces it
            // from the title counter.
            cpiReceivedMessage.setOrderNum("1");
            cpiReceivedMessage.setRemoteProcessingDate(recordedRunStep.getStepStart());
            cpiReceivedMessage.setMessageProcessingLogId(recordedRunStep.getMessageProcessingLogId());
            cpiReceivedMessage.setRunId(recordedRunStep.getRunId());
            cpiReceivedMessage.setModelStepId(modelStepId);
            cpiReceivedMessage.setStepName(iflowTrackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(modelStepId));
            cpiReceivedMessage.setChildCount(recordedRunStep.getChildCount());
            cpiReceivedMessage.setBranchId(recordedRunStep.getBranchId());
            cpiReceivedMessage.setActivity(activity);
            cpiReceivedMessage.setRelatesToFirstMpl(recordedRunStep.isRelatesToFirstMpl());
            cpiReceivedMessage.setRecordingRequestId(ownerEntity.getClass().equals(RecordingRequest.class) ? ownerEntityId : null);
            cpiReceivedMessage.setTestRunId(ownerEntity.getClass().equals(TestRun.class) ? ownerEntityId : null);
            if (receivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT)) {
                cpiReceivedMessage.setInboundMessageId(inboundMessageId);
            }
            cpiReceivedMessage.setRecordedRunStep(recordedRunStep);
            updateOrderNumberIfNecessary(cpiReceivedMessage, currentMessageTitle, messageTitleToOrderNumber);

            // The merge runs once, on the first outbound step after an HTTPS inbound. It replaces
            // the inbound payload with that step's payload.
            if (inboundMessageRelatesToHttpsSender && !inboundMessageIsMergedWithFirstOutbound) {
                mergeInboundMessageWithFirstOutboundForHttpsSender(
                        inboundCpiReceivedMessage,
                        recordedRunStep,
                        requestContext
                );
                inboundMessageIsMergedWithFirstOutbound = true;
            }

            // the inbound message of a recording is downloaded right away, the others through the downloading route below
            if (!receivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT) && (Direction.INBOUND.equals(direction))) {
                // Downloading here lets the inbound message be merged before the route runs. The
                // route's entry point skips messages that already have a payload or properties.
                downloadTracePayloads(cpiReceivedMessage, requestContext);
                inboundCpiReceivedMessage = cpiReceivedMessage;

                // An unmatched model step or an empty sender list throws, which the callers turn
                // into FAILED.
                SenderMetadata senderMetadata = getSenderMetadata(inboundCpiReceivedMessage, iflowTrackedObject);

                inboundMessageRelatesToHttpsSender = "HTTPS".equals(senderMetadata.getInitialComponentType());
            }

            cpiReceivedMessages.add(cpiReceivedMessage);
        }

        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);

        // Every built message, the inbound one included, goes to the direct route with the agent
        // as header. Messages handled through the public downloadTracePayloads get their payload
        // there.
        producerTemplate.sendBodyAndHeaders("direct:cpiTracePayloadsDownloadingPoolRoute", cpiReceivedMessages, headers);

        // Recorded and baseline messages both come from recording requests, so the cast is valid
        // for every type except testing results.
        IntegrationObject.RecordingConfiguration recordingConfiguration = null;
        if (!ReceivedMessage.Type.TESTING_RESULT.equals(receivedMessageType)) {
            recordingConfiguration = ((RecordingRequest) ownerEntity).getDeserializedAdditionalData().getUsedRecordingConfiguration();
        }
        // Attachments are fetched when the recording configuration asks for them, or for test
        // results when the recorded inbound's group allows them. The inbound message is flagged so
        // its group carries that permission.
        if (
                (!ReceivedMessage.Type.TESTING_RESULT.equals(receivedMessageType) && (recordingConfiguration != null && recordingConfiguration.isDownloadMplAttachments())) ||
                        (ReceivedMessage.Type.TESTING_RESULT.equals(receivedMessageType) && existingInboundMessage != null && existingInboundMessage.getDeserializedAdditionalData().isGroupCanHaveMplAttachments())
        ) {
            if (inboundCpiReceivedMessage != null) {
                inboundCpiReceivedMessage.setGroupCanHaveMplAttachments(true);
            }
            // Attachments are fetched per log that had at least one traced step, and they are
            // appended after the step messages.
            for (Map.Entry<String, TrackedObject> entry : messageProcessingLogIdToIFlowTrackedObject.entrySet()) {
                cpiReceivedMessages.addAll(pollAttachments(
                        ownerEntity,
                        receivedMessageType,
                        inboundMessageId,
                        entry.getKey(),
                        messageEntryPollingRequest,
                        entry.getValue(),
                        groupId,
                        requestContext,
                        webApplicationId,
                        messageTitleToOrderNumber,
                        externalIdToMessagePollingRequestMap
                ));
            }
        }

        // Handled in list order, so step messages precede attachments. Any message whose log or
        // flow cannot be resolved aborts the rest with an exception.
        for (int i = 0; i < cpiReceivedMessages.size(); i++) {
            CpiReceivedMessage cpiReceivedMessage = cpiReceivedMessages.get(i);

            MessageProcessingLog messageProcessingLog = messageIdToMessageProcessingLogMap.get(cpiReceivedMessage.getMessageProcessingLogId());
            if (messageProcessingLog == null) {
                throw new ApplicationException(String.format(
                        "Unexpected error: can't find messageProcessingLog by id %s",
                        cpiReceivedMessage.getMessageProcessingLogId()
                ));
            }

            TrackedObject iflowTrackedObject = iflowTrackedObjectMap.get(messageProcessingLog.getIntegrationFlowName());
            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format(
                        "Unexpected error: can't find iflowTrackedObject by name %s",
                        messageProcessingLog.getIntegrationFlowName()
                ));
            }

            // A message is the last test result when its model step is one of the flow's finishing
            // steps.
            cpiReceivedMessage.setLastTestRunResult(iflowTrackedObject.getDeserializedAdditionalData().getFinishingModelStepIds().contains(cpiReceivedMessage.getModelStepId()));
            cpiReceivedMessage.setIflowTechnicalName(messageProcessingLog.getIntegrationFlowName());

            String uniqueMessageId = cpiReceivedMessage.getExternalId();
            MessagePollingResult messagePollingResult = externalIdToMessagePollingRequestMap.get(uniqueMessageId);
            // The handler result sets the message's polling result to SUCCESSFUL or FAILED, along
            // with the stored entity ID and the unexpected-result flag. Each result is then pushed
            // to the polling request.
            HandleMessageResult handleMessageResult = cpiMessageHandler.handleMessage(cpiReceivedMessage, agent.getOrganizationId());
            boolean hcpMessageHandledSuccessfully = handleMessageResult.isSuccess();
            messagePollingResult.setIrtInsertedEntityId(cpiReceivedMessage.getIrtInsertedEntityId());
            messagePollingResult.setUnexpectedTestRunResult(cpiReceivedMessage.isUnexpectedTestRunResult());

            if (hcpMessageHandledSuccessfully) {
                log.debug("{} processed successfully", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            } else {
                log.debug("{} wasn't processed", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
            }

            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest,
                    ownerEntityId,
                    receivedMessageType,
                    messagePollingResult,
                    null
            );
        }
    }

    /**
     * Route entry point. Camel binds the message body and the "agent" header. Messages that
     * already carry a payload or trace properties, such as the inbound of a recording, are not
     * fetched again.
     */
    public void downloadTracePayloads(@Body CpiReceivedMessage cpiReceivedMessage, @Header("agent") Agent agent) {
        log.debug("#downloadTracePayloads(CpiReceivedMessage cpiReceivedMessage, Agent agent): {}, {}", cpiReceivedMessage, agent);

        if (cpiReceivedMessage.getPayload() == null && CollectionUtils.isEmpty(cpiReceivedMessage.getTraceMessageProperties())) {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            downloadTracePayloads(cpiReceivedMessage, requestContext);
        }
    }

    /**
     * One trace read supplies both indices and the properties. The payload is then fetched
     * separately by the step's trace ID.
     */
    private void downloadTracePayloads(CpiReceivedMessage cpiReceivedMessage, RequestContext requestContext) {
        MessageProcessingLogRunStep.TraceMessage traceMessage = getTraceMessage(requestContext, cpiReceivedMessage.getRecordedRunStep());
        cpiReceivedMessage.setSplitIndex(defineSplitIndex(traceMessage));
        cpiReceivedMessage.setMulticastIndex(defineMulticastIndex(traceMessage));
        cpiReceivedMessage.setGarravanSplitIndex(defineGarravanSplitIndex(traceMessage));
        cpiReceivedMessage.setGarravanMulticastIndex(defineGarravanMulticastIndex(traceMessage));
        cpiReceivedMessage.setTraceMessageProperties(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(traceMessage.getProperties()));

        byte[] payload = messageProcessingLogClient.getPayloadForMessage(requestContext, cpiReceivedMessage.getRecordedRunStep().getTraceId());
        cpiReceivedMessage.setPayload(payload);
    }

    /**
     * Trace properties are requested so the index and merge helpers have data to read.
     */
    private MessageProcessingLogRunStep.TraceMessage getTraceMessage(RequestContext requestContext, MessageProcessingLogRunStep recordedRunStep) {
        MessageProcessingLogRunStepSearchCriteria runStepSearchCriteria = new MessageProcessingLogRunStepSearchCriteria();
        runStepSearchCriteria.setInitTraceMessageProperties(true);
        return messageProcessingLogClient.getTraceMessage(requestContext, runStepSearchCriteria, recordedRunStep);
    }

    /**
     * Reads the CamelSplitIndex trace property. Numeric text such as "2" gives 2. A missing or
     * non-numeric value gives null.
     */
    private Integer defineSplitIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        Integer splitIndex = null;
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(
                traceMessageProperties,
                MessageRunStepProperty::getName,
                MessageRunStepProperty::getValue
        );
        String camelSplitIndex = traceMessagePropertiesMap.get("CamelSplitIndex");
        if (NumberUtils.isNumber(camelSplitIndex)) {
            splitIndex = NumberUtils.toInt(camelSplitIndex);
        }
        return splitIndex;
    }

    /**
     * Same rule as the split index, applied to CamelMulticastIndex.
     */
    private Integer defineMulticastIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        Integer multicastIndex = null;
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(
                traceMessageProperties,
                MessageRunStepProperty::getName,
                MessageRunStepProperty::getValue
        );
        String camelMulticastIndex = traceMessagePropertiesMap.get("CamelMulticastIndex");
        if (NumberUtils.isNumber(camelMulticastIndex)) {
            multicastIndex = NumberUtils.toInt(camelMulticastIndex);
        }
        return multicastIndex;
    }

    /**
     * Returns the property's text as is, or "" when it is missing or empty. It never returns null.
     */
    private String defineGarravanMulticastIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(
                traceMessageProperties,
                MessageRunStepProperty::getName,
                MessageRunStepProperty::getValue
        );
        return StringUtils.isNotEmpty(traceMessagePropertiesMap.get("GarravanMulticastIndex"))? traceMessagePropertiesMap.get("GarravanMulticastIndex"):"";
    }

    private String defineGarravanSplitIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(
                traceMessageProperties,
                MessageRunStepProperty::getName,
                MessageRunStepProperty::getValue
        );
        return StringUtils.isNotEmpty(traceMessagePropertiesMap.get("GarravanSplitIndex"))? traceMessagePropertiesMap.get("GarravanSplitIndex"):"";
    }

    /**
     * The inbound message takes the payload of the given outbound step. HTTP method, path and
     * query are copied from that step only where the inbound lacks them. Properties already on the
     * inbound are kept.
     */
    private void mergeInboundMessageWithFirstOutboundForHttpsSender(CpiReceivedMessage inboundCpiReceivedMessage, MessageProcessingLogRunStep outboundRunStep, RequestContext requestContext) {
        MessageProcessingLogRunStep.TraceMessage outboundTraceMessage = getTraceMessage(requestContext, outboundRunStep);
        byte[] payload = messageProcessingLogClient.getPayloadForMessage(requestContext, outboundTraceMessage.getTraceId());
        inboundCpiReceivedMessage.setPayload(payload);

        Map<String, RunStepProperty> inboundMessageRunStepPropertyMap = Utils.buildIdToObjectMap(inboundCpiReceivedMessage.getTraceMessageProperties(), AbstractMessageProperty::getName);
        Map<String, RunStepProperty> outboundMessageRunStepPropertyMap = Utils.buildIdToObjectMap(
                CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(outboundTraceMessage.getProperties()),
                AbstractMessageProperty::getName
        );

        mergeProperty(inboundCpiReceivedMessage, "CamelHttpMethod", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
        mergeProperty(inboundCpiReceivedMessage, "CamelHttpPath", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
        mergeProperty(inboundCpiReceivedMessage, "CamelHttpQuery", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
    }

    /**
     * Adds the named outbound property to the inbound list only when the inbound lacks it and the
     * outbound has it. It returns true only in that case.
     */
    private boolean mergeProperty(
            CpiReceivedMessage inboundCpiReceivedMessage,
            String propertyName, Map<String,
            RunStepProperty> inboundMessageRunStepPropertyMap,
            Map<String, RunStepProperty> traceMessageRunStepPropertyMap
    ) {
        RunStepProperty runStepPropertyCamelHttpMethod = inboundMessageRunStepPropertyMap.get(propertyName);
        if (runStepPropertyCamelHttpMethod != null) {
            return false;
        }
        runStepPropertyCamelHttpMethod = traceMessageRunStepPropertyMap.get(propertyName);
        if (runStepPropertyCamelHttpMethod != null) {
            inboundCpiReceivedMessage.getTraceMessageProperties().add(runStepPropertyCamelHttpMethod);
            return true;
        }
        return false;
    }

    /**
     * Picks the sender metadata for a message. When the model step, branch or activity equals the
     * "${determineDuringFirstRun}" placeholder, the first entry is used. Otherwise the first entry
     * whose related IDs contain the model step ID is used. An empty list or no match throws.
     */
    private SenderMetadata getSenderMetadata(CpiReceivedMessage cpiReceivedMessage, TrackedObject trackedObject) {
        List<SenderMetadata> senderMetadataList = trackedObject.getDeserializedAdditionalData().getSenderMetadataList();

        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException(String.format("Test run %s has empty sender metadata list", trackedObject.getId()));
        }

        String modelStepId = cpiReceivedMessage.getModelStepId();
        if (
                Arrays.asList(modelStepId, cpiReceivedMessage.getBranchId(), cpiReceivedMessage.getActivity()).contains("${determineDuringFirstRun}")
        ) {
            return senderMetadataList.get(0);
        }

        for (SenderMetadata currentSenderMetadata : senderMetadataList) {
            for (String id : currentSenderMetadata.getIdsRelatedToThisProcess()) {
                if (id.equals(modelStepId)) {
                    return currentSenderMetadata;
                }
            }
        }
        throw new ApplicationException(String.format("Cannot find senderMetadata by modelStepId %s", modelStepId));
    }

    /**
     * Copies the metadata of the recorded run step to the inbound message, if the test run expects
     * the messages metadata of that inbound message's group to be initialized automatically.
     *
     * @param ownerEntity              - testRun or recordingRequest
     * @param iflowTrackedObject       - current IFlow tracked object
     * @param inboundMessageId         - id of the inbound message to update
     * @param messageProcessingLogId   - id of the mpl stored in the inbound message metadata
     * @param recordedRunStep          - its metadata is applied to the inbound message
     */
    private void updateInboundMessageIfNecessary(
            AbstractEntity ownerEntity,
            TrackedObject iflowTrackedObject,
            String inboundMessageId,
            String messageProcessingLogId,
            MessageProcessingLogRunStep recordedRunStep,
            Integer splitIndex,
            Integer multicastIndex,
            String garravanSplitIndex,
            String garravanMulticastIndex
    ) {
        // Recording requests never update an inbound message here.
        if (!(ownerEntity instanceof TestRun)) {
            return;
        }
        // The test run is reloaded so the check uses its stored additional data.
        TestRun testRun = testRunMapper.getById(ownerEntity.getId());

        // Only inbound messages listed on the test run for automatic metadata setup are changed. A
        // missing list or ID leaves the message untouched.
        if (testRun != null && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(inboundMessageId)) {
            Message inboundMessage = messageMapper.selectById(inboundMessageId);
            if (inboundMessage != null) {
                Message.AdditionalData deserializedAdditionalData = inboundMessage.getDeserializedAdditionalData();
                deserializedAdditionalData.setMessageProcessingLogId(messageProcessingLogId);
                deserializedAdditionalData.setRunId(recordedRunStep.getRunId());
                deserializedAdditionalData.setModelStepId(recordedRunStep.getModelStepId());
                deserializedAdditionalData.setStepName(iflowTrackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(recordedRunStep.getModelStepId()));
                deserializedAdditionalData.setBranchId(recordedRunStep.getBranchId());
                deserializedAdditionalData.setActivity(recordedRunStep.getActivity());
                deserializedAdditionalData.setChildCount(recordedRunStep.getChildCount());
                deserializedAdditionalData.setSplitIndex(splitIndex);
                deserializedAdditionalData.setMulticastIndex(multicastIndex);
                deserializedAdditionalData.setGarravanSplitIndex(garravanSplitIndex);
                deserializedAdditionalData.setGarravanMulticastIndex(garravanMulticastIndex);
                deserializedAdditionalData.setIflowTechnicalName(iflowTrackedObject.getName());
                deserializedAdditionalData.setRelatesToFirstMpl(recordedRunStep.isRelatesToFirstMpl());
                // Additional data is serialized before both writes, so the message data row and
                // the message row receive the same content.
                inboundMessage.serializeAdditionalData();
                messageDataService.insertOrUpdateByMessageAdditionalData(inboundMessage);
                messageMapper.update(inboundMessage);
                log.debug("Inbound message {} fields were updated: modelStepId = {}, branchId = {}, activity = {}", inboundMessage.getId(), deserializedAdditionalData.getModelStepId(), deserializedAdditionalData.getBranchId(), deserializedAdditionalData.getActivity());
            } else {
                log.warn("Cannot find message by id {}", inboundMessageId);
            }
        }
    }

    /**
     * Download attachments which are related to mpl's run
     **/
    private List<CpiReceivedMessage> pollAttachments(
            AbstractEntity ownerEntity,
            ReceivedMessage.Type receivedMessageType,
            String inboundMessageId,
            String messageProcessingLogId,
            MessageEntryPollingRequest messageEntryPollingRequest,
            TrackedObject trackedObject,
            String groupId,
            RequestContext requestContext,
            String webApplicationId,
            Map<String, Integer> messageTitleToOrderNumber,
            Map<String, MessagePollingResult> externalIdToMessagePollingRequestMap
    ) {
        // Persisted messages, log attachments and data store entries are merged and sorted by
        // date, so order numbers follow time.
        List<CpiReceivedMessage> cpiReceivedMessages = new ArrayList<>();
        List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
        additionalPayloadEntries.addAll(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageProcessingLogId));
        additionalPayloadEntries.addAll(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageProcessingLogId));
        additionalPayloadEntries.addAll(dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageProcessingLogId));
        additionalPayloadEntries.sort(Comparator.comparing(AdditionalPayloadEntry::getDate));
        for (AdditionalPayloadEntry additionalPayloadEntry : additionalPayloadEntries) {
            String uniqueMessageId = additionalPayloadEntry.getUniqueId();
            String attachmentName = additionalPayloadEntry.getModelStepId();
            String activity = additionalPayloadEntry.getActivity();

            // Attachments use the owner's step filter, with the attachment's model step ID as the
            // step name.
            if (checkIfMessageNeedsToBeSkipped(ownerEntity, trackedObject, uniqueMessageId, attachmentName, activity)) {
                continue;
            }

            // Attachment titles have three parts, for example "att1|act|flowA", with no branch
            // field.
            String currentMessageTitle = String.format(
                    "%s|%s|%s",
                    StringUtils.defaultIfEmpty(attachmentName, ""),
                    StringUtils.defaultIfEmpty(activity, ""),
                    StringUtils.defaultIfEmpty(trackedObject.getName(), "")
            );
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(uniqueMessageId);
            messagePollingResult.setMessageEntryId(messageProcessingLogId);
            messagePollingResult.setMessageInterface(currentMessageTitle);

            externalIdToMessagePollingRequestMap.put(uniqueMessageId, messagePollingResult);
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            CpiReceivedMessage cpiReceivedMessage = buildCpiReceivedMessageForAttachment(
                    ownerEntity,
                    receivedMessageType,
                    inboundMessageId,
                    messageProcessingLogId,
                    groupId,
                    webApplicationId,
                    additionalPayloadEntry,
                    uniqueMessageId
            );

            byte[] payload = null;
            // The payload source depends on the entry type. Data store entries also turn their
            // headers into trace properties. Unlisted types leave the payload null.
            switch (additionalPayloadEntry.getPayloadType()) {
                case PERSISTED_MESSAGE:
                    payload = messageProcessingLogClient.getPersistedAttachment(requestContext, additionalPayloadEntry.getId());
                    break;
                case MPL_ATTACHMENT:
                    payload = messageProcessingLogClient.getAttachment(requestContext, additionalPayloadEntry.getId());
                    break;
                case DATA_STORE_ENTRY:
                    DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, (DataStoreEntry) additionalPayloadEntry);
                    payload = dataStoreEntryPayload.getBody();
                    cpiReceivedMessage.setTraceMessageProperties(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));
                    break;
                default:
                    break;
            }
            cpiReceivedMessage.setPayload(payload);

            updateOrderNumberIfNecessary(cpiReceivedMessage, currentMessageTitle, messageTitleToOrderNumber);
            cpiReceivedMessages.add(cpiReceivedMessage);
        }
        return cpiReceivedMessages;
    }

    /**
     * Attachment messages are always outbound and flagged as log attachments. Exact class equality
     * decides whether the owner is a recording request or a test run, and the other ID stays null.
     */
    private CpiReceivedMessage buildCpiReceivedMessageForAttachment(
            AbstractEntity ownerEntity,
            ReceivedMessage.Type receivedMessageType,
            String inboundMessageId,
            String messageProcessingLogId,
            String groupId,
            String webApplicationId,
            AdditionalPayloadEntry additionalPayloadEntry,
            String uniqueMessageId
    ) {
        CpiReceivedMessage cpiReceivedMessage = new CpiReceivedMessage();
        cpiReceivedMessage.setMessageProcessingLogId(messageProcessingLogId);
        cpiReceivedMessage.setType(receivedMessageType);
        cpiReceivedMessage.setExternalId(uniqueMessageId);
        cpiReceivedMessage.setGroupId(groupId);
        cpiReceivedMessage.setWebAppId(webApplicationId);
        cpiReceivedMessage.setDirection(Direction.OUTBOUND);
        cpiReceivedMessage.setStage(MessageProcessingStage.NONE);
        cpiReceivedMessage.setOrderNum("1");
        cpiReceivedMessage.setRemoteProcessingDate(additionalPayloadEntry.getDate());
        cpiReceivedMessage.setModelStepId(additionalPayloadEntry.getModelStepId());
        cpiReceivedMessage.setActivity(additionalPayloadEntry.getActivity());
        cpiReceivedMessage.setRecordingRequestId(ownerEntity.getClass().equals(RecordingRequest.class) ? ownerEntity.getId() : null);
        cpiReceivedMessage.setTestRunId(ownerEntity.getClass().equals(TestRun.class) ? ownerEntity.getId() : null);
        cpiReceivedMessage.setMplAttachment(true);
        if (receivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT)) {
            cpiReceivedMessage.setInboundMessageId(inboundMessageId);
        }
        return cpiReceivedMessage;
    }

    /**
     * Returns true when the owner's configuration filter rejects the step and activity. Any owner
     * that is not a TestRun is cast to RecordingRequest.
     */
    private boolean checkIfMessageNeedsToBeSkipped(AbstractEntity ownerEntity, TrackedObject trackedObject, String uniqueMessageId, String attachmentName, String activity) {
        if (ownerEntity instanceof TestRun) {
            TestRun testRun = (TestRun) ownerEntity;
            if (!CpiRunStepsFilterUtils.checkIfModelStepIdAndActivitySatisfyToFilter(testRun.getDeserializedAdditionalData().getUsedTestConfiguration(), trackedObject, attachmentName, activity)) {
                log.debug(
                        "Message with key {} is skipped because step {}|{} is ignored",
                        uniqueMessageId,
                        attachmentName,
                        activity
                );
                return true;
            }
        } else {
            RecordingRequest recordingRequest = (RecordingRequest) ownerEntity;
            if (!CpiRunStepsFilterUtils.checkIfModelStepIdAndActivitySatisfyToFilter(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration(), trackedObject, attachmentName, activity)) {
                log.debug(
                        "Message with key {} is skipped because step {}|{} is ignored",
                        uniqueMessageId,
                        attachmentName,
                        activity
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers messages with the same title in the order they appear, starting from 1.
     */
    private void updateOrderNumberIfNecessary(CpiReceivedMessage cpiReceivedMessage, String currentMessageTitle, Map<String, Integer> messageTitleToOrderNumber) {
        // For example, titles A, A, B in turn get 1, 2, 1. The counter map is shared by step and
        // attachment messages within one poll.
        Integer orderNumber = messageTitleToOrderNumber.get(currentMessageTitle);
        if (orderNumber == null) {
            orderNumber = 1;
        } else {
            orderNumber++;
        }
        messageTitleToOrderNumber.put(currentMessageTitle, orderNumber);
        cpiReceivedMessage.setOrderNum(String.valueOf(orderNumber));
    }

    /**
     * Each trace message (traceMessage = tm) may link earlier downloaded inbound messages (messages which were recorded in recording mode). This happens in Regression test mode (i.e. after recordings have been completed). It may happen that trace message is not related to any inbound message (i.e. when model steps configuration was changed)
     */
    private Pair<String, String> fetchInboundMessageIdAndTestRunIdFromRegressionTestIfExists(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        // Two sources are checked in turn. First the HTTP query string:
        // "irtInboundMessageId=m1&irtTestRunId=t1" gives ("m1", "t1"). Then the
        // "irt-inbound-message-id" and "irt-test-run-id" properties. A parameter found only as a
        // substring may still parse to null. Neither source gives null.
        Map<String, String> messagePropertiesMap = Utils.buildMapFromList(traceMessage.getProperties(), MessageRunStepProperty::getName, MessageRunStepProperty::getValue);
        if (messagePropertiesMap.containsKey("CamelHttpQuery") &&
                messagePropertiesMap.get("CamelHttpQuery").contains("irtInboundMessageId") &&
                messagePropertiesMap.get("CamelHttpQuery").contains("irtTestRunId")
        ) {
            Map<String, String> queryParams = Utils.buildMapFromList(
                    URLEncodedUtils.parse(messagePropertiesMap.get("CamelHttpQuery"), StandardCharsets.UTF_8),
                    NameValuePair::getName,
                    NameValuePair::getValue
            );
            return new ImmutablePair<>(queryParams.get("irtInboundMessageId"), queryParams.get("irtTestRunId"));
        } else if (messagePropertiesMap.containsKey("irt-inbound-message-id") &&
                messagePropertiesMap.containsKey("irt-test-run-id")
        ) {
            return new ImmutablePair<>(
                    messagePropertiesMap.get("irt-inbound-message-id"),
                    messagePropertiesMap.get("irt-test-run-id")
            );
        }
        return null;
    }

    private boolean checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
            Pair<String, String> inboundMessageIdAndTestRunIdPair,
            String organizationId
    ) {
        // A missing pair or a null part means the log carries no usable test marker.
        if (inboundMessageIdAndTestRunIdPair == null || inboundMessageIdAndTestRunIdPair.getLeft() == null || inboundMessageIdAndTestRunIdPair.getRight() == null) {
            return false;
        }

        String fetchedInboundMessageId = inboundMessageIdAndTestRunIdPair.getLeft();
        String fetchedTestRunId = inboundMessageIdAndTestRunIdPair.getRight();

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setInboundMessageId(fetchedInboundMessageId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(fetchedTestRunId));

        Set<RunStatus> actualRunStatuses = Utils.getValuesSet(
                testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false),
                TestRunResult::getRunStatus
        );

        // True only when some result for that inbound message in that test run is still
        // NOT_RECEIVED. If all are already received, the log is not suitable for any test run.
        return actualRunStatuses.contains(RunStatus.NOT_RECEIVED);
    }

    private boolean filterTestRuns(List<TestRunPollingRequest> testRunPollingRequests, String organizationId) {
        // Not-received counts are loaded for all test runs in one query and filled into the test
        // runs before the per-run check.
        List<TestRun> testRuns = new ArrayList<>(Utils.getValuesList(testRunPollingRequests, TestRunPollingRequest::getTestRun));
        TestRun.fillNotReceivedTestRunResultsCount(
                testRuns,
                testRunResultDao.selectNotReceivedCountByTestRunIds(Utils.getValuesList(testRuns, AbstractEntity::getId), false)
        );
        boolean hasNotSkippedTestRuns = false;

        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            // No results left to receive means the test run is SKIPPED for this pass.
            if (testRun.getNotReceivedTestRunResultCount() <= 0) {
                testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                continue;
            }

            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
            testRunResultSearchCriteria.setResultStatus(ResultStatus.UNFINISHED);
            // Unfinished results are attached to the test run for the later polling steps.
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
            testRun.setTestRunResults(testRunResults);
            hasNotSkippedTestRuns = true;
        }
        return hasNotSkippedTestRuns;
    }

    private boolean filterRecordingRequestPollingRequests(List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        // Received inbound counts are loaded in one query. A request whose received count has
        // reached its message count is SKIPPED.
        List<RecordingRequest> recordingRequests = new ArrayList<>(Utils.getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
        RecordingRequest.fillInboundCount(
                recordingRequests,
                messageDao.selectInboundCountByRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId), false)
        );

        boolean hasNotSkippedRecordingRequests = false;
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            if (recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                continue;
            }
            hasNotSkippedRecordingRequests = true;
        }

        // Sorts the caller's list in place by creation date. The distribution loop relies on this
        // order to offer each log to the oldest request first.
        recordingRequestPollingRequests.sort((o1, o2) -> o1.getRecordingRequest().getCreationDate().compareTo(o2.getRecordingRequest().getCreationDate()));
        return hasNotSkippedRecordingRequests;
    }
}
