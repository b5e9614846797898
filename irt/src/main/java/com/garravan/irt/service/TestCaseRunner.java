/*
 * Turns prepared test cases into stored test runs and sends their inbound messages to the systems
 * under test. runTestCases needs an open transaction. It walks the test cases and their test
 * integration objects, builds TestRun, TestRunResult and MessageRun objects and grouped audit
 * entries in memory, inserts them in dependency order, links message runs to the results of the
 * same group, saves the audit, starts recordings for baseline runs and publishes a progress event.
 * sendMessage is called per inbound message: it posts the stored payload to a CPI sender channel
 * or to the PRO XI adapter and records the outcome on the matching message run, while the two
 * error handlers record failures reported from outside. Two Hazelcast structures are shared across
 * calls: a per-agent map of messages in processing, trimmed by finishMessageSending, and a set of
 * CPI correlation ids, filled by sendCpiMessage.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.HttpComponentMessageSender;
import com.garravan.integration.cpi.client.IDocComponentMessageSender;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.SoapComponentMessageSender;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.CpiMessageProcessingException;
import com.garravan.irt.common.exception.GroupNotFoundByRegexException;
import com.garravan.irt.common.exception.IFlowIsNotDeployedException;
import com.garravan.irt.common.exception.IrtHttpToJmsIFlowException;
import com.garravan.irt.common.exception.IrtHttpToProcessDirectIFlowException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.dto.prodcomponent.TestRunningRequest;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageOut;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;
import com.garravan.irt.service.iflowconfiguration.IFlowParameterResolver;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;
import com.garravan.irt.util.CpiRunStepsFilterUtils;
import com.garravan.irt.util.MessageSendingUtils;
import com.garravan.irt.util.ProBaseClientUtils;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.google.common.base.Enums;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The fields hold only injected collaborators and settings, and all are final. The working state
 * of one batch lives in lists and maps created inside runTestCases and passed down through the
 * private helpers as parameters, so concurrent calls do not share batch state through this bean.
 */
@Service
public class TestCaseRunner {

    private static final Logger log = LoggerFactory.getLogger(TestCaseRunner.class);

    /**
     * Header name for IDoc sends. sendCpiMessage adds it, valued with the current epoch
     * milliseconds, only when the trace headers copied from the recorded message do not already
     * contain it, so a recorded transfer id is kept.
     */
    private static final String SAP_IDOC_TRANSFER_ID = "SapIDocTransferId";

    /**
     * Used with insert followed by flush in insertPreparedObjects. All test runs are flushed
     * before any test run result is inserted, and results are flushed before message runs and
     * links are written.
     */
    private final TestRunMapper batchTestRunMapper;

    private final TestRunResultMapper batchTestRunResultMapper;

    /**
     * Reads payloads by id and organization for sending, and by id alone when the third-stage
     * payload is attached in fillThirdStageMessagePayload.
     */
    private final BlobStoreEntryMapper blobStoreEntryMapper;

    private final AgentMapper agentMapper;

    /**
     * Loads the messages of a test case when runs are created, and looks up the third-stage
     * outbound message of a group when a PRO best-effort run sends mock data.
     */
    private final MessageDao messageDao;

    private final TestRunResultDao testRunResultDao;

    private final PropertyMapper batchPropertyMapper;

    /**
     * Every send path writes status and error text through this DAO. sendCpiMessage marks a run as
     * sent before the request and then reloads it by test run id and inbound message id to store
     * the outcome.
     */
    private final MessageRunDao messageRunDao;

    private final HttpClientsFactory httpClientsFactory;

    private final SSLConnectionSocketFactory sslSocketFactory;

    /**
     * Supplies the web application id put into the agent-component request and passed to the
     * stored-message lookup for the third-stage payload.
     */
    private final WebApplicationIdSupplier webApplicationIdSupplier;

    private final AuditService auditService;

    private final RecordingRequestService recordingRequestService;

    private final MessageDataService messageDataService;

    private final TrackedObjectsUtilsService trackedObjectsUtilsService;

    private final AgentService agentService;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Gives the warning about run step ids in the test configuration that cannot be found, stored
     * on every CPI test run.
     */
    private final CpiRunStepsFilterService cpiRunStepsFilterService;

    private final ComparisonSettingsService comparisonSettingsService;

    private final HttpComponentMessageSender httpComponentMessageSender;

    private final SoapComponentMessageSender soapComponentMessageSender;

    private final IDocComponentMessageSender iDocComponentMessageSender;

    private final StoredMessageClient storedMessageClient;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final IntegrationContentClient integrationContentClient;

    private final MessageProcessingLogClient messageProcessingLogClient;

    private final OrganizationProgressNotifier organizationProgressNotifier;

    /**
     * Path appended after "<host>/http" when the sender component is ProcessDirect; the real
     * ProcessDirect address travels in the "directuri" header. Defaults to
     * "/IRT/HTTPtoProcessDirect".
     */
    private final String httpToDirectChannelUrl;

    /**
     * Path used in the same way for JMS sender components; the queue address travels in the "jms"
     * header. Defaults to "/IRT/HTTPtoJMS".
     */
    private final String httpToJmsChannelUrl;

    /**
     * Prepended to the correlation key when it is written into a payload for aggregation testing.
     * Example: prefix "S_" and key "a1B2c3D4e" inject "S_a1B2c3D4e". The default is empty, which
     * injects the bare key.
     */
    private final String aggregationTestingDynamicCorrelationIdPrefixForMessageSending;

    /**
     * Prepended to the random key stored as a test run result's order number, and stripped again
     * with removeStart before injection. Example: prefix "D_" stores "D_a1B2c3D4e", and
     * "a1B2c3D4e" is what reaches the sending prefix.
     */
    private final String aggregationTestingDynamicCorrelationIdPrefixForIrtDb;

    /**
     * Number of random letters and digits in an aggregation correlation key; defaults to 9.
     */
    private final Integer aggregationTestingDynamicCorrelationIdLength;

    /**
     * Milliseconds that sendMessage sleeps before each send when the value is above zero; the
     * default 0 skips the pause.
     */
    private final int delayDuringMessageSending;

    /**
     * Source of the cluster-wide map "currentlyProcessedSendMessageDataQueue" and set
     * "cpiCorrelationIds", so every node sees the same entries.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Posts a rollback request to the "seda:testing/rollbackBeReceiverChannelsIfNecessary"
     * endpoint after every agent-component send, whether it succeeded or not.
     */
    private final ProducerTemplate producerTemplate;

    private final IFlowParameterResolver iFlowParameterResolver;

    public TestCaseRunner(
        @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        MessageRunDao messageRunDao,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        SSLConnectionSocketFactory sslSocketFactory,
        WebApplicationIdSupplier webApplicationIdSupplier,
        AuditService auditService,
        RecordingRequestService recordingRequestService,
        MessageDataService messageDataService,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        AgentService agentService,
        RequestContextCreationService requestContextCreationService,
        CpiRunStepsFilterService cpiRunStepsFilterService,
        ComparisonSettingsService comparisonSettingsService,
        HttpComponentMessageSender httpComponentMessageSender,
        SoapComponentMessageSender soapComponentMessageSender,
        IDocComponentMessageSender iDocComponentMessageSender,
        StoredMessageClient storedMessageClient,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        IntegrationContentClient integrationContentClient,
        MessageProcessingLogClient messageProcessingLogClient,
        OrganizationProgressNotifier organizationProgressNotifier,
        @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
        @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
        @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-message-sending:}")
            String aggregationTestingDynamicCorrelationIdPrefixForMessageSending,
        @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-irt-db:}")
            String aggregationTestingDynamicCorrelationIdPrefixForIrtDb,
        @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-length:9}") Integer aggregationTestingDynamicCorrelationIdLength,
        @Value("${irt.testing.delay-during-message-sending:0}") int delayDuringMessageSending,
        HazelcastInstance hazelcastInstance,
        ProducerTemplate producerTemplate,
        IFlowParameterResolver iFlowParameterResolver) {
        this.batchTestRunMapper = batchTestRunMapper;
        this.batchTestRunResultMapper = batchTestRunResultMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.batchPropertyMapper = batchPropertyMapper;
        this.messageRunDao = messageRunDao;
        this.httpClientsFactory = httpClientsFactory;
        this.sslSocketFactory = sslSocketFactory;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.auditService = auditService;
        this.recordingRequestService = recordingRequestService;
        this.messageDataService = messageDataService;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.agentService = agentService;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiRunStepsFilterService = cpiRunStepsFilterService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.httpComponentMessageSender = httpComponentMessageSender;
        this.soapComponentMessageSender = soapComponentMessageSender;
        this.iDocComponentMessageSender = iDocComponentMessageSender;
        this.storedMessageClient = storedMessageClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.integrationContentClient = integrationContentClient;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.aggregationTestingDynamicCorrelationIdPrefixForMessageSending = aggregationTestingDynamicCorrelationIdPrefixForMessageSending;
        this.aggregationTestingDynamicCorrelationIdPrefixForIrtDb = aggregationTestingDynamicCorrelationIdPrefixForIrtDb;
        this.aggregationTestingDynamicCorrelationIdLength = aggregationTestingDynamicCorrelationIdLength;
        this.delayDuringMessageSending = delayDuringMessageSending;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
        this.iFlowParameterResolver = iFlowParameterResolver;
    }

    /**
     * Returns the constant default XI channel unless the agent is a decentral adapter engine. In
     * that case it builds a channel on component "TEST_MigrationHelper" named from the agent's
     * system id, with hyphens turned into underscores. Example: system id "AB-12-X" gives channel
     * "TEST_MigrationHelperSender_AB_12_X". fillRegressionTestRunAdditionalDataForPro uses it to
     * pick the sender channel when the test object's sender channel names an adapter engine.
     */
    public static CommunicationChannelID getCommonXiChannelIDForAgent(Agent agent) {
        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            return IntegrationConstants.ProTestingConstants.DEFAULT_XI_CHANNEL;
        } else {
            return CommunicationChannelID.builder()
                .componentID("TEST_MigrationHelper")
                .channelID(String.format("TEST_MigrationHelperSender_%s", agent.getSystemId().replace("-", "_")))
                .build();
        }
    }

    /**
     * Propagation.MANDATORY makes Spring reject the call when no transaction is active, so the
     * inserts, audit entries and recording requests commit or roll back together. An exception
     * from any helper, such as a missing sender metadata match, leaves nothing stored. The
     * returned ids follow the order in which test runs were prepared.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<String> runTestCases(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, ScenarioMapping scenarioMapping) {

        log.debug("#runTestCases(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, ScenarioMapping scenarioMapping), ..., {}, ...", userName);

        boolean batchMode = true;

        // Resolved once, so every test run in the batch gets the same report type.
        TestingReportType testingReportType = getTestingReportType(testCaseRunningPreparationResult);

        // The three lists collect new entities while the test cases are walked; nothing reaches
        // the database until the walk ends. The ids of new test runs serve as map keys and foreign
        // keys before any insert, and nothing here assigns them.
        List<TestRun> testRunsPreparedForInsert = new ArrayList<>();

        List<TestRunResult> testRunResultsPreparedForInsert = new ArrayList<>();

        List<MessageRun> messageRunsPreparedForInsert = new ArrayList<>();

        // Audit entries are grouped: one per test case for its test runs, and one per test run for
        // its results and for its message runs. Later objects only add links to the existing
        // entry.
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry = new HashMap<>();

        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry = new HashMap<>();

        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry = new HashMap<>();

        List<RecordingRequestModelV1> recordingRequestModels = new ArrayList<>();

        // Each test case produces one test run per test integration object listed for it in the
        // preparation result. The trailing true selects the batch variants of DAO reads and of the
        // comparison-settings and tracked-object lookups.
        testCaseRunningPreparationResult.getTestCaseIdsWhichShouldBeRun().forEach(testCaseId -> runTestCase(
            testCaseId,
            testCaseRunningPreparationResult,
            userName,
            testingReportType,
            scenarioMapping,
            testRunsPreparedForInsert,
            testRunResultsPreparedForInsert,
            messageRunsPreparedForInsert,
            testCaseIdToTestRunAuditEntry,
            testRunIdToTestRunResultAuditEntry,
            testRunIdToMessageRunAuditEntry,
            recordingRequestModels,
            true
        ));

        // Runs after every test case is prepared, so a failure while preparing stops the method
        // before anything is written.
        insertPreparedObjects(
            testRunsPreparedForInsert,
            testRunResultsPreparedForInsert,
            messageRunsPreparedForInsert,
            true
        );

        // Written after the entities so that audit links point to rows in the same transaction.
        saveAuditEntries(testCaseIdToTestRunAuditEntry, testRunIdToTestRunResultAuditEntry, testRunIdToMessageRunAuditEntry);

        // The list holds entries only for baseline runs, so regression-only batches create no
        // recording requests.
        insertAndStartRecordings(testCaseRunningPreparationResult, recordingRequestModels);

        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(
            testCaseRunningPreparationResult.getOrganizationId(),
            OrganizationProgressEventType.TEST_RUN_CREATED
        ));

        // Returns ids, not entities, so callers can queue sending without holding the prepared
        // objects.
        return Utils.getValuesList(testRunsPreparedForInsert, AbstractEntity::getId);
    }

    /**
     * Camel binds both parameters from exchange headers of the same names. Nothing is thrown to
     * the route: if the agent to connect is missing or the request context cannot be built, the
     * error is saved on the message run and the method returns. The run's agent to connect can be
     * a decentral adapter engine agent chosen during PRO regression preparation rather than the
     * test system agent. The switch follows the platform recorded on the inbound message, and both
     * branches run in non-batch mode.
     */
    public void sendMessage(
        @Header("testRun") TestRun testRun,
        @Header("inboundMessage") Message inboundMessage
    ) {
        log.debug("#sendMessage(TestRun testRun, Message inboundMessage): {}, {}", testRun, inboundMessage);

        boolean batchMode = false;

        // An interruption during the pause is logged and sending continues.
        if (delayDuringMessageSending > 0) {
            try {
                Thread.sleep(delayDuringMessageSending);
            } catch (InterruptedException ex) {
                log.error("InterruptedException: ", ex);
            }
        }

        Agent agentToConnect;
        RequestContext requestContext;
        try {
            agentToConnect = agentMapper.getById(testRun.getIdOfAgentToConnect());
            if (agentToConnect == null) {
                String errorMessage = String.format("Agent with id %s not found", testRun.getIdOfAgentToConnect());
                log.error(errorMessage);
                messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(
                    testRun.getId(),
                    inboundMessage.getId(),
                    errorMessage,
                    false
                );
                return;
            }
            // This context carries the client id and secret connection properties; the PRO branch
            // uses only its connection properties, the CPI branch the whole context.
            requestContext = requestContextCreationService.createRequestContextSettingClientIdAndSecretConnectionProperties(agentToConnect);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected error occurred in sendMessage method: %s", ex.getMessage());
            log.error(errorMessage, ex);
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(
                testRun.getId(),
                inboundMessage.getId(),
                errorMessage,
                false
            );
            return;
        }

        switch (inboundMessage.getDeserializedAdditionalData().getSourceSystemPlatform()) {
            case PRO:
                sendProMessage(inboundMessage, testRun, agentToConnect, requestContext.getConnectionProperties(), false);
                break;

            case CPI:
                sendCpiMessage(inboundMessage, testRun, requestContext, false);
                break;
        }
    }

    /**
     * Camel binds both headers. Every listed test run gets the same error text on its message
     * runs; the list is expected to be non-null.
     */
    public void handleErrorDuringTestCaseRunning(
        @Header("testRunIds") List<String> testRunIds,
        @Header("errorMessage") String errorMessage
    ) {
        testRunIds.forEach(testRunId -> messageRunDao.saveErrorMessageByTestRunId(testRunId, errorMessage, false));
    }

    /**
     * Marks one message run, found by test run id and inbound message id, as sent with error and
     * stores the text.
     */
    public void handleErrorDuringMessageSending(
        @Header("testRunId") String testRunId,
        @Header("inboundMessageId") String inboundMessageId,
        @Header("errorMessage") String errorMessage
    ) {
        messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, false);
    }

    /**
     * Chooses which sender metadata a CPI message is sent through. An empty list throws. The first
     * entry is returned when the inbound message needs metadata initialization on its first run,
     * or when the run is configured for a sender scenario with an id; && binds tighter than ||, so
     * the id check belongs to the sender-scenario branch. Otherwise the message's model step id is
     * matched against each metadata's related ids in list order and the first hit wins; no hit
     * throws. Example: metadata A with ids [s1, s2] and B with [s3] give B for step id s3.
     */
    private SenderMetadata getSenderMetadata(TestRun testRun, Message.AdditionalData inboundMessageAdditionalData) {
        List<SenderMetadata> senderMetadataList = testRun.getDeserializedAdditionalData().getSenderMetadataList();
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException(String.format("Test run %s has empty sender metadata list", testRun.getId()));
        }

        IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
        if (inboundMessageAdditionalData.requiresMetadataInitializationDuringTheFirstRun()
            || usedTestConfiguration.isRunOnSenderScenario() && usedTestConfiguration.getSenderScenarioId() != null) {
            return senderMetadataList.get(0);
        }

        for (SenderMetadata currentSenderMetadata : senderMetadataList) {
            for (String id : currentSenderMetadata.getIdsRelatedToThisProcess()) {
                if (id.equals(inboundMessageAdditionalData.getModelStepId())) {
                    return currentSenderMetadata;
                }
            }
        }

        throw new ApplicationException(
            String.format(
                "Cannot find senderMetadata by modelStepId %s",
                inboundMessageAdditionalData.getModelStepId()
            )
        );
    }

    /**
     * Camel binds the three parameters from headers. The map key is the run's agent-to-connect id,
     * matching the key under which the send data was queued. The unlocked emptiness check lets
     * messages for agents with nothing queued skip the lock; a missing key counts as empty.
     */
    public void finishMessageSending(
        @Header("testRun") TestRun testRun,
        @Header("inboundMessage") Message inboundMessage,
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId
    ) {
        log.debug(
            "#finishMessageSending(TestRun testRun, Message inboundMessage, String automaticMessagePollingRequestId): {}, {}, {}",
            testRun,
            inboundMessage,
            automaticMessagePollingRequestId
        );

        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");

        String agentId = testRun.getIdOfAgentToConnect();
        String systemIdOfAgentToConnect = testRun.getSystemIdOfAgentToConnect();

        if (CollectionUtils.isNotEmpty(currentlyProcessedSendMessageDataQueue.get(agentId))) {
            HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                currentlyProcessedSendMessageDataQueue,
                agentId,
                (currentlyProcessedSendMessageDataList, synchronizedMap) -> {
                    // Built from the same five values used when the entry was queued, including
                    // false as the last one, so that list removal, which matches by equals, finds
                    // it.
                    SendMessageData currentSendMessageData = new SendMessageData(
                        testRun.getId(),
                        inboundMessage.getGroupId(),
                        inboundMessage.getId(),
                        automaticMessagePollingRequestId,
                        false
                    );
                    currentlyProcessedSendMessageDataList.remove(currentSendMessageData);

                    log.debug("currentlyProcessedSendMessageDataList size for agent {} after deleting: {}", systemIdOfAgentToConnect, currentlyProcessedSendMessageDataList.size());
                    // The changed list is written back with put, because changes to a value read
                    // from an IMap are not seen by the map.
                    currentlyProcessedSendMessageDataQueue.put(agentId, currentlyProcessedSendMessageDataList);
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. Time elapsed.", agentId),
                String.format("Interrupted exception occurred while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. agentId: %s.", agentId)
            );
        }
    }

    /**
     * Replaces capture group 1 of the first regex match in the payload with the correlation id,
     * and keeps the rest of the match. The inserted text is the sending prefix plus the id, passed
     * through the template with String.format when a template is set. Example: regex
     * "<Id>(\w+)</Id>", payload "<a><Id>OLD</Id></a>", empty prefix, id "a1B2c3D4e" and template
     * "ORD-%s" give "<a><Id>ORD-a1B2c3D4e</Id></a>". With no match the payload is left unchanged
     * and nothing is thrown.
     */
    public void injectAggregationCorrelationIdToTheInboundMessagePayload(
        Message inboundMessage,
        BlobStoreEntry inboundMessagePayload,
        IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings,
        String correlationId
    ) {
        inboundMessagePayload.stringifyPayload();
        String stringifiedPayloadWithInjectedCorrelationId = inboundMessagePayload.getStringifiedPayload();

        Pattern pattern = Pattern.compile(aggregationSettings.getInboundMessageCorrelationIdRegex());
        Matcher matcher = pattern.matcher(stringifiedPayloadWithInjectedCorrelationId);
        if (matcher.find()) {
            // groupCount counts the groups written in the pattern, so a regex without parentheses
            // fails here instead of in group(1).
            if (matcher.groupCount() < 1) {
                throw new GroupNotFoundByRegexException(
                    String.format(
                        "Group 1 is not found by regex %s in payload",
                        aggregationSettings.getInboundMessageCorrelationIdRegex()
                    )
                );
            }

            String aggregationGroupCorrelationId = aggregationTestingDynamicCorrelationIdPrefixForMessageSending + correlationId;
            log.trace("AggregationGroupCorrelationId for inbound message {}: {}", inboundMessage.getId(), aggregationGroupCorrelationId);

            String replacementStringWithAggregationGroupCorrelationId = aggregationGroupCorrelationId;
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())) {
                replacementStringWithAggregationGroupCorrelationId = String.format(
                    aggregationSettings.getInboundMessageCorrelationIdTemplate(),
                    aggregationGroupCorrelationId
                );
            }
            log.trace("The string '{}' will be injected to the inbound message {}", replacementStringWithAggregationGroupCorrelationId, inboundMessage.getId());

            // Offsets of group 1 are absolute, so they are shifted by the match start to cut the
            // match text. Example: match "<Id>OLD</Id>" starting at 10, group at 14..17, keeps
            // "<Id>" (0..4) and "</Id>" (7..12) around the new value.
            String fullMatch = matcher.group();
            int start = matcher.start();

            StringBuffer buf = new StringBuffer();
            // the replacement is literal text, so '$' and '\' must not be read as group references
            matcher.appendReplacement(
                buf,
                Matcher.quoteReplacement(fullMatch.substring(0, matcher.start(1) - start) + replacementStringWithAggregationGroupCorrelationId + fullMatch.substring(matcher.end(1) - start, matcher.end() - start))
            );
            // appendReplacement copied the text before the match, and appendTail adds the text
            // after it, so only this first match changes.
            stringifiedPayloadWithInjectedCorrelationId = matcher.appendTail(buf).toString();

            try {
                // The bytes are re-encoded with the entry's own encoding, and the string is
                // updated too so both forms match. An unknown encoding name becomes an
                // IllegalStateException.
                inboundMessagePayload.setPayload(stringifiedPayloadWithInjectedCorrelationId.getBytes(inboundMessagePayload.getEncoding()));
                inboundMessagePayload.setStringifiedPayload(stringifiedPayloadWithInjectedCorrelationId);
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ExceptionUtils.getMessage(ex), ex);
            }
        }
    }

    /**
     * Finds the correlation key to inject by reading the order number of the one test run result
     * for this group and run; createTestRunResult stored a prefixed random key there for
     * aggregation messages. Zero results or more than one result throw, as do missing aggregation
     * settings or a blank correlation regex. Errors name the message, the test object title with
     * its agent system id, and the test run.
     */
    private void findAndReplaceValueInPayloadUsingInboundMessageCorrelationIdRegex(
        TestRun testRun,
        Message inboundMessage,
        String testRunId,
        BlobStoreEntry inboundMessagePayload
    ) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(testRun.getOrganizationId());
        testRunResultSearchCriteria.setGroupId(inboundMessage.getGroupId());
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        if (CollectionUtils.size(testRunResults) == 0) {
            throw new ApplicationException(String.format("Cannot find test run results for groupId %s and testRunId %s", inboundMessage.getGroupId(), testRunId));
        }
        if (CollectionUtils.size(testRunResults) > 1) {
            throw new ApplicationException(
                String.format(
                    "%d test run results found for groupId %s and testRunId %s but only one is needed",
                    CollectionUtils.size(testRunResults),
                    inboundMessage.getGroupId(),
                    testRunId
                )
            );
        }
        TestRunResult testRunResult = testRunResults.get(0);

        IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getAggregationSettings();
        if (aggregationSettings == null) {
            throw new ApplicationException(
                String.format(
                    "Inbound message %s can't be sent because aggregation settings are not configured on the test object %s (%s), testRunId %s",
                    inboundMessage.getId(),
                    testRun.getTestObjectTitle(),
                    testRun.getAgentSystemId(),
                    testRunId
                )
            );
        }
        if (StringUtils.isBlank(aggregationSettings.getInboundMessageCorrelationIdRegex())) {
            throw new ApplicationException(
                String.format(
                    "Inbound message %s can't be sent because aggregation settings are not configured properly on the test object %s (%s), testRunId %s: Inbound message correlation id regex is not defined",
                    inboundMessage.getId(),
                    testRun.getTestObjectTitle(),
                    testRun.getAgentSystemId(),
                    testRunId
                )
            );
        }

        // The database prefix is stripped here and the sending prefix is added during injection.
        // Example: order number "D_a1B2c3D4e" with database prefix "D_" passes "a1B2c3D4e".
        injectAggregationCorrelationIdToTheInboundMessagePayload(
            inboundMessage,
            inboundMessagePayload,
            aggregationSettings,
            StringUtils.removeStart(testRunResult.getOrderNumber(), aggregationTestingDynamicCorrelationIdPrefixForIrtDb)
        );
    }

    /**
     * Replaces the metadata URL with the value resolved for the IFlow's parameter on the given
     * object's agent and organization. The objects are changed in place, and the callers then add
     * these same objects to the test run's sender metadata list.
     */
    private void updateUrlPathForIFlow(
        SenderMetadata senderMetadata,
        IntegrationObject testIntegrationObject,
        boolean batchMode
    ) {
        String url = iFlowParameterResolver.resolveIFlowParameter(
            senderMetadata.getIFlowTechnicalName(),
            senderMetadata.getUrl(),
            testIntegrationObject.getAgentId(),
            testIntegrationObject.getOrganizationId(),
            batchMode
        );
        senderMetadata.setUrl(url);
    }

    /**
     * Posts to an HTTP sender channel and returns the message processing log id. If the sender
     * throws, there is no response, so after a two-second pause the id is looked up by the
     * correlation header and a CpiMessageProcessingException carries it, or null. If a response
     * arrives, the id comes from its header or from the same lookup, and a non-2xx status throws
     * with the method, URL, status, headers and body in the message. sendCpiMessage uses the
     * presence of that id to choose MESSAGE_FAILED or SENT_WITH_ERROR.
     */
    private String sendRequestToHttpChannel(Agent testSystemAgent, RequestContext requestContext, HttpEntity<byte[]> request, String url, HttpMethod httpMethod, boolean csrfProtected) {
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(testSystemAgent, csrfProtected);

        String messageProcessingLogId = null;
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = httpComponentMessageSender.sendMessage(requestContext.getConnectionProperties(), url, httpMethod, request, additionalProperties);
        } catch (Exception ex) {
            String errorMessage = String.format("Can't send request to HTTP channel: %s", ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                log.error("InterruptedException: ", interruptedException);
            }

            // responseEntity is still null here, so the id can only come from the log query by
            // correlation id.
            messageProcessingLogId = getMessageProcessingLogId(
                responseEntity,
                requestContext,
                request.getHeaders().getFirst("SAP_MplCorrelationId")
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }

        messageProcessingLogId = getMessageProcessingLogId(
            responseEntity,
            requestContext,
            request.getHeaders().getFirst("SAP_MplCorrelationId")
        );

        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format(
                "Can't send request to HTTP channel:%n%s",
                buildStringFromResponseEntity(url, httpMethod, responseEntity)
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return messageProcessingLogId;
    }

    /**
     * Same flow as the HTTP variant but through the SOAP sender; only the error text names the
     * channel kind, so stored errors show which path failed.
     */
    private String sendRequestToSoapChannel(Agent testSystemAgent, RequestContext requestContext, HttpEntity<byte[]> request, String url, HttpMethod httpMethod, boolean csrfProtected) {
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(testSystemAgent, csrfProtected);

        String messageProcessingLogId = null;
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = soapComponentMessageSender.sendMessage(requestContext.getConnectionProperties(), url, httpMethod, request, additionalProperties);
        } catch (Exception ex) {
            String errorMessage = String.format("Can't send request to SOAP channel: %s", ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                log.error("InterruptedException: ", interruptedException);
            }

            messageProcessingLogId = getMessageProcessingLogId(
                responseEntity,
                requestContext,
                request.getHeaders().getFirst("SAP_MplCorrelationId")
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }

        messageProcessingLogId = getMessageProcessingLogId(
            responseEntity,
            requestContext,
            request.getHeaders().getFirst("SAP_MplCorrelationId")
        );

        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format(
                "Can't send request to SOAP channel:%n%s",
                buildStringFromResponseEntity(url, httpMethod, responseEntity)
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return messageProcessingLogId;
    }

    /**
     * Same flow again through the IDoc sender. sendCpiMessage has already wrapped the payload in a
     * SOAP envelope and ensured the transfer id header.
     */
    private String sendRequestToIDocChannel(Agent testSystemAgent, RequestContext requestContext, HttpEntity<byte[]> request, String url, HttpMethod httpMethod, boolean csrfProtected) {
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(testSystemAgent, csrfProtected);

        String messageProcessingLogId = null;
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = iDocComponentMessageSender.sendMessage(requestContext.getConnectionProperties(), url, httpMethod, request, additionalProperties);
        } catch (Exception ex) {
            String errorMessage = String.format("Can't send request to IDoc channel: %s", ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                log.error("InterruptedException: ", interruptedException);
            }

            messageProcessingLogId = getMessageProcessingLogId(
                responseEntity,
                requestContext,
                request.getHeaders().getFirst("SAP_MplCorrelationId")
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }

        messageProcessingLogId = getMessageProcessingLogId(
            responseEntity,
            requestContext,
            request.getHeaders().getFirst("SAP_MplCorrelationId")
        );

        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format(
                "Can't send request to IDoc channel:%n%s",
                buildStringFromResponseEntity(url, httpMethod, responseEntity)
            );
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return messageProcessingLogId;
    }

    /**
     * Prefers the SAP_MessageProcessingLogID response header. Without it, processing logs are
     * queried by the correlation id sent in SAP_MplCorrelationId, for example "IRT|msg42|run7",
     * and the first log's message GUID is used. Returns null when neither gives an id.
     */
    private String getMessageProcessingLogId(ResponseEntity<String> responseEntity, RequestContext requestContext, String correlationId) {
        String messageProcessingLogId = null;
        if (responseEntity != null) {
            messageProcessingLogId = responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID");
        }
        if (messageProcessingLogId == null) {
            List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(requestContext, correlationId);
            if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
                messageProcessingLogId = messageProcessingLogs.get(0).getMessageGuid();
            }
        }
        return messageProcessingLogId;
    }

    /**
     * Produces the detail block for a failed send: a "METHOD url" line, the status object followed
     * by its numeric value, each header on its own line with multiple values joined by ", ", and
     * the body after a blank line. A null body is appended as the text "null".
     */
    private String buildStringFromResponseEntity(String url, HttpMethod httpMethod, ResponseEntity<String> responseEntity) {
        StringBuilder result = new StringBuilder();
        result.append(httpMethod)
            .append(" ")
            .append(url)
            .append(System.lineSeparator())
            .append("Status: ")
            .append(responseEntity.getStatusCode())
            .append(" ")
            .append(responseEntity.getStatusCodeValue())
            .append(System.lineSeparator())
            .append("Response headers:")
            .append(System.lineSeparator())
            .append(System.lineSeparator());
        responseEntity.getHeaders().keySet().forEach(headerName -> result.append(headerName).append(": ").append(StringUtils.join(responseEntity.getHeaders().get(headerName), ", ")).append(System.lineSeparator()));
        result.append(System.lineSeparator())
            .append("Response body:")
            .append(System.lineSeparator())
            .append(System.lineSeparator())
            .append(responseEntity.getBody());
        return result.toString();
    }

    /**
     * Called only after a ProcessDirect send fails. If the helper IFlow cannot be fetched, or its
     * status is anything but "STARTED", a specific exception explains that the helper must be
     * deployed and replaces the send error. If the helper runs, the method returns and the caller
     * rethrows the original error.
     */
    private void throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(Agent testSystemAgent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);

        IntegrationContent integrationContent;
        try {
            integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(requestContext, "IRTHTTPtoProcessDirect");
        } catch (Exception ex) {
            throw new IrtHttpToProcessDirectIFlowException(
                "IRTHTTPtoProcessDirect is not deployed.\nIf test IFlow has a ProcessDirect inbound channel, a message is sent via IRTHTTPtoProcessDirect" +
                    ".\nDownload a package containing this IFlow from https://help.vendor.example/portal/en/kb/articles/test-process-direct-messages and deploy IRTHTTPtoProcessDirect."
            );
        }

        if (!"STARTED".equals(integrationContent.getStatus())) {
            throw new IrtHttpToProcessDirectIFlowException(
                "IRTHTTPtoProcessDirect is not deployed.\nIf test IFlow has a ProcessDirect inbound channel, a message is sent via IRTHTTPtoProcessDirect" +
                    ".\nDownload a package containing this IFlow from https://help.vendor.example/portal/en/kb/articles/test-process-direct-messages and deploy IRTHTTPtoProcessDirect."
            );
        }
    }

    /**
     * Same check for the HTTP-to-JMS helper IFlow after a failed JMS send.
     */
    private void throwIrtHttpToJmsIFlowExceptionIfNecessary(Agent testSystemAgent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);

        IntegrationContent integrationContent;
        try {
            integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(requestContext, "Garravan_HTTP_to_JMS");
        } catch (Exception ex) {
            throw new IrtHttpToJmsIFlowException(
                "Garravan_HTTP_to_JMS is not deployed.\nIf test IFlow has a JMS inbound channel, a message is sent via Garravan_HTTP_to_JMS"
            );
        }

        if (!"STARTED".equals(integrationContent.getStatus())) {
            throw new IrtHttpToJmsIFlowException(
                "Garravan_HTTP_to_JMS is not deployed.\nIf test IFlow has a JMS inbound channel, a message is sent via Garravan_HTTP_to_JMS"
            );
        }
    }

    /**
     * Builds one expected result, records the inbound message for first-run metadata
     * initialization when that applies, queues the result for insert and links it in the run's
     * audit entry.
     */
    private void createAndAddTestRunResult(
        Message message,                     // inbound or outbound
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds,
        String userName,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry
    ) {
        TestRunResult testRunResult = createTestRunResult(
            message,
            inboundMessageId,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds
        );

        updateInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(testRun, message, inboundMessageId);

        testRunResultsPreparedForInsert.add(testRunResult);
        addTestRunResultAuditEntry(testRun, userName, testRunResult, testRunIdToTestRunResultAuditEntry);
    }

    /**
     * Additional data is filled first because the receiver hash reads from, to and interface from
     * it. Aggregation messages get a fresh random order number with the database prefix, which
     * findAndReplaceValueInPayloadUsingInboundMessageCorrelationIdRegex later injects. Other
     * messages copy the recorded order number. New results start as NOT_RECEIVED and UNFINISHED.
     */
    private TestRunResult createTestRunResult(
        Message message,
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds) {
        TestRunResult testRunResult = new TestRunResult();

        fillTestRunResultAdditionalData(
            testRunResult,
            message,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds
        );
        testRunResult.setOrganizationId(testRun.getOrganizationId());
        testRunResult.setTestRunId(testRun.getId());
        testRunResult.setInboundMessageId(inboundMessageId);
        testRunResult.setGroupId(groupId);
        testRunResult.setExpectedMessageId(message.getId());
        testRunResult.setMplAttachment(message.isMplAttachment());
        testRunResult.setReceiverHash(
            buildReceiverHashForTestRunResult(testRunResult,
                testRunResult.getDeserializedAdditionalData().getFrom(),
                testRunResult.getDeserializedAdditionalData().getTo(),
                testRunResult.getDeserializedAdditionalData().getInterfaceInfo()
            )
        );
        if (message.isTestWithAggregator()) {
            // letters and numbers both true, so the key is drawn from letters and digits only.
            String orderNumberForAggregationCase = RandomStringUtils.random(aggregationTestingDynamicCorrelationIdLength, true, true);
            log.debug("Generated correlation key {} for aggregation case. Test run: {}, test run result: {}", orderNumberForAggregationCase, testRun.getId(), testRunResult.getId());
            testRunResult.setOrderNumber(aggregationTestingDynamicCorrelationIdPrefixForIrtDb + orderNumberForAggregationCase);
        } else {
            testRunResult.setOrderNumber(message.getOrderNumber());
        }
        testRunResult.setStage(message.getStage());
        testRunResult.setProcessingType(message.getProcessingType());
        testRunResult.setRunStatus(RunStatus.NOT_RECEIVED);
        testRunResult.setResultStatus(ResultStatus.UNFINISHED);
        // Set only when exactly one candidate id exists; CollectionUtils.size treats the null set
        // passed for baseline results as 0. The set is copied into a list because a Set has no
        // index.
        if (CollectionUtils.size(externalMsgIds) == 1) {
            testRunResult.setExternalMessageId(new LinkedList<>(externalMsgIds).get(0));
        }
        testRunResult.setHasConfidentialData(message.isHasConfidentialData());
        return testRunResult;
    }

    /**
     * PRO results hash from, interface and to after scenario mapping; others hash the whole
     * additional data, so CPI step fields such as model step id and indexes take part.
     */
    private String buildReceiverHashForTestRunResult(
        TestRunResult testRunResult,
        CommunicationComponentID fromCommunicationComponent,
        CommunicationComponentID toCommunicationComponent,
        DesignObjectID interfaceInfo
    ) {
        if (testRunResult.getDeserializedAdditionalData().getSourceSystemPlatform().equals(Platform.PRO)) {
            return Message.buildHashForPro(fromCommunicationComponent, interfaceInfo, toCommunicationComponent);
        } else {
            return Message.buildHashFromAdditionalData(testRunResult.getDeserializedAdditionalData());
        }
    }

    /**
     * For PRO messages, from, to and interface are built as new objects, and the mapping helpers
     * receive these copies, so any change they make leaves the stored message's own header objects
     * untouched. The mapping translates from the agent object's system to the test object's
     * system; to is mapped as a component only. CPI messages copy step identity fields and take
     * the IFlow name chosen by the caller. Serializing at the end stores the filled fields in the
     * result.
     */
    private void fillTestRunResultAdditionalData(
        TestRunResult testRunResult,
        Message message,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds
    ) {
        CommunicationComponentID fromCommunicationComponent = null;
        CommunicationComponentID toCommunicationComponent = null;
        DesignObjectID interfaceInfo = null;
        Message.AdditionalData messageDeserializedAdditionalData = message.getDeserializedAdditionalData();

        if (messageDeserializedAdditionalData.getSourceSystemPlatform().equals(Platform.PRO)) {
            fromCommunicationComponent = CommunicationComponentID.builder()
                .partyID(messageDeserializedAdditionalData.getFrom().getPartyID())
                .componentID(messageDeserializedAdditionalData.getFrom().getComponentID())
                .build();
            toCommunicationComponent = CommunicationComponentID.builder()
                .partyID(messageDeserializedAdditionalData.getTo().getPartyID())
                .componentID(messageDeserializedAdditionalData.getTo().getComponentID())
                .build();
            interfaceInfo = DesignObjectID.builder()
                .name(messageDeserializedAdditionalData.getInterfaceInfo().getName())
                .namespace(messageDeserializedAdditionalData.getInterfaceInfo().getNamespace())
                .build();

            ScenarioMappingHelper.applyMappingForCommunicationComponentIdAndDesignObjectId(
                fromCommunicationComponent,
                interfaceInfo,
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testIntegrationObject.getAgentSystemId()
            );

            ScenarioMappingHelper.applyMappingForCommunicationComponentId(
                toCommunicationComponent,
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testIntegrationObject.getAgentSystemId()
            );
        }

        Message.AdditionalData testRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
        testRunResultAdditionalData.setSourceSystemPlatform(messageDeserializedAdditionalData.getSourceSystemPlatform());
        switch (testRunResultAdditionalData.getSourceSystemPlatform()) {
            case PRO:
                testRunResultAdditionalData.setFrom(fromCommunicationComponent);
                testRunResultAdditionalData.setInterfaceInfo(interfaceInfo);
                testRunResultAdditionalData.setTo(toCommunicationComponent);
                testRunResultAdditionalData.setSenderMetadataNeedsToBeUpdated(messageDeserializedAdditionalData.isSenderMetadataNeedsToBeUpdated());
                testRunResultAdditionalData.setExternalMessageIds(externalMsgIds);
                break;

            case CPI:
                testRunResultAdditionalData.setModelStepId(messageDeserializedAdditionalData.getModelStepId());
                testRunResultAdditionalData.setStepName(messageDeserializedAdditionalData.getStepName());
                testRunResultAdditionalData.setChildCount(messageDeserializedAdditionalData.getChildCount());
                testRunResultAdditionalData.setBranchId(messageDeserializedAdditionalData.getBranchId());
                testRunResultAdditionalData.setActivity(messageDeserializedAdditionalData.getActivity());
                testRunResultAdditionalData.setSplitIndex(messageDeserializedAdditionalData.getSplitIndex());
                testRunResultAdditionalData.setMulticastIndex(messageDeserializedAdditionalData.getMulticastIndex());
                testRunResultAdditionalData.setGarravanSplitIndex(messageDeserializedAdditionalData.getGarravanSplitIndex());
                testRunResultAdditionalData.setGarravanMulticastIndex(messageDeserializedAdditionalData.getGarravanMulticastIndex());
                testRunResultAdditionalData.setIflowTechnicalName(iflowTechnicalName);
                testRunResultAdditionalData.setRelatesToFirstMpl(messageDeserializedAdditionalData.isRelatesToFirstMpl());
                break;
        }
        testRunResult.serializeAdditionalData();
    }

    /**
     * Applies only when the run tests the very object the messages were recorded on and the
     * message needs first-run metadata initialization. The set is created on demand, and blank
     * ids, such as the null inbound id of a group without exactly one inbound message, are
     * skipped. processTestIntegrationObject serializes the run after all groups are processed, so
     * these ids are stored.
     */
    private void updateInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(
        TestRun testRun,
        Message message,
        String inboundMessageId
    ) {
        if (
            testRun.getDeserializedAdditionalData().getAgentObjectId().equals(testRun.getDeserializedAdditionalData().getTestObjectId())
                && message.getDeserializedAdditionalData().requiresMetadataInitializationDuringTheFirstRun()
        ) {
            if (testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() == null) {
                testRun.getDeserializedAdditionalData().setInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(new HashSet<>());
            }
            if (StringUtils.isNotBlank(inboundMessageId)) {
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().add(inboundMessageId);
            }
        }
    }

    /**
     * One audit entry per test run covers all its results. The first result creates it with a link
     * to the test run; later ones switch the header to plural. Example: three results give one
     * entry headed "Test Run Results were created" with three result links.
     */
    private void addTestRunResultAuditEntry(
        TestRun testRun,
        String userName,
        TestRunResult testRunResult,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry
    ) {
        AuditEntry testRunResultAuditEntry = testRunIdToTestRunResultAuditEntry.get(testRun.getId());
        if (testRunResultAuditEntry == null) {
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(userName, EventName.CREATED, testRunResult.getOrganizationId());
            testRunResultAuditEntry.setMessageHeader("Test Run Result was created");
            AuditService.addTestRunLinkToAuditEntry(testRunResultAuditEntry, testRun);
            testRunIdToTestRunResultAuditEntry.put(testRun.getId(), testRunResultAuditEntry);
        } else {
            testRunResultAuditEntry.setMessageHeader("Test Run Results were created");
        }
        AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
    }

    private void createAndAddMessageRun(
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        String externalMsgId,
        boolean aggregation,
        String userName,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        // The message run is queued for insert and linked in the run's message-run audit entry,
        // which follows the same one-entry-per-run pattern as results.
        MessageRun messageRun = createMessageRun(inboundMessageId, groupId, testRun, externalMsgId, aggregation);
        messageRunsPreparedForInsert.add(messageRun);
        addMessageRunAuditEntry(testRun, userName, messageRun, testRunIdToMessageRunAuditEntry);
    }

    /**
     * New message runs start as NOT_SENT; the send methods later move them to sent, sent with
     * error or message failed. The external id is null for CPI runs until sendCpiMessage stores
     * the processing log id.
     */
    private MessageRun createMessageRun(String inboundMessageId, String groupId, TestRun testRun, String externalMsgId, boolean aggregation) {
        MessageRun messageRun = new MessageRun();
        messageRun.setOrganizationId(testRun.getOrganizationId());
        messageRun.setTestRunId(testRun.getId());
        messageRun.setInboundMessageId(inboundMessageId);
        messageRun.setMessageGroupId(groupId);
        messageRun.setExternalMessageId(externalMsgId);
        messageRun.setAggregation(aggregation);
        messageRun.setRunStatus(RunStatus.NOT_SENT);
        return messageRun;
    }

    private void addMessageRunAuditEntry(
        TestRun testRun,
        String userName,
        MessageRun messageRun,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        AuditEntry messageRunAuditEntry = testRunIdToMessageRunAuditEntry.get(testRun.getId());
        if (messageRunAuditEntry == null) {
            messageRunAuditEntry = AuditService.objectLifecycleAuditEntry(userName, EventName.CREATED, messageRun.getOrganizationId());
            messageRunAuditEntry.setMessageHeader("Message Run was created");
            AuditService.addTestRunLinkToAuditEntry(messageRunAuditEntry, testRun);
            testRunIdToMessageRunAuditEntry.put(testRun.getId(), messageRunAuditEntry);
        } else {
            messageRunAuditEntry.setMessageHeader("Message Runs were created");
        }
        AuditService.addMessageRunLinkToAuditEntry(messageRunAuditEntry, messageRun);
    }

    /**
     * Creates test request for PI "REGRESSION" configuration scenario
     */
    private org.apache.http.HttpEntity createProRegressionHttpTestRequest(
        MessageHeaderID testObjectHeader,
        ProcessingType testCaseProcessingType,
        String messageId,
        String inboundMessageId,
        String queueId,
        boolean stopMessage,
        boolean useExpectedThirdStageMessage,
        String dynamicConfiguration,
        byte[] content,
        String inboundMessageContentType
    ) {
        // Bridge scenarios are sent with the quality of service of their asynchronous side.
        // Example: SYNC_ASYNC_BRIDGE is sent as BEST_EFFORT, ASYNC_SYNC_BRIDGE_EOIO as
        // EXACTLY_ONCE_IN_ORDER; other types pass through. The type's title fills
        // QualityOfService.
        ProcessingType processingType;
        switch (testCaseProcessingType) {
            case SYNC_ASYNC_BRIDGE:
                processingType = ProcessingType.BEST_EFFORT;
                break;
            case ASYNC_SYNC_BRIDGE_EO:
                processingType = ProcessingType.EXACTLY_ONCE;
                break;
            case ASYNC_SYNC_BRIDGE_EOIO:
                processingType = ProcessingType.EXACTLY_ONCE_IN_ORDER;
                break;

            default:
                processingType = testCaseProcessingType;
        }

        // TimeSent is written in GMT with a literal Z suffix.
        FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));

        log.debug("createProRegressionTestRequest with messageId = {}", messageId);
        // Fills the XI envelope. The Receiver element is left out when receiver party and
        // component are both blank; otherwise a blank or "*" value becomes empty text. Blank
        // sender party becomes empty text too. The DynamicConfiguration always has Mode TEST,
        // StopMessage and UseExpectedThirdStageMessage, followed by the caller's raw XML records.
        // The manifest points at the payload through "cid:" plus the inbound message id.
        final String filledTemplate = String.format(
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soapenv:Header>" +
                "<sap:Main xmlns:sap='http://sap.com/xi/XI/Message/30' versionMajor='3' versionMinor='1' soapenv:mustUnderstand='1'>" +
                "<sap:MessageClass>ApplicationMessage</sap:MessageClass>" +
                "<sap:ProcessingMode>asynchronous</sap:ProcessingMode>" +
                "<sap:MessageId>%s</sap:MessageId>" +
                "<sap:TimeSent>%s</sap:TimeSent>" +
                "<sap:Sender>" +
                "<sap:Party agency='http://sap.com/xi/XI' scheme='XIParty'>%s</sap:Party>" +
                "<sap:Service>%s</sap:Service>" +
                "</sap:Sender>" +
                "%s" +
                "<sap:Interface namespace='%s'>%s</sap:Interface>" +
                "</sap:Main>" +
                "<sap:ReliableMessaging xmlns:sap='http://sap.com/xi/XI/Message/30' soapenv:mustUnderstand='1'>" +
                "<sap:QualityOfService>%s</sap:QualityOfService>" +
                "<sap:QueueId>%s</sap:QueueId>" +
                "</sap:ReliableMessaging>" +
                "<sap:DynamicConfiguration xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sap=\"http://sap.com/xi/XI/Message/30\">" +
                "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"Mode\">TEST</sap:Record>" +
                "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"StopMessage\">%s</sap:Record>" +
                "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"UseExpectedThirdStageMessage\">%s</sap:Record>" +
                "%s" +
                "</sap:DynamicConfiguration>" +
                "</soapenv:Header>" +
                "<soapenv:Body>" +
                "<sap:Manifest xmlns:sap=\"http://sap.com/xi/XI/Message/30\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                "<sap:Payload xlink:type=\"simple\" xlink:href=\"cid:%s\">" +
                "<sap:Name>MainDocument</sap:Name>" +
                "<sap:Description/>" +
                "<sap:Type>Application</sap:Type>" +
                "</sap:Payload>" +
                "</sap:Manifest>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>",
            messageId,
            sdf.format(new Date()),
            StringUtils.isBlank(testObjectHeader.getSenderPartyID()) ? "" : testObjectHeader.getSenderPartyID(),
            testObjectHeader.getSenderComponentID(),
            (StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) && StringUtils.isBlank(testObjectHeader.getReceiverComponentID()))
                ? ""
                : String.format(
                    "<sap:Receiver><sap:Party agency='' scheme=''>%s</sap:Party><sap:Service>%s</sap:Service></sap:Receiver>",
                    (StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) || "*".equals(testObjectHeader.getReceiverPartyID()))
                        ? ""
                        : testObjectHeader.getReceiverPartyID(),
                    (StringUtils.isBlank(testObjectHeader.getReceiverComponentID()) || "*".equals(testObjectHeader.getReceiverComponentID()))
                        ? ""
                        : testObjectHeader.getReceiverComponentID()
                ),
            testObjectHeader.getInterfaceNamespace(),
            testObjectHeader.getInterfaceName(),
            processingType.getTitle(),
            queueId,
            stopMessage,
            useExpectedThirdStageMessage,
            dynamicConfiguration,
            inboundMessageId
        );

        // The envelope and the payload become two multipart parts. Both are named
        // "metadataBodyPart", and the payload part carries a Content-ID equal to the inbound
        // message id, so it resolves the manifest's cid reference.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        ByteArrayBody soapEnvelopBody = new ByteArrayBody(filledTemplate.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_XML, "metadata");
        FormBodyPart soapEnvelopBodyPart = FormBodyPartBuilder.create("metadataBodyPart", soapEnvelopBody).build();
        multipartEntityBuilder.addPart(soapEnvelopBodyPart);

        // The content type string is parsed as given, so its charset parameter, if any, travels
        // with the payload part.
        ByteArrayBody payloadBody = new ByteArrayBody(content, ContentType.parse(inboundMessageContentType), "body");
        FormBodyPart payloadBodyPart = FormBodyPartBuilder.create("metadataBodyPart", payloadBody).addField("Content-ID", inboundMessageId).build();
        multipartEntityBuilder.addPart(payloadBodyPart);

        return multipartEntityBuilder.build();
    }

    /**
     * A deployment task, when present, is checked first: "DEPLOYING" raises
     * IFlowIsNotDeployedException and any result other than "SUCCESS" raises RuntimeException. The
     * runtime artifact status is then checked: "ERROR" raises RuntimeException, anything else but
     * "STARTED" raises IFlowIsNotDeployedException. sendCpiMessage records the first kind as
     * "IFlow is not started yet" and rethrows it, and stores the second as SENT_WITH_ERROR.
     */
    private void checkIFlowDeployment(Agent testSystemAgent, String targetIFlowName, String taskId) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);

        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            if ("DEPLOYING".equals(deployStatus)) {
                throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
            }
            if (!"SUCCESS".equals(deployStatus)) {
                throw new RuntimeException(String.format("Deployment of IFlow %s has failed", targetIFlowName));
            }
        }
        IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(requestContext, targetIFlowName);
        String integrationRuntimeArtifactStatus = integrationContent.getStatus();
        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            throw new RuntimeException(String.format("Deployment of IFlow %s has failed", targetIFlowName));
        }
        if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
        }
    }

    /**
     * Messages are read once per test case and split by group id into a pair of inbound (left) and
     * outbound (right) lists. The same grouping is reused for every test integration object of the
     * case, and each object gets its own test run.
     */
    private void runTestCase(
        String testCaseId,
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        String userName,
        TestingReportType testingReportType,
        ScenarioMapping scenarioMapping,
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        List<RecordingRequestModelV1> recordingRequestModels,
        boolean batchMode) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testCaseRunningPreparationResult.getIdToTestCaseMap().get(testCaseId).getOrganizationId());
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = Message.splitMessagesByGroup(messages);
        testCaseRunningPreparationResult.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId).forEach(testIntegrationObjectId ->
            processTestIntegrationObject(
                testCaseRunningPreparationResult,
                userName,
                testingReportType,
                scenarioMapping,
                testRunsPreparedForInsert,
                testRunResultsPreparedForInsert,
                messageRunsPreparedForInsert,
                testCaseIdToTestRunAuditEntry,
                testRunIdToTestRunResultAuditEntry,
                testRunIdToMessageRunAuditEntry,
                recordingRequestModels,
                testCaseId,
                testIntegrationObjectId,
                messagesByGroup,
                batchMode
            )
        );
    }

    /**
     * Order matters. The used configuration must be filled before the platform-specific step,
     * which reads and changes it, and before message groups, whose filters read it. The run is
     * serialized last because group processing still adds external message ids and first-run
     * inbound ids to its additional data. The recording request counts one message per group.
     */
    private void processTestIntegrationObject(
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        String userName,
        TestingReportType testingReportType,
        ScenarioMapping scenarioMapping,
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        List<RecordingRequestModelV1> recordingRequestModels,
        String testCaseId,
        String testIntegrationObjectId,
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup,
        boolean batchMode
    ) {
        TestCase testCase = testCaseRunningPreparationResult.getIdToTestCaseMap().get(testCaseId);
        IntegrationObject agentIntegrationObject = testCaseRunningPreparationResult.getIdToIntegrationObjectMap().get(
            testCase.getAgentObjectId()
        );
        IntegrationObject testIntegrationObject = testCaseRunningPreparationResult.getIdToIntegrationObjectMap().get(
            testIntegrationObjectId
        );

        TestRun testRun = createTestRun(
            testCaseRunningPreparationResult,
            testCase,
            agentIntegrationObject,
            testIntegrationObject,
            userName,
            testingReportType,
            messagesByGroup
        );
        testRunsPreparedForInsert.add(testRun);

        // The best comparison settings are chosen from the test case's message, partner, test case
        // id and test object id; null means none apply.
        ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
            testRun.getMessage(),
            testRun.getPartner(),
            testRun.getTestCaseId(),
            testRun.getDeserializedAdditionalData().getTestObjectId(),
            batchMode
        );

        fillUsedTestConfiguration(testIntegrationObject, testRun, comparisonSettings);

        // The platform comes from the test object's type in createTestRun; a platform outside
        // these cases gets no platform-specific data.
        switch (testRun.getDeserializedAdditionalData().getTestSystemPlatform()) {
            case PRO:
                fillTestRunAdditionalDataForPro(
                    testCase,
                    testIntegrationObject,
                    testRun,
                    testCaseRunningPreparationResult,
                    agentIntegrationObject,
                    scenarioMapping,
                    batchMode
                );
                break;

            case CPI:
                fillTestRunAdditionalDataForCpi(
                    testRun,
                    testIntegrationObject,
                    testCaseRunningPreparationResult,
                    comparisonSettings,
                    batchMode
                );
                break;
        }

        addTestRunAuditEntry(testCaseIdToTestRunAuditEntry, testCaseId, userName, testRun, testCase);

        messagesByGroup.entrySet()
            .forEach(messageGroup -> processMessageGroup(
                messageGroup,
                testRun,
                agentIntegrationObject,
                testIntegrationObject,
                userName,
                scenarioMapping,
                testRunResultsPreparedForInsert,
                messageRunsPreparedForInsert,
                testRunIdToTestRunResultAuditEntry,
                testRunIdToMessageRunAuditEntry,
                batchMode
            ));

        createRecordingsRequests(testRun, testCase, testIntegrationObject, messagesByGroup.size(), recordingRequestModels);

        testRun.serializeAdditionalData();
    }

    /**
     * A group's inbound message is set only when it has exactly one inbound message; otherwise
     * null is passed on and outbound results get a null inbound id. The external id set holds the
     * generated test message ids of all inbound messages. For CPI, the IFlow tracked-object map is
     * loaded once per group, and an exception from getSenderMetadata here ends the whole batch.
     */
    private void processMessageGroup(
        Map.Entry<String, MutablePair<List<Message>, List<Message>>> messageGroup,
        TestRun testRun,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        boolean batchMode
    ) {
        String groupId = messageGroup.getKey();
        List<Message> inboundMessages = messageGroup.getValue().getLeft();
        Set<String> externalMsgIds = new HashSet<>();
        Message inboundMessage = getInboundMessageAndFillExternalMsgIds(inboundMessages, externalMsgIds, testRun, messageGroup);
        List<Message> outboundMessages = messageGroup.getValue().getRight();

        switch (testRun.getDeserializedAdditionalData().getTestSystemPlatform()) {
            case PRO:
                processInboundMessages(
                    inboundMessages,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    null,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    messageRunsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    testRunIdToMessageRunAuditEntry
                );
                outboundMessages.forEach(outboundMessage -> processPiOutboundMessage(
                    outboundMessage,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    externalMsgIds
                ));
                break;

            case CPI:
                Map<String, TrackedObject> iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(testIntegrationObject, batchMode);
                String firstIFlowTechnicalName;
                // For regression runs with a single inbound message, not routed through a sender
                // scenario, the first IFlow is taken from the sender metadata. For chains it is
                // the chain's sender IFlow; otherwise it is the test object's own IFlow.
                if (inboundMessage != null && TestCaseType.REGRESSION.equals(testRun.getTestCaseType()) && !testRun.getDeserializedAdditionalData().getUsedTestConfiguration().isRunOnSenderScenario()) {
                    firstIFlowTechnicalName = getSenderMetadata(testRun, inboundMessage.getDeserializedAdditionalData()).getIFlowTechnicalName();
                } else if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    firstIFlowTechnicalName = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getTechnicalName();
                } else {
                    firstIFlowTechnicalName = testIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
                }
                processInboundMessages(
                    inboundMessages,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    firstIFlowTechnicalName,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    messageRunsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    testRunIdToMessageRunAuditEntry
                );
                outboundMessages.forEach(outboundMessage -> processCpiOutboundMessage(
                    outboundMessage,
                    testRun,
                    inboundMessage,
                    firstIFlowTechnicalName,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    iflowTrackedObjectMap,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    externalMsgIds
                ));
                break;
        }
    }

    /**
     * Baseline runs send nothing, so they need exactly one inbound message per group; a single
     * result is expected for that message itself, and zero or several messages throw. Regression
     * runs get one message run per inbound message. Its external id is generated only when the
     * agent object has PRO object data; for CPI it stays null until the processing log id is
     * known.
     */
    private void processInboundMessages(
        List<Message> inboundMessages,
        TestRun testRun,
        Message inboundMessage,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
            if (CollectionUtils.size(inboundMessages) == 0) {
                throw new ApplicationException(String.format("Inbound message is not found in group %s but it's required for baseline testing", groupId));
            }
            if (CollectionUtils.size(inboundMessages) > 1) {
                throw new ApplicationException(String.format("One and only one inbound message is needed for baseline testing but %d inbound messages are found in group %s",
                    CollectionUtils.size(inboundMessages), groupId));
            }
            createAndAddTestRunResult(
                inboundMessage,
                inboundMessage.getId(),
                groupId,
                testRun,
                scenarioMapping,
                agentIntegrationObject,
                testIntegrationObject,
                iflowTechnicalName,
                null,
                userName,
                testRunResultsPreparedForInsert,
                testRunIdToTestRunResultAuditEntry
            );
        } else {
            inboundMessages.forEach(inbMessage -> createAndAddMessageRun(
                inbMessage.getId(),
                groupId,
                testRun,
                StringUtils.isNotBlank(agentIntegrationObject.getProObjectDataId()) ?
                    TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRun.getId(), inbMessage.getId(), testRun.isHasConfidentialData()) :
                    null,
                inbMessage.isTestWithAggregator(),
                userName,
                messageRunsPreparedForInsert,
                testRunIdToMessageRunAuditEntry
            ));
        }
    }

    /**
     * Outbound results are created unless a rule drops them. Third-stage (SYNC_SERVICE_RESPONSE)
     * messages are dropped in regression, and in baseline unless testing them is enabled; && binds
     * tighter than ||, so the enable flag affects only baseline. Messages after result mapping are
     * dropped when message processing stops at the end. These checks read the test object's own
     * configuration, or the default, not the run's used configuration.
     */
    private void processPiOutboundMessage(
        Message outboundMessage,
        TestRun testRun,
        Message inboundMessage,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Set<String> externalMsgIds
    ) {
        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration() != null ?
            testIntegrationObject.getTestConfiguration() :
            IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
        if (MessageProcessingStage.SYNC_SERVICE_RESPONSE.equals(outboundMessage.getStage()) && (TestCaseType.REGRESSION.equals(testRun.getTestCaseType())
            || TestCaseType.BASELINE.equals(testRun.getTestCaseType()) && !testConfiguration.isTest3rdStageMessageInBaselineTestCases())) {
            return;
        }
        if (MessageProcessingStage.AFTER_RESULT_MAPPING.equals(outboundMessage.getStage()) && testConfiguration.isStopMessageWhenProcessingIsFinished()) {
            return;
        }

        createAndAddTestRunResult(
            outboundMessage,
            inboundMessage != null ? inboundMessage.getId() : null,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            null,
            externalMsgIds,
            userName,
            testRunResultsPreparedForInsert,
            testRunIdToTestRunResultAuditEntry
        );
    }

    /**
     * Chains look up the tracked IFlow by the outbound message's own IFlow name; single objects
     * look up the test object's IFlow. No tracked object, or a step that fails the run's step
     * filter, means no result. A message from the agent object's first IFlow is attributed to the
     * caller's first IFlow name; others take the tracked object's name. Example: agent chain
     * starting with F1, message from F1, first name S gives S; a message from F2 gives the tracked
     * name for F2.
     */
    private void processCpiOutboundMessage(
        Message outboundMessage,
        TestRun testRun,
        Message inboundMessage,
        String firstIFlowTechnicalName,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        Map<String, TrackedObject> iflowTrackedObjectMap,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Set<String> externalMsgIds
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        String modelStepId = outboundMessage.getDeserializedAdditionalData().getModelStepId();
        String activity = outboundMessage.getDeserializedAdditionalData().getActivity();
        boolean iflowChain = agentIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN;

        String firstIntegrationObjectTechnicalName = agentIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
        if (iflowChain) {
            firstIntegrationObjectTechnicalName = agentIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getTechnicalName();
        }

        TrackedObject testTrackedObject;
        if (iflowChain) {
            testTrackedObject = iflowTrackedObjectMap.get(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName());
        } else {
            testTrackedObject = iflowTrackedObjectMap.get(testIntegrationObject.getCpiIntegrationObjectData().getTechnicalName());
        }
        if (testTrackedObject == null) {
            return;
        }
        if (!CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(testRunAdditionalData.getUsedTestConfiguration(), testTrackedObject, modelStepId, activity)) {
            return;
        }

        boolean outboundMessageBelongsToFirstObject = firstIntegrationObjectTechnicalName.equals(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName());
        String iflowTechnicalName = outboundMessageBelongsToFirstObject ? firstIFlowTechnicalName : testTrackedObject.getName();
        createAndAddTestRunResult(
            outboundMessage,
            inboundMessage != null ? inboundMessage.getId() : null,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds,
            userName,
            testRunResultsPreparedForInsert,
            testRunIdToTestRunResultAuditEntry
        );
    }

    /**
     * Generates test message ids from the run id and inbound message ids. With exactly one inbound
     * message it is returned, and its id also goes into the run's external ids when the group has
     * outbound messages. With zero or several, all ids go into the set and null is returned.
     * Example: inbound [m1] plus two outbound adds one id to both sets; inbound [m1, m2] adds two
     * ids to the local set only.
     */
    private Message getInboundMessageAndFillExternalMsgIds(
        List<Message> inboundMessages,
        Set<String> externalMsgIds,
        TestRun testRun,
        Map.Entry<String, MutablePair<List<Message>, List<Message>>> messageGroup
    ) {
        Message inboundMessage = null;
        if (CollectionUtils.size(inboundMessages) == 1) {
            inboundMessage = inboundMessages.get(0);
            String externalMsgId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRun.getId(), inboundMessage.getId(), testRun.isHasConfidentialData());
            externalMsgIds.add(externalMsgId);
            if (CollectionUtils.isNotEmpty(messageGroup.getValue().getRight())) { // there are outbound messages in the group
                testRun.getDeserializedAdditionalData().getExternalMessageIds().add(externalMsgId);
            }
        } else {
            for (Message inbMessage : inboundMessages) {
                externalMsgIds.add(TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRun.getId(), inbMessage.getId(), testRun.isHasConfidentialData()));
            }
        }
        return inboundMessage;
    }

    /**
     * The run type from the preparation result, when set, overrides the test case's type. The
     * agent to connect starts as the test system agent; PRO regression preparation can replace it
     * with a decentral agent later. Both the test and the agent object's agents must be present in
     * the preparation's agent map. The total tested count equals the number of message groups.
     */
    private TestRun createTestRun(
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        TestCase testCase,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        TestingReportType testingReportType,
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup
    ) {
        TestRun testRun = new TestRun();
        testRun.setOrganizationId(testCase.getOrganizationId());
        testRun.setTestCaseId(testCase.getId());
        testRun.setTestObjectId(testIntegrationObject.getId());
        testRun.setTestingTemplateRunId(testCaseRunningPreparationResult.getLinkedTestingTemplateRun() != null ? testCaseRunningPreparationResult.getLinkedTestingTemplateRun().getId() : null);
        testRun.setRunDate(new Date());
        testRun.setRunBy(userName);
        testRun.setStatus(ResultStatus.UNFINISHED);
        testRun.setTestCaseType(testCaseRunningPreparationResult.getTestRunType() == null ? testCase.getTestCaseType() : testCaseRunningPreparationResult.getTestRunType());
        testRun.setHasConfidentialData(testCase.isHasConfidentialData());
        testRun.setReportType(testingReportType);

        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        testRunAdditionalData.setTestSystemPlatform(Platform.identifyPlatformByObjectType(testIntegrationObject.getObjectType()));

        Agent testAgent = testCaseRunningPreparationResult.getIdToAgentMap().get(testIntegrationObject.getAgentId());
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testAgent, testIntegrationObject);

        testRunAdditionalData.setTestSystemAgentId(testIntegrationObject.getAgentId());
        testRun.setAgentSystemId(testCaseRunningPreparationResult.getIdToAgentMap().get(agentIntegrationObject.getAgentId()).getSystemId());
        testRun.setTestSystemId(testAgent.getSystemId());
        testRunAdditionalData.setTestCaseProcessingType(testCase.getProcessingType());
        testRunAdditionalData.setProMessagesRetrievingWay(proMessagesRetrievingWay);
        updateDesignAndRuntimeArtifactVersionInTestRun(testRunAdditionalData, testIntegrationObject, testAgent);

        testRunAdditionalData.setIdOfAgentToConnect(testRunAdditionalData.getTestSystemAgentId());
        testRunAdditionalData.setSystemIdOfAgentToConnect(testRun.getTestSystemId());
        testRunAdditionalData.setUrlOfAgentToConnect(testAgent.getUrl());

        if (testAgent.getPlatform().equals(Platform.PRO)) {
            testRunAdditionalData.setProMessagesRetrievingWay(proMessagesRetrievingWay);
            testRunAdditionalData.setJmsIntegrationEnabled(testAgent.getDeserializedAdditionalData().isJmsIntegrationEnabled());
            testRunAdditionalData.setProMessagesDownloadingWay(testAgent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
        }

        testRun.setMessage(testCase.getMessage());
        testRun.setPartner(testCase.getPartner());
        testRun.setTotalTestedMessagesCount(messagesByGroup.size());
        testRun.setAgentObjectTitle(agentIntegrationObject.getObjectData().getTitle());
        testRun.setTestObjectTitle(testIntegrationObject.getObjectData().getTitle());
        testRun.setTestCaseTitle(testCase.getTitle());
        testRunAdditionalData.setAgentObjectId(agentIntegrationObject.getId());
        testRunAdditionalData.setTestObjectId(testIntegrationObject.getId());

        TestingTemplate testingTemplate = testCaseRunningPreparationResult.getLinkedTestingTemplate();
        if (testingTemplate != null) {
            testRun.setTestingTemplateTitle(testingTemplate.getTitle());
        }

        return testRun;
    }

    /**
     * Only a CPI agent with CPI object data contributes versions, taken from the normal-data
     * running entry. A missing entry or empty version strings leave the run's values as they were.
     */
    private void updateDesignAndRuntimeArtifactVersionInTestRun(TestRun.AdditionalData testRunAdditionalData, IntegrationObject integrationObject, Agent testAgent) {
        if (testAgent.getPlatform().equals(Platform.CPI) && integrationObject.getObjectData() instanceof CpiIntegrationObjectData) {
            CpiIntegrationObjectData.TestRunningData cpiObjectTestRunningData = ((CpiIntegrationObjectData) integrationObject.getObjectData()).getTestRunningDataMap().get(SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA);

            Optional.ofNullable(cpiObjectTestRunningData).ifPresent(testRunningData -> {
                if (StringUtils.isNotEmpty(testRunningData.getRuntimeArtifactVersion())) {
                    testRunAdditionalData.setRuntimeArtifactVersion(testRunningData.getRuntimeArtifactVersion());
                }

                if (StringUtils.isNotEmpty(testRunningData.getDesignArtifactVersion())) {
                    testRunAdditionalData.setDesignArtifactVersion(testRunningData.getDesignArtifactVersion());
                }
            });
        }
    }

    /**
     * The test object's configuration, or the default one, is copied with toBuilder, so later
     * setters on the used configuration, such as the confidential-data switches, do not change the
     * test object or the shared default. Matching comparison settings are copied over it and their
     * id and title are recorded on the run.
     */
    private void fillUsedTestConfiguration(
        IntegrationObject testIntegrationObject,
        TestRun testRun,
        ComparisonSettings comparisonSettings
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration() != null ?
            testIntegrationObject.getTestConfiguration() :
            IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;

        IntegrationObject.TestConfiguration usedTestConfiguration = testConfiguration.toBuilder().build();
        if (comparisonSettings != null) {
            log.debug("comparison settings are found for testObjectId = {}, message = {}, partner = {}, testCaseId = {}",
                testRunAdditionalData.getTestObjectId(), testRun.getMessage(), testRun.getPartner(), testRun.getTestCaseId());
            usedTestConfiguration.copyFromComparisonSettings(comparisonSettings.getComparisonSettingsData());
            testRunAdditionalData.setUsedComparisonSettingsId(comparisonSettings.getComparisonSettingsData().getId());
            testRunAdditionalData.setUsedComparisonSettingsTitle(comparisonSettings.getComparisonSettingsData().getTitle());
        }

        testRunAdditionalData.setUsedTestConfiguration(usedTestConfiguration);
    }

    /**
     * Sender metadata and target IFlow names are set only for regression runs. A sender scenario
     * with an id is used when the run is configured for one; for a chain, the chain's sender IFlow
     * id replaces it. The running data is picked from the source chosen from the comparison
     * settings and test configuration, and its metadata URLs are resolved before the metadata is
     * copied to the run.
     */
    private void fillTestRunAdditionalDataForCpi(
        TestRun testRun,
        IntegrationObject testIntegrationObject,
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        ComparisonSettings comparisonSettings,
        boolean batchMode
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        CpiIntegrationObjectData testIntegrationObjectData = testIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        if (testRun.getTestCaseType().equals(TestCaseType.REGRESSION)) {
            SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning = SourceOfDataForTestCaseRunning.defineSourceOfDataForTestCaseRunning(
                comparisonSettings,
                testIntegrationObject.getTestConfiguration()
            );

            IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();
            String senderScenarioId = null;
            if (testConfiguration != null && testConfiguration.isRunOnSenderScenario() && testConfiguration.getSenderScenarioId() != null) {
                senderScenarioId = testConfiguration.getSenderScenarioId();
            }

            if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                senderScenarioId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId();
            }

            // With a sender scenario, a chain targets the scenario's test IFlow and the chain
            // sender's package, while a single object targets its own technical name with the
            // scenario's package. The sender IFlow and task id come from the scenario. The
            // scenario must be in the preparation map and hold running data for the chosen source.
            if (senderScenarioId != null) {
                IntegrationObject senderScenario = testCaseRunningPreparationResult.getIdToIntegrationObjectMap().get(senderScenarioId);
                CpiIntegrationObjectData.TestRunningData testRunningData = senderScenario.getCpiIntegrationObjectData().getTestRunningDataMap().get(sourceOfDataForTestCaseRunning);
                for (SenderMetadata senderMetadata : testRunningData.getSenderMetadataList()) {
                    updateUrlPathForIFlow(senderMetadata, senderScenario, batchMode);
                }
                testRunAdditionalData.getSenderMetadataList().addAll(testRunningData.getSenderMetadataList());
                if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    testRunAdditionalData.setTargetIFlowName(testRunningData.getTestIFlowTechnicalName());
                    testRunAdditionalData.setTargetIFlowPackageName(testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getPackageName());
                } else {
                    testRunAdditionalData.setTargetIFlowName(testIntegrationObjectData.getTechnicalName());
                    testRunAdditionalData.setTargetIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                }
                testRunAdditionalData.setSenderIFlowName(testRunningData.getTestIFlowTechnicalName());
                testRunAdditionalData.setSenderIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                testRunAdditionalData.setTaskId(testRunningData.getTaskId());
            } else {
                CpiIntegrationObjectData.TestRunningData testRunningData = testIntegrationObjectData.getTestRunningDataMap().get(sourceOfDataForTestCaseRunning);
                for (SenderMetadata senderMetadata : testRunningData.getSenderMetadataList()) {
                    updateUrlPathForIFlow(senderMetadata, testIntegrationObject, batchMode);
                }
                testRunAdditionalData.getSenderMetadataList().addAll(testRunningData.getSenderMetadataList());

                testRunAdditionalData.setTargetIFlowName(testRunningData.getTestIFlowTechnicalName());
                testRunAdditionalData.setTargetIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                testRunAdditionalData.setTaskId(testRunningData.getTaskId());
            }
        }
        // Set for every CPI run, including baseline, from the test object and the run's used
        // configuration.
        testRunAdditionalData.setWarning(cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForTestConfig(testIntegrationObject, testRun.getDeserializedAdditionalData().getUsedTestConfiguration(), batchMode));
    }

    private void fillTestRunAdditionalDataForPro(
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        TestRun testRun,
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        IntegrationObject agentIntegrationObject,
        ScenarioMapping scenarioMapping,
        boolean batchMode
    ) {
        // For confidential test cases the used configuration is adjusted by scenario processing
        // type: exactly-once and exactly-once-in-order runs stop message processing at the end,
        // best-effort runs switch to mock data. Other types keep the configuration.
        ProIntegrationObjectData proIntegrationTestObjectData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
        if (testCase.isHasConfidentialData()) {
            ProcessingType processingType = proIntegrationTestObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
            if (ProcessingType.EXACTLY_ONCE.equals(processingType) || ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType)) {
                usedTestConfiguration.setStopMessageWhenProcessingIsFinished(true);
            } else if (ProcessingType.BEST_EFFORT.equals(processingType)) {
                usedTestConfiguration.setTestWithMockData(true);
            }
        }

        // additional data from integration object
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        switch (testRun.getTestCaseType()) {
            case REGRESSION:
                fillRegressionTestRunAdditionalDataForPro(
                    proIntegrationTestObjectData,
                    testCase,
                    testIntegrationObject,
                    testCaseRunningPreparationResult,
                    agentIntegrationObject,
                    scenarioMapping,
                    testRunAdditionalData,
                    batchMode
                );
                break;

            case BASELINE:
                // Baseline uses the test object's header, except when its sender component is "*"
                // and the agent object is a sender agreement; then the agent object's header is
                // mapped to the test system.
                testRunAdditionalData.setTargetTestObjectHeader(
                    "*".equals(proIntegrationTestObjectData.getHeader().getSenderComponentID()) && IntegrationObjectType.SENDER_AGREEMENT.equals(agentIntegrationObject.getObjectType()) ?
                        ScenarioMappingHelper.mapMessageHeaderID(
                            agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                            scenarioMapping,
                            agentIntegrationObject.getAgentSystemId(),
                            testIntegrationObject.getAgentSystemId()
                        ) :
                        proIntegrationTestObjectData.getHeader()
                );
                break;
        }
    }

    /**
     * A splitter scenario is used only when the run is configured for a sender scenario: the
     * configured id wins, otherwise the agent's default splitter id. Its header becomes the target
     * header; without one the baseline header rule applies. When the sender channel names an
     * adapter engine, messages go through that engine's decentral agent and its common XI channel.
     * A channel registered for this test case and object pair overrides the default.
     */
    private void fillRegressionTestRunAdditionalDataForPro(
        ProIntegrationObjectData proIntegrationTestObjectData,
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        IntegrationObject agentIntegrationObject,
        ScenarioMapping scenarioMapping,
        TestRun.AdditionalData testRunAdditionalData,
        boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration() != null ?
            testIntegrationObject.getTestConfiguration() :
            IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
        Agent testAgent = testCaseRunningPreparationResult.getIdToAgentMap().get(testIntegrationObject.getAgentId());

        String splitterScenarioId = null;
        if (testConfiguration.isRunOnSenderScenario()) {
            if (testConfiguration.getSenderScenarioId() != null) {
                splitterScenarioId = testConfiguration.getSenderScenarioId();
            } else {
                if (testAgent.getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                    splitterScenarioId = testAgent.getDeserializedAdditionalData().getDefaultSplitterScenarioId();
                }
            }
        }
        testRunAdditionalData.setTargetTestObjectHeader(
            splitterScenarioId != null ?
                testCaseRunningPreparationResult.getIdToIntegrationObjectMap().get(splitterScenarioId).getConcreteObjectData(ProIntegrationObjectData.class).getHeader() :
                (
                    "*".equals(proIntegrationTestObjectData.getHeader().getSenderComponentID()) && IntegrationObjectType.SENDER_AGREEMENT.equals(agentIntegrationObject.getObjectType()) ?
                        ScenarioMappingHelper.mapMessageHeaderID(
                            agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                            scenarioMapping,
                            agentIntegrationObject.getAgentSystemId(),
                            testIntegrationObject.getAgentSystemId()
                        ) :
                        proIntegrationTestObjectData.getHeader()
                )
        );

        // proXiSenderChannel
        CommunicationChannelID defaultXiSenderChannelID = IntegrationConstants.ProTestingConstants.DEFAULT_XI_CHANNEL;
        ChannelInfo senderChannel = proIntegrationTestObjectData.getDeserializedAdditionalData().getSenderChannel();
        String adapterEngineName = senderChannel.getAdapterEngineName();
        if (StringUtils.isNotEmpty(adapterEngineName)) {
            Agent decentralAgent = agentService.getDecentralAgent(
                adapterEngineName,
                testAgent.getId(),
                testAgent.getOrganizationId(),
                batchMode
            );
            defaultXiSenderChannelID = getCommonXiChannelIDForAgent(decentralAgent);
            testRunAdditionalData.setIdOfAgentToConnect(decentralAgent.getId());
            testRunAdditionalData.setSystemIdOfAgentToConnect(decentralAgent.getSystemId());
            testRunAdditionalData.setUrlOfAgentToConnect(decentralAgent.getUrl());
        }

        testRunAdditionalData.setTargetXiSenderChannel(
            testCaseRunningPreparationResult.getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap().getOrDefault(
                new ImmutablePair<>(testCase.getId(), testIntegrationObject.getId()),
                defaultXiSenderChannelID
            )
        );
    }

    /**
     * One audit entry per test case covers the runs created for all its test objects; the first
     * creates it with a test case link, later ones switch to the plural header.
     */
    private void addTestRunAuditEntry(
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        String testCaseId,
        String userName,
        TestRun testRun,
        TestCase testCase
    ) {
        AuditEntry testRunAuditEntry = testCaseIdToTestRunAuditEntry.get(testCaseId);
        if (testRunAuditEntry == null) {
            testRunAuditEntry = AuditService.objectLifecycleAuditEntry(userName, EventName.CREATED, testRun.getOrganizationId());
            testRunAuditEntry.setMessageHeader("Test Run was created");
            AuditService.addTestCaseLinkToAuditEntry(testRunAuditEntry, testCase);
            testCaseIdToTestRunAuditEntry.put(testCaseId, testRunAuditEntry);
        } else {
            testRunAuditEntry.setMessageHeader("Test Runs were created");
        }
        AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
    }

    /**
     * Only baseline runs record messages. The test object's recording configuration is converted,
     * or a new empty one is used, then set to capture as many future messages as there are groups,
     * filtered by the test case's message and partner expressions. Order expressions and the
     * third-stage flag come from the run's used configuration. PRO runs also pass the object's
     * update-channels-with-password setting.
     */
    private void createRecordingsRequests(
        TestRun testRun,
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        int messageCount,
        List<RecordingRequestModelV1> recordingRequestModels) {
        if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

            RecordingRequestModelV1 recordingRequestModel = new RecordingRequestModelV1();
            recordingRequestModel.setTestRunId(testRun.getId());
            recordingRequestModel.setAgentObjectId(testIntegrationObject.getId());
            recordingRequestModel.setRecordingConfiguration(RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationToRecordingConfigurationV1(testIntegrationObject.getRecordingConfiguration()));
            if (recordingRequestModel.getRecordingConfiguration() == null) {
                recordingRequestModel.setRecordingConfiguration(new RecordingConfigurationV1());
            }
            recordingRequestModel.getRecordingConfiguration().setMessageCount(messageCount);
            recordingRequestModel.getRecordingConfiguration().setMessageExpression(testCase.getMessage());
            recordingRequestModel.getRecordingConfiguration().setPartnerExpression(testCase.getPartner());
            recordingRequestModel.setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);

            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
                recordingRequestModel.setUpdateChannelsWithPassword(testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getUpdateChannelsWithPassword());
            }

            recordingRequestModel.getRecordingConfiguration().setOrderExpressions(testRunAdditionalData.getUsedTestConfiguration().getOrderExpressions());
            recordingRequestModel.getRecordingConfiguration().setRecord3rdStageMessage(testRunAdditionalData.getUsedTestConfiguration().isTest3rdStageMessageInBaselineTestCases());

            recordingRequestModels.add(recordingRequestModel);
        }
    }

    /**
     * Writes in dependency order: test runs, then results, then message runs, then links between
     * them. Message data is stored per result before the result itself. A message run is linked to
     * every result with the same group and test run, found through the "groupId|testRunId" key.
     * Example: group G1 in run R1 with 2 message runs and 3 results gives 6 links; a group without
     * results gets none.
     */
    private void insertPreparedObjects(
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        boolean batchMode
    ) {
        testRunsPreparedForInsert.forEach(batchTestRunMapper::insert);
        batchTestRunMapper.flush();
        testRunResultsPreparedForInsert.forEach(testRunResultPreparedForInsert -> {
            messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResultPreparedForInsert);
            batchTestRunResultMapper.insert(testRunResultPreparedForInsert);
        });
        batchTestRunResultMapper.flush();
        messageRunsPreparedForInsert.forEach(messageRun -> messageRunDao.insert(messageRun, batchMode));

        Map<String, List<TestRunResult>> groupIdAndTestRunIdToTestRunResultMap = Utils.buildIdToObjectsMapFromList(
            testRunResultsPreparedForInsert,
            testRunResult -> buildGroupIdAndTestRunIdKey(testRunResult.getGroupId(), testRunResult.getTestRunId())
        );
        Map<String, List<MessageRun>> groupIdToMessageRunsMap = Utils.buildIdToObjectsMapFromList(messageRunsPreparedForInsert, MessageRun::getMessageGroupId);
        groupIdToMessageRunsMap
            .forEach((groupId, messagesRuns) ->
                messagesRuns.forEach(
                    messageRun -> groupIdAndTestRunIdToTestRunResultMap.getOrDefault(
                        buildGroupIdAndTestRunIdKey(groupId, messageRun.getTestRunId()),
                        new ArrayList<>()
                    ).forEach(
                        testRunResult -> messageRunDao.addLinkBetweenMessageRunAndTestRunResult(
                            messageRun.getId(),
                            testRunResult.getId(),
                            batchMode
                        )
                    )
                )
            );
    }

    /**
     * Example: group "G1" and run "R1" give "G1|R1".
     */
    private String buildGroupIdAndTestRunIdKey(String groupId, String testRunId) {
        return String.format("%s|%s", groupId, testRunId);
    }

    /**
     * All audit entries are saved in one call inside the caller's transaction: test run entries,
     * then result entries, then message run entries.
     */
    private void saveAuditEntries(
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        auditEntriesToInsert.addAll(testCaseIdToTestRunAuditEntry.values());
        auditEntriesToInsert.addAll(testRunIdToTestRunResultAuditEntry.values());
        auditEntriesToInsert.addAll(testRunIdToMessageRunAuditEntry.values());
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
    }

    /**
     * Nothing is created for an empty list. Otherwise one request carries all models, the
     * change-list activation flag and the ids of objects with passwords from the preparation, and
     * asks not to update modules.
     */
    private void insertAndStartRecordings(TestCaseRunningPreparationResult testCaseRunningPreparationResult, List<RecordingRequestModelV1> recordingRequestModels) {
        if (CollectionUtils.isNotEmpty(recordingRequestModels)) {
            RecordingRequestCreationRequestV1 recordingRequestCreationRequest = new RecordingRequestCreationRequestV1();
            recordingRequestCreationRequest.setRecordingRequestModels(recordingRequestModels);
            recordingRequestCreationRequest.setActivateChangeList(testCaseRunningPreparationResult.isActivateChangeList());
            recordingRequestCreationRequest.setIntegrationObjectIdsWithPassword(testCaseRunningPreparationResult.getIntegrationObjectIdsWithPassword());
            recordingRequestCreationRequest.setDoNotUpdateModules(true);
            recordingRequestService.createRecordingRequests(recordingRequestCreationRequest, testCaseRunningPreparationResult.getOrganizationId());
        }
    }

    /**
     * A linked testing template run decides. Otherwise the organization property
     * "useBundledCsvReportGenerationStrategy" gives the bundled CSV report only when its value is
     * exactly "true"; "TRUE", other values or a missing property give the Excel report.
     */
    private TestingReportType getTestingReportType(TestCaseRunningPreparationResult testCaseRunningPreparationResult) {
        if (testCaseRunningPreparationResult.getLinkedTestingTemplateRun() != null) {
            return testCaseRunningPreparationResult.getLinkedTestingTemplateRun().getReportType();
        } else {
            Property useBundledCsvReportGenerationStrategy = batchPropertyMapper.getByOrganizationIdAndName(testCaseRunningPreparationResult.getOrganizationId(), "useBundledCsvReportGenerationStrategy");
            return useBundledCsvReportGenerationStrategy != null && useBundledCsvReportGenerationStrategy.getValue().equals("true") ? TestingReportType.BUNDLED_CSV_REPORT : TestingReportType.EXCEL_REPORT;
        }
    }

    /**
     * Sends one inbound message to its CPI sender IFlow. The message run is marked sent before the
     * request; afterwards it is reloaded and given the processing log id and correlation id.
     * Failures are stored on it: an IFlow still deploying is recorded as not started and rethrown,
     * a CPI processing error becomes MESSAGE_FAILED when a log id is known and SENT_WITH_ERROR
     * otherwise, and any other exception becomes SENT_WITH_ERROR. The correlation id is stored in
     * every outcome and is null if the failure came before it was built.
     */
    private void sendCpiMessage(Message inboundMessage, TestRun testRun, RequestContext requestContext, boolean batchMode) {
        ISet<Object> cpiCorrelationIds = null;
        String correlationIdHeader = null;

        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        try {
            SenderMetadata senderMetadata = getSenderMetadata(testRun, inboundMessageAdditionalData);
            BlobStoreEntry inboundMessagePayload = blobStoreEntryMapper.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId());
            Agent testSystemAgent = agentMapper.getById(testRunAdditionalData.getTestSystemAgentId());
            if (testSystemAgent == null) {
                String errorMessage = String.format("Test system agent with id %s not found.", testRunAdditionalData.getTestSystemAgentId());
                log.error(errorMessage);
                messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, false);
                return;
            }

            // The deployment check uses the IFlow from the chosen sender metadata and the run's
            // deployment task id, if any.
            String targetIFlowName = senderMetadata.getIFlowTechnicalName();
            String taskId = testRunAdditionalData.getTaskId();
            checkIFlowDeployment(testSystemAgent, targetIFlowName, taskId);

            byte[] messagePayload = inboundMessagePayload.getDecompressedPayload();
            String messageProcessingLogId;
            // Requests go to the agent's message processing host with the agent's protocol and
            // port, not its main URL.
            String iflmapUrl = Agent.buildUrl(
                testSystemAgent.getProtocol(),
                testSystemAgent.getDeserializedAdditionalData().getMessageProcessingHost(),
                testSystemAgent.getPort()
            );
            // The correlation id has the form prefix|inboundMessageId|testRunId, with prefix
            // "IRT_conf" for confidential runs. Example: message m1 of run r7 gives "IRT|m1|r7".
            // It is added to the cluster-wide set before the request is sent and travels in the
            // SAP_MplCorrelationId header.
            cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");
            if (testRun.isHasConfidentialData()) {
                correlationIdHeader = String.format("%s|%s|%s", "IRT_conf", inboundMessageId, testRunId);
            } else {
                correlationIdHeader = String.format(
                    "%s|%s|%s",
                    "IRT",
                    inboundMessageId,
                    testRunId
                );
            }
            cpiCorrelationIds.add(correlationIdHeader);
            HttpHeaders httpHeaders = prepareHttpHeaders(correlationIdHeader, inboundMessageAdditionalData);
            log.debug("Http headers which will be sent in the request: {}", StringUtils.join(httpHeaders.keySet(), ", "));
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
            boolean csrfProtected = senderMetadata.isCsrfProtected();
            switch (senderMetadata.getComponentType()) {
                case "HTTPS":
                    messagePayload = unwrapFromSoapEnvelopIfNecessary(messagePayload, inboundMessage.getMessageType());

                    inboundMessage.parseTraceMessageProperties();
                    Map<String, RunStepProperty> runStepPropertyMap = Utils.buildIdToObjectMap(inboundMessage.getTraceMessageProperties(), AbstractMessageProperty::getName);

                    HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
                    String url = String.format("%s/http%s", iflmapUrl, senderMetadata.getUrl());
                    url = enrichUrlWithPathAndQueryIfNecessary(url, runStepPropertyMap);
                    HttpMethod httpMethod = defineHttpMethod(runStepPropertyMap);

                    messageProcessingLogId = sendRequestToHttpChannel(testSystemAgent, requestContext, request, url, httpMethod, csrfProtected);
                    break;

                case "SOAP":
                    // SOAP and IDoc payloads are wrapped in an envelope unless they already are
                    // one, and are posted to the "/cxf" path.
                    messagePayload = wrapToSoapEnvelopIfNecessary(messagePayload, inboundMessagePayload.getEncoding());
                    request = new HttpEntity<>(messagePayload, httpHeaders);
                    url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());
                    messageProcessingLogId = sendRequestToSoapChannel(testSystemAgent, requestContext, request, url, HttpMethod.POST, csrfProtected);
                    break;

                case "IDOC":
                    messagePayload = wrapToSoapEnvelopIfNecessary(messagePayload, inboundMessagePayload.getEncoding());
                    if (!httpHeaders.containsKey(SAP_IDOC_TRANSFER_ID)) {
                        httpHeaders.add(SAP_IDOC_TRANSFER_ID, String.valueOf(System.currentTimeMillis()));
                    }
                    request = new HttpEntity<>(messagePayload, httpHeaders);
                    url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());

                    messageProcessingLogId = sendRequestToIDocChannel(testSystemAgent, requestContext, request, url, HttpMethod.POST, csrfProtected);
                    break;

                // ProcessDirect and JMS payloads are sent unchanged through helper IFlows, with
                // the target address in a header. A failed send first checks whether the helper is
                // deployed, so a missing helper is reported instead of the raw error.
                case "ProcessDirect":
                    url = String.format("%s/http%s", iflmapUrl, httpToDirectChannelUrl);
                    httpHeaders.add("directuri", senderMetadata.getUrl());
                    request = new HttpEntity<>(messagePayload, httpHeaders);
                    try {
                        messageProcessingLogId = sendRequestToHttpChannel(testSystemAgent, requestContext, request, url, HttpMethod.POST, csrfProtected);
                    } catch (CpiMessageProcessingException ex) {
                        throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(testSystemAgent);
                        throw ex;
                    }
                    break;

                case "JMS":
                    url = String.format("%s/http%s", iflmapUrl, httpToJmsChannelUrl);
                    httpHeaders.add("jms", senderMetadata.getUrl());
                    request = new HttpEntity<>(messagePayload, httpHeaders);
                    try {
                        messageProcessingLogId = sendRequestToHttpChannel(testSystemAgent, requestContext, request, url, HttpMethod.POST, csrfProtected);
                    } catch (CpiMessageProcessingException ex) {
                        throwIrtHttpToJmsIFlowExceptionIfNecessary(testSystemAgent);
                        throw ex;
                    }
                    break;

                // An unknown component type throws before any request; the general catch stores it
                // as SENT_WITH_ERROR.
                default:
                    throw new ApplicationException("Unexpected component type: " + senderMetadata.getComponentType());
            }

            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setExternalMessageId(messageProcessingLogId);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        } catch (IFlowIsNotDeployedException ex) {
            log.error("IFlow hasn't been deployed yet");
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, "IFlow is not started yet", false);
            throw ex;
        } catch (CpiMessageProcessingException ex) {
            String errorMessage = String.format(
                "Error occurred while sending message %s for test run %s: %s",
                inboundMessageId,
                testRunId,
                ExceptionUtils.getStackTrace(ex)
            );
            // The message run is reloaded because it was already updated to sent before the
            // request.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setErrorMessage(errorMessage);
            if (!StringUtils.isEmpty(ex.getMessageProcessingLogId())) {
                log.warn(errorMessage, ex);
                messageRun.setExternalMessageId(ex.getMessageProcessingLogId());
                messageRun.setRunStatus(RunStatus.MESSAGE_FAILED);
            } else {
                log.error(errorMessage, ex);
                messageRun.setRunStatus(RunStatus.SENT_WITH_ERROR);
            }
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Error occurred while sending message %s for test run %s: %s",
                inboundMessageId,
                testRunId,
                ExceptionUtils.getStackTrace(ex)
            );
            log.error(errorMessage, ex);
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setErrorMessage(errorMessage);
            messageRun.setRunStatus(RunStatus.SENT_WITH_ERROR);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        }
    }

    private String enrichUrlWithPathAndQueryIfNecessary(String url, Map<String, RunStepProperty> runStepPropertyMap) {
        RunStepProperty camelHttpPath = runStepPropertyMap.get("CamelHttpPath");
        if (url.endsWith("*") && camelHttpPath != null && StringUtils.isNotEmpty(camelHttpPath.getValue())) {
            url = url.replaceAll("\\*$", camelHttpPath.getValue());
        }

        RunStepProperty camelHttpQuery = runStepPropertyMap.get("CamelHttpQuery");
        if (camelHttpQuery != null && StringUtils.isNotEmpty(camelHttpQuery.getValue())) {
            url = String.format("%s?%s", url, camelHttpQuery.getValue());
        }
        return url;
    }

    /**
     * The recorded CamelHttpMethod is upper-cased and matched against HttpMethod names; missing,
     * empty or unknown values give POST. Example: "put" gives PUT, "FETCH" gives POST.
     */
    private HttpMethod defineHttpMethod(Map<String, RunStepProperty> runStepPropertyMap) {
        RunStepProperty camelHttpMethod = runStepPropertyMap.get("CamelHttpMethod");
        HttpMethod httpMethod = HttpMethod.POST;
        if (camelHttpMethod != null && StringUtils.isNotEmpty(camelHttpMethod.getValue())) {
            httpMethod = Enums.getIfPresent(HttpMethod.class, camelHttpMethod.getValue().toUpperCase()).or(HttpMethod.POST);
        }
        return httpMethod;
    }

    /**
     * A payload whose root element has local name Envelope, in any namespace, is returned as is.
     * Otherwise the XML declaration and the whitespace after it are removed, because a declaration
     * cannot stand inside Body, and the text is wrapped in a SOAP 1.1 envelope in the same
     * encoding. Payloads that do not parse, or an unknown encoding, are logged and sent unchanged.
     */
    private byte[] wrapToSoapEnvelopIfNecessary(byte[] messagePayload, String encoding) {
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element envelopElement = XmlJdom2Utils.getSingleElementByXPath(document, "/*[local-name()='Envelope']").orElse(null);
            if (envelopElement != null) {
                return messagePayload;
            }
            String stringifiedMessagePayload = new String(messagePayload, encoding);
            stringifiedMessagePayload = stringifiedMessagePayload.replaceAll("^<\\?xml[^>]*\\?>\\s*", "");
            final String soapEnvelopPayload = "<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>\n" +
                "    <SOAP:Header/>\n" +
                "    <SOAP:Body>\n" +
                stringifiedMessagePayload + "\n" +
                "    </SOAP:Body>\n" +
                "</SOAP:Envelope>";
            messagePayload = soapEnvelopPayload.getBytes(encoding);
        } catch (IOException | JDOMException ex) {
            log.error("Can't wrap (or check) a message to soap envelope", ex);
        }
        return messagePayload;
    }

    /**
     * Only XML messages are examined. When the root is an Envelope whose Body has an element
     * child, that element is sent instead. The root's namespace and its extra namespace
     * declarations are copied onto the element so that prefixes declared on the envelope still
     * resolve after it is cut out. Missing envelope or body, or a parse error, sends the payload
     * unchanged.
     */
    private byte[] unwrapFromSoapEnvelopIfNecessary(byte[] messagePayload, FileType messageType) {
        if (!FileType.XML.equals(messageType)) {
            return messagePayload;
        }
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element element = XmlJdom2Utils.getSingleElementByXPath(document, "/*[local-name()='Envelope']/*[local-name()='Body']/*").orElse(null);
            if (element == null) {
                return messagePayload;
            }
            Element rootElement = document.getRootElement();
            element.addNamespaceDeclaration(rootElement.getNamespace());
            for (Namespace namespace : rootElement.getAdditionalNamespaces()) {
                element.addNamespaceDeclaration(namespace);
            }
            messagePayload = XmlJdom2Utils.xmlElementToByteArray(element);
        } catch (IOException | JDOMException ex) {
            log.error("Can't unwrap (or check) a message from soap envelope", ex);
        }
        return messagePayload;
    }

    /**
     * Only recorded properties of type TRACE_MESSAGE_HEADER become HTTP headers. Names matching an
     * ignored prefix, an ignored property name or a standard CPI HTTP header, compared without
     * case, are dropped. The correlation id header is set before the copied headers.
     */
    private HttpHeaders prepareHttpHeaders(String correlationIdHeader, Message.AdditionalData inboundMessageAdditionalData) {
        List<RunStepProperty> traceMessageHeaders = Message.AdditionalData.deserializeTraceMessageProperties(inboundMessageAdditionalData.getSerializedTraceMessageProperties())
            .stream()
            .filter(runStepProperty -> PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType()))
            .collect(Collectors.toList());
        Map<String, String> traceMessageHeadersMap = Utils.buildMapFromList(
            traceMessageHeaders,
            AbstractMessageProperty::getName,
            AbstractMessageProperty::getValue
        );
        log.debug("Message headers: {}", traceMessageHeadersMap);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("SAP_MplCorrelationId", correlationIdHeader);
        for (Map.Entry<String, String> messageProperty : traceMessageHeadersMap.entrySet()) {
            boolean ignoredByPrefix = false;
            for (String ignoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                if (StringUtils.startsWithIgnoreCase(messageProperty.getKey(), ignoredPropertyPrefix)) {
                    ignoredByPrefix = true;
                    break;
                }
            }
            if (ignoredByPrefix) {
                continue;
            }
            if (StringUtils.equalsAnyIgnoreCase(messageProperty.getKey(), IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)
                || StringUtils.equalsAnyIgnoreCase(messageProperty.getKey(), IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS)
            ) {
                continue;
            }
            httpHeaders.set(messageProperty.getKey(), messageProperty.getValue());
        }
        return httpHeaders;
    }

    /**
     * Sends one inbound message to the PRO test system through the XI SOAP adapter servlet,
     * addressed by the run's target XI sender channel. Example: protocol "HTTPS", blank party,
     * component "BC_A" and channel "CC_B" give the query "channel=:BC_A:CC_B" on a lower-case
     * "https" URL. The test message id is derived from run, message and confidentiality. Any
     * exception is logged and stored as sent with error, together with a monitoring link built
     * from the test system URL and that id.
     */
    private void sendProMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, ConnectionProperties testSystemProperties, boolean batchMode) {
        String xiMessageId = null;
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        try {
            BlobStoreEntry inboundMessagePayload = blobStoreEntryMapper.getByIdAndOrganizationId(
                inboundMessage.getPayloadId(),
                testRun.getOrganizationId()
            );

            List<DynamicProperty> originDynamicConfiguration = prepareDynamicProperties(testRunAdditionalData, inboundMessageAdditionalData);
            CommunicationChannelID xiChannelId = testRunAdditionalData.getTargetXiSenderChannel();
            String externalMessageId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRunId, inboundMessage.getId(), testRun.isHasConfidentialData());
            xiMessageId = externalMessageId;
            String url = String.format(
                "%s://%s:%s/XISOAPAdapter/MessageServlet?channel=%s:%s:%s",
                testSystemProperties.getProtocol().toLowerCase(),
                testSystemProperties.getHost(),
                testSystemProperties.getPort(),
                StringUtils.isBlank(xiChannelId.getPartyID()) ? "" : xiChannelId.getPartyID(),
                xiChannelId.getComponentID(),
                xiChannelId.getChannelID()
            );
            // A retrieving way outside these cases leaves the message run untouched.
            switch (testRunAdditionalData.getProMessagesRetrievingWay()) {
                case AGENT_COMPONENT:
                    sendProMessageViaAgentComponent(
                        inboundMessage,
                        testRun,
                        inboundMessagePayload,
                        externalMessageId,
                        url,
                        originDynamicConfiguration,
                        agentToConnect,
                        testSystemProperties,
                        batchMode
                    );
                    break;

                case SAP_LOG_MODULE:
                case PI_MESSAGE_LOG:
                    sendProMessageViaSapLogModuleOrPiMessageLog(
                        inboundMessage,
                        testRun,
                        inboundMessagePayload,
                        externalMessageId,
                        url,
                        originDynamicConfiguration,
                        agentToConnect,
                        batchMode
                    );
                    break;

            }
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Error occurred while sending message %s for test run %s: %s",
                String.format(
                    "%s/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid=%s",
                    testSystemProperties.getURL(),
                    xiMessageId
                ),
                testRunId,
                ex.getMessage()
            );
            log.error(errorMessage, ex);
            messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, false);
        }
    }

    /**
     * Properties are compared as "namespace/name". Unless the used configuration keeps
     * adapter-specific properties, those matching ignored prefixes or ignored names, without case,
     * are removed. The custom ignore list, read from ";"-separated expressions, applies in both
     * modes and needs an exact name match without case. Example: "urn:x/FileName;urn:y/Dir"
     * removes FileName in namespace urn:x. The parsed list is changed in place and returned.
     */
    private List<DynamicProperty> prepareDynamicProperties(TestRun.AdditionalData testRunAdditionalData, Message.AdditionalData inboundMessageAdditionalData) {
        List<DynamicProperty> originDynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(inboundMessageAdditionalData.getSerializedDynamicConfiguration());
        String serializedMessagePropertiesIgnoreExpressions = testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions();
        List<String> customDcIgnoreList = StringUtils.isNotBlank(serializedMessagePropertiesIgnoreExpressions) ?
            Arrays.asList(StringUtils.split(serializedMessagePropertiesIgnoreExpressions, ";")) :
            new ArrayList<>();

        ListIterator<DynamicProperty> originDcIterator = originDynamicConfiguration.listIterator();
        while (originDcIterator.hasNext()) {
            DynamicProperty originDynamicProperty = originDcIterator.next();
            String originDcProperty = originDynamicProperty.getNamespace() + "/" + originDynamicProperty.getName();
            if (!testRunAdditionalData.getUsedTestConfiguration().isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()) {
                boolean ignoredByPrefix = false;
                for (String ignoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                    if (StringUtils.startsWithIgnoreCase(originDcProperty, ignoredPropertyPrefix)) {
                        ignoredByPrefix = true;
                        break;
                    }
                }
                if (ignoredByPrefix) {
                    originDcIterator.remove();
                    continue;
                }
                if (StringUtils.equalsAnyIgnoreCase(originDcProperty, IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)) {
                    originDcIterator.remove();
                    continue;
                }
            }
            String[] customDcIgnoreListArr = new String[customDcIgnoreList.size()];
            if (StringUtils.equalsAnyIgnoreCase(originDcProperty, customDcIgnoreList.toArray(customDcIgnoreListArr))) {
                originDcIterator.remove();
            }
        }
        return originDynamicConfiguration;
    }

    /**
     * The agent component receives the whole test request as a serialized, compressed object in
     * the payload part, so the envelope's dynamic configuration is empty. An UNDEFINED test case
     * processing type falls back to the inbound message's type for the envelope. Aggregation
     * messages are rejected before anything is marked sent. isTestWithMockData fills the
     * UseExpectedThirdStageMessage record, and the current epoch milliseconds serve as queue id.
     */
    private void sendProMessageViaAgentComponent(
        Message inboundMessage,
        TestRun testRun,
        BlobStoreEntry inboundMessagePayload,
        String externalMessageId,
        String url,
        List<DynamicProperty> originDynamicConfiguration,
        Agent agentToConnect,
        ConnectionProperties testSystemProperties,
        boolean batchMode
    ) throws IOException {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        MessageHeaderID testObjectHeader = testRunAdditionalData.getTargetTestObjectHeader();
        ProcessingType testCaseProcessingType = testRunAdditionalData.getTestCaseProcessingType();
        if (ProcessingType.UNDEFINED.equals(testCaseProcessingType)) {
            testCaseProcessingType = inboundMessage.getProcessingType();
        }

        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        if (inboundMessage.isTestWithAggregator()) {
            throw new ApplicationException(
                String.format(
                    "Inbound message %s should be tested with aggregator which is not possible to do with 'AGENT_COMPONENT'",
                    inboundMessage.getEntityTitle()
                )
            );
        }

        byte[] messagePayload;
        // The request is expected to carry a compressed payload, so an uncompressed one is
        // compressed here and a compressed one is passed on.
        if (!inboundMessagePayload.isCompressed()) {
            messagePayload = ZipUtils.compress(inboundMessagePayload.getPayload());
        } else {
            messagePayload = inboundMessagePayload.getPayload();
        }

        TestRunningRequest testRunningRequest = createProTestRunningRequest(
            inboundMessage,
            testRun,
            inboundMessagePayload,
            messagePayload,
            externalMessageId,
            originDynamicConfiguration,
            testSystemProperties
        );
        org.apache.http.HttpEntity sendXiMessageRequestEntity = createProRegressionHttpTestRequest(
            testObjectHeader,
            testCaseProcessingType,
            testRunningRequest.getMessageId(),
            testRunningRequest.getInboundMessageId(),
            String.valueOf(System.currentTimeMillis()),
            testRunAdditionalData.getUsedTestConfiguration().isStopMessageWhenProcessingIsFinished(),
            testRunAdditionalData.getUsedTestConfiguration().isTestWithMockData(),
            "",
            ZipUtils.compress(SerializationUtils.serialize(testRunningRequest)),
            testRunningRequest.getContentType()
        );

        HttpResponse sendXiMessageResponse = null;
        // Marked sent before the POST, so a failure after this point leaves the sent mark in place
        // unless an error is recorded.
        messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
        try {
            HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);
            HttpPost sendXiMessageRequest = new HttpPost(url);
            sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
            sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agentToConnect));

            sendXiMessageResponse = httpClient.execute(sendXiMessageRequest);

            if (sendXiMessageResponse.getStatusLine().getStatusCode() != 200) {
                String errorMessage = IOUtils.toString(sendXiMessageResponse.getEntity().getContent(), StandardCharsets.UTF_8);

                // A non-200 response whose body contains the stop-propagation text is not recorded
                // as an error, because stopping is what the test configuration requested.
                if (!errorMessage.contains("Message propagation was stopped by Integration object test configuration")) {
                    messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
                }
            }
        } finally {
            // The finally block runs after success and after failure, so the rollback request is
            // posted for every attempt; its agentId header is the test system agent, not the agent
            // used for authentication.
            HttpClientUtils.closeQuietly(sendXiMessageResponse);
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", testRun.getTestSystemAgentId());
            headers.put("testIntegrationObjectId", testRun.getTestObjectId());
            headers.put("testRunId", testRun.getId());
            headers.put("inboundMessageId", inboundMessageId);
            headers.put("organizationId", testRun.getOrganizationId());
            producerTemplate.sendBodyAndHeaders("seda:testing/rollbackBeReceiverChannelsIfNecessary", null, headers);
        }
    }

    /**
     * The payload is decompressed in place and sent as the second multipart part. For aggregation
     * messages, web-page-scraping downloads are rejected and the correlation key is injected into
     * the payload. InboundMessageId and TestRunId records lead the dynamic configuration. A
     * non-200 response is recorded as sent with error, with no stop-text exception here, and no
     * rollback request follows.
     */
    private void sendProMessageViaSapLogModuleOrPiMessageLog(
        Message inboundMessage,
        TestRun testRun,
        BlobStoreEntry inboundMessagePayload,
        String externalMessageId,
        String url,
        List<DynamicProperty> originDynamicConfiguration,
        Agent agentToConnect,
        boolean batchMode
    ) throws IOException {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        MessageHeaderID testObjectHeader = testRunAdditionalData.getTargetTestObjectHeader();
        ProcessingType testCaseProcessingType = testRunAdditionalData.getTestCaseProcessingType();
        if (ProcessingType.UNDEFINED.equals(testCaseProcessingType)) {
            testCaseProcessingType = inboundMessage.getProcessingType();
        }

        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();

        inboundMessagePayload.decompress();

        if (inboundMessage.isTestWithAggregator()) {
            if (ProMessagesDownloadingWay.WEB_PAGE_SCRAPING.equals(testRunAdditionalData.getProMessagesDownloadingWay())) {
                throw new ApplicationException(
                    String.format(
                        "Inbound message %s should be tested with aggregator which is not possible to do with 'WEB_PAGE_SCRAPING' downloading way",
                        inboundMessage.getEntityTitle()
                    )
                );
            }
            findAndReplaceValueInPayloadUsingInboundMessageCorrelationIdRegex(testRun, inboundMessage, testRunId, inboundMessagePayload);
        }

        StringBuilder dynamicPropertiesBuilder = new StringBuilder();
        Set<DynamicProperty> addedDynamicProperties = new HashSet<>();
        // Configured extra properties are written first and the recorded ones follow unless an
        // equal property was already added. Values are XML-escaped because they are pasted into
        // the envelope as text.
        testRunAdditionalData.getUsedTestConfiguration().getAdditionalMessagePropertiesToSendWithTestMessage().forEach(dynamicProperty -> {
            dynamicPropertiesBuilder.append(String.format(
                "<sap:Record namespace=\"%s\" name=\"%s\">%s</sap:Record>\n",
                dynamicProperty.getNamespace(),
                dynamicProperty.getName(),
                StringEscapeUtils.escapeXml10(dynamicProperty.getValue())
            ));
            addedDynamicProperties.add(dynamicProperty);
        });
        originDynamicConfiguration.stream()
            .filter(dynamicProperty -> !addedDynamicProperties.contains(dynamicProperty))
            .forEach(dynamicProperty -> dynamicPropertiesBuilder.append(String.format(
                "<sap:Record namespace=\"%s\" name=\"%s\">%s</sap:Record>\n",
                dynamicProperty.getNamespace(),
                dynamicProperty.getName(),
                StringEscapeUtils.escapeXml10(dynamicProperty.getValue())
            )));

        // A recorded content type wins. Otherwise XML becomes "text/xml;charset=" plus the payload
        // encoding, binary becomes "application/octet-stream", and anything else
        // "text/plain;charset=" plus the encoding. Example: XML in UTF-8 gives
        // "text/xml;charset=UTF-8".
        String contentType = inboundMessageAdditionalData.getContentType();
        if (StringUtils.isBlank(contentType)) {
            if (inboundMessage.getMessageType().equals(FileType.XML)) {
                contentType = "text/xml;charset=" + inboundMessagePayload.getEncoding();
            } else if (inboundMessage.getMessageType().equals(FileType.BINARY)) {
                contentType = "application/octet-stream";
            } else {
                contentType = "text/plain;charset=" + inboundMessagePayload.getEncoding();
            }
        }

        org.apache.http.HttpEntity sendXiMessageRequestEntity = createProRegressionHttpTestRequest(
            testObjectHeader,
            testCaseProcessingType,
            externalMessageId,
            inboundMessageId,
            String.valueOf(System.currentTimeMillis()),
            testRunAdditionalData.getUsedTestConfiguration().isStopMessageWhenProcessingIsFinished(),
            testRunAdditionalData.getUsedTestConfiguration().isTestWithMockData(),
            String.format(
                "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"InboundMessageId\">%s</sap:Record>" +
                    "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"TestRunId\">%s</sap:Record>\n" +
                    "%s",
                inboundMessageId,
                testRunId,
                dynamicPropertiesBuilder.toString()
            ),
            inboundMessagePayload.getPayload(),
            contentType
        );
        HttpResponse sendXiMessageResponse = null;
        messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
        try {
            HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);
            HttpPost sendXiMessageRequest = new HttpPost(url);
            sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
            sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agentToConnect));

            sendXiMessageResponse = httpClient.execute(sendXiMessageRequest);

            if (sendXiMessageResponse.getStatusLine().getStatusCode() != 200) {
                String errorMessage = IOUtils.toString(sendXiMessageResponse.getEntity().getContent(), StandardCharsets.UTF_8);

                messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
            }
        } finally {
            HttpClientUtils.closeQuietly(sendXiMessageResponse);
        }
    }

    /**
     * Carries everything the agent component needs to replay the message: web app id, test run and
     * inbound ids, the test message id, the compressed payload, content type and dynamic
     * configuration. The processing type is the run's own type name, without the UNDEFINED
     * fallback used for the envelope. The content type follows the same fallback rules as the
     * log-module path.
     */
    private TestRunningRequest createProTestRunningRequest(
        Message inboundMessage,
        TestRun testRun,
        BlobStoreEntry inboundMessagePayload,
        byte[] messagePayload,
        String externalMessageId,
        List<DynamicProperty> originDynamicConfiguration,
        ConnectionProperties testSystemProperties
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        TestRunningRequest testRunningRequest = new TestRunningRequest();
        testRunningRequest.setWebAppId(webApplicationIdSupplier.getWebApplicationId(testRun.getOrganizationId(), false));
        testRunningRequest.setTestRunId(testRunId);
        testRunningRequest.setInboundMessageId(inboundMessageId);
        testRunningRequest.setMessageId(externalMessageId);

        testRunningRequest.setTestCaseProcessingType(testRunAdditionalData.getTestCaseProcessingType().name());
        testRunningRequest.setMessagePayload(messagePayload);
        if (StringUtils.isBlank(inboundMessageAdditionalData.getContentType())) {
            if (inboundMessage.getMessageType().equals(FileType.XML)) {
                testRunningRequest.setContentType("text/xml;charset=" + inboundMessagePayload.getEncoding());
            } else if (inboundMessage.getMessageType().equals(FileType.BINARY)) {
                testRunningRequest.setContentType("application/octet-stream");
            } else {
                testRunningRequest.setContentType("text/plain;charset=" + inboundMessagePayload.getEncoding());
            }
        } else {
            testRunningRequest.setContentType(inboundMessageAdditionalData.getContentType());
        }

        // Keys join name and namespace with the literal "#endKN#". Configured extra properties are
        // put first and recorded ones after, so a recorded property not equal to a configured one
        // but with the same key overwrites its value.
        Map<String, String> dynamicConfigurationMapForAgentComponent = new HashMap<>();
        Set<DynamicProperty> addedDynamicProperties = new HashSet<>();
        testRunAdditionalData.getUsedTestConfiguration().getAdditionalMessagePropertiesToSendWithTestMessage().forEach(dynamicProperty -> {
            dynamicConfigurationMapForAgentComponent.put(
                dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                dynamicProperty.getValue()
            );
            addedDynamicProperties.add(dynamicProperty);
        });
        originDynamicConfiguration.stream()
            .filter(dynamicProperty -> !addedDynamicProperties.contains(dynamicProperty))
            .forEach(dynamicProperty -> dynamicConfigurationMapForAgentComponent.put(
                dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                dynamicProperty.getValue()
            ));
        testRunningRequest.setDynamicConfiguration(dynamicConfigurationMapForAgentComponent);

        fillThirdStageMessagePayload(testRunningRequest, inboundMessage, testRun, testSystemProperties);
        return testRunningRequest;
    }

    /**
     * 3rd stage message should be passed to test run request when processing type is BEST EFFORT
     * and option {testWithMockData = true} in {usedTestConfiguration}.
     * It takes the stored 3rd stage payload of the message group and attaches it
     * unless the PI system already holds a message with the same checksum.
     */
    private void fillThirdStageMessagePayload(TestRunningRequest testRunningRequest, Message inboundMessage, TestRun testRun, ConnectionProperties testSystemProperties) {
        // Uses the first SYNC_SERVICE_RESPONSE message of the inbound message's group; none found
        // only logs a warning and the request goes without mock payload. The stored-message lookup
        // on the test system uses the inbound message id, and its checksum is compared with the
        // payload hash kept in the outbound payload's additional data; the request gets both the
        // hash and the raw stored payload.
        if (
            testRun.getDeserializedAdditionalData().getTestCaseProcessingType().equals(ProcessingType.BEST_EFFORT) && testRun.getDeserializedAdditionalData().getUsedTestConfiguration().isTestWithMockData()
        ) {
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testRun.getOrganizationId());
            messageSearchCriteria.setGroupIds(Collections.singletonList(inboundMessage.getGroupId()));
            messageSearchCriteria.setStage(MessageProcessingStage.SYNC_SERVICE_RESPONSE);
            List<Message> outboundMessages = messageDao.searchByCriteria(messageSearchCriteria, false);
            if (CollectionUtils.isEmpty(outboundMessages)) {
                log.warn("Outbound message with 3rd  stage and group id {} was not found.", inboundMessage.getGroupId());
            } else {
                Message outboundMessage = outboundMessages.get(0);
                BlobStoreEntry outboundMessagePayload = blobStoreEntryMapper.getById(outboundMessage.getPayloadId());
                BlobStoreEntry.AdditionalData additionalData = outboundMessagePayload.getDeserializedAdditionalData();
                GetUploadedMessageOut getUploadedMessageOut = storedMessageClient.getUploadedMessage(
                    testSystemProperties,
                    webApplicationIdSupplier.getWebApplicationId(testRun.getOrganizationId(), false),
                    inboundMessage.getId(),
                    true,
                    false
                );
                StoredMessage outboundStoredMessage = getUploadedMessageOut.getStoredMessage();
                if (outboundStoredMessage == null || (!outboundStoredMessage.getChecksum().equals(additionalData.getPayloadHash()))) {
                    testRunningRequest.setChecksum(additionalData.getPayloadHash());
                    testRunningRequest.setThirdStageMessagePayload(outboundMessagePayload.getPayload());
                }
            }
        }
    }

}
