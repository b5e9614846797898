/*
 * Clones one stored test case into a new anonymized copy inside a single transaction. It checks
 * the license, the caller's access and the agent, then inserts the new test case and copies its
 * testing-template and test-object links. It loads the source messages grouped by group and keeps
 * only groups whose inbound message is XML. Each message in a kept group is copied: inbound
 * payloads are rewritten by the message anonymization service using the caller's mapping objects
 * and the organization's variables, while other payloads are replaced by a fixed notice in the
 * message's format. Old message group ids are remapped to fresh UUIDs through one shared map.
 * Audit entries are gathered in a list and saved together at the end, and the anonymization errors
 * that were allowed to pass are returned.
 */
package com.garravan.irt.testing.anonymization;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.testingtool.MessageGroup;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that holds only final collaborators and constant strings, so calls share no
 * per-call state through its fields.
 */
@Service
public class TestCaseAnonymizationService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseAnonymizationService.class);

    /**
     * Notice stored instead of the real outbound payload; every other DEFAULT_ANONYMIZED_ constant
     * embeds it through String.format, so editing it changes all placeholders at once.
     */
    private static final String DEFAULT_ANONYMIZED_TEXT = "Original outbound message payload was not copied during anonymization." +
        "Please replace outbound messages in test case by testing results using the UI function";
    private static final String DEFAULT_ANONYMIZED_XML = String.format("<message>%s</message>", DEFAULT_ANONYMIZED_TEXT);
    /**
     * The notice contains no double quotes or backslashes, so plain formatting yields valid JSON;
     * adding either character to the text would break the JSON placeholder.
     */
    private static final String DEFAULT_ANONYMIZED_JSON = String.format("{\"message\":\"%s\"}", DEFAULT_ANONYMIZED_TEXT);
    /**
     * Minimal EDIFACT-shaped skeleton with placeholder X and 0 values and the notice in a MSG
     * segment; the notice holds no apostrophe, plus or colon, so it cannot end or split a segment.
     */
    private static final String DEFAULT_ANONYMIZED_EDIFACT = String
        .format("UNB+UNOB:0+X:0:X+X:0:X+0:0+0++X++0++0'\nUNH+1+X:X:X:X'\nMSG+%s'\nUNT+1+0'\nUNZ+1+0'", DEFAULT_ANONYMIZED_TEXT);
    /**
     * TRADACOMS-shaped skeleton built the same way, with the notice carried in a MSG segment
     * between the header and trailer lines.
     */
    private static final String DEFAULT_ANONYMIZED_TRADACOMS = String
        .format("STX=ANA:1+0:X+0:X+0:0+0+X+X+X'\nMHD=1+X:0'\nMSG=%s'\nMTR=0'\nEND=0'", DEFAULT_ANONYMIZED_TEXT);
    /**
     * X12-shaped skeleton that uses ';' between elements and '|' after each segment; the notice
     * contains neither character, so the segment layout stays intact.
     */
    private static final String DEFAULT_ANONYMIZED_X12 = String
        .format("ISA;00;          ;00;          ;XX;XXXXXXXXXXXXXXX;XX;XXXXXXXXXXXXXXX;000000;0000;X;00000;000000000;0;X;>|\nST;0;0|\nMSG;%s|\nSE;0;0|\nIEA;0;0|", DEFAULT_ANONYMIZED_TEXT);

    /**
     * Collaborators are assigned once in the constructor and never reassigned.
     */
    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final LicenseService licenseService;
    private final UserService userService;
    private final AnonymizationVariablesService anonymizationVariablesService;
    private final MessageAnonymizationService messageAnonymizationService;
    private final MessageDataService messageDataService;
    private final AuditService auditService;

    /**
     * Transactional, so an ApplicationException, which is unchecked here, rolls back the new test
     * case, links, payloads and messages already inserted. The returned list is empty unless
     * skipFailedAnonymizations is true and an inbound anonymization reported errors.
     */
    @Transactional
    public List<String> cloneAnonymizedTestCase(String testCaseId, List<MessageMappingObject> messageMappingObjects,
                                                boolean skipFailedAnonymizations, String organizationId) throws LicenseException {
        log.debug("#cloneAnonymizedTestCase(String testCaseId, List<MessageMappingObject> messageMappingObjects, boolean skipFailedAnonymizations, String organizationId): {}, {}, {}, {}",
            testCaseId, messageMappingObjects, skipFailedAnonymizations, organizationId);

        // Passed unchanged to every collaborator call below that takes a batch-mode flag.
        boolean batchMode = true;
        // Runs before any read or write, so a license failure leaves nothing to roll back.
        licenseService.validateTestingLicenseEndDate(organizationId, batchMode);

        // Lookup is scoped to the organization and returns null when no test case matches both the
        // id and the organization.
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);

        if (testCase == null) {
            throw new ApplicationException(String.format("Test case with id %s wasn't found!", testCaseId));
        }

        // A test case flagged confidential can only be cloned by callers holding this authority;
        // the check fails before anything is inserted.
        if (testCase.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException(
                "Requested test case contains sensitive data. Test case anonymization is not available for users who doesn't have full access to test data with sensitive information."
            );
        }

        // Sets the source test case's inbound count from a count query; both helpers take lists,
        // so the single id and test case are wrapped as singleton lists.
        TestCase.fillInboundCount(
            Collections.singletonList(testCase),
            messageDao.selectInboundCountByTestCaseIds(Collections.singletonList(testCaseId), batchMode)
        );

        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();

        // The agent id comes from the source test case's additional data. The agent's
        // confidentiality flag, not the source test case's, becomes the new test case's flag
        // below.
        Agent agent = agentDao.getById(testCase.getDeserializedAdditionalData().getAgentId());

        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", testCase.getDeserializedAdditionalData().getAgentId()));
        }

        String currentUserName = userService.retrieveCurrentUserName(batchMode);

        // The new test case copies descriptive fields but gets its own creator and creation date;
        // its id is read only after the insert below.
        TestCase anonymizedTestCase = new TestCase();
        anonymizedTestCase.setOrganizationId(organizationId);
        anonymizedTestCase.setAgentObjectId(testCase.getAgentObjectId());
        anonymizedTestCase.setCreationDate(new Date());
        anonymizedTestCase.setCreatedBy(currentUserName);
        anonymizedTestCase.setProcessingType(testCase.getProcessingType());
        anonymizedTestCase.setTitle(testCase.getTitle());
        anonymizedTestCase.setTestCaseType(testCase.getTestCaseType());
        anonymizedTestCase.setHasConfidentialData(agent.isHasConfidentialData());
        anonymizedTestCase.getDeserializedAdditionalData().setAgentId(testCase.getDeserializedAdditionalData().getAgentId());
        anonymizedTestCase.setAgentSystemId(testCase.getAgentSystemId());
        anonymizedTestCase.getDeserializedAdditionalData().setMigratedFromProToCpi(testCase.getDeserializedAdditionalData().isMigratedFromProToCpi());

        // Adds the suffix only once: "Order" becomes "Order_ANONYMIZED", a clone of
        // "Order_ANONYMIZED" keeps that name, and a null or blank message becomes "_ANONYMIZED".
        if (StringUtils.endsWith(testCase.getMessage(), "_ANONYMIZED")) {
            anonymizedTestCase.setMessage(testCase.getMessage());
        } else {
            anonymizedTestCase.setMessage(StringUtils.defaultIfBlank(testCase.getMessage(), "") + "_ANONYMIZED");
        }

        anonymizedTestCase.setPartner(testCase.getPartner());
        anonymizedTestCase.setLandscapeId(testCase.getLandscapeId());
        // Called after the setters on getDeserializedAdditionalData and before the insert, so the
        // agent id and migration flag end up in the serialized form that is stored.
        anonymizedTestCase.serializeAdditionalData();
        testCaseDao.insert(anonymizedTestCase, batchMode);
        // Every testing template linked to the source test case is also linked to the copy.
        List<String> testingTemplateIds = testCaseDao.selectTestingTemplateIdsByTestCaseId(testCaseId);

        for (String testingTemplateId : testingTemplateIds) {
            testCaseDao.addLinkToTestingTemplate(anonymizedTestCase.getId(), testingTemplateId);
        }

        // Audit group id shared by all audit entries of this clone; it is separate from the
        // message group ids remapped below.
        String groupId = UUID.randomUUID().toString();

        AuditEntry testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName,
            EventName.CREATED,
            "Test Case was cloned",
            groupId,
            organizationId
        );
        AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, anonymizedTestCase);
        auditEntriesToInsert.add(testCaseAuditEntry);

        // Test-object links are read for the source test case within the organization and
        // recreated for the new test case id.
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(testCaseId),
            organizationId,
            batchMode
        );

        testObjectToTestCaseLinks.forEach(
            testObjectToTestCaseLink -> testCaseDao.addLinkToTestObject(anonymizedTestCase.getId(), testObjectToTestCaseLink.getTestIntegrationObjectId())
        );

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        // Loads every message of the source test case in this organization and regroups them into
        // MessageGroup objects by group.
        List<MessageGroup> messageGroups = MessageGroup.createFromMessagesOfMultipleGroups(messageDao.searchByCriteria(messageSearchCriteria, batchMode));

        List<String> anonymizationErrorMessages = new ArrayList<>();
        // Shared across all groups so that cross-references stay consistent. If a message in group
        // A has outbound group B, B gets a new id b2 while A is processed, and B's own messages
        // later reuse b2.
        Map<String, String> oldGroupIdToNewGroupIdMap = new HashMap<>();

        // Loaded once and passed to every inbound anonymization call.
        Map<String, String> anonymizationVariables = anonymizationVariablesService.getAnonymizationVariables(organizationId, batchMode);

        // Counts only groups that pass supportsAnonymization; if it stays zero, the exception at
        // the end rolls back the test case and links already inserted.
        int countOfAnonymizedMessageGroups = 0;
        for (MessageGroup messageGroup : messageGroups) {
            // Created before the support check; for a skipped group this entry is simply dropped
            // and never saved.
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                currentUserName,
                EventName.CREATED,
                "Messages were cloned",
                groupId,
                organizationId
            );
            AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, anonymizedTestCase);
            messageAuditEntry.setOrganizationId(organizationId);

            // Skipped groups get no copied messages and no audit entry.
            if (!supportsAnonymization(messageGroup)) {
                continue;
            }
            // Copies every message of the group, whatever its direction.
            for (Message message : messageGroup.getAllMessages()) {
                try {

                    if (!oldGroupIdToNewGroupIdMap.containsKey(message.getGroupId())) {
                        oldGroupIdToNewGroupIdMap.put(message.getGroupId(), UUID.randomUUID().toString());
                    }

                    if (StringUtils.isNotBlank(message.getOutboundGroupId()) && !oldGroupIdToNewGroupIdMap.containsKey(message.getOutboundGroupId())) {
                        oldGroupIdToNewGroupIdMap.put(message.getOutboundGroupId(), UUID.randomUUID().toString());
                    }

                    String messageGroupId = oldGroupIdToNewGroupIdMap.get(message.getGroupId());
                    // A blank outbound group id becomes null on the copy rather than being mapped.
                    String messageOutboundGroupId = StringUtils.isNotBlank(message.getOutboundGroupId()) ?
                        oldGroupIdToNewGroupIdMap.get(message.getOutboundGroupId()) : null;

                    // After the copy, group ids, creator, creation date and test case id are
                    // overwritten; the payload id is replaced once the new payload entry is
                    // inserted.
                    Message anonymizedMessage = Message.copyMessage(message);
                    anonymizedMessage.setGroupId(messageGroupId);
                    anonymizedMessage.setOutboundGroupId(messageOutboundGroupId);
                    anonymizedMessage.setCreatedBy(currentUserName);
                    anonymizedMessage.setCreationDate(new Date());
                    anonymizedMessage.setTestCaseId(anonymizedTestCase.getId());

                    // The original payload entry is used for the inbound content and, in both
                    // branches, as the source of file type and encoding.
                    BlobStoreEntry messagePayload = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), organizationId);
                    if (Direction.INBOUND.equals(anonymizedMessage.getDirection())) {
                        // The payload is decompressed so the anonymizer receives raw bytes; the
                        // new entry is compressed again after its payload is set.
                        messagePayload.decompress();
                        // Left holds the anonymized bytes, which may be null given the check
                        // below; right holds one error string per failed rule.
                        MutablePair<byte[], List<String>> anonymizeResult = messageAnonymizationService.anonymizeXmlMessage(
                            messagePayload.getPayload(),
                            messageMappingObjects,
                            anonymizationVariables
                        );

                        BlobStoreEntry anonymizedPayload = new BlobStoreEntry();

                        // Errors with skip enabled are recorded, one line per error tagged with
                        // the source group id, and the result is still stored. For example, two
                        // errors in group g1 add two lines. Errors without skip are logged and
                        // thrown, rolling the whole clone back.
                        if (!anonymizeResult.getRight().isEmpty() && skipFailedAnonymizations) {
                            anonymizeResult.getRight().forEach(anonymizationError -> anonymizationErrorMessages.add(
                                String.format(
                                    "Error occurred while anonymizing inbound message with group id %s, message: %s",
                                    message.getGroupId(),
                                    anonymizationError
                                )
                            ));
                        } else if (!anonymizeResult.getRight().isEmpty() && !skipFailedAnonymizations) {
                            String errorMessage = StringUtils.join(anonymizeResult.getRight(), ";\n ");
                            log.error(String.format("Error occurred while anonymizing inbound message with group id %s, messages: \n %s", message.getGroupId(), errorMessage));
                            throw new ApplicationException(String.format("Error occurred while anonymizing inbound message with group id %s, messages: \n %s", message.getGroupId(), errorMessage));
                        }

                        // The hash is computed from the uncompressed anonymized bytes, or left
                        // null when the anonymizer returned no bytes.
                        BlobStoreEntry.AdditionalData additionalData = new BlobStoreEntry.AdditionalData(
                            anonymizeResult.getLeft() != null ? IrtUtils.getHashFromPayload(anonymizeResult.getLeft()) : null
                        );
                        additionalData.setHasConfidentialData(message.isHasConfidentialData());
                        // File type and encoding are taken from the original payload's metadata,
                        // not derived from the new bytes.
                        additionalData.setFileType(messagePayload.getDeserializedAdditionalData().getFileType());
                        additionalData.setEncoding(messagePayload.getDeserializedAdditionalData().getEncoding());

                        anonymizedPayload.setOrganizationId(organizationId);
                        anonymizedPayload.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
                        anonymizedPayload.setPayload(anonymizeResult.getLeft());
                        // Compression happens after setPayload and before insert, so the stored
                        // bytes are compressed while the hash above covers the raw bytes.
                        anonymizedPayload.compress();
                        anonymizedPayload.setCreationDate(new Date());
                        anonymizedPayload.setCreatedBy(currentUserName);
                        anonymizedPayload.setDeserializedAdditionalData(additionalData);
                        anonymizedPayload.serializeAdditionalData();

                        // The insert assigns the id that the copied message is pointed to next.
                        blobStoreEntryDao.insert(anonymizedPayload);

                        anonymizedMessage.setPayloadId(anonymizedPayload.getId());
                    } else {
                        // Outbound payloads are not copied; a placeholder in the message's format is stored instead
                        byte[] defaultAnonymizedOutboundMessagePayload = getDefaultAnonymizedOutboundMessagePayload(message.getMessageType());
                        // Built the same way as the inbound entry, but its content comes from the
                        // placeholder chosen by message type.
                        BlobStoreEntry anonymizedPayload = new BlobStoreEntry();

                        anonymizedPayload.setOrganizationId(organizationId);
                        anonymizedPayload.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
                        anonymizedPayload.setPayload(defaultAnonymizedOutboundMessagePayload);
                        anonymizedPayload.setCreationDate(new Date());
                        anonymizedPayload.setCreatedBy(currentUserName);
                        anonymizedPayload.compress();

                        // Hashes the local uncompressed placeholder array, not the compressed
                        // payload, which matches the inbound branch where hashing also happens
                        // before compression.
                        BlobStoreEntry.AdditionalData additionalData = new BlobStoreEntry.AdditionalData(IrtUtils.getHashFromPayload(defaultAnonymizedOutboundMessagePayload));
                        additionalData.setHasConfidentialData(message.isHasConfidentialData());
                        // Metadata still comes from the original payload entry, so the original
                        // file type and encoding are kept next to the placeholder content.
                        additionalData.setFileType(messagePayload.getDeserializedAdditionalData().getFileType());
                        additionalData.setEncoding(messagePayload.getDeserializedAdditionalData().getEncoding());
                        anonymizedPayload.setDeserializedAdditionalData(additionalData);
                        anonymizedPayload.serializeAdditionalData();

                        blobStoreEntryDao.insert(anonymizedPayload);
                        anonymizedMessage.setPayloadId(anonymizedPayload.getId());
                    }
                    // The message's additional data is written through this service before the
                    // message row itself is inserted.
                    messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(anonymizedMessage);
                    messageDao.insert(anonymizedMessage);
                    // The link is added after the insert, so the audit entry refers to the copied
                    // message as stored.
                    AuditService.addMessageLinkToAuditEntry(messageAuditEntry, anonymizedMessage);

                } catch (IOException ex) {
                    // An IOException from payload handling in the try block is logged and rethrown
                    // as an unchecked ApplicationException, so the transaction rolls back.
                    log.error("Error occurred while cloning anonymized test case: " + ExceptionUtils.getMessage(ex), ex);
                    throw new ApplicationException("Error occurred while cloning anonymized test case: " + ExceptionUtils.getMessage(ex), ex);
                }
            }
            // Exactly one audit entry is added per supported group. It links every message cloned
            // from that group, and all entries share the test case entry's groupId.
            auditEntriesToInsert.add(messageAuditEntry);
            // Incremented only after every message of the group has been copied without an
            // exception.
            countOfAnonymizedMessageGroups++;
        }

        // Reached only when every group was skipped; throwing here undoes the test case and link
        // inserts made above.
        if (countOfAnonymizedMessageGroups == 0) {
            throw new ApplicationException(
                "Test case doesn't have message groups that support anonymization. At the moment anonymization is supported when inbound message has XML payload");
        }

        // Audit entries are saved only after all groups succeeded, in the same transaction as the
        // copied data.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);

        return anonymizationErrorMessages;
    }

    /**
     * Support depends only on the group's inbound message being XML; other messages in the group
     * are not checked.
     */
    private boolean supportsAnonymization(MessageGroup messageGroup) {
        return FileType.XML == messageGroup.getInboundMessage().getMessageType();
    }

    /**
     * Picks the placeholder by message type and encodes it as UTF-8; for example, an X12 message
     * gets the X12 skeleton, and any type other than the five listed gets the bare notice text.
     */
    private byte[] getDefaultAnonymizedOutboundMessagePayload(FileType fileType) {
        switch (fileType) {
            case JSON:
                return DEFAULT_ANONYMIZED_JSON.getBytes(StandardCharsets.UTF_8);
            case XML:
                return DEFAULT_ANONYMIZED_XML.getBytes(StandardCharsets.UTF_8);
            case EDIFACT:
                return DEFAULT_ANONYMIZED_EDIFACT.getBytes(StandardCharsets.UTF_8);
            case TRADACOMS:
                return DEFAULT_ANONYMIZED_TRADACOMS.getBytes(StandardCharsets.UTF_8);
            case X12:
                return DEFAULT_ANONYMIZED_X12.getBytes(StandardCharsets.UTF_8);
            default:
                return DEFAULT_ANONYMIZED_TEXT.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Spring injects every collaborator through this constructor; it only stores them in the final
     * fields.
     */
    public TestCaseAnonymizationService(final AgentDao agentDao, final TestCaseDao testCaseDao, final MessageDao messageDao,
                                        final BlobStoreEntryDao blobStoreEntryDao, final LicenseService licenseService,
                                        final UserService userService, final AnonymizationVariablesService anonymizationVariablesService,
                                        final MessageAnonymizationService messageAnonymizationService, final MessageDataService messageDataService,
                                        final AuditService auditService) {
        this.agentDao = agentDao;
        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.licenseService = licenseService;
        this.userService = userService;
        this.anonymizationVariablesService = anonymizationVariablesService;
        this.messageAnonymizationService = messageAnonymizationService;
        this.messageDataService = messageDataService;
        this.auditService = auditService;
    }
}
