/*
 * Moves recorded temp messages into test run results, one organization per transaction. Each
 * message group has its first inbound message and its outbound list matched against NOT_RECEIVED
 * results of the test run reached through the inbound message's recording request, by receiver
 * hash, recalculated order number, stage and inbound id. A match takes the message's payload and
 * metadata and becomes RECEIVED. No match, an ambiguous outbound match or a result that already
 * has a payload produces a new UNEXPECTED result instead. Links to changed and created results go
 * into two audit entries per organization that are saved at the end, and handled temp messages and
 * their message data are deleted.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class TempMessagesService {

    private static final Logger log = LoggerFactory.getLogger(TempMessagesService.class);

    private final OrganizationDao organizationDao;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDataDao messageDataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * The four batch mappers are the qualified beans for messages, recording requests, test runs
     * and test run results. They serve the single reads by id, the result inserts and updates, and
     * the write-back of the inbound message after its payload id is cleared.
     */
    private final MessageMapper batchMessageMapper;
    private final RecordingRequestMapper batchRecordingRequestMapper;
    private final TestRunMapper batchTestRunMapper;
    private final TestRunResultMapper batchTestRunResultMapper;
    private final AuditService auditService;
    private final MessageDataService messageDataService;
    private final IntegrationObjectService integrationObjectService;
    /**
     * Read from irt.testing.use-only-alphanumeric-order-numbers, false when unset, and handed to
     * OrderNumberHelper each time an order number is recalculated.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * A fresh TransactionTemplate is built from this manager for each organization, so each
     * organization commits or rolls back on its own.
     */
    private final PlatformTransactionManager platformTransactionManager;

    public TempMessagesService(
        OrganizationDao organizationDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        MessageDataDao messageDataDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectDao trackedObjectDao,
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper,
        @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper,
        AuditService auditService,
        MessageDataService messageDataService,
        IntegrationObjectService integrationObjectService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        PlatformTransactionManager platformTransactionManager
    ) {
        this.organizationDao = organizationDao;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.messageDataDao = messageDataDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.batchMessageMapper = batchMessageMapper;
        this.batchRecordingRequestMapper = batchRecordingRequestMapper;
        this.batchTestRunMapper = batchTestRunMapper;
        this.batchTestRunResultMapper = batchTestRunResultMapper;
        this.auditService = auditService;
        this.messageDataService = messageDataService;
        this.integrationObjectService = integrationObjectService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.platformTransactionManager = platformTransactionManager;
    }

    /**
     * Each active organization runs in a transaction of its own. A failure in one organization is
     * caught and logged, its writes are rolled back, and it gets no entry in the returned map. The
     * other organizations still run.
     */
    public Map<String, List<Pair<String, String>>> distributeTempMessages() {
        log.debug("#distributeTempMessages");
        Map<String, List<Pair<String, String>>> organizationIdToReceivedTestRunResultIds = new HashMap<>();
        // An organization with no temp messages still gets an entry, holding an empty list; the
        // true argument is passed to the DAO as given.
        for (String organizationId : organizationDao.getActiveOrganizationIds(true)) {
            try {
                // execute commits before it returns the list, so the put runs only after a
                // successful commit and a failed organization never leaves a partial entry.
                organizationIdToReceivedTestRunResultIds.put(organizationId,
                    new TransactionTemplate(platformTransactionManager).execute(status -> distributeMessagesForOrganization(organizationId)));
            } catch (Exception e) {
                log.error("Cannot distribute temp messages for organization {}", organizationId, e);
            }
        }
        return organizationIdToReceivedTestRunResultIds;
    }

    /**
     * Runs inside the caller's transaction and returns pairs of test run id and test run result id
     * for results filled here. Any exception it throws, such as a missing tracked object or
     * mismatched recording requests, rolls back everything done for the organization.
     */
    private List<Pair<String, String>> distributeMessagesForOrganization(String organizationId) {
        boolean batchMode = true;
        List<Pair<String, String>> receivedTestRunResultIds = new ArrayList<>();
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTempMessage(true);
        // Only this organization's temp messages are loaded; the true flag goes to the DAO as
        // given.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);
        // The left list of each pair is read as the group's inbound messages, of which only the
        // first is used, and the right list as its outbound messages.
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = Message.splitMessagesByGroup(messages);

        // Both audit entries are shared by all groups of the organization. updateTestRunResult and
        // createUnexpectedTestRunResult add links to them, and each is saved once at the end only
        // if it holds a link.
        AuditEntry createdUnexpectedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CREATED, organizationId);
        AuditEntry changedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, organizationId);

        for (Map.Entry<String, MutablePair<List<Message>, List<Message>>> entry : groupIdToMessages.entrySet()) {
            MutablePair<List<Message>, List<Message>> inboundToOutboundMessages = entry.getValue();
            Message inboundMessage = CollectionUtils.size(inboundToOutboundMessages.getLeft()) > 0
                                         ? inboundToOutboundMessages.getLeft().get(0)
                                         : null;
            List<Message> outboundMessages = inboundToOutboundMessages.getRight();
            // A group is handled only when it has an inbound message plus either outbound messages
            // or an inbound payload still to deliver. Other groups, such as outbound messages with
            // no inbound message or an inbound message already delivered with nothing new, are
            // neither matched nor deleted here and stay for a later run.
            if (inboundMessage != null && (!CollectionUtils.isEmpty(outboundMessages) || inboundMessage.getPayloadId() != null)) {
                log.debug("looking for recordingRequestForInboundMessage request for {}", inboundMessage);

                // The test run is reached through the inbound message's recording request; every
                // outbound message is checked below against that same recording request.
                RecordingRequest recordingRequestForInboundMessage = batchRecordingRequestMapper.getById(inboundMessage.getRecordingRequestId());
                log.debug("recordingRequestForInboundMessage = {}", recordingRequestForInboundMessage);

                TestRun testRun = batchTestRunMapper.getById(recordingRequestForInboundMessage.getTestRunId());
                log.debug("testRun = {}", testRun);

                IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(testRun.getTestObjectId(), organizationId, true);

                TrackedObject cpiTrackedObject = null;
                // Only CPI object data leads to a tracked object, which the outbound loop needs to
                // filter by model step and activity. If the tracked object is not found, the
                // exception rolls back the whole organization.
                if (integrationObject.getObjectData() instanceof CpiIntegrationObjectData) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    String trackedObjectId = cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
                    cpiTrackedObject = trackedObjectDao.getById(trackedObjectId, true);
                    if (cpiTrackedObject == null) {
                        throw new ApplicationException(String.format("Can't find tracked object by id %s", trackedObjectId));
                    }
                }
                // The used test configuration drives both the order number recalculation and the
                // CPI step filter.
                IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

                TestRunResult testRunResultForInboundMessage;
                // A payload id on the inbound message means it has not been delivered yet. A null
                // one means an earlier run delivered it and cleared the id, so its result is
                // looked up by external id instead.
                if (inboundMessage.getPayloadId() != null) {
                    // The order number is recalculated before the lookup because the search
                    // matches on the message's order number; false is passed as the
                    // single-outbound flag.
                    calculateOrderNumberAndUpdateMessageIfNecessary(inboundMessage, usedTestConfiguration, false, true);
                    // No inbound id is given for an inbound lookup, only test run, hash, order
                    // number, stage and NOT_RECEIVED status.
                    testRunResultForInboundMessage = findTestRunResultForMessage(
                        inboundMessage, recordingRequestForInboundMessage, null, organizationId
                    );
                    log.debug("testRunResultForInboundMessage = {}", testRunResultForInboundMessage);
                    // With no matching result the inbound message becomes an UNEXPECTED result
                    // with no inbound id or group, and it and its message data are deleted. The
                    // continue also skips this group's outbound messages, so they are neither
                    // matched nor deleted in this run.
                    if (testRunResultForInboundMessage == null) {
                        log.debug("creating UnexpectedTestRunResult");
                        createUnexpectedTestRunResult(
                            inboundMessage, recordingRequestForInboundMessage, null, null, createdUnexpectedTestRunResultAuditEntry, organizationId
                        );
                        messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), true);
                        messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), true);
                        continue;
                    }
                    String expectedInboundMessageId = testRunResultForInboundMessage.getInboundMessageId();
                    log.debug("expectedInboundMessageId = {}", expectedInboundMessageId);

                    // A matching result that already holds a payload was filled earlier, so this
                    // inbound message becomes an UNEXPECTED result in that result's group and is
                    // deleted.
                    if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() != null) {
                        log.debug("inbound message hasn't been processed yet but we found test run result which was processed");
                        createUnexpectedTestRunResult(
                            inboundMessage,
                            recordingRequestForInboundMessage,
                            expectedInboundMessageId,
                            testRunResultForInboundMessage.getGroupId(),
                            createdUnexpectedTestRunResultAuditEntry, organizationId
                        );
                        messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), true);
                        messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), true);
                        continue;
                    } else if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() == null) {
                        log.debug("the correct test run result is found for the inbound message");
                        // Fills the expected result with the inbound payload and metadata and
                        // records its ids for the return value.
                        updateTestRunResult(testRunResultForInboundMessage, inboundMessage, inboundMessage.getPayloadId(), changedTestRunResultAuditEntry);
                        receivedTestRunResultIds.add(new ImmutablePair<>(testRunResultForInboundMessage.getTestRunId(), testRunResultForInboundMessage.getId()));
                        // The inbound message is kept, not deleted, with its payload id cleared.
                        // Later runs that bring more outbound messages for this group then take
                        // the external-id branch, which works because
                        // setCommonFieldsToTestRunResult copied the message's external id onto the
                        // result.
                        inboundMessage.setPayloadId(null);
                        batchMessageMapper.update(inboundMessage);
                    }
                } else {
                    // Exactly one result must carry the inbound message's external id. Zero or
                    // several matches log an error and skip the group, leaving its outbound
                    // messages in place.
                    TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                    testRunResultSearchCriteria.setExternalId(inboundMessage.getExternalId());
                    List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);
                    if (CollectionUtils.isEmpty(testRunResults) || testRunResults.size() > 1) {
                        log.error("Cannot find one testRunResult by external id {}, found test run results: {}", inboundMessage.getExternalId(), testRunResults.size());
                        continue;
                    }
                    testRunResultForInboundMessage = testRunResults.get(0);
                    log.debug("testRunResultForInboundMessage found by external id {}: {}", inboundMessage.getExternalId(), testRunResultForInboundMessage);
                }

                // The result's expected message id serves as the inbound id both for counting
                // outbound messages and for matching each outbound result. Its group id is given
                // to any UNEXPECTED outbound result.
                String expectedInboundMessageId = testRunResultForInboundMessage.getExpectedMessageId();
                String groupId = testRunResultForInboundMessage.getGroupId();
                Integer countOfOutboundMessagesInTheGroup = messageDao.selectCountOfOutboundMessagesByInboundMessageId(expectedInboundMessageId, true);
                // A count of 1 sets the flag to true, and a count of 0 or 2 sets it to false. The
                // flag only feeds the order number calculation.
                boolean groupHasOnlyOneOutboundMessage = countOfOutboundMessagesInTheGroup == 1;
                for (Message outboundMessage : outboundMessages) {
                    String modelStepId = outboundMessage.getDeserializedAdditionalData().getModelStepId();
                    String activity = outboundMessage.getDeserializedAdditionalData().getActivity();
                    // For CPI objects, a step that the used test configuration filters out gets no
                    // result, but its message is still deleted with the rest of the group below.
                    if (cpiTrackedObject != null) {
                        if (!CpiRunStepsFilterUtils.checkIfModelStepIdAndActivitySatisfyToFilter(
                            testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
                            cpiTrackedObject,
                            modelStepId,
                            activity
                        )) {
                            log.debug("Skipping recorded temp message {}, because step {}|{} is ignored.", outboundMessage, modelStepId, activity);
                            continue;
                        }
                    }

                    // All outbound messages must share the inbound message's recording request;
                    // otherwise the exception rolls back the organization's transaction.
                    if (!recordingRequestForInboundMessage.getId().equals(outboundMessage.getRecordingRequestId())) {
                        throw new ApplicationException(
                            String.format(
                                "Recording request ids for messages from the same group should be the same: %s != %s",
                                inboundMessage.getRecordingRequestId(),
                                outboundMessage.getRecordingRequestId()
                            )
                        );
                    }

                    // Recalculated before the lookup so that the search uses the adjusted order
                    // number; the single-outbound flag is passed through here.
                    calculateOrderNumberAndUpdateMessageIfNecessary(outboundMessage, usedTestConfiguration, groupHasOnlyOneOutboundMessage, true);
                    TestRunResult testRunResultForOutboundMessage = findTestRunResultForMessage(
                        outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, organizationId
                    );
                    log.debug("testRunResultForOutboundMessage = {}", testRunResultForOutboundMessage);
                    // No result comes back both when nothing matched and when several matched,
                    // since the lookup returns null for an ambiguous outbound search. Either way
                    // an UNEXPECTED result is created, tied to the expected inbound id and the
                    // group.
                    if (testRunResultForOutboundMessage == null) {
                        createUnexpectedTestRunResult(
                            outboundMessage,
                            recordingRequestForInboundMessage,
                            expectedInboundMessageId,
                            groupId,
                            createdUnexpectedTestRunResultAuditEntry, organizationId
                        );
                    } else if (testRunResultForOutboundMessage.getPayloadId() != null) {
                        // A result that already has a payload was received before, so this message
                        // is recorded as a separate UNEXPECTED result rather than overwriting it.
                        log.debug("outbound message hasn't been processed yet but we found test run result which was processed");
                        createUnexpectedTestRunResult(
                            outboundMessage,
                            recordingRequestForInboundMessage,
                            expectedInboundMessageId,
                            groupId,
                            createdUnexpectedTestRunResultAuditEntry, organizationId
                        );
                    } else {
                        log.debug("the correct test run result is found for the outbound message");
                        testRunResultForOutboundMessage.setPayloadId(outboundMessage.getPayloadId());
                        updateTestRunResult(
                            testRunResultForOutboundMessage,
                            outboundMessage,
                            outboundMessage.getPayloadId(),
                            changedTestRunResultAuditEntry
                        );
                        receivedTestRunResultIds.add(
                            new ImmutablePair<>(testRunResultForOutboundMessage.getTestRunId(), testRunResultForOutboundMessage.getId()));
                    }
                }
                // Every outbound message of the group is deleted along with its message data,
                // whatever happened above, including messages skipped by the CPI filter.
                messageDao.deleteByIds(Utils.getValuesList(outboundMessages, AbstractEntity::getId), true);
                messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), true);
            }
        }
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        // With one link the header is singular, and with two or more it is plural. An entry with
        // no links is not saved.
        if (CollectionUtils.isNotEmpty(createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            createdUnexpectedTestRunResultAuditEntry.setMessageHeader(
                createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1
                    ? "Unexpected Test Run Results were created"
                    : "Unexpected Test Run Result was created"
            );
            auditEntriesToInsert.add(createdUnexpectedTestRunResultAuditEntry);
        }
        if (CollectionUtils.isNotEmpty(changedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            changedTestRunResultAuditEntry.setMessageHeader(
                changedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1
                    ? "Test Run Results were changed"
                    : "Test Run Result was changed"
            );
            auditEntriesToInsert.add(changedTestRunResultAuditEntry);
        }
        // Saved in the organization's transaction, so the audit entries commit or roll back
        // together with the result changes.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
        return receivedTestRunResultIds;
    }

    /**
     * Recomputes the order number from the used test configuration, message type, current order
     * number and both flags, and writes the message back only when the value changed. The message
     * must already have an order number, since equals is called on it. The payload is supplied by
     * a lambda, so the blob is read and decompressed only if the helper invokes it.
     */
    private void calculateOrderNumberAndUpdateMessageIfNecessary(Message message, IntegrationObject.TestConfiguration usedTestConfiguration, boolean groupHasOnlyOneOutboundMessage, boolean batchMode) {
        String calculatedOrderNumber = OrderNumberHelper.calculateOrderNumber(
            usedTestConfiguration,
            message.getMessageType(),
            message.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getById(message.getPayloadId(), batchMode);
                return messagePayloadEntry.getDecompressedPayload();
            }
        );
        if (!message.getOrderNumber().equals(calculatedOrderNumber)) {
            message.setOrderNumber(calculatedOrderNumber);
            messageDao.update(message, batchMode);
        }
    }

    /**
     * Searches NOT_RECEIVED results of the recording request's test run by the receiver hash built
     * from the message, its order number, its stage and the given inbound id. A single match is
     * returned, and no match logs an error and returns null. With several matches, an INBOUND
     * message gets the first and any other direction gets an error log and null.
     */
    private TestRunResult findTestRunResultForMessage(Message message, RecordingRequest recordingRequest, String expectedInboundMessageId, String organizationId) {
        String receiverHash = Message.buildHash(message);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(recordingRequest.getTestRunId()));
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(message.getOrderNumber());
        testRunResultSearchCriteria.setStage(message.getStage());
        testRunResultSearchCriteria.setInboundMessageId(expectedInboundMessageId);
        testRunResultSearchCriteria.setRunStatus(RunStatus.NOT_RECEIVED);
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);
        TestRunResult testRunResult = null;
        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            log.error("Testing result\n{}\nwas received, but testing result entity with  testRunId: "
                          + "{}, inboundMessageId: {}, receiverHash: {}, orderNum: {} and stage: "
                          + "{}  wasn't found.",
                message,
                recordingRequest.getTestRunId(),
                expectedInboundMessageId, receiverHash, message.getOrderNumber(), message.getStage().name());
        } else if (foundTestRunResults.size() > 1) {

            // For example, two matches for an inbound message return the first, while two for an
            // outbound message return null and the caller creates an UNEXPECTED result.
            if (message.getDirection().equals(Direction.INBOUND)) {
                return foundTestRunResults.get(0);
            }

            log.error("Testing result\n{}\nwas received, but several testing results with testRunId: "
                          + "{}, inboundMessageId: {}, receiverHash: {}, orderNumber: {} and stage: {} were found:\n{}.",
                message,
                recordingRequest.getTestRunId(),
                expectedInboundMessageId,
                receiverHash,
                message.getOrderNumber(),
                message.getStage().name(),
                foundTestRunResults
            );

        } else {
            testRunResult = foundTestRunResults.get(0);
        }
        return testRunResult;
    }

    /**
     * Copies a message's payload and metadata onto an expected result and marks it RECEIVED. A
     * result already RECEIVED, METADATA_RECEIVED or COMPARED is left unchanged and gets no audit
     * link; the lookups in this class ask only for NOT_RECEIVED results.
     */
    private void updateTestRunResult(
        TestRunResult testRunResult, Message message, String payloadId, AuditEntry changedTestRunResultAuditEntry
    ) {
        if (testRunResult != null && (
            RunStatus.RECEIVED.equals(testRunResult.getRunStatus())
                || RunStatus.METADATA_RECEIVED.equals(testRunResult.getRunStatus())
                || RunStatus.COMPARED.equals(testRunResult.getRunStatus())
        )) {
            log.debug("Skipping repeated received testing result {}.", testRunResult);
            return;
        }

        testRunResult.setPayloadId(payloadId);
        // The metadata is copied into the result's own additional data before
        // setCommonFieldsToTestRunResult serializes it, so these copies come first.
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
        foundTestRunResultAdditionalData.setSourceSystemPlatform(deserializedAdditionalData.getSourceSystemPlatform());

        foundTestRunResultAdditionalData.setSerializedDynamicConfiguration(deserializedAdditionalData.getSerializedDynamicConfiguration());
        foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(deserializedAdditionalData.getSerializedTraceMessageProperties());
        foundTestRunResultAdditionalData.setRefToMessageId(deserializedAdditionalData.getRefToMessageId());
        foundTestRunResultAdditionalData.setCorrelationId(deserializedAdditionalData.getCorrelationId());
        foundTestRunResultAdditionalData.setChildCount(deserializedAdditionalData.getChildCount());
        foundTestRunResultAdditionalData.setMessageProcessingLogId(deserializedAdditionalData.getMessageProcessingLogId());
        foundTestRunResultAdditionalData.setRunId(deserializedAdditionalData.getRunId());
        foundTestRunResultAdditionalData.setModelStepId(deserializedAdditionalData.getModelStepId());
        foundTestRunResultAdditionalData.setStepName(deserializedAdditionalData.getStepName());
        foundTestRunResultAdditionalData.setActivity(deserializedAdditionalData.getActivity());
        foundTestRunResultAdditionalData.setBranchId(deserializedAdditionalData.getBranchId());
        foundTestRunResultAdditionalData.setSplitIndex(deserializedAdditionalData.getSplitIndex());
        foundTestRunResultAdditionalData.setMulticastIndex(deserializedAdditionalData.getMulticastIndex());
        foundTestRunResultAdditionalData.setGarravanSplitIndex(deserializedAdditionalData.getGarravanSplitIndex());
        foundTestRunResultAdditionalData.setGarravanMulticastIndex(deserializedAdditionalData.getGarravanMulticastIndex());
        foundTestRunResultAdditionalData.setIflowTechnicalName(deserializedAdditionalData.getIflowTechnicalName());
        foundTestRunResultAdditionalData.setRelatesToFirstMpl(deserializedAdditionalData.isRelatesToFirstMpl());
        foundTestRunResultAdditionalData.setAfdStatus(deserializedAdditionalData.getAfdStatus());

        setCommonFieldsToTestRunResult(testRunResult, message);

        // Message data is written through MessageDataService before the result row is updated in
        // batch mode, and the audit link is added last.
        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
        batchTestRunResultMapper.update(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(changedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Builds and inserts a new result for a message that matched no open expectation. Inbound id
     * and group id may be null, as for an inbound message with no match. The result is marked
     * UNEXPECTED and, through setCommonFieldsToTestRunResult, RECEIVED, so later NOT_RECEIVED
     * lookups do not find it.
     */
    private void createUnexpectedTestRunResult(
        Message message,
        RecordingRequest recordingRequest,
        String expectedInboundMessageId,
        String groupId,
        AuditEntry createdUnexpectedTestRunResultAuditEntry, String organizationId
    ) {
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();

        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(recordingRequest.getTestRunId());
        testRunResult.setInboundMessageId(expectedInboundMessageId);
        testRunResult.setGroupId(groupId);
        testRunResult.setReceiverHash(Message.buildHash(message));
        testRunResult.setOrderNumber(message.getOrderNumber());
        testRunResult.setStage(message.getStage());
        testRunResult.setResultStatus(ResultStatus.UNEXPECTED);
        testRunResult.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        testRunResult.setMplAttachment(message.isMplAttachment());
        // The message's additional data is set on the new result and serialized in
        // setCommonFieldsToTestRunResult below.
        testRunResult.setDeserializedAdditionalData(deserializedAdditionalData);

        setCommonFieldsToTestRunResult(testRunResult, message);

        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
        batchTestRunResultMapper.insert(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(createdUnexpectedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Shared last step for updated and new results: the additional data is serialized first, then
     * message fields are copied, the receiving date is set to now and the status becomes RECEIVED.
     * The external id copied here is what later external-id lookups of delivered inbound messages
     * rely on.
     */
    private void setCommonFieldsToTestRunResult(TestRunResult testRunResult, Message message) {
        testRunResult.serializeAdditionalData();

        testRunResult.setPayloadId(message.getPayloadId());
        testRunResult.setMessageType(message.getMessageType());
        testRunResult.setExternalId(message.getExternalId());
        testRunResult.setRemotePayloadId(message.getRemotePayloadId());
        testRunResult.setProcessingType(message.getProcessingType());
        testRunResult.setReceivingDate(new Date());
        testRunResult.setRunStatus(RunStatus.RECEIVED);
    }
}
