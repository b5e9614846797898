/*
 * Turns messages received from CPI integration flows into stored records. Recorded messages and
 * baseline test case results become new Message rows. Testing results are matched to an existing
 * test run result, or become new unexpected ones. In both paths the payload is first stored as a
 * compressed blob entry, CPI trace fields are copied into serialized additional data, and the id
 * of the stored entity is written back onto the received message. The inherited messageDao,
 * testRunResultDao, messageDataService and auditService are shared with the superclass, and every
 * failure is caught in handleMessage and returned as a failed result.
 */
package com.garravan.irt.hcp.integration;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.MessageHandler;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.hcp.integration.dto.CpiReceivedMessage;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.MessageService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component; the superclass holds the shared DAOs and services that the testing result path
 * reads as messageDao, testRunResultDao, messageDataService and auditService.
 */
@Component
public class CpiMessageHandler extends MessageHandler<CpiReceivedMessage> {

    private static final Logger log = LoggerFactory.getLogger(CpiMessageHandler.class);

    private final RecordingRequestMapper recordingRequestMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final TestRunMapper testRunMapper;
    private final MessageService messageService;
    private final EncodingDeterminationService encodingDeterminationService;

    /**
     * Comes from the property irt.testing.use-only-alphanumeric-order-numbers, defaulting to
     * false, and is passed unchanged to OrderNumberHelper when a testing result's order number is
     * calculated.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Used only to hand a matched testing result to the comparison route; results with status
     * UNEXPECTED are not sent.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * The five shared collaborators go to the superclass, and the rest are kept here for the
     * CPI-specific steps.
     */
    public CpiMessageHandler(RecordingRequestMapper recordingRequestMapper,
                             MessageDao messageDao,
                             BlobStoreEntryMapper blobStoreEntryMapper,
                             TestRunResultDao testRunResultDao,
                             MessageRunDao messageRunDao,
                             AuditService auditService,
                             MessageDataService messageDataService,
                             TestRunMapper testRunMapper,
                             MessageService messageService,
                             EncodingDeterminationService encodingDeterminationService,
                             @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                             ProducerTemplate producerTemplate) {
        super(messageDao, testRunResultDao, messageRunDao, messageDataService, auditService);
        this.recordingRequestMapper = recordingRequestMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.testRunMapper = testRunMapper;
        this.messageService = messageService;
        this.encodingDeterminationService = encodingDeterminationService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.producerTemplate = producerTemplate;
    }

    @Override
    public HandleMessageResult handleMessage(CpiReceivedMessage receivedMessage, @Header("organizationId") String organizationId) {
        log.debug("#handleMessage(CpiReceivedMessage receivedMessage, String organizationId): {}, {}", receivedMessage, organizationId);

        try {
            switch (receivedMessage.getType()) {
                case RECORDED_MESSAGE, BASELINE_TESTCASE_TESTING_RESULT -> {
                    return HandleMessageResult.successful(processRecordedMessage(receivedMessage, organizationId), true);
                }
                case TESTING_RESULT -> {
                    return HandleMessageResult.successful(processTestingResult(receivedMessage, organizationId));
                }
                // The thrown exception is caught below, so an unknown type yields a failed result
                // rather than propagating to the route.
                default -> throw new IllegalArgumentException("Unexpected message type: " + receivedMessage.getType());
            }
        } catch (LicenseException ex) {
            String errorMessage = String.format("License error occurred while message handling. Couldn't handle the message %s: %s", receivedMessage, ex.getMessage());
            log.error(errorMessage);
            return HandleMessageResult.failed(errorMessage);
        } catch (Exception ex) {
            String errorMessage = "Error occurred while handling received message " + receivedMessage + ":" + ex.getMessage();
            log.error(errorMessage, ex);
            return HandleMessageResult.failed(errorMessage);
        }
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Builds a Message from the received fields and stores the payload blob first, because the
     * message needs the blob id. Message and partner values are then extracted with the
     * expressions of the recording configuration, and the message is persisted through the
     * inherited updateDataInDB. Finally its id is copied into receivedMessage.
     */
    private Message processRecordedMessage(CpiReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(receivedMessage.getRecordingRequestId());
        message.setGroupId(receivedMessage.getGroupId());
        message.setOutboundGroupId(receivedMessage.getOutboundGroupId());
        message.setOrderNumber(receivedMessage.getOrderNum());
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setProcessingType(ProcessingType.UNDEFINED);
        message.setCreationDate(new Date());
        message.setCreatedBy("SYSTEM");
        message.setRemoteProcessingDate(receivedMessage.getRemoteProcessingDate());
        message.setExternalId(receivedMessage.getExternalId());
        message.setTestWithAggregator(false);
        message.setMplAttachment(receivedMessage.isMplAttachment());

        // Only baseline test case results are marked as temp messages; recorded messages are
        // stored as permanent ones.
        if (ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT.equals(receivedMessage.getType())) {
            message.setTempMessage(true);
        } else {
            message.setTempMessage(false);
        }

        // The recording request supplies both the confidentiality flag and the extraction
        // expressions; if none is found, the next line throws and handleMessage returns a failed
        // result.
        RecordingRequest recordingRequest = recordingRequestMapper.getById(receivedMessage.getRecordingRequestId());
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(receivedMessage.getPayload());
        payloadEntry.setCreationDate(new Date());
        // The hash is only computed for a non-null payload; a null payload leaves the hash null,
        // while the entry is still stored.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            receivedMessage.getPayload() != null ? IrtUtils.getHashFromPayload(receivedMessage.getPayload()) : null
        );
        // The blob inherits the confidentiality flag that the message took from its recording
        // request.
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(
            DocumentHelper.identifyFileType(receivedMessage.getPayload())
        );
        // The additional data is serialized after compression and before insert, so the stored row
        // carries the hash, flag and file type set above.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        blobStoreEntryMapper.insert(payloadEntry);
        // The id is read after the insert, so the insert must come first.
        message.setPayloadId(payloadEntry.getId());
        // The file type identified from the payload becomes the message type, which tells
        // DocumentHelper how to apply the expressions below.
        message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());

        Message.AdditionalData messageAdditionalData = new Message.AdditionalData();
        messageAdditionalData.setSourceSystemPlatform(Platform.CPI);
        messageAdditionalData.setMessage(
            DocumentHelper.extractMessageValueFromPayload(
                message.getMessageType(),
                recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().getMessageExpression(),
                receivedMessage.getPayload()
            )
        );
        messageAdditionalData.setPartner(
            DocumentHelper.extractPartnerValueFromPayload(
                message.getMessageType(),
                recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().getPartnerExpression(),
                receivedMessage.getPayload()
            )
        );
        // Adds the CPI step and trace fields before the whole structure is serialized into the
        // message's string form.
        fillCpiProperties(receivedMessage, messageAdditionalData);
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));

        // message.getId() is read only after this call, so persisting must happen before the id is
        // exposed.
        updateDataInDB(message);

        // Lets the caller of handleMessage learn which entity was created for this received
        // message.
        receivedMessage.setIrtInsertedEntityId(message.getId());

        return message;
    }

    /**
     * Resolves a testing result against a test run in several steps. It loads the run, builds the
     * CPI additional data and its receiver hash, and derives the order number. It then finds a
     * matching result or creates an unexpected one, stores the payload blob, and inserts or
     * updates the result with an audit entry. Matched results are finally passed to comparison.
     * Returning null means nothing was written.
     */
    private TestRunResult processTestingResult(CpiReceivedMessage receivedMessage, String organizationId) throws IOException, LicenseException {
        TestRun testRun = testRunMapper.getById(receivedMessage.getTestRunId());
        // No test run means nothing to attach the result to: a warning is logged and no entity,
        // blob or audit entry is written.
        if (testRun == null) {
            log.warn(String.format("Testing Result is received but TestRun with id %s was not found.", receivedMessage.getTestRunId()));
            return null;
        }

        Message.AdditionalData receivedTestingResultAdditionalData = new Message.AdditionalData();
        receivedTestingResultAdditionalData.setSourceSystemPlatform(Platform.CPI);
        fillCpiProperties(receivedMessage, receivedTestingResultAdditionalData);
        // The receiver hash is built only from the Platform and CPI fields set here, and it is
        // used both as a search criterion and for a newly created unexpected result.
        String receiverHash = Message.buildHashFromAdditionalData(receivedTestingResultAdditionalData);

        FileType messageType = DocumentHelper.identifyFileType(receivedMessage.getPayload());
        // Inherited check on the inbound group; its answer is one input of the order number
        // calculation below.
        boolean groupHasOnlyOneOutboundMessage = checkIfGroupHasOnlyOneOutboundMessage(receivedMessage.getInboundMessageId());

        // The payload is passed as a method reference rather than as a value, together with the
        // test configuration of the run, the detected file type and the received order number.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
            messageType,
            receivedMessage.getOrderNum(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            receivedMessage::getPayload
        );

        TestRunResult testRunResult;
        // If the inbound message id is listed for automatic metadata initialization, the search
        // ignores the receiver hash and looks only for UNFINISHED results; a null list counts as
        // not listed.
        if (
            testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null && testRun.getDeserializedAdditionalData()
                .getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())
        ) {
            testRunResult = searchUnfinishedTestRunResultWithUndefinedInterface(receivedMessage, organizationId, orderNumber);
        } else {
            testRunResult = searchTestRunResult(receivedMessage, organizationId, receiverHash, orderNumber);
        }

        // RECEIVED, METADATA_RECEIVED and COMPARED mean the result was already handled. For
        // example, a second delivery of a result stored earlier as RECEIVED returns null here,
        // before any blob or audit entry is written.
        if (testRunResult != null && (RunStatus.RECEIVED.equals(testRunResult.getRunStatus()) || RunStatus.METADATA_RECEIVED.equals(testRunResult.getRunStatus()) || RunStatus.COMPARED.equals(testRunResult.getRunStatus()))) {
            log.debug("Skipping repeated received testing result {}.", receivedMessage);
            return null;
        }

        if (testRunResult == null) {
            // No match means the result was not expected; the mplAttachment flag is set only on
            // results created here, since found results keep their own.
            testRunResult = createUnexpectedTestRunResult(receivedMessage, organizationId, receivedTestingResultAdditionalData, testRun, receiverHash, orderNumber);
            testRunResult.setMplAttachment(receivedMessage.isMplAttachment());
        } else {
            Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
            if (
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null && testRun.getDeserializedAdditionalData()
                    .getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(receivedMessage.getInboundMessageId())
            ) {
                // In the automatic-initialization case, the interface of the found result is
                // filled from the received data, and the expected message is updated from it.
                messageService.fillCpiMessageInterfaceByTestRunResultInterface(foundTestRunResultAdditionalData, receivedTestingResultAdditionalData);
                // Serialized right after the interface is filled so the stored form matches before
                // the expected message is updated; the call below serializes again after the trace
                // fields are copied.
                testRunResult.serializeAdditionalData();

                // The expected message is loaded by the id that the found result points to.
                Message message = messageDao.selectById(testRunResult.getExpectedMessageId());
                messageService.updateCpiMessageInterfaceByTestRunResultInterface(message, foundTestRunResultAdditionalData);
            } else {
                // Fill the child count from the testing result
                foundTestRunResultAdditionalData.setChildCount(receivedMessage.getChildCount());
            }
            // Fill the trace message properties, message processing log id and run id from additional data created above
            foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(receivedTestingResultAdditionalData.getSerializedTraceMessageProperties());
            // The processing log id and run id of this delivery replace whatever the found result
            // held.
            foundTestRunResultAdditionalData.setMessageProcessingLogId(receivedTestingResultAdditionalData.getMessageProcessingLogId());
            foundTestRunResultAdditionalData.setRunId(receivedTestingResultAdditionalData.getRunId());
        }
        // Writes the deserialized data into the stored form after all changes above, so the copied
        // trace fields, log id and run id are persisted with the result.
        testRunResult.serializeAdditionalData();

        // Fill the testRunResult's params
        testRunResult.setMessageType(messageType);
        // The message type, processing type, receiving date and duration are set the same way for
        // created and found results.
        testRunResult.setProcessingType(ProcessingType.UNDEFINED);
        testRunResult.setReceivingDate(new Date());  // Fill the receiving date
        testRunResult.setDuration(0);
        // Setting RECEIVED here is what makes a second delivery of the same result be skipped by
        // the repeat check above.
        testRunResult.setRunStatus(RunStatus.RECEIVED);
        // Each delivery overwrites the external id with the one from the received message.
        testRunResult.setExternalId(receivedMessage.getExternalId());

        // Create BlobStoreEntry with payload for receivedMessage
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        // The payload blob is built the same way as for recorded messages, except that it also
        // gets an encoding and takes its confidentiality flag from the result.
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(receivedMessage.getPayload());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            receivedMessage.getPayload() != null ? IrtUtils.getHashFromPayload(receivedMessage.getPayload()) : null
        );
        // The flag comes from the test run result, not from a recording request.
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(testRunResult.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(messageType);
        // Encoding is determined from the decompressed payload, so it has to be set before
        // compress() runs below.
        payloadEntry.getDeserializedAdditionalData().setEncoding(
            encodingDeterminationService.determineEncoding(
                messageType,
                testRun.getPartner(),
                testRun.getMessage(),
                organizationId,
                payloadEntry.getDecompressedPayload()
            )
        );
        // Compression comes after the encoding is set, because the encoding is read from the
        // decompressed payload.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        blobStoreEntryMapper.insert(payloadEntry);
        // The id read after the insert links the result to its stored payload.
        testRunResult.setPayloadId(payloadEntry.getId());

        AuditEntry testRunResultAuditEntry;
        // An UNEXPECTED result is new, so it is inserted, linked to the message run and audited as
        // CREATED. Any other result already exists, so it is updated and audited as CHANGED.
        // Message data is refreshed first in both branches.
        if (testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED)) {
            messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
            testRunResultDao.insert(testRunResult);

            // Inherited step that links the newly inserted unexpected result to the message run.
            addLinkBetweenUnexpectedTestRunResultAndMessageRun(testRunResult, organizationId);

            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CREATED, "Test Run Result was created. Result Status: " + testRunResult.getResultStatus(), organizationId);
        } else {
            messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
            testRunResultDao.update(testRunResult);

            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, "Test Run Result was changed. Result Status: " + testRunResult.getResultStatus(), organizationId);
        }
        // The audit entry points at the result and is saved within the same transaction as the
        // result writes.
        AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
        auditService.saveInTheSameTransaction(testRunResultAuditEntry);

        // Exposes the result id, and whether it was unexpected, to the caller through the received
        // message.
        receivedMessage.setIrtInsertedEntityId(testRunResult.getId());
        receivedMessage.setUnexpectedTestRunResult(testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED));
        // Only matched results go to comparison. The body is the result id, and the headers carry
        // the organization id, the test run id and a boolean flag set to true. A direct endpoint
        // runs its consumer in the calling thread, so a comparison failure is caught by
        // handleMessage.
        if (!testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED)) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", true);
            headers.put("organizationId", testRunResult.getOrganizationId());
            headers.put("testRunId", testRunResult.getTestRunId());
            producerTemplate.sendBodyAndHeaders(
                "direct:testing/comparison/distributionForSingleTestRunResult",
                testRunResult.getId(),
                headers
            );
        }

        return testRunResult;
    }

    /**
     * Matches on test run, inbound message, receiver hash and order number, and leaves the choice
     * among hits to the inherited defineTestRunResult.
     */
    private TestRunResult searchTestRunResult(CpiReceivedMessage receivedMessage, String organizationId, String receiverHash, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(
            receivedMessage.getTestRunId()
        ));
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(orderNumber);
        return defineTestRunResult(receivedMessage, receiverHash, orderNumber, testRunResultSearchCriteria);
    }

    /**
     * The receiver hash is left out because the interface is not yet known; the search is limited
     * to UNFINISHED results with the same test run, inbound message and order number.
     */
    private TestRunResult searchUnfinishedTestRunResultWithUndefinedInterface(CpiReceivedMessage receivedMessage, String organizationId, String orderNumber) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(
            receivedMessage.getTestRunId()
        ));
        testRunResultSearchCriteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResultSearchCriteria.setOrderNumber(orderNumber);
        testRunResultSearchCriteria.setResultStatus(ResultStatus.UNFINISHED);
        return defineTestRunResultWithUndefinedInterface(receivedMessage, testRunResultSearchCriteria);
    }

    /**
     * With no hits, an error is logged and null is returned, which leads to an unexpected result.
     * With several hits, the choice is narrowed by exact model step id. A single hit is accepted
     * only if its model step id passes isModelStepIdCorrect. For example, one hit with step id X
     * and a received step id Y gives an error and null.
     */
    private TestRunResult defineTestRunResultWithUndefinedInterface(CpiReceivedMessage receivedMessage, TestRunResultSearchCriteria testRunResultSearchCriteria) {
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        TestRunResult testRunResult = null;
        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            getLogger().error(
                "Testing result\n{}\nwas received, but testing result entity with  testRunId: {}, inboundMessageId: {}, receiverHash: null, orderNum: {} and stage: {}  wasn't found.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                testRunResultSearchCriteria.getOrderNumber(),
                receivedMessage.getStage().name()
            );
        } else if (foundTestRunResults.size() > 1) {
            testRunResult = handleSeveralTestRunResultsByModelStepId(receivedMessage, testRunResultSearchCriteria.getOrderNumber(), foundTestRunResults);
        } else if (isModelStepIdCorrect(receivedMessage, foundTestRunResults.get(0))) {
            testRunResult = foundTestRunResults.get(0);
        } else {
            getLogger().error(
                "Testing result\n{}\nwas received, but testing result entity with testRunId: {}, inboundMessageId: {}, receiverHash: null, orderNum: {} and stage: {} has modelStepId {} though {} was expected.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                testRunResultSearchCriteria.getOrderNumber(),
                receivedMessage.getStage().name(),
                foundTestRunResults.get(0).getDeserializedAdditionalData().getModelStepId(),
                receivedMessage.getModelStepId()
            );
        }
        return testRunResult;
    }

    /**
     * The placeholder values ${determineDuringFirstRun} and ${shouldBeMappedManually} accept any
     * received step id; any other value must match it exactly.
     */
    private boolean isModelStepIdCorrect(CpiReceivedMessage receivedMessage, TestRunResult foundTestRunResult) {
        String modelStepId = foundTestRunResult.getDeserializedAdditionalData().getModelStepId();
        return "${determineDuringFirstRun}".equals(modelStepId) ||
            "${shouldBeMappedManually}".equals(modelStepId) ||
            modelStepId.equals(receivedMessage.getModelStepId());
    }

    /**
     * Tries an exact model step id match first, and only if that yields no single result falls
     * back to the largest child count.
     */
    @Deprecated
    private TestRunResult handleCaseSeveralTestRunResultsAreFound(
        CpiReceivedMessage receivedMessage,
        String orderNumber,

        List<TestRunResult> foundTestRunResults
    ) {
        TestRunResult foundTestRunResult = handleSeveralTestRunResultsByModelStepId(receivedMessage, orderNumber, foundTestRunResults);
        if (foundTestRunResult != null) {
            return foundTestRunResult;
        }
        return handleSeveralTestRunResultsByMaxChildCount(receivedMessage, orderNumber, foundTestRunResults);
    }

    /**
     * Keeps only results whose model step id equals the received one exactly, without the
     * placeholder matching used for single hits. For example, stored ids A, B and A with received
     * A give two matches, so an error is logged and null is returned. One match is returned, and
     * no match returns null without logging.
     */
    private TestRunResult handleSeveralTestRunResultsByModelStepId(
        CpiReceivedMessage receivedMessage,
        String orderNumber,

        List<TestRunResult> foundTestRunResults
    ) {
        TestRunResult foundTestRunResult = null;
        List<TestRunResult> testRunResultsWithEqualModelStepId = new ArrayList<>();
        for (TestRunResult currentTestRunResult : foundTestRunResults) {
            if (receivedMessage.getModelStepId().equals(currentTestRunResult.getDeserializedAdditionalData().getModelStepId())) {
                testRunResultsWithEqualModelStepId.add(currentTestRunResult);
            }
        }
        if (CollectionUtils.size(testRunResultsWithEqualModelStepId) > 1) {
            String errorMsg = String.format(
                "Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, receiverHash: %s, orderNumber: %s, stage: %s and modelStepId: %s were found:\n%s.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                null,
                orderNumber,
                receivedMessage.getStage().name(),
                receivedMessage.getModelStepId(),
                testRunResultsWithEqualModelStepId
            );
            log.error(errorMsg);
        } else if (CollectionUtils.size(testRunResultsWithEqualModelStepId) == 1) {
            foundTestRunResult = testRunResultsWithEqualModelStepId.get(0);
        }
        return foundTestRunResult;
    }

    /**
     * Keeps every result that shares the largest child count; a unique maximum wins, while a tie
     * logs an error and returns null. For example, counts 2, 5 and 3 pick the result with 5, while
     * counts 2, 5 and 5 return null.
     */
    @Deprecated
    private TestRunResult handleSeveralTestRunResultsByMaxChildCount(
        CpiReceivedMessage receivedMessage,
        String orderNumber,

        List<TestRunResult> foundTestRunResults
    ) {
        TestRunResult foundTestRunResult = null;
        // The input must be non-empty; since the first element equals the starting maximum, the
        // kept list is never empty, which makes the lookup at the end valid.
        Integer maxChildCount = foundTestRunResults.get(0).getDeserializedAdditionalData().getChildCount();
        List<TestRunResult> testRunResultsHavingMaxChildCount = new ArrayList<>();
        for (TestRunResult currentTestRunResult : foundTestRunResults) {
            Integer childCount = currentTestRunResult.getDeserializedAdditionalData().getChildCount();
            if (childCount > maxChildCount) {
                testRunResultsHavingMaxChildCount.clear();
                testRunResultsHavingMaxChildCount.add(currentTestRunResult);
                maxChildCount = childCount;
            } else if (childCount.equals(maxChildCount)) {
                testRunResultsHavingMaxChildCount.add(currentTestRunResult);
            }
        }
        if (CollectionUtils.size(testRunResultsHavingMaxChildCount) > 1) {
            String errorMsg = String.format(
                "Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, receiverHash: %s, orderNumber: %s, stage: %s and maxChildCount: %s  were found:\n%s.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                null,
                orderNumber,
                receivedMessage.getStage().name(),
                maxChildCount,
                testRunResultsHavingMaxChildCount
            );
            log.error(errorMsg);
        } else {
            foundTestRunResult = testRunResultsHavingMaxChildCount.get(0);
        }
        return foundTestRunResult;
    }

    /**
     * Copies the CPI trace fields onto the given additional data. It is used for both recorded
     * messages and testing results, so receiver hashes come from the same set of fields. The trace
     * message properties are stored in serialized form.
     */
    private void fillCpiProperties(CpiReceivedMessage receivedMessage, Message.AdditionalData messageAdditionalData) {
        messageAdditionalData.setMessageProcessingLogId(receivedMessage.getMessageProcessingLogId());
        messageAdditionalData.setRunId(receivedMessage.getRunId());
        messageAdditionalData.setModelStepId(receivedMessage.getModelStepId());
        messageAdditionalData.setStepName(receivedMessage.getStepName());
        messageAdditionalData.setChildCount(receivedMessage.getChildCount());
        messageAdditionalData.setBranchId(receivedMessage.getBranchId());
        messageAdditionalData.setActivity(receivedMessage.getActivity());
        messageAdditionalData.setSplitIndex(receivedMessage.getSplitIndex());
        messageAdditionalData.setMulticastIndex(receivedMessage.getMulticastIndex());
        messageAdditionalData.setGarravanSplitIndex(receivedMessage.getGarravanSplitIndex());
        messageAdditionalData.setGarravanMulticastIndex(receivedMessage.getGarravanMulticastIndex());
        messageAdditionalData.setIflowTechnicalName(receivedMessage.getIflowTechnicalName());
        messageAdditionalData.setRelatesToFirstMpl(receivedMessage.isRelatesToFirstMpl());
        messageAdditionalData.setGroupCanHaveMplAttachments(receivedMessage.isGroupCanHaveMplAttachments());
        messageAdditionalData.setSerializedTraceMessageProperties(
            Message.AdditionalData.serializeTraceMessageProperties(receivedMessage.getTraceMessageProperties())
        );
    }

}
