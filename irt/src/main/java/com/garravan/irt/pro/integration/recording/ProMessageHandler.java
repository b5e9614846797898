/*
 * Receives messages from the integration side, either as a header map with a byte payload or as a
 * stored message object, and turns them into recorded messages or test run results in the
 * database. validateMessageHeaders rejects incomplete or already stored messages, using an
 * external id hashed from message id and stage. Each transform maps the input onto a
 * ProReceivedMessage, and handleMessage routes it by type. Recorded and baseline messages become a
 * Message with a payload blob entry; testing results are matched to an existing test run result or
 * stored as an unexpected one, and matched ones are sent on to a comparison route. A testing
 * result may also ask for its source message to be cancelled or failed through the adapter message
 * monitor client, and handleIntegrationTestMessage separately marks a JMS connection test as
 * succeeded in a shared Hazelcast map.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.ScenarioMappingService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.apache.camel.Header;
import org.apache.camel.Headers;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Extends the shared MessageHandler; its messageDao, testRunResultDao, messageRunDao,
 * messageDataService and auditService fields are used here alongside the mappers and clients
 * below. As a Spring component it is one shared instance, so per-message data lives only in the
 * ProReceivedMessage passed between the methods.
 */
@Component
public class ProMessageHandler extends MessageHandler<ProReceivedMessage> {

    private static final Logger log = LoggerFactory.getLogger(ProMessageHandler.class);

    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final RecordingRequestMapper recordingRequestMapper;
    private final TestRunMapper testRunMapper;
    private final AgentMapper agentMapper;
    /**
     * Client for the adapter message monitor web service, used only to look up, cancel or fail a
     * message when a testing result asks for cancellation.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final ScenarioMappingService scenarioMappingService;
    private final EncodingDeterminationService encodingDeterminationService;
    /**
     * Bound to irt.testing.use-only-alphanumeric-order-numbers, false when the property is unset,
     * and passed unchanged to OrderNumberHelper when a testing result's order number is
     * calculated.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Used only to reach the distributed map of JMS connection test results that
     * handleIntegrationTestMessage updates.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Sends the id of each matched, non-unexpected test run result to the comparison route.
     */
    private final ProducerTemplate producerTemplate;

    public ProMessageHandler(MessageDao messageDao,
                             MessageDataService messageDataService,
                             AuditService auditService,
                             BlobStoreEntryMapper blobStoreEntryMapper,
                             RecordingRequestMapper recordingRequestMapper,
                             TestRunMapper testRunMapper,
                             AgentMapper agentMapper,
                             TestRunResultDao testRunResultDao,
                             MessageRunDao messageRunDao,
                             AdapterMessageMonitorClient adapterMessageMonitorClient,
                             ScenarioMappingService scenarioMappingService,
                             EncodingDeterminationService encodingDeterminationService,
                             @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                             HazelcastInstance hazelcastInstance,
                             ProducerTemplate producerTemplate) {
        // The DAOs and services handed to the parent are the ones later reached here through the
        // inherited fields, such as messageDao and auditService.
        super(messageDao, testRunResultDao, messageRunDao, messageDataService, auditService);
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.recordingRequestMapper = recordingRequestMapper;
        this.testRunMapper = testRunMapper;
        this.agentMapper = agentMapper;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.scenarioMappingService = scenarioMappingService;
        this.encodingDeterminationService = encodingDeterminationService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Lets the shared parent logic write to this class's logger.
     */
    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Rejects a message before it is transformed. validate checks the required headers, then the
     * external id hash is looked up so that a message already stored as a message or test run
     * result is refused. The payload is returned unchanged, so in a route the method passes the
     * body through and stops a bad message by throwing.
     */
    public byte[] validateMessageHeaders(@Headers Map<String, Object> headers, byte[] message) {
        log.debug("#validateMessageHeaders(@Headers Map<String, Object> headers, byte[] message): {}", headers);
        try {
            // Spring's Assert throws IllegalArgumentException for the first blank header; catching
            // RuntimeException turns that into an ApplicationException whose text names the blank
            // header.
            validate(headers);
        } catch (RuntimeException ex) {
            throw new ApplicationException("Received message is not valid: " + ex.getMessage());
        }
        // This is the same hash that transform stores as the external id, so the lookup finds
        // records created from earlier deliveries of this message id at this stage.
        String messageExternalIdHash = buildMessageExternalIdHash(headers);

        // Any hit, whether a message id or a test run result id, counts as a duplicate; a null or
        // empty result lets the message through.
        if (CollectionUtils.isNotEmpty(messageDao.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash))) {
            throw new ApplicationException(String.format("Message with external id %s was already stored in the DB", messageExternalIdHash));
        }
        return message;
    }

    /**
     * Maps one header map and payload onto a ProReceivedMessage. String headers are copied as they
     * are and enum headers are parsed. Sender, receiver and interface parts are trimmed, and blank
     * ones become null. The type starts from the mode header and is refined in the switch below,
     * which also reads the type-specific headers.
     */
    public ProReceivedMessage transform(@Headers Map<String, Object> headers, byte[] message) {
        log.debug("#transform(Map<String, Object> headers, byte[] message): {}", headers);
        ProReceivedMessage receivedMessage = new ProReceivedMessage();

        // Only mode TEST gives a testing result; RECORD and any other value are treated as a
        // recorded message. The mode header must be present because equals is called on it, and
        // validate checks this.
        receivedMessage.setType(MapUtils.getString(headers, "mode").equals("TEST") ? ReceivedMessage.Type.TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE);
        receivedMessage.setMessageId(MapUtils.getString(headers, "messageId"));
        receivedMessage.setRefToMessageId(MapUtils.getString(headers, "refToMessageId"));
        receivedMessage.setCorrelationId(MapUtils.getString(headers, "correlationId"));
        receivedMessage.setGroupId(MapUtils.getString(headers, "groupId"));
        receivedMessage.setOutboundGroupId(MapUtils.getString(headers, "outboundGroupId"));
        receivedMessage.setRemotePayloadId(MapUtils.getString(headers, "storedMessageId"));
        receivedMessage.setWebAppId(MapUtils.getString(headers, "webAppId"));
        // Only the first character of the direction header is used.
        receivedMessage.setDirection(Direction.fromChar(MapUtils.getString(headers, "direction").charAt(0)));
        // objectType must be an exact enum constant name, while processingType and stage go
        // through their own lookups by short name and by stage number.
        receivedMessage.setObjectType(IntegrationObjectType.valueOf(MapUtils.getString(headers, "objectType")));
        receivedMessage.setProcessingType(ProcessingType.fromShortName(MapUtils.getString(headers, "processingType")));
        receivedMessage.setStage(MessageProcessingStage.fromStageNumber(MapUtils.getString(headers, "stage")));
        receivedMessage.setOrderNum(MapUtils.getString(headers, "orderNum"));
        // The JMSTimestamp header is read as milliseconds since the epoch; a missing or
        // non-numeric value throws here.
        receivedMessage.setRemoteProcessingDate(new Date(Long.valueOf(MapUtils.getString(headers, "JMSTimestamp"))));
        receivedMessage.setContentType(MapUtils.getString(headers, "contentType"));
        // This is the same hash of messageId and stage that validateMessageHeaders checked for
        // duplicates.
        receivedMessage.setExternalId(buildMessageExternalIdHash(headers));
        // Blank party or component values become null rather than empty strings, so absent and
        // blank sender data look the same later on.
        receivedMessage.setFrom(CommunicationComponentID.builder()
            .partyID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "fromParty")))
            .componentID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "fromService")))
            .build());
        receivedMessage.setInterfaceInfo(DesignObjectID.builder()
            .name(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "interfaceName")))
            .namespace(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "interfaceNamespace")))
            .build());
        receivedMessage.setTo(CommunicationComponentID.builder()
            .partyID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "toParty")))
            .componentID(IrtUtils.trimStringAndReturnNullIfBlank(MapUtils.getString(headers, "toService")))
            .build());
        receivedMessage.setDynamicConfiguration(MapUtils.getString(headers, "dynamicConfiguration"));
        // The payload setter is skipped for a null or zero-length body.
        if (message != null && ArrayUtils.isNotEmpty(message)) {
            receivedMessage.setPayload(message);
        }


        switch (receivedMessage.getType()) {
            case RECORDED_MESSAGE: {
                // A recorded message belongs to a recording request. If that request is tied to a
                // test run, the message is a baseline captured during testing and is re-typed.
                // handleMessage then still stores it as a recorded message, but marked temporary.
                String recordingRequestId = MapUtils.getString(headers, "recordingRequestId");
                receivedMessage.setRecordingRequestId(recordingRequestId);
                RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
                if (recordingRequest != null && recordingRequest.getTestRunId() != null) {
                    receivedMessage.setTestRunId(recordingRequest.getTestRunId());
                    receivedMessage.setType(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT);
                }
                break;
            }
            // For a testing result, testCaseProcessingType must be an exact enum name, unlike
            // processingType above, which is looked up by short name.
            case TESTING_RESULT:
                receivedMessage.setTestCaseProcessingType(ProcessingType.valueOf(MapUtils.getString(headers, "testCaseProcessingType")));
                receivedMessage.setTestRunId(MapUtils.getString(headers, "testRunId"));
                receivedMessage.setInboundMessageId(MapUtils.getString(headers, "inboundMessageId"));
                // MapUtils returns 0 for a missing run duration and false for missing flags, so
                // absent headers mean no duration, no stop and no cancellation.
                receivedMessage.setRunDuration(MapUtils.getLongValue(headers, "runDuration"));
                receivedMessage.setStopMessageAfterTesting(MapUtils.getBooleanValue(headers, "stopMessageAfterTesting"));
                receivedMessage.setCancelMessage(MapUtils.getBooleanValue(headers, "cancelMessage"));
                break;
            default:
                break;
        }

        return receivedMessage;
    }

    /**
     * Performs the same mapping as the header-based transform, but reads from a stored message's
     * metadata. The remote processing date is the stored message's creation date instead of a JMS
     * timestamp. Numeric and boolean fields are parsed from strings with Long and Boolean rather
     * than read through MapUtils.
     */
    public ProReceivedMessage transform(StoredMessage storedMessage) {
        log.debug("#transform(StoredMessage storedMessage): {}", storedMessage);
        ProReceivedMessage receivedMessage = new ProReceivedMessage();

        // Every field below is read from this one metadata map.
        Map<String, String> storedMessageMetadata = storedMessage.getMetadata().getValues();
        String messageExternalId = storedMessageMetadata.get("messageId");
        String stage = storedMessageMetadata.get("stage");

        // As in the header transform, only mode TEST makes a testing result, and a missing mode
        // throws.
        receivedMessage.setType(MapUtils.getString(storedMessageMetadata, "mode").equals("TEST") ? ReceivedMessage.Type.TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE);
        receivedMessage.setMessageId(messageExternalId);
        receivedMessage.setRefToMessageId(storedMessageMetadata.get("refToMessageId"));
        receivedMessage.setCorrelationId(storedMessageMetadata.get("correlationId"));
        receivedMessage.setGroupId(storedMessageMetadata.get("groupId"));
        receivedMessage.setOutboundGroupId(storedMessageMetadata.get("outboundGroupId"));
        receivedMessage.setRemotePayloadId(MapUtils.getString(storedMessageMetadata, "storedMessageId"));
        receivedMessage.setWebAppId(MapUtils.getString(storedMessageMetadata, "webAppId"));
        // The direction value must be non-empty because its first character is read; objectType
        // must again be an exact enum name.
        receivedMessage.setDirection(Direction.fromChar(storedMessageMetadata.get("direction").charAt(0)));
        receivedMessage.setObjectType(IntegrationObjectType.valueOf(storedMessageMetadata.get("objectType")));
        receivedMessage.setProcessingType(ProcessingType.fromShortName(storedMessageMetadata.get("processingType")));
        receivedMessage.setStage(MessageProcessingStage.fromStageNumber(stage));
        receivedMessage.setOrderNum(storedMessageMetadata.get("orderNum"));
        // Taken from the stored message's creation date, not from a JMS timestamp.
        receivedMessage.setRemoteProcessingDate(storedMessage.getCreationDate());
        receivedMessage.setContentType(MapUtils.getString(storedMessage.getMetadata().getValues(), "contentType"));
        // Built from the same messageId and stage values as the header path, so both paths give
        // one id for one message at one stage. For example, messageId abc at stage 1 and at stage
        // 2 give two different ids.
        receivedMessage.setExternalId(buildMessageExternalIdHash(messageExternalId, stage));
        receivedMessage.setFrom(CommunicationComponentID.builder()
            .partyID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("fromParty")))
            .componentID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("fromService")))
            .build());
        receivedMessage.setInterfaceInfo(DesignObjectID.builder()
            .name(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("interfaceName")))
            .namespace(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("interfaceNamespace")))
            .build());
        receivedMessage.setTo(CommunicationComponentID.builder()
            .partyID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("toParty")))
            .componentID(IrtUtils.trimStringAndReturnNullIfBlank(storedMessageMetadata.get("toService")))
            .build());
        receivedMessage.setDynamicConfiguration(storedMessageMetadata.get("dynamicConfiguration"));

        // Unlike the header path, a non-null but zero-length payload is still set.
        if (storedMessage.getPayload() != null) {
            receivedMessage.setPayload(storedMessage.getPayload());
        }

        switch (receivedMessage.getType()) {
            case RECORDED_MESSAGE: {
                String recordingRequestId = storedMessageMetadata.get("recordingRequestId");
                receivedMessage.setRecordingRequestId(recordingRequestId);
                RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
                // Same re-typing as the header path: a recording request tied to a test run makes
                // this a baseline testing result.
                if (recordingRequest != null && recordingRequest.getTestRunId() != null) {
                    receivedMessage.setTestRunId(recordingRequest.getTestRunId());
                    receivedMessage.setType(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT);
                }
                break;
            }
            case TESTING_RESULT:
                // testCaseProcessingType must be an exact enum constant name.
                receivedMessage.setTestCaseProcessingType(ProcessingType.valueOf(storedMessageMetadata.get("testCaseProcessingType")));
                receivedMessage.setTestRunId(storedMessageMetadata.get("testRunId"));
                receivedMessage.setInboundMessageId(storedMessageMetadata.get("inboundMessageId"));
                // Long.parseLong needs runDuration to be present and numeric; null or text throws
                // NumberFormatException, whereas the header path defaults to 0.
                receivedMessage.setRunDuration(Long.parseLong(storedMessageMetadata.get("runDuration")));
                // Boolean.parseBoolean gives true only for the text true, ignoring case; null or
                // anything else gives false.
                receivedMessage.setStopMessageAfterTesting(Boolean.parseBoolean(storedMessageMetadata.get("stopMessageAfterTesting")));
                receivedMessage.setCancelMessage(Boolean.parseBoolean(storedMessageMetadata.get("cancelMessage")));
                break;
            default:
                break;
        }

        return receivedMessage;
    }

    /**
     * Camel entry point: organizationId comes from the message header of that name, and the
     * handled message is always persisted.
     */
    @Override
    @Transactional
    public HandleMessageResult handleMessage(ProReceivedMessage receivedMessage, @Header("organizationId") String organizationId) {
        log.debug("#handleMessage(ProReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);
        return handleMessage(receivedMessage, organizationId, true);
    }

    /**
     * Dispatches by the type set in transform. Recorded and baseline messages are stored as
     * messages, optionally without the DB write; testing results update or create a test run
     * result. Every exception is caught and returned as a failed result carrying a text, so the
     * caller gets a result object instead of an exception.
     */
    @Transactional
    public HandleMessageResult handleMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb) {
        log.debug("#handleMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb): {}, {}, {}", receivedMessage, organizationId, persistInDb);
        try {
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE:
                case BASELINE_TESTCASE_TESTING_RESULT:
                    ProcessRecordedMessageResult processRecordedMessageResult = processRecordedMessage(receivedMessage, organizationId, persistInDb);
                    // A null result means the recording request was not found; the message is
                    // acknowledged as handled without creating anything.
                    if (processRecordedMessageResult == null) {
                        return HandleMessageResult.successfulWithoutMessageCreation();
                    }
                    return HandleMessageResult.successful(processRecordedMessageResult.getMessage(), processRecordedMessageResult.isPersistedInDb());
                case TESTING_RESULT:
                    // processTestingResult returns null when it skips a message, for instance an
                    // unknown test run or a repeated result, and that null is passed into the
                    // successful result.
                    return HandleMessageResult.successful(processTestingResult(receivedMessage, organizationId));
                default:
                    // A type without a case here is caught below and reported as a failed result.
                    throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
        } catch (LicenseException ex) {
            // License errors are logged with their message only, without a stack trace, unlike the
            // other errors below.
            String errorMessage = String.format("License error occurred while message handling. Couldn't handle the message %s: %s", receivedMessage, ExceptionUtils.getMessage(ex));
            log.error(errorMessage);
            return HandleMessageResult.failed(errorMessage);
        } catch (Exception ex) {
            // Any other failure is logged with its stack trace and reported with the exception
            // message.
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    /**
     * Writes a recorded message built by processRecordedMessage. The payload blob goes in first,
     * then the message through the inherited updateDataInDB, and finally the message id is put on
     * the received message so the caller knows which entity was created.
     */
    @Transactional
    public void persistRecordedMessage(Message message, ReceivedMessage receivedMessage) {
        // The message already holds this entry's id from processRecordedMessage, so the blob row
        // is inserted before the message that refers to it.
        blobStoreEntryMapper.insert(message.getPayloadEntry());
        updateDataInDB(message);
        receivedMessage.setIrtInsertedEntityId(message.getId());
    }

    /**
     * Completes a JMS connection test. The testMessage header carries the group id of a pending
     * test in the shared Hazelcast map jmsConnectionTestResults. Returns false and logs when no
     * such test is waiting, and true once the entry is marked successful and finished. The payload
     * is not read.
     */
    public boolean handleIntegrationTestMessage(@Headers Map<String, Object> headers, byte[] message) {
        Map<String, TestConfigurationResultV1.Test> jmsReceivingMessageTests = hazelcastInstance.getMap("jmsConnectionTestResults");
        String groupId = MapUtils.getString(headers, "testMessage");
        if (!jmsReceivingMessageTests.containsKey(groupId)) {
            log.error("Error occurred while handling integration test message. Jms receiving message test with group id: " + groupId
                + " wasn't found");
            return false;
        }
        TestConfigurationResultV1.Test jmsReceivingMessageTest = jmsReceivingMessageTests.get(groupId);
        jmsReceivingMessageTest.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        jmsReceivingMessageTest.setFinished(true);
        // A value read from a Hazelcast map is a copy, so the changed test must be written back
        // with put for the map to hold the new status.
        jmsReceivingMessageTests.put(groupId, jmsReceivingMessageTest);
        return true;
    }

    /**
     * Checks that each header transform relies on is non-blank; Assert.isTrue throws
     * IllegalArgumentException with the given text at the first failure. fromParty, toParty,
     * toService, refToMessageId, correlationId and the remaining headers are not checked.
     */
    private void validate(Map<String, Object> headers) {
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "mode")), "Mode parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "messageId")), "Message Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "groupId")), "Group Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "webAppId")), "Web App Id parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "direction")), "Direction parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "objectType")), "Object Type parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "stage")), "Stage parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "orderNum")), "Order Num parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "processingType")), "Processing Type parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "fromService")), "From Service parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "interfaceName")), "Interface Name parameter is blank.");
        Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "interfaceNamespace")), "Interface Namespace parameter is blank.");

        // Mode-specific headers: RECORD needs a recording request id, and TEST needs a test run id
        // and an inbound message id. Any other non-blank mode passes with only the common checks.
        if (MapUtils.getString(headers, "mode").equals("RECORD")) {
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "recordingRequestId")), "Recording Request Id parameter is blank.");
        } else if (MapUtils.getString(headers, "mode").equals("TEST")) {
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "testRunId")), "Test Run Id parameter is blank.");
            Assert.isTrue(StringUtils.isNotBlank(MapUtils.getString(headers, "inboundMessageId")), "Inbound Message Id parameter is blank.");
        }
    }

    /**
     * Builds a Message and its payload blob entry from a recorded or baseline message. Returns
     * null when the recording request is unknown, so that handleMessage can report success without
     * a message. With persistInDb false the message is built but nothing is written, and the
     * caller receives it unstored.
     */
    private ProcessRecordedMessageResult processRecordedMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb) throws IOException, LicenseException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        message.setGroupId(receivedMessage.getGroupId());
        message.setOutboundGroupId(receivedMessage.getOutboundGroupId());
        message.setOrderNumber(receivedMessage.getOrderNum());
        message.setObjectType(receivedMessage.getObjectType());
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(receivedMessage.getProcessingType());
        message.setRemotePayloadId(receivedMessage.getRemotePayloadId());
        message.setExternalId(receivedMessage.getExternalId());
        // creationDate is the local receipt time; the remote processing date keeps the sending
        // side's time.
        message.setCreationDate(new Date());
        message.setRemoteProcessingDate(receivedMessage.getRemoteProcessingDate());
        message.setCreatedBy("SYSTEM");
        message.setTestWithAggregator(false);
        // Baseline messages captured during a test run are flagged temporary; ordinary recordings
        // are not.
        if (ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT.equals(receivedMessage.getType())) {
            message.setTempMessage(true);
        } else {
            message.setTempMessage(false);
        }

        // Looked up again here rather than carried over from transform. The recording
        // configuration inside it drives the message and partner extraction below.
        RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
        if (recordingRequest == null) {
            log.error(String.format("Couldn't find recording request with id='%s', message won't be handled. Message: %s.",
                message.getRecordingRequestId(), message));
            return null;
        }

        // The confidentiality flag comes from the recording request and is copied onto the payload
        // entry as well.
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());

        // A payload flagged as compressed is unzipped first, so the hash, file type and extracted
        // values are computed on the raw content.
        byte[] messagePayload = receivedMessage.isNeedToDecompressPayload() ? ZipUtils.decompress(receivedMessage.getPayload()) : receivedMessage.getPayload();

        // build payload entry to be stored in irt database
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(messagePayload);
        payloadEntry.setCreationDate(new Date());

        // A null payload gets a null hash; file type detection is still called with it.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(messagePayload != null ? IrtUtils.getHashFromPayload(messagePayload) : null);
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(messagePayload));

        // Compression happens only after the hash and file type were taken from the uncompressed
        // bytes, and the additional data is serialized only after all its fields are set.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        // The id is read from the entry before insertion; persistRecordedMessage later inserts
        // this same entry.
        message.setPayloadId(payloadEntry.getId());
        message.setPayloadEntry(payloadEntry);

        // The message type is the file type just detected on the payload.
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());

        Message.AdditionalData messageAdditionalData = new Message.AdditionalData();
        messageAdditionalData.setContentType(receivedMessage.getContentType());
        // The recording configuration states in which direction the business message value and the
        // partner value are found. Each one is extracted only when this message's direction
        // matches, so a message in direction X gets a partner value only if the partner expression
        // direction is also X.
        if (receivedMessage.getDirection().equals(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().messageExpressionDirection())) {
            messageAdditionalData.setMessage(DocumentHelper.extractMessageValueFromPayload(
                message.getMessageType(),
                recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().messageExpressionValue(),
                messagePayload
            ));
        }
        if (receivedMessage.getDirection().equals(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().partnerExpressionDirection())) {
            messageAdditionalData.setPartner(DocumentHelper.extractMessageValueFromPayload(
                message.getMessageType(),
                recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().partnerExpressionValue(),
                messagePayload
            ));
        }
        // The sender's own message id is kept here, while Message.externalId holds the hash of id
        // and stage.
        messageAdditionalData.setExternalId(receivedMessage.getMessageId());
        messageAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
        messageAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());

        messageAdditionalData.setFrom(receivedMessage.getFrom());
        messageAdditionalData.setInterfaceInfo(receivedMessage.getInterfaceInfo());
        messageAdditionalData.setTo(receivedMessage.getTo());
        messageAdditionalData.setOperationMapping(receivedMessage.getOperationMapping());
        messageAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
        messageAdditionalData.setAfdStatus(receivedMessage.getStatus());
        // The additional data is stored on the message in serialized form.
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));

        if (persistInDb) {
            persistRecordedMessage(message, receivedMessage);
            return ProcessRecordedMessageResult.createForPersistedMessage(message);
        } else {
            return ProcessRecordedMessageResult.createForNotPersistedMessage(message);
        }
    }

    /**
     * Matches one testing result to a test run result and stores its payload. The test run comes
     * from the id unless a correlation id regex is set, in which case it is found through the
     * matched result. Matching tries the full receiver hash first, then a hash without sender;
     * with no match, an unexpected result is created. The stored result is audited in the same
     * transaction, and matched results go on to comparison. Returns null when it skips the
     * message.
     */
    private TestRunResult processTestingResult(ProReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        TestRun testRun = null;
        // With a correlation id regex, the test run is not loaded up front; testRun stays null and
        // is taken from whatever result the search finds.
        if (receivedMessage.getOutboundMessageCorrelationIdRegex() == null) {
            testRun = testRunMapper.getById(receivedMessage.getTestRunId());
            if (testRun == null) {
                log.warn(String.format("Testing Result is received but TestRun with id %s was not found.", receivedMessage.getTestRunId()));
                // An unknown test run stops processing, and handleMessage then reports success
                // with a null result.
                return null;
            }
        }
        // Cancellation is best effort: any failure, including a missing agent, is only logged, so
        // the testing result is still stored.
        try {
            if (testRun != null && receivedMessage.isCancelMessage()) {
                // The agent's connection properties decide which integration system the cancel or
                // fail call goes to.
                final Agent agentToConnect = agentMapper.getById(testRun.getIdOfAgentToConnect());
                if (agentToConnect == null) {
                    throw new ApplicationException(String.format("Agent entity with id %s wasn't found.", testRun.getIdOfAgentToConnect()));
                }
                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agentToConnect);
                cancelMessage(connectionProperties, receivedMessage);
            }
        } catch (Exception ex) {
            log.error("Error occurred while message {} cancellation: {}", receivedMessage.getMessageId(), ExceptionUtils.getMessage(ex));
        }

        // Metadata of the incoming result, used both to compute the receiver hash and as the data
        // of a newly created unexpected result.
        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.PRO);
        receivedTestingResultAdditionalData.setFrom(receivedMessage.getFrom());
        receivedTestingResultAdditionalData.setInterfaceInfo(receivedMessage.getInterfaceInfo());
        receivedTestingResultAdditionalData.setTo(receivedMessage.getTo());
        receivedTestingResultAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
        receivedTestingResultAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());
        receivedTestingResultAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
        receivedTestingResultAdditionalData.setAfdStatus(receivedMessage.getStatus());
        receivedTestingResultAdditionalData.setContentType(receivedMessage.getContentType());

        receivedTestingResultAdditionalData.setMessageKey(receivedMessage.getMessageKey());

        // Hash of the receiving side's metadata, used below to find the expected test run result
        // that carries the same hash.
        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);

        // A decompressed copy, used for file type, hash and order number; the blob stored later
        // keeps the payload as received.
        byte[] messagePayload = receivedMessage.isNeedToDecompressPayload() ? ZipUtils.decompress(receivedMessage.getPayload()) : receivedMessage.getPayload();
        FileType messageType = DocumentHelper.identifyFileType(messagePayload);

        // Whether the inbound message's group has a single outbound message feeds into the order
        // number calculation.
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(receivedMessage.getInboundMessageId());
        // The order number is computed from the test configuration, file type, received order
        // number and both flags. The payload is passed as a supplier, so the helper reads it only
        // when it asks for it.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            testRun != null ? testRun.getDeserializedAdditionalData().getUsedTestConfiguration() : null,
            messageType, receivedMessage.getOrderNum(), forciblyUseOnlyAlphanumericOrderNumbers, groupHasOnlyOneOutboundMessage,
            () -> messagePayload
        );

        TestRunResult testRunResult = null;
        // For inbound messages whose group metadata is initialized automatically, the search
        // ignores the receiver hash, because the expected result's metadata is filled in from this
        // message further down.
        if (testRun != null && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null
            && testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())) {
            testRunResult = searchTestRunResult(receivedMessage, organizationId, null, orderNumber);
        } else {
            // Without a known test run, no receiver hash is used and the search relies on inbound
            // message id, order number and stage. A match found that way supplies the test run,
            // and its id is set on the received message.
            testRunResult = searchTestRunResult(receivedMessage, organizationId, testRun != null ? receiverHash : null, orderNumber);
            if (testRun == null && testRunResult != null) {
                testRun = testRunMapper.getById(testRunResult.getTestRunId());
                receivedMessage.setTestRunId(testRun.getId());
            }
        }

        // There is nothing to attach to: no expected result, and no test run to create an
        // unexpected result in.
        if (testRunResult == null && testRun == null) {
            log.warn("Test run result and test run were not determined, skipping processing of received message: {}", receivedMessage);
            return null;
        }
        // A result that is already received, has metadata received or has been compared means this
        // is a repeated delivery, and it is skipped without changes.
        if (testRunResult != null &&
            (RunStatus.RECEIVED.equals(testRunResult.getRunStatus()) || RunStatus.METADATA_RECEIVED.equals(testRunResult.getRunStatus()) || RunStatus.COMPARED.equals(testRunResult.getRunStatus()))) {
            log.debug("Skipping repeated received testing result {}.", receivedMessage);
            return null;
        }

        // No match with the full receiver hash, so the search is tried again with a hash whose two
        // sender fields are empty. This finds expected results whose receiver hash was built that
        // way.
        if (testRunResult == null) {
            // senders are ignored in this hash
            String receiverHashWithoutSender = HashBuilder.init()
                .append("")
                .append("")
                .append(receivedTestingResultAdditionalData.getInterfaceInfo() != null ? receivedTestingResultAdditionalData.getInterfaceInfo().getName() : "")
                .append(receivedTestingResultAdditionalData.getInterfaceInfo() != null ? receivedTestingResultAdditionalData.getInterfaceInfo().getNamespace() : "")
                .append(receivedTestingResultAdditionalData.getTo() != null ? receivedTestingResultAdditionalData.getTo().getPartyID() : "")
                .append(receivedTestingResultAdditionalData.getTo() != null ? receivedTestingResultAdditionalData.getTo().getComponentID() : "")
                .build();
            // A match found here may lack sender data; the block below fills it in from this
            // message when the result is flagged for it.
            testRunResult = searchTestRunResult(receivedMessage, organizationId, receiverHashWithoutSender, orderNumber);
            // Sender data is copied only when the result is flagged and has either no sender at
            // all or neither a party nor a component.
            if (testRunResult != null && testRunResult.getDeserializedAdditionalData().isSenderMetadataNeedsToBeUpdated() && (testRunResult.getDeserializedAdditionalData().getFrom() == null ||
                StringUtils.isEmpty(testRunResult.getDeserializedAdditionalData().getFrom().getComponentID()) && StringUtils.isEmpty(testRunResult.getDeserializedAdditionalData().getFrom().getPartyID()))) {
                // The result takes the sender as received, and the flag is cleared so that later
                // deliveries do not overwrite it.
                testRunResult.getDeserializedAdditionalData().setFrom(receivedTestingResultAdditionalData.getFrom());
                testRunResult.getDeserializedAdditionalData().setSenderMetadataNeedsToBeUpdated(false);
                testRunResult.serializeAdditionalData();

                // The expected message gets the same sender, but passed through the organization's
                // scenario mapping for the test and agent systems; then its message data and row
                // are updated.
                Message message = messageDao.selectById(testRunResult.getExpectedMessageId());
                CommunicationComponentID messageFrom = CommunicationComponentID.builder()
                        .partyID(receivedTestingResultAdditionalData.getFrom().getPartyID())
                        .componentID(receivedTestingResultAdditionalData.getFrom().getComponentID())
                        .build();
                ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(testRunResult.getOrganizationId(), false);
                ScenarioMappingHelper.applyMappingForCommunicationComponentId(messageFrom, scenarioMapping, testRun.getTestSystemId(), testRun.getAgentSystemId());
                message.getDeserializedAdditionalData().setFrom(messageFrom);
                message.getDeserializedAdditionalData().setSenderMetadataNeedsToBeUpdated(false);
                message.serializeAdditionalData();
                messageDataService.insertOrUpdateByMessageAdditionalData(message);
                messageDao.update(message);
            }
        } else if (testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null &&
            testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())) {
            // Automatically initialized groups: sender, interface and receiver are copied from
            // this message onto the result and then onto its expected message, whose message data
            // and row are updated.
            testRunResult.getDeserializedAdditionalData().setFrom(receivedTestingResultAdditionalData.getFrom());
            testRunResult.getDeserializedAdditionalData().setInterfaceInfo(receivedTestingResultAdditionalData.getInterfaceInfo());
            testRunResult.getDeserializedAdditionalData().setTo(receivedTestingResultAdditionalData.getTo());
            testRunResult.serializeAdditionalData();

            Message message = messageDao.selectById(testRunResult.getExpectedMessageId());
            message.getDeserializedAdditionalData().setFrom(testRunResult.getDeserializedAdditionalData().getFrom());
            message.getDeserializedAdditionalData().setInterfaceInfo(testRunResult.getDeserializedAdditionalData().getInterfaceInfo());
            message.getDeserializedAdditionalData().setTo(testRunResult.getDeserializedAdditionalData().getTo());
            message.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalData(message);
            messageDao.update(message);
        }

        // Still no match: the message is stored as an unexpected result of the test run, under the
        // full receiver hash.
        if (testRunResult == null) {
            testRunResult = createUnexpectedTestRunResult(receivedMessage, organizationId, receivedTestingResultAdditionalData, testRun, receiverHash, orderNumber);
        } else {
            // For a matched result, only the per-delivery metadata is overwritten; sender,
            // interface and receiver keep the values matched or filled in above.
            Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
            foundTestRunResultAdditionalData.setSerializedDynamicConfiguration(receivedMessage.getDynamicConfiguration());
            foundTestRunResultAdditionalData.setAfdStatus(receivedMessage.getStatus());
            foundTestRunResultAdditionalData.setRefToMessageId(receivedMessage.getRefToMessageId());
            foundTestRunResultAdditionalData.setCorrelationId(receivedMessage.getCorrelationId());
            foundTestRunResultAdditionalData.setContentType(receivedMessage.getContentType());
            foundTestRunResultAdditionalData.setMessageKey(receivedMessage.getMessageKey());
        }

        // Serialized once here for both branches, after all additional data changes.
        testRunResult.serializeAdditionalData();
        testRunResult.setMessageType(messageType);
        testRunResult.setRemotePayloadId(receivedMessage.getRemotePayloadId());
        testRunResult.setProcessingType(receivedMessage.getProcessingType());
        testRunResult.setReceivingDate(new Date());
        // The long run duration is narrowed to int; from the header path it is 0 when the header
        // was absent.
        testRunResult.setDuration(receivedMessage.getRunDuration().intValue());
        // RECEIVED is one of the statuses that makes later deliveries of the same result be
        // skipped above.
        testRunResult.setRunStatus(RunStatus.RECEIVED);
        testRunResult.setExternalId(receivedMessage.getExternalId());
        testRunResult.setExternalMessageId(receivedMessage.getMessageId());

        // store payload in irt database
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        // The blob keeps the payload as received, marked compressed when it arrived compressed,
        // while hash and file type come from the decompressed copy.
        payloadEntry.setCompressed(receivedMessage.isNeedToDecompressPayload());
        payloadEntry.setPayload(receivedMessage.getPayload());
        payloadEntry.setCreationDate(new Date());

        payloadEntry.getDeserializedAdditionalData().setPayloadHash(messagePayload != null ? IrtUtils.getHashFromPayload(messagePayload) : null);
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(testRunResult.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(messageType);
        // Encoding is determined from the file type, the test run's partner and message, and the
        // decompressed payload of this entry.
        payloadEntry.getDeserializedAdditionalData().setEncoding(encodingDeterminationService.determineEncoding(
            messageType, testRun.getPartner(), testRun.getMessage(), organizationId, payloadEntry.getDecompressedPayload()
        ));

        // Same order as for recorded messages: compress, serialize the additional data, insert,
        // then set the entry id on the result.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        blobStoreEntryMapper.insert(payloadEntry);
        testRunResult.setPayloadId(payloadEntry.getId());

        AuditEntry testRunResultAuditEntry;

        // Unexpected results are new rows, so they are inserted and linked to a message run;
        // matched results already exist and are updated.
        if (testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED)) {
            messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
            testRunResultDao.insert(testRunResult);
            addLinkBetweenUnexpectedTestRunResultAndMessageRun(testRunResult, organizationId);
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CREATED, "Test Run Result was created. Result Status: " + testRunResult.getResultStatus(), organizationId
            );
        } else {
            // The update is tried twice in total. An exception on the second try leaves this
            // method, and handleMessage reports a failure.
            try {
                messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
                testRunResultDao.update(testRunResult);
            } catch (Exception ex) {
                // retry the update once after a short pause
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException innerEx) {
                    log.warn("Interrupted exception", innerEx);
                    // The interrupt flag is set again so that code further up can see it; the
                    // second update still runs.
                    Thread.currentThread().interrupt();
                }
                messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
                testRunResultDao.update(testRunResult);
            }
            // The audit event is CHANGED for updates, while the branch above records CREATED for
            // inserts.
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CHANGED, "Test Run Result was changed. Result Status: " + testRunResult.getResultStatus(), organizationId
            );
        }

        AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
        // Saved within the current transaction, so it is committed or rolled back together with
        // the result.
        auditService.saveInTheSameTransaction(testRunResultAuditEntry);

        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());
        // Tells the caller which entity was written and whether it was an unexpected one.
        receivedMessage.setUnexpectedTestRunResult(testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED));

        // Only matched results go on to comparison, sent by id with organization and test run as
        // headers, and with the boolean header
        // throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus set to true.
        if (!testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED)) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", true);
            headers.put("organizationId", testRunResult.getOrganizationId());
            headers.put("testRunId", testRunResult.getTestRunId());
            // Sending to a direct endpoint runs that route in the calling thread, so it runs
            // before this method returns.
            producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", testRunResult.getId(), headers);
        }

        return testRunResult;
    }

    /**
     * Builds search criteria from the received message and hands them, together with the hash and
     * order number, to the inherited defineTestRunResult. Without a test run id the search is not
     * limited to one run, and the receiver hash may be null.
     */
    private TestRunResult searchTestRunResult(ProReceivedMessage receivedMessage, String organizationId, String receiverHash, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(receivedMessage.getTestRunId() != null ? Collections.singletonList(receivedMessage.getTestRunId()) : null);
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(orderNumber);
        testRunResultSearchCriteria.setStage(receivedMessage.getStage());
        return defineTestRunResult(receivedMessage, receiverHash, orderNumber, testRunResultSearchCriteria);
    }

    /**
     * The header values are cast to String, so a non-string messageId or stage header throws
     * ClassCastException.
     */
    private String buildMessageExternalIdHash(Map<String, Object> headers) {
        String messageExternalId = (String) headers.get("messageId");
        String stage = (String) headers.get("stage");
        return buildMessageExternalIdHash(messageExternalId, stage);
    }

    /**
     * Hashes the message id and then the stage with HashBuilder, so the same message id at another
     * stage gives another external id.
     */
    private String buildMessageExternalIdHash(String messageExternalId, String stage) {
        return HashBuilder.init()
            .append(messageExternalId)
            .append(stage)
            .build();
    }

    /**
     * Asks the adapter message monitor for the message by its id and takes the message key of the
     * first returned entry. That key is then used to fail the message when its processing type is
     * exactly once in order, or to cancel it otherwise. Each missing piece of a response and each
     * unsuccessful admin result throws ApplicationException, which processTestingResult logs.
     */
    private void cancelMessage(
        ConnectionProperties properties,
        ProReceivedMessage proReceivedMessage
    ) {
        String messageId = proReceivedMessage.getMessageId();
        List<String> messageIds = new ArrayList<>();
        messageIds.add(messageId);
        // The lookup uses a one-element list holding this message id.
        MessageSearchReturnValue messageSearchReturnValueResponse = adapterMessageMonitorClient.getMessagesByIDs(properties, messageIds);
        if (messageSearchReturnValueResponse == null) {
            throw new ApplicationException(String.format(
                "Getting message by id %s is finished with unexpected error: WS response is null.",
                messageId
            ));
        }
        JAXBElement<ArrayOfAdapterFrameworkData> elementList = messageSearchReturnValueResponse.getList();
        if (elementList == null) {
            throw new ApplicationException(String.format(
                "Getting message by id %s is finished with unexpected error: WS response is empty.",
                messageId
            ));
        }
        ArrayOfAdapterFrameworkData arrayOfAdapterFrameworkData = elementList.getValue();
        // If several entries come back, only the first one is used.
        if (arrayOfAdapterFrameworkData != null && !arrayOfAdapterFrameworkData.getAdapterFrameworkData().isEmpty()) {
            AdapterFrameworkData adapterFrameworkData = arrayOfAdapterFrameworkData.getAdapterFrameworkData().get(0);
            JAXBElement<String> elementMessageKey = adapterFrameworkData.getMessageKey();
            // A blank or missing message key cannot be acted on, since both admin actions take the
            // key.
            if (elementMessageKey == null || StringUtils.isBlank(elementMessageKey.getValue())) {
                throw new ApplicationException(String.format(
                    "Getting message by id %s is finished with error: message was found, but message key is empty.",
                    messageId
                ));
            } else {
                String messageKey = elementMessageKey.getValue();
                AdminActionResult adminActionResult;
                // EXACTLY_ONCE_IN_ORDER messages are failed rather than cancelled.
                if (ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(proReceivedMessage.getProcessingType())) {
                    adminActionResult = failEoioMessage(properties, messageId, messageKey);
                } else {
                    adminActionResult = cancelMessage(properties, messageId, messageKey);
                }
                if (!adminActionResult.isSuccessful()) {
                    JAXBElement<String> elementResultCode = adminActionResult.getResultCode();
                    JAXBElement<String> elementResultText = adminActionResult.getResultText();
                    // A missing result code or text becomes an empty string in the error text.
                    String resultCode = elementResultCode != null ? elementResultCode.getValue() : "";
                    String resultText = elementResultText != null ? elementResultText.getValue() : "";
                    throw new ApplicationException(String.format(
                        "Message cancellation (id: %s, key: %s) is finished. Result Code: %s. Result text: %s.",
                        messageId,
                        messageKey,
                        resultCode,
                        resultText
                    ));
                }
            }
        } else {
            throw new ApplicationException(String.format(
                "Getting message by id %s is finished with error: message wasn't found.",
                messageId
            ));
        }
    }

    /**
     * Cancels one message by its key and returns the first admin result in the response; a missing
     * or empty result list throws.
     */
    private AdminActionResult cancelMessage(
        ConnectionProperties properties,
        String messageId,
        String messageKey
    ) {
        ArrayList<String> messageKeys = new ArrayList<>();
        messageKeys.add(messageKey);
        AdminActionResultMap adminActionResultMapResponse = adapterMessageMonitorClient.cancelMessages(properties, messageKeys);
        JAXBElement<ArrayOfAdminActionResult> elementResultList = adminActionResultMapResponse.getResultList();
        if (elementResultList == null) {
            throw new ApplicationException(String.format(
                "Message cancellation (id: %s, key: %s) is finished with unexpected error: WS response is null.",
                messageId,
                messageKey
            ));
        }
        ArrayOfAdminActionResult arrayOfAdminActionResult = elementResultList.getValue();
        if (arrayOfAdminActionResult != null && !arrayOfAdminActionResult.getAdminActionResult().isEmpty()) {
            return arrayOfAdminActionResult.getAdminActionResult().get(0);
        } else {
            throw new ApplicationException(String.format(
                "Message cancellation (id: %s, key: %s) is finished with unexpected error: WS response is empty.",
                messageId,
                messageKey
            ));
        }
    }

    /**
     * Fails one exactly-once-in-order message by its key; a null response throws, and otherwise
     * the result is returned for the caller to check.
     */
    private AdminActionResult failEoioMessage(
        ConnectionProperties properties,
        String messageId,
        String messageKey
    ) {
        AdminActionResult adminActionResult = adapterMessageMonitorClient.failEoioMessage(properties, messageKey);
        if (adminActionResult == null) {
            throw new ApplicationException(String.format(
                "Eoio message failing (id: %s, key: %s) is finished with unexpected error: WS response is null.",
                messageId,
                messageKey
            ));
        }
        return adminActionResult;
    }

    /**
     * Pairs the built message with whether it was written, so handleMessage can report both.
     */
    private static class ProcessRecordedMessageResult {
        private final Message message;
        private final boolean persistedInDb;

        /**
         * One factory for each outcome of processRecordedMessage: written to the database or only
         * built.
         */
        public static ProcessRecordedMessageResult createForPersistedMessage(Message message) {
            return new ProcessRecordedMessageResult(message, true);
        }

        public static ProcessRecordedMessageResult createForNotPersistedMessage(Message message) {
            return new ProcessRecordedMessageResult(message, false);
        }

        public ProcessRecordedMessageResult(final Message message, final boolean persistedInDb) {
            this.message = message;
            this.persistedInDb = persistedInDb;
        }

        public Message getMessage() {
            return message;
        }

        public boolean isPersistedInDb() {
            return persistedInDb;
        }
    }
}
