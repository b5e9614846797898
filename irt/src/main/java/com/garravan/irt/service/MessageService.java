/*
 * Manages stored integration messages and their payload blobs: reading them with or without
 * payload, editing payload text and properties, uploading replacement payloads, deleting or
 * copying whole message groups, and rewriting interface metadata across messages. Every edit
 * passes through compareAndAddToChangeLogIfNeeds, which writes the payload diff and the property
 * diff into one text buffer and reports a change only when that text is non-blank. Callers then
 * recompute the order number, persist the blob entry, the message data and the message row, and
 * save an audit entry in the same transaction. Bulk operations use the batch mappers and
 * batch-mode DAO calls, collect audit entries in memory and save them together at the end.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.request.CopyMessagesRequest;
import com.garravan.irt.common.dto.request.DeleteMessagesRequest;
import com.garravan.irt.common.dto.request.UpdateInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.UpdateMessageRequest;
import com.garravan.irt.common.dto.response.DeleteMessagesResponse;
import com.garravan.irt.common.dto.response.GetMessagesByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.DifferentPayloadsTypeException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.report.MessageChangeLogItem;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.report.ReportBuilder;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
public class MessageService {

    /**
     * Plain mappers used by the single-message reads and updates; the batch variants below are
     * only used by the bulk copy and the PRO metadata update.
     */
    private final MessageMapper messageMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    /**
     * Injected by the "batchMessageMapper" qualifier, so it is a second bean of the same type as
     * messageMapper; used to read the source message and write every changed message in
     * updateProInterfaceMetadata, and to insert copies in copyMessagesByGroupIdToTestCases.
     */
    private final MessageMapper batchMessageMapper;
    /**
     * Batch counterpart of blobStoreEntryMapper, used only to read and insert the payload copies
     * made while copying messages to test cases.
     */
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final TestRunDao testRunDao;
    private final DiffHelper diffHelper;
    private final UserService userService;
    private final AuditService auditService;
    private final BlobStoreService blobStoreService;
    private final MessageDataService messageDataService;
    private final PartialTestCaseRunningService partialTestCaseRunningService;
    private final IntegrationObjectService integrationObjectService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final EncodingDeterminationService encodingDeterminationService;
    private final CpiStepNamesService cpiStepNamesService;

    /**
     * Handed unchanged to OrderNumberHelper.calculateOrderNumber on every order number
     * calculation; bound from irt.testing.use-only-alphanumeric-order-numbers and false when the
     * property is absent.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * When true, delete writes one DELETED audit entry linking every removed message; bound from
     * irt.audit.enable-audit-for-testcase-messages-deletion and false when the property is absent.
     */
    private final boolean enableAuditForTestCaseMessagesDeletion;

    public MessageService(
            MessageMapper messageMapper,
            BlobStoreEntryMapper blobStoreEntryMapper,
            @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
            @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
            BlobStoreEntryDao blobStoreEntryDao,
            TestCaseDao testCaseDao,
            MessageDao messageDao,
            MessageDataDao messageDataDao,
            RecordingRequestDao recordingRequestDao,
            TestRunResultDao testRunResultDao,
            TestRunDao testRunDao,
            MessageRunDao messageRunDao,
            DiffHelper diffHelper,
            UserService userService,
            AuditService auditService,
            BlobStoreService blobStoreService,
            MessageDataService messageDataService,
            PartialTestCaseRunningService partialTestCaseRunningService,
            IntegrationObjectService integrationObjectService,
            ComparisonSettingsService comparisonSettingsService,
            EncodingDeterminationService encodingDeterminationService,
            CpiStepNamesService cpiStepNamesService,
            @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
            @Value("${irt.audit.enable-audit-for-testcase-messages-deletion:false}") boolean enableAuditForTestCaseMessagesDeletion
    ) {
        this.messageMapper = messageMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.batchMessageMapper = batchMessageMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.messageDataDao = messageDataDao;
        this.recordingRequestDao = recordingRequestDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.diffHelper = diffHelper;
        this.userService = userService;
        this.auditService = auditService;
        this.blobStoreService = blobStoreService;
        this.messageDataService = messageDataService;
        this.partialTestCaseRunningService = partialTestCaseRunningService;
        this.integrationObjectService = integrationObjectService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.encodingDeterminationService = encodingDeterminationService;
        this.cpiStepNamesService = cpiStepNamesService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.enableAuditForTestCaseMessagesDeletion = enableAuditForTestCaseMessagesDeletion;
    }

    /**
     * Returns the selected messages together with a total count; the list and the total come from
     * two separate mapper queries over the same filter object, so both see the same wrapped
     * parameters.
     */
    public GetMessagesByFilterResponse getMessagesByFilter(MessageFilter messageFilter) {
        log.debug("#getMessagesByFilter(MessageFilter messageFilter): {}", messageFilter);
        // Sort column names are checked before the filter is wrapped and handed to either query,
        // so an invalid sort column stops the call before any database access.
        messageFilter.validateSortEntitiesColumnNames();
        messageFilter.wrapParams();
        List<Message> messages = messageMapper.selectByFilter(messageFilter);
        // The static helper runs over the whole returned list after the select, so every message
        // in the response carries the computed group id representation.
        Message.calcMessageGroupIdIntegerRepresentation(messages);
        int totalCountOfMessages = messageMapper.getCountOfMessagesByFilter(messageFilter);
        return new GetMessagesByFilterResponse(totalCountOfMessages, messages);
    }

    /**
     * Delegates with batch mode off and then fills the group id integer representation for each
     * result, the same post-processing getMessagesByFilter applies.
     */
    public List<Message> searchByCriteria(MessageSearchCriteria searchCriteria) {
        log.debug("#searchByCriteria(MessageSearchCriteria searchCriteria): {}", searchCriteria);
        List<Message> messages = messageDao.searchByCriteria(searchCriteria, false);
        Message.calcMessageGroupIdIntegerRepresentation(messages);
        return messages;
    }

    /**
     * Returns null in two cases: no message with this id, or a message that has no payload id; the
     * blob is looked up with the organization id stored on the message itself.
     */
    public Message getWithPayloadById(String id) {
        log.debug("#getWithPayloadById(String id): {}", id);
        Message message = messageMapper.selectById(id);
        if (message != null && message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryMapper.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId()));
            return message;
        }
        return null;
    }

    /**
     * Same as getWithPayloadById but the message lookup is restricted to the given organization; a
     * message without a payload id is reported as null, so callers treat it exactly like a missing
     * message.
     */
    public Message getWithPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getWithPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        Message message = messageMapper.selectByIdAndOrganizationId(id, organizationId);
        if (message != null && message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryMapper.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId()));
            return message;
        }
        return null;
    }

    /**
     * Unlike the payload variants, a missing message raises ApplicationException instead of
     * returning null, and the payload entry is left unset.
     */
    public Message getWithoutPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getWithoutPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        Message message = messageMapper.selectByIdAndOrganizationId(id, organizationId);
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find Message by id %s", id));
        }
        return message;
    }

    /**
     * Applies one of three edits: new payload text typed by the user, a switch to another stored
     * blob (payload id differs), or property changes only. Each branch first diffs old against
     * new; when nothing differs it returns false without writing anything or auditing. On a change
     * it persists blob, message data and message, then saves a CHANGED audit entry in the same
     * transaction. DifferentPayloadsTypeException passes through unchanged; any other Throwable is
     * logged and wrapped in a RuntimeException, which Spring's default rules roll back.
     */
    @Transactional
    public boolean updateMessage(String messageId, UpdateMessageRequest request, String organizationId) {
        log.debug("#updateMessage(String messageId, UpdateMessageRequest request, String organizationId): {}, {}, {}", messageId, request, organizationId);
        boolean batchMode = false;
        try {
            // Because the loader returns null for a message without a payload id, such a message
            // is reported here as not found; after this check getPayloadId() is known to be
            // non-null, which the else-if below relies on.
            Message message = getWithPayloadByIdAndOrganizationId(messageId, organizationId);
            if (message == null) {
                throw new IllegalArgumentException(String.format("Message with id %s wasn't found.", messageId));
            }
            // Runs before any comparison, so the old property lists that
            // compareAdditionalProperties reads come from the parsed message.
            message.parseMessageProperties();
            if (request.isStringifiedPayloadChanged()) {
                //normalizing new payload
                request.setNewMessagePayload(request.getNewMessagePayload().replaceAll("[\ufeff-\uffff]", ""));
                // The old entry's text form is filled now because comparePayloads later reads
                // getStringifiedPayload() to extract the XML declaration of the old payload.
                message.getPayloadEntry().stringifyPayload();
                // Edited text is always stored as UTF-8, whatever the old entry's encoding was;
                // the diff still decodes the old side with its stored encoding and the new side
                // with UTF-8.
                Charset newMessageEncoding = StandardCharsets.UTF_8;
                byte[] newMessagePayload = request.getNewMessagePayload() != null ? request.getNewMessagePayload().getBytes(newMessageEncoding) : null;
                // The file type is detected from the new bytes; if it differs from the stored type
                // and forceUpdate is false, the comparison throws DifferentPayloadsTypeException
                // and nothing is written.
                FileType newMessageFileType = DocumentHelper.identifyFileType(newMessagePayload);
                boolean isChanged = compareAndAddToChangeLogIfNeeds(
                        message,
                        request.getNewMessagePayload(),
                        newMessageFileType,
                        newMessageEncoding.name(),
                        request.getDynamicProperties(),
                        request.getTraceMessageProperties(),
                        request.isForceUpdate(),
                        true
                );
                // No payload or property difference means no write and no audit entry; the caller
                // gets false.
                if (!isChanged) {
                    return false;
                }
                message.setMessageType(newMessageFileType);
                // The blob's additional data is updated in place: hash of the new bytes, the
                // detected file type and the encoding name, then serialized below before the
                // update.
                BlobStoreEntry.AdditionalData additionalData = message.getPayloadEntry().getDeserializedAdditionalData();
                additionalData.setPayloadHash(newMessagePayload != null ? IrtUtils.getHashFromPayload(newMessagePayload) : null);
                additionalData.setFileType(message.getMessageType());
                additionalData.setEncoding(newMessageEncoding.name());
                message.getPayloadEntry().setPayload(newMessagePayload);
                // Recomputed after the new bytes and type are set, because calculateOrderNumber
                // receives a supplier that reads message.getPayloadEntry().getPayload(); at this
                // point that returns the new uncompressed bytes.
                calculateOrderNumberForMessage(message, false);
                // The flag is reset to false before compress() so the entry's state matches the
                // raw bytes just set; an entry that was stored uncompressed stays uncompressed.
                if (message.getPayloadEntry().isCompressed()) {
                    message.getPayloadEntry().setCompressed(false);
                    message.getPayloadEntry().compress();
                }
                // Serialized after every setter above, otherwise the stored blob row would keep
                // the old hash, type and encoding.
                message.getPayloadEntry().serializeAdditionalData();
                blobStoreEntryMapper.update(message.getPayloadEntry());
            } else if (!message.getPayloadId().equals(request.getPayloadId())) {
                message.getPayloadEntry().stringifyPayload();
                // The lookup is scoped to the caller's organization, so a blob id from another
                // organization yields null and an ApplicationException.
                BlobStoreEntry newPayloadEntry = blobStoreEntryMapper.getByIdAndOrganizationId(request.getPayloadId(), organizationId);
                if (newPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload with id %s not found", request.getPayloadId()));
                }
                // Decompressed before being turned into text so both the diff and the hash below
                // work on the raw bytes.
                newPayloadEntry.decompress();
                newPayloadEntry.stringifyPayload();
                String messageStringifiedPayload = newPayloadEntry.getStringifiedPayload();
                byte[] newMessagePayload = newPayloadEntry.getPayload();
                BlobStoreEntry.AdditionalData newPayloadEntryAdditionalData = newPayloadEntry.getDeserializedAdditionalData();
                // The comparison uses the file type and encoding recorded on the new blob when it
                // was uploaded, rather than redetecting them here.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(
                        message,
                        messageStringifiedPayload,
                        newPayloadEntryAdditionalData.getFileType(),
                        newPayloadEntryAdditionalData.getEncoding(),
                        request.getDynamicProperties(),
                        request.getTraceMessageProperties(),
                        request.isForceUpdate(),
                        true
                );
                if (!isChanged) {
                    return false;
                }
                message.setMessageType(newPayloadEntryAdditionalData.getFileType());
                // The old id is kept so the old blob can be deleted once the message points to the
                // new entry.
                String oldPayloadId = message.getPayloadId();
                message.setPayloadId(newPayloadEntry.getId());
                message.setPayloadEntry(newPayloadEntry);
                // The entry is reclassified from its upload type to MESSAGE_PAYLOAD because it now
                // belongs to the message.
                newPayloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
                newPayloadEntryAdditionalData.setPayloadHash(newMessagePayload != null ? IrtUtils.getHashFromPayload(newMessagePayload) : null);
                newPayloadEntryAdditionalData.setFileType(message.getMessageType());
                // Run before compress() below, so the payload supplier given to the order number
                // calculation still sees decompressed bytes.
                calculateOrderNumberForMessage(message, false);
                newPayloadEntry.serializeAdditionalData();
                // The new entry is always compressed here, whatever compression the message's
                // previous payload had.
                newPayloadEntry.compress();
                messageDataService.insertOrUpdateByMessageAdditionalData(message);
                // The message row is written now with the new payload id so it never points at the
                // blob deleted on the next line; it is written again after the property updates
                // further down.
                messageMapper.update(message);

                // The old blob is removed first, then the new entry is saved with its new type,
                // hash and compression.
                blobStoreEntryMapper.deleteByIds(Collections.singletonList(oldPayloadId));
                blobStoreEntryMapper.update(newPayloadEntry);
            } else {
                // Property-only edit: with the last argument false the payload diff is skipped, so
                // the null payload, TEXT type and UTF-8 encoding passed here are never read.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(
                        message,
                        null,
                        FileType.TEXT,
                        StandardCharsets.UTF_8.name(),
                        request.getDynamicProperties(),
                        request.getTraceMessageProperties(),
                        request.isForceUpdate(),
                        false
                );
                if (!isChanged) {
                    return false;
                }
            }
            // Reached only when some difference was found; the request's dynamic properties and
            // trace properties replace the stored ones in every branch, dynamic ones packed
            // through CompoundPropertyParser.
            message.getDeserializedAdditionalData().setSerializedDynamicConfiguration(CompoundPropertyParser.compressDynamicProperties(request.getDynamicProperties()));
            message.getDeserializedAdditionalData().setSerializedTraceMessageProperties(
                    Message.AdditionalData.serializeTraceMessageProperties(request.getTraceMessageProperties())
            );
            // Serialized before the message data and the message row are written so both see the
            // new property values.
            message.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalData(message);
            messageMapper.update(message);
            // Saved in the same transaction as the edits, so a later rollback also discards the
            // audit entry.
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                    userService.retrieveCurrentUserName(false), EventName.CHANGED, "Message was changed", organizationId
            );
            AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
            auditService.saveInTheSameTransaction(messageAuditEntry);
            return true;
        } catch (DifferentPayloadsTypeException ex) {
            throw ex;
        } catch (Throwable ex) {
            log.error("Error occurred while updating message.", ex);
            throw new RuntimeException("Error occurred while updating message. " + ex.getMessage(), ex);
        }
    }

    /**
     * Stores the given bytes as a new UPLOADED_MESSAGE blob without changing the message; the
     * returned entry's id can be passed as the payload id to updateMessage, whose second branch
     * moves the message onto it. The message must exist and have a payload, otherwise
     * IllegalArgumentException. Encoding detection uses the message's test case partner and
     * message name when the message belongs to a test case, and nulls otherwise.
     */
    public BlobStoreEntry uploadMessagePayload(String messageId, byte[] newMessagePayload, String organizationId) throws IOException {
        log.debug("#uploadMessagePayload(String messageId, byte[] newMessagePayload, String organizationId): {}, ..., {}", messageId, organizationId);
        // Only null is rejected; an empty array passes and is stored as an empty payload.
        if (newMessagePayload == null) {
            throw new IllegalArgumentException("Payload should not be null");
        }
        Message message = getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new IllegalArgumentException(String.format("Message with id %s wasn't found.", messageId));
        }
        Optional<TestCase> testCase;
        if (message.getTestCaseId() != null) {
            // The test case is read only to supply partner and message values to the encoding
            // detection below.
            testCase = Optional.of(testCaseDao.getByIdAndOrganizationId(message.getTestCaseId(), message.getOrganizationId(), false));
        } else {
            testCase = Optional.empty();
        }

        // clear UTF-8 BOM if it exists
        try (BOMInputStream bomInputStream = new BOMInputStream(new ByteArrayInputStream(newMessagePayload))) {
            // The parameter is reassigned, so file type detection, encoding detection and the
            // stored bytes all see the payload with any leading UTF-8 BOM removed.
            newMessagePayload = IOUtils.toByteArray(bomInputStream);
        }
        BlobStoreEntry newPayload = new BlobStoreEntry();
        newPayload.setOrganizationId(organizationId);
        newPayload.setCreationDate(new Date());
        newPayload.setCreatedBy(userService.retrieveCurrentUserName(false));
        newPayload.setEntryType(BlobStoreEntryType.UPLOADED_MESSAGE);
        newPayload.setPayload(newMessagePayload);
        // File type must be set before the encoding is determined, because determineEncoding takes
        // it as its first argument.
        newPayload.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(newMessagePayload));
        newPayload.getDeserializedAdditionalData().setEncoding(encodingDeterminationService.determineEncoding(
                newPayload.getDeserializedAdditionalData().getFileType(),
                testCase.map(TestCase::getPartner).orElse(null),
                testCase.map(TestCase::getMessage).orElse(null),
                organizationId,
                newMessagePayload
        ));
        // Serialized before the compression step and the insert so the stored row carries the file
        // type and encoding just set.
        newPayload.serializeAdditionalData();
        // The new blob follows the compression of the message's current payload: compressed when
        // that one is, raw otherwise.
        if (message.getPayloadEntry().isCompressed()) {
            newPayload.setCompressed(false);
            newPayload.compress();
        }

        blobStoreEntryMapper.insert(newPayload);
        // After the insert the returned object is reshaped for the caller: its payload is put into
        // text form and the byte payload is cleared.
        newPayload.strigifyAndTruncatePayload();
        newPayload.clearPayload();

        return newPayload;
    }

    /**
     * Removes the given messages with their message data rows and payload blobs, after first
     * clearing their entries from the partial test case running queue. An empty or null list fails
     * the Spring assertion with IllegalArgumentException. When auditing of deletions is enabled,
     * one DELETED entry links every message; any exception while building or saving it is logged
     * and not rethrown, so the deletion still completes.
     */
    @Transactional
    public void delete(List<Message> messages, String organizationId) {
        log.debug("delete(List<Message> messages, String organizationId): {}, {}", messages, organizationId);
        boolean batchMode = false;
        Assert.notEmpty(messages, "Messages must be not empty!");
        List<String> messageIds = Utils.getValuesList(messages, Message::getId);

        partialTestCaseRunningService.cleanTestMessageGroupDataQueueByMessages(messages, organizationId);

        messageDao.deleteByIds(messageIds, false);
        messageDataDao.deleteByIds(Utils.getValuesList(messages, Message::getMessageDataId), false);
        // The blob delete runs only when the extracted payload id list is non-empty.
        List<String> blobStoreEntryIds = Utils.getValuesList(messages, Message::getPayloadId);
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, false);
        }

        if (enableAuditForTestCaseMessagesDeletion) {
            try {
                // One entry covers the whole call; its header is plural when more than one message
                // is deleted, so three messages give "Messages were deleted" and one gives
                // "Message was deleted".
                AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                        userService.retrieveCurrentUserName(batchMode),
                        EventName.DELETED,
                        messages.size() > 1 ? "Messages were deleted" : "Message was deleted",
                        organizationId
                );

                for (Message message : messages) {
                    AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
                }

                auditService.saveInTheSameTransaction(messageAuditEntry);
            } catch (Exception ex) {
                log.error("Couldn't write message deletion audit log entries: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Deletes every message of one group within the organization. A blank group id raises
     * IllegalArgumentException and an empty group raises ApplicationException. Optionally it first
     * deletes test run results whose expected message is in the group, adjusts the affected test
     * runs and removes message runs whose inbound message is in the group; the response then
     * carries the affected test run ids for report rebuilding, otherwise it stays empty.
     */
    @Transactional
    public DeleteMessagesResponse removeMessagesByGroupId(DeleteMessagesRequest deleteMessagesRequest, String organizationId) {
        log.debug("#removeMessagesByGroupId(DeleteMessagesRequest deleteMessagesRequest, String organizationId): {}, {}", deleteMessagesRequest, organizationId);
        boolean batchMode = false;
        String groupId = deleteMessagesRequest.getGroupId();
        if (StringUtils.isBlank(groupId)) {
            log.error("Wrong input parameter: groupId. Group id must be not blank!");
            throw new IllegalArgumentException("Wrong input parameter: groupId. Group id must be not blank!");
        }
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        List<Message> messagesForDelete = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(messagesForDelete)) {
            log.error("Messages with group id {} wasn't found!", groupId);
            throw new ApplicationException(String.format("Messages with group id %s wasn't found!", groupId));
        }

        DeleteMessagesResponse deleteMessagesResponse = new DeleteMessagesResponse();
        if (deleteMessagesRequest.isDeleteRelatedTestRunResults()) {
            List<String> messageIds = Utils.getValuesList(messagesForDelete, Message::getId);
            // Results are found and deleted by expected message id; their test run ids are
            // collected from the returned list, so the deleted results still supply the ids.
            List<TestRunResult> testRunResults = findAndDeleteTestRunResultsByExpectedMessageIds(messageIds, organizationId, batchMode);
            Set<String> testRunIds = Utils.getValuesSet(testRunResults, TestRunResult::getTestRunId);
            decrementTestRunTotalMessagesCount(testRunIds, organizationId, batchMode);
            deleteMessagesResponse.setTestRunIdsForReportRebuilding(testRunIds);

            // Message runs are matched by inbound message id; their links to test run results are
            // removed before the runs themselves.
            MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId).inboundMessageIds(messageIds).build();
            List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode), AbstractEntity::getId);
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, batchMode);
            messageRunDao.deleteByIds(messageRunIds, batchMode);
        }

        // Runs last and reuses the full cleanup of delete, including queue cleanup, blob removal
        // and the optional audit entry.
        delete(messagesForDelete, organizationId);
        return deleteMessagesResponse;
    }

    /**
     * Copies every message of one group into each listed test case. Each test case receives its
     * own fresh group id, so copying a group of three into two test cases yields two new groups of
     * three. Each copy gets a new external id, the target test case id and its own copy of the
     * payload blob. A missing test case or a confidential message aimed at a non-confidential test
     * case aborts the whole request. Audit entries are collected per test case and saved together
     * at the end.
     */
    @Transactional
    public void copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId) {
        log.debug("#copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = true;
        if (StringUtils.isBlank(request.getGroupId())) {
            throw new IllegalArgumentException("Wrong input parameter: groupId. Group id must be not blank!");
        }
        if (CollectionUtils.isEmpty(request.getTestCaseIds())) {
            throw new IllegalArgumentException("Wrong input parameter: testCaseIds. Testcase ids must be not empty!");
        }
        String currentUserName = userService.retrieveCurrentUserName(true);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(request.getGroupId()));
        List<Message> existingMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(request.getTestCaseIds());
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, TestCase::getId);
        Map<String, AuditEntry> testCaseIdToMessageAuditEntryMap = new HashMap<>();
        for (String testCaseId : request.getTestCaseIds()) {
            TestCase testCase = testCaseMap.get(testCaseId);
            if (testCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found.", testCaseId));
            }
            // A test case with a data source that is not yet marked as having manually appended
            // messages is flagged and saved once, before its copies are inserted.
            if (Optional.ofNullable(testCase.getDeserializedAdditionalData().getSourceOfData()).isPresent()
                    && !testCase.getDeserializedAdditionalData().getSourceOfData().isHasManuallyAppendedMessages()) {
                testCase.getDeserializedAdditionalData().getSourceOfData().setHasManuallyAppendedMessages(true);
                testCase.serializeAdditionalData();
                testCaseDao.update(testCase, batchMode);
            }

            // Generated once per test case, outside the message loop, so all copies in one test
            // case share it.
            String newGroupId = UUID.randomUUID().toString();
            for (Message existingMessage : existingMessages) {

                // Only messages flagged as confidential are checked; the error names the message
                // title and a test case title built from its creation date, message and partner.
                if (existingMessage.isHasConfidentialData() && !testCase.isHasConfidentialData()) {
                    FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
                    String creationDate = dateFormat.format(testCase.getCreationDate());
                    String testCaseTitle = String.format("%s|%s|%s", creationDate, testCase.getMessage(), testCase.getPartner());
                    throw new ApplicationException(
                            String.format("Message %s has confidential data but Test Case %s doesn't have confidential data", existingMessage.getTitle(), testCaseTitle)
                    );
                }

                Message copiedMessage = Message.copyMessage(existingMessage);
                copiedMessage.setExternalId(UUID.randomUUID().toString());
                copiedMessage.setTestCaseId(testCaseId);
                copiedMessage.setGroupId(newGroupId);
                // Cleared so a source message without a payload yields a copy without one;
                // otherwise the copy points at the id carried by the copied blob entry.
                copiedMessage.setPayloadId(null);
                if (existingMessage.getPayloadId() != null) {
                    BlobStoreEntry existedBlobStoreEntry = batchBlobStoreEntryMapper.getById(existingMessage.getPayloadId());
                    BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(existedBlobStoreEntry);
                    copiedMessage.setPayloadId(copiedPayload.getId());
                    batchBlobStoreEntryMapper.insert(copiedPayload);
                }
                // The message data row is written before the message row, as in the other insert
                // and update paths.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(copiedMessage);
                batchMessageMapper.insert(copiedMessage);

                // One audit entry per test case: the first copy creates it with a singular header
                // and a link to the test case, later copies switch the header to plural and add
                // their own message link.
                AuditEntry messageAuditEntry = testCaseIdToMessageAuditEntryMap.get(testCaseId);
                if (messageAuditEntry == null) {
                    messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                            currentUserName,
                            EventName.CREATED,
                            "Message was created (copied from another message)",
                            organizationId
                    );
                    AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, testCase);
                    testCaseIdToMessageAuditEntryMap.put(testCaseId, messageAuditEntry);
                } else {
                    messageAuditEntry.setMessageHeader("Messages were created (copied from other messages)");
                }
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, copiedMessage);
            }
        }

        // Saved in one batch call after all inserts, so a failure earlier in the loop leaves
        // nothing audited.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToMessageAuditEntryMap.values());
    }

    /**
     * Rewrites the sender, receiver and interface of PRO messages. The source message's current
     * From, To and InterfaceInfo act as the match key; only messages on Platform.PRO whose three
     * values equal the source's are changed, so the source itself is changed when it is a PRO
     * message. With changeAllMessages the id list is left null instead of holding just the source
     * id. Returns how many messages changed; all audit entries share one generated group id.
     */
    @Transactional
    public int updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        Assert.isTrue(StringUtils.isNotBlank(request.getMessageId()), "Message id must be not blank!");
        Assert.notNull(request.getNewFrom(), "New From must be not null!");
        Assert.notNull(request.getNewTo(), "New To must be not null!");
        Assert.notNull(request.getNewInterfaceInfo(), "New Interface Info must be not null!");

        // New values are trimmed and blank ones become null before being stored, so a party id of
        // spaces is saved as null.
        request.getNewFrom().setPartyID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewFrom().getPartyID()));
        request.getNewFrom().setComponentID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewFrom().getComponentID()));
        request.getNewTo().setPartyID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewTo().getPartyID()));
        request.getNewTo().setComponentID(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewTo().getComponentID()));
        request.getNewInterfaceInfo().setName(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewInterfaceInfo().getName()));
        request.getNewInterfaceInfo().setNamespace(IrtUtils.trimStringAndReturnNullIfBlank(request.getNewInterfaceInfo().getNamespace()));

        Message sourceMessage = batchMessageMapper.selectByIdAndOrganizationId(request.getMessageId(), organizationId);
        if (sourceMessage == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found!", request.getMessageId()));
        }

        Message.AdditionalData sourceMessageAdditionalData = sourceMessage.getDeserializedAdditionalData();
        String auditEntryGroupId = UUID.randomUUID().toString();
        String username = userService.retrieveCurrentUserName(true);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(
                !request.isChangeAllMessages() ? Collections.singletonList(request.getMessageId()) : null
        );
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);

        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException("Messages were not found.");
        }

        // A wrapper is used because the lambda below cannot reassign a local counter.
        Wrapper<Integer> countOfChanged = new Wrapper<>(0);
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        messages.forEach(targetMessage -> {
            Message.AdditionalData targetMessageAdditionalData = targetMessage.getDeserializedAdditionalData();
            // Equality uses the equals methods of the From, InterfaceInfo and To types; any
            // mismatch skips the message without counting or auditing it.
            if (!targetMessageAdditionalData.getSourceSystemPlatform().equals(Platform.PRO) ||
                    !targetMessageAdditionalData.getFrom().equals(sourceMessageAdditionalData.getFrom()) ||
                    !targetMessageAdditionalData.getInterfaceInfo().equals(sourceMessageAdditionalData.getInterfaceInfo()) ||
                    !targetMessageAdditionalData.getTo().equals(sourceMessageAdditionalData.getTo())
            ) {
                return;
            }
            // The title is built before the setters run so the audit text can show both sides, in
            // the form "Message interface was changed. Old: ... New: ...".
            String oldInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);

            targetMessageAdditionalData.setFrom(request.getNewFrom());
            targetMessageAdditionalData.setInterfaceInfo(request.getNewInterfaceInfo());
            targetMessageAdditionalData.setTo(request.getNewTo());
            targetMessage.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(targetMessage);
            batchMessageMapper.update(targetMessage);

            countOfChanged.setItem(countOfChanged.getItem() + 1);
            String newInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);

            AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
                    username,
                    EventName.CHANGED,
                    String.format("Message interface was changed. Old: %s. New: %s.", oldInterface, newInterface),
                    auditEntryGroupId,
                    organizationId
            );

            AuditService.addMessageLinkToAuditEntry(auditEntry, targetMessage);
            auditEntriesToInsert.add(auditEntry);
        });

        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);

        return countOfChanged.getItem();
    }

    /**
     * The CPI counterpart of updateProInterfaceMetadata: the match key is the source message's
     * model step id, activity, branch id and the four split and multicast indexes, and only
     * Platform.CPI messages matching all of them get the requested values. After the updates, step
     * names are refreshed for the source message's test case, or for its recording request when it
     * has no test case. Returns the number of changed messages.
     */
    @Transactional
    public int updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = true;
        Assert.isTrue(StringUtils.isNotBlank(request.getMessageId()), "Message id must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(request.getModelStepId()), "Model step id must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(request.getActivity()), "Activity must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(request.getBranchId()), "Branch id must be not blank!");

        // Message id, activity and branch id are trimmed; the assertions above already guarantee
        // none of them becomes null here.
        request.setMessageId(IrtUtils.trimStringAndReturnNullIfBlank(request.getMessageId()));
        request.setActivity(IrtUtils.trimStringAndReturnNullIfBlank(request.getActivity()));
        request.setBranchId(IrtUtils.trimStringAndReturnNullIfBlank(request.getBranchId()));

        Message sourceMessage = messageDao.selectByIdAndOrganizationId(request.getMessageId(), organizationId, batchMode);
        if (sourceMessage == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found!", request.getMessageId()));
        }

        Message.AdditionalData sourceMessageAdditionalData = sourceMessage.getDeserializedAdditionalData();
        String auditEntryGroupId = UUID.randomUUID().toString();
        String username = userService.retrieveCurrentUserName(batchMode);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(
                !request.isChangeAllMessages() ? Collections.singletonList(request.getMessageId()) : null
        );
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException("Messages were not found.");
        }

        Wrapper<Integer> countOfChanged = new Wrapper<>(0);
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        messages.forEach(targetMessage -> {
            Message.AdditionalData targetMessageAdditionalData = targetMessage.getDeserializedAdditionalData();
            // The indexes may be null, so they are compared with Objects.equals; null on both
            // sides counts as a match, while the three string keys are compared with equals.
            if (!targetMessageAdditionalData.getSourceSystemPlatform().equals(Platform.CPI) ||
                    !targetMessageAdditionalData.getModelStepId().equals(sourceMessageAdditionalData.getModelStepId()) ||
                    !targetMessageAdditionalData.getActivity().equals(sourceMessageAdditionalData.getActivity()) ||
                    !targetMessageAdditionalData.getBranchId().equals(sourceMessageAdditionalData.getBranchId()) ||
                    !Objects.equals(targetMessageAdditionalData.getSplitIndex(), sourceMessageAdditionalData.getSplitIndex()) ||
                    !Objects.equals(targetMessageAdditionalData.getMulticastIndex(), sourceMessageAdditionalData.getMulticastIndex()) ||
                    !Objects.equals(targetMessageAdditionalData.getGarravanSplitIndex(), sourceMessageAdditionalData.getGarravanSplitIndex()) ||
                    !Objects.equals(targetMessageAdditionalData.getGarravanMulticastIndex(), sourceMessageAdditionalData.getGarravanMulticastIndex())
            ) {
                return;
            }
            String oldInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);

            targetMessageAdditionalData.setModelStepId(request.getModelStepId());
            targetMessageAdditionalData.setActivity(request.getActivity());
            targetMessageAdditionalData.setBranchId(request.getBranchId());
            targetMessageAdditionalData.setSplitIndex(request.getSplitIndex());
            targetMessageAdditionalData.setMulticastIndex(request.getMulticastIndex());
            targetMessageAdditionalData.setGarravanSplitIndex(request.getGarravanSplitIndex());
            targetMessageAdditionalData.setGarravanMulticastIndex(request.getGarravanMulticastIndex());
            targetMessage.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(targetMessage);
            messageDao.update(targetMessage, batchMode);

            countOfChanged.setItem(countOfChanged.getItem() + 1);
            String newInterface = Message.buildTitleFromAdditionalData(targetMessageAdditionalData);

            AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
                    username,
                    EventName.CHANGED,
                    String.format("Message interface was changed. Old: %s. New: %s.", oldInterface, newInterface),
                    auditEntryGroupId,
                    organizationId
            );

            AuditService.addMessageLinkToAuditEntry(auditEntry, targetMessage);
            auditEntriesToInsert.add(auditEntry);
        });

        // Only the source message's test case or recording request is refreshed; when it has
        // neither, no refresh happens.
        if (sourceMessage.getTestCaseId() != null) {
            cpiStepNamesService.refreshStepNamesForTestCases(Collections.singletonList(sourceMessage.getTestCaseId()), organizationId, batchMode);
        } else if (sourceMessage.getRecordingRequestId() != null) {
            cpiStepNamesService.refreshStepNamesForRecordingRequests(Collections.singletonList(sourceMessage.getRecordingRequestId()), organizationId, batchMode);
        }

        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
        return countOfChanged.getItem();
    }

    /**
     * Copies the interface fields from a test run result's additional data onto the message and
     * persists the message data and message row; no audit entry is written here.
     */
    @Transactional
    public void updateCpiMessageInterfaceByTestRunResultInterface(Message message, Message.AdditionalData testRunResultAdditionalData) {
        fillCpiMessageInterfaceByTestRunResultInterface(message.getDeserializedAdditionalData(), testRunResultAdditionalData);
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageMapper.update(message);
    }

    /**
     * Copies ten interface fields from newAdditionalData into oldAdditionalData, including step
     * name, child count and the first-MPL flag that updateCpiInterfaceMetadata does not touch.
     * Only the target object is changed; serializing and saving are left to the caller.
     */
    public void fillCpiMessageInterfaceByTestRunResultInterface(Message.AdditionalData oldAdditionalData, Message.AdditionalData newAdditionalData) {
        oldAdditionalData.setModelStepId(newAdditionalData.getModelStepId());
        oldAdditionalData.setStepName(newAdditionalData.getStepName());
        oldAdditionalData.setBranchId(newAdditionalData.getBranchId());
        oldAdditionalData.setActivity(newAdditionalData.getActivity());

        oldAdditionalData.setChildCount(newAdditionalData.getChildCount());
        oldAdditionalData.setSplitIndex(newAdditionalData.getSplitIndex());
        oldAdditionalData.setMulticastIndex(newAdditionalData.getMulticastIndex());
        oldAdditionalData.setGarravanSplitIndex(newAdditionalData.getGarravanSplitIndex());
        oldAdditionalData.setGarravanMulticastIndex(newAdditionalData.getGarravanMulticastIndex());
        oldAdditionalData.setRelatesToFirstMpl(newAdditionalData.isRelatesToFirstMpl());
    }

    /**
     * Runs the payload diff when needToComparePayloads is true and always runs the property diff,
     * both appending to one buffer. Returns true when the buffer holds any non-blank text, false
     * otherwise; for example a single changed property value alone is enough to return true. A
     * file type mismatch without forceUpdate surfaces as DifferentPayloadsTypeException from the
     * payload diff.
     */
    private boolean compareAndAddToChangeLogIfNeeds(Message message, String newMessagePayload,
                                                    FileType newMessageFileType, String newMessageEncoding, List<DynamicProperty> newDynamicProperties,
                                                    List<RunStepProperty> newTraceMessageProperties, boolean forceUpdate, boolean needToComparePayloads)
            throws UnsupportedEncodingException {
        StringBuilder messageBuilder = new StringBuilder();
        if (needToComparePayloads) {
            comparePayloads(message,
                    newMessagePayload,
                    newMessageFileType,
                    newMessageEncoding,
                    forceUpdate,
                    messageBuilder);
        }

        compareAdditionalProperties(message, newDynamicProperties, newTraceMessageProperties, messageBuilder);

        // The buffer only receives headed sections when a difference list is non-empty, so a blank
        // buffer means no difference was found.
        if (StringUtils.isBlank(messageBuilder.toString())) {
            return false;
        }

        String userId = AuthorizationUtils.getPrincipalName();
        MessageChangeLogItem changeLogItem = new MessageChangeLogItem(userId, messageBuilder.toString());
        ObjectMapper objectMapper = new ObjectMapper();

        return true;
    }

    /**
     * Diffs the message's current payload against the new text and appends old-side and new-side
     * sections to the buffer. A file type change throws DifferentPayloadsTypeException unless
     * forceUpdate is set, in which case both sides are compared as TEXT. The message's type is set
     * to the new one before diffing, and XML whitespace trimming is off so whitespace edits count
     * as differences.
     */
    private void comparePayloads(Message message, String newMessagePayload, FileType newMessageFileType,
                                 String newMessageEncoding, boolean forceUpdate, StringBuilder messageBuilder) throws UnsupportedEncodingException {

        BlobStoreEntry oldPayloadEntry = message.getPayloadEntry();
        FileType oldMessageFileType = oldPayloadEntry.getDeserializedAdditionalData().getFileType();
        if (!oldMessageFileType.equals(newMessageFileType)) {
            if (!forceUpdate) {
                throw new DifferentPayloadsTypeException("Error occurred while updating message. New message file type doesn't match to the old one. Old: " +
                        oldMessageFileType.name() + ". New: " + newMessageFileType.name() + ".");
            } else {
                log.debug("Payload types are different, but update will be processed due to force option is enabled.");
            }
        }

        message.setMessageType(newMessageFileType);
        List<String> oldPayloadDifferences = new ArrayList<>();
        List<String> newPayloadDifferences = new ArrayList<>();
        ComparisonParameters comparisonParameters = new ComparisonParameters();
        // The old side is decoded with the encoding stored on its entry and the new side with the
        // encoding passed by the caller, which is UTF-8 for edited text.
        comparisonParameters.setExpectedMessageEncoding(oldPayloadEntry.getEncoding());
        comparisonParameters.setActualMessageEncoding(newMessageEncoding);
        comparisonParameters.setTrimWhitespacesInXml(false);

        // A null payload on either side becomes an empty array, so a message whose old payload is
        // null compared with new text "abc" diffs zero bytes against three.
        byte[] oldMessagePayload = message.getPayloadEntry().getDecompressedPayload();
        DiffReport diffReport = diffHelper.compareAndBuildReport(
                oldMessagePayload == null ? new byte[0] : oldMessagePayload,
                newMessagePayload == null ? new byte[0] : newMessagePayload.getBytes(newMessageEncoding),
                !oldMessageFileType.equals(newMessageFileType) ? FileType.TEXT : newMessageFileType,
                comparisonParameters
        );
        if (oldMessageFileType.equals(newMessageFileType) && FileType.XML.equals(newMessageFileType)) {
            String xmlDeclarationOld = XMLUtils.getXmlDeclaration(message.getPayloadEntry().getStringifiedPayload());
            String xmlDeclarationNew = XMLUtils.getXmlDeclaration(newMessagePayload);
            if (StringUtils.isBlank(xmlDeclarationOld) && StringUtils.isNotBlank(xmlDeclarationNew)) {
                newPayloadDifferences.add("Created XML declaration on line " + 1);
                newPayloadDifferences.add(xmlDeclarationNew);
            } else if (StringUtils.isNotBlank(xmlDeclarationOld) && StringUtils.isBlank(xmlDeclarationNew)) {
                oldPayloadDifferences.add("Deleted XML declaration on line " + 1);
                oldPayloadDifferences.add(xmlDeclarationOld);
            } else if (!xmlDeclarationNew.equals(xmlDeclarationOld)){
                newPayloadDifferences.add("Change XML declaration on line " + 1);
                newPayloadDifferences.add(xmlDeclarationNew);
                oldPayloadDifferences.add("Change XML declaration on line " + 1);
                oldPayloadDifferences.add(xmlDeclarationOld);
            }
        }
        // Adds the diff report's differences to the two lists, which may already hold the
        // declaration entries from above.
        ReportBuilder.fillDifferences(oldPayloadDifferences, newPayloadDifferences, diffReport);

        // Each side gets a headed section only when it has entries, so an unchanged payload adds
        // nothing to the buffer.
        if (!oldPayloadDifferences.isEmpty()) {
            messageBuilder
                    .append("----------- Old payload differences: ------------\n\n")
                    .append(StringUtils.join(oldPayloadDifferences, "\n"))
                    .append("\n-------------------------------------------------\n");
        }
        if (!newPayloadDifferences.isEmpty()) {
            messageBuilder
                    .append("----------- New payload differences: ------------\n\n")
                    .append(StringUtils.join(newPayloadDifferences, "\n"))
                    .append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Diffs old against new message properties and appends one headed section when anything
     * differs. PRO messages compare dynamic properties keyed by name, the marker "#endKN#" and
     * namespace; CPI messages compare trace properties keyed by name; for any other platform both
     * maps stay empty and nothing is appended. Example: old a=1,b=2 and new b=3,c=4 give "Property
     * a was deleted.", "Property c was added." and "Property b was changed: 2 (old) and 3 (new)."
     * in that order.
     */
    private void compareAdditionalProperties(Message message, List<DynamicProperty> newDynamicProperties,
                                             List<RunStepProperty> newTraceMessageProperties, StringBuilder messageBuilder) {
        Map<String, String> newPropertiesMap = new HashMap<>();
        Map<String, String> oldPropertiesMap = new HashMap<>();
        Platform sourceSystemPlatform = message.getDeserializedAdditionalData().getSourceSystemPlatform();
        switch (sourceSystemPlatform) {
            case PRO:
                newPropertiesMap.putAll(Utils.buildMapFromList(
                        newDynamicProperties,
                        dynamicProperty -> dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                        AbstractMessageProperty::getValue
                ));

                oldPropertiesMap.putAll(Utils.buildMapFromList(
                        message.getDynamicConfiguration(),
                        dynamicProperty -> dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                        AbstractMessageProperty::getValue
                ));

                break;
            case CPI:
                newPropertiesMap.putAll(Utils.buildMapFromList(
                        newTraceMessageProperties,
                        AbstractMessageProperty::getName,
                        AbstractMessageProperty::getValue
                ));
                oldPropertiesMap.putAll(Utils.buildMapFromList(
                        message.getTraceMessageProperties(),
                        AbstractMessageProperty::getName,
                        AbstractMessageProperty::getValue
                ));
                break;
        }

        List<String> existsOnlyInOld = new ArrayList<>();
        List<String> existsOnlyInNew = new ArrayList<>();
        List<String> differentValues = new ArrayList<>();

        String existsOnlyInOldMsgTemplate = "Property %s was deleted.";
        String existsOnlyInNewMsgTemplate = "Property %s was added.";
        String differentValuesMsgTemplate = "Property %s was changed: %s (old) and %s (new).";

        // Every old key also found in the new map is removed from it, changed or not, so after
        // this loop the new map holds only the added keys.
        for (Map.Entry<String, String> oldProperty : oldPropertiesMap.entrySet()) {
            if (!newPropertiesMap.containsKey(oldProperty.getKey())) {
                existsOnlyInOld.add(String.format(existsOnlyInOldMsgTemplate, oldProperty.getKey()));
            } else {
                // StringUtils.equals treats two nulls as equal, so a property whose value is null
                // on both sides is unchanged.
                if (!StringUtils.equals(oldProperty.getValue(), newPropertiesMap.get(oldProperty.getKey()))) {
                    differentValues.add(
                            String.format(
                                    differentValuesMsgTemplate,
                                    oldProperty.getKey(),
                                    oldProperty.getValue(),
                                    newPropertiesMap.get(oldProperty.getKey())
                            )
                    );
                    newPropertiesMap.remove(oldProperty.getKey());
                } else {
                    newPropertiesMap.remove(oldProperty.getKey());
                }
            }
        }

        for (Map.Entry<String, String> newProperty : newPropertiesMap.entrySet()) {
            existsOnlyInNew.add(
                    String.format(existsOnlyInNewMsgTemplate, newProperty.getKey())
            );
        }

        // Merged into one list in the order deletions, additions, changes, which is the order they
        // appear in the buffer.
        existsOnlyInOld.addAll(existsOnlyInNew);
        existsOnlyInOld.addAll(differentValues);

        // The heading says "Dynamic Properties" for PRO and "Message Header Properties" for every
        // other platform.
        if (!existsOnlyInOld.isEmpty()) {
            messageBuilder
                    .append(String.format(
                            "-------- %s differences: --------\n\n",
                            sourceSystemPlatform.equals(Platform.PRO) ? "Dynamic Properties" : "Message Header Properties")
                    )
                    .append(StringUtils.join(existsOnlyInOld, "\n"))
                    .append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Computes the message's order number and sets it on the message without saving it; callers
     * persist it. The group is loaded to split messages by direction, where anything not INBOUND
     * counts as outbound. Agent object id, message and partner come from the test case, or for
     * recording-request messages from the recording request and the first inbound message of the
     * group, which must then exist. The integration object's recording configuration and the most
     * suitable comparison settings feed OrderNumberHelper.
     */
    private void calculateOrderNumberForMessage(Message message, boolean batchMode) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(message.getOrganizationId());
        messageSearchCriteria.setGroupIds(Collections.singletonList(message.getGroupId()));
        List<Message> messagesInOneGroup = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        List<Message> inboundMessages = new ArrayList<>();
        List<Message> outboundMessages = new ArrayList<>();
        for (Message messageInOneGroup : messagesInOneGroup) {
            if (Direction.INBOUND.equals(messageInOneGroup.getDirection())) {
                inboundMessages.add(messageInOneGroup);
            } else {
                outboundMessages.add(messageInOneGroup);
            }
        }

        String testCaseId = null;
        String agentObjectId;
        String messageProperty;
        String partnerProperty;
        if (message.getTestCaseId() != null) {
            TestCase testCase = testCaseDao.getById(message.getTestCaseId(), batchMode);
            agentObjectId = testCase.getAgentObjectId();
            messageProperty = testCase.getMessage();
            partnerProperty = testCase.getPartner();
            testCaseId = testCase.getId();
        } else {
            RecordingRequest recordingRequest = recordingRequestDao.getByIdAndOrganizationId(message.getRecordingRequestId(), message.getOrganizationId(), batchMode);
            agentObjectId = recordingRequest.getAgentObjectId();
            // With no test case, message and partner are taken from the first inbound message in
            // the group; a group without inbound messages fails here.
            messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(message.getOrganizationId());
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(agentObjectId));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // The integration object is required for its recording configuration; when none is found
        // the calculation stops with ApplicationException.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find integration object by id %s", agentObjectId));
        }
        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObjects.get(0).getRecordingConfiguration();
        ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(messageProperty, partnerProperty, testCaseId, agentObjectId, batchMode);

        // True only for exactly one outbound message in the group, so a group with two outbound
        // messages passes false.
        boolean groupHasOnlyOneOutboundMessage = CollectionUtils.size(outboundMessages) == 1;
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
                message,
                comparisonSettings,
                recordingConfiguration,
                forciblyUseOnlyAlphanumericOrderNumbers,
                groupHasOnlyOneOutboundMessage,
                () -> message.getPayloadEntry().getPayload()
        );
        message.setOrderNumber(orderNumber);
    }

    /**
     * Finds test run results whose expected message is among the ids, removes their links to
     * message runs before the results themselves, and returns the results found so callers can
     * collect their test run ids.
     */
    private List<TestRunResult> findAndDeleteTestRunResultsByExpectedMessageIds(List<String> messageIds, String organizationId, boolean batchMode) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(messageIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        List<String> testRunResultIds = Utils.getValuesList(testRunResults, TestRunResult::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, batchMode);
        testRunResultDao.deleteByIds(testRunResultIds, batchMode);
        return testRunResults;
    }

    /**
     * Loads the given test runs and lowers each one's total tested messages count by one, for
     * example from 7 to 6, saving every run individually.
     */
    private void decrementTestRunTotalMessagesCount(Set<String> testRunIds, String organizationId, boolean batchMode) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(new ArrayList<>(testRunIds));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        for (TestRun testRun : testRuns) {
            testRun.setTotalTestedMessagesCount(testRun.getTotalTestedMessagesCount() - 1);
            testRunDao.update(testRun, batchMode);
        }
    }
}
