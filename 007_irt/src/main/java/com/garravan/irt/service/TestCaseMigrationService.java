/*
 * Migrates PI test cases into new CPI test cases attached to an iFlow or chain integration object.
 * migrateTestCases checks the license, then the source object (it must carry PRO data) and the
 * target object (its type and its parallel-multicast flag), before anything is written. It then
 * resolves the agent and the test suite, copies each test case with its messages and payloads
 * through the batch mappers, and can optionally rewrite the run-step selection.
 * buildPiMessageInterfaceKeysForTestCases produces the same keys that the request later maps to
 * iFlow elements, so both methods must build keys identically through buildPiMessageInterfaceKey.
 * The whole migration runs in one transaction.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.request.MigrateTestCasesRequest;
import com.garravan.irt.common.dto.response.MigrateTestCasesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.IntegrationObjectType.CHAIN;
import static com.garravan.irt.common.model.enumeration.IntegrationObjectType.IFLOW;
import static com.garravan.irt.common.model.enumeration.ProcessingType.ASYNC_SYNC_BRIDGE_EO;
import static com.garravan.irt.common.model.enumeration.ProcessingType.ASYNC_SYNC_BRIDGE_EOIO;
import static com.garravan.irt.common.model.enumeration.ProcessingType.BEST_EFFORT;
import static com.garravan.irt.common.model.enumeration.ProcessingType.SYNC_ASYNC_BRIDGE;
import static java.util.Arrays.asList;

@Service
public class TestCaseMigrationService extends AbstractTestCaseService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseMigrationService.class);

    /**
     * Element ids that equal this value, ignoring case, are left out of the run-steps filter built
     * in overrideRunStepsSelectionFlag.
     */
    private static final String STEP_ID_TO_SKIP_IN_STEPS_FILTER = "ignored";

    private final MessageDao messageDao;

    private final ComparisonSettingsDao comparisonSettingsDao;

    /**
     * The batch-qualified mappers do all reads and inserts of the migration, so those writes share
     * the batch path of the surrounding transaction.
     */
    private final TestCaseMapper batchTestCaseMapper;

    private final AgentMapper batchAgentMapper;

    private final MessageMapper batchMessageMapper;

    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;

    private final TrackedObjectDao trackedObjectDao;

    private final IntegrationObjectService integrationObjectService;

    private final MessageDataService messageDataService;

    private final ComparisonSettingsService comparisonSettingsService;

    private final LicenseService licenseService;

    private final OrganizationProgressNotifier organizationProgressNotifier;

    public TestCaseMigrationService(
        ComparisonSettingsDao comparisonSettingsDao,
        @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
        @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
        @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        TrackedObjectDao trackedObjectDao,
        IntegrationObjectService integrationObjectService,
        MessageDataService messageDataService,
        AuditService auditService,
        MessageDao messageDao,
        ComparisonSettingsService comparisonSettingsService,
        LicenseService licenseService,
        OrganizationProgressNotifier organizationProgressNotifier
    ) {
        // The testing template mapper, the property mapper and the audit service go to the
        // superclass; the later auditService call resolves to the inherited member, not to a field
        // of this class.
        super(batchTestingTemplateMapper, batchPropertyMapper, auditService);
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.batchAgentMapper = batchAgentMapper;
        this.batchMessageMapper = batchMessageMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectService = integrationObjectService;
        this.messageDataService = messageDataService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.messageDao = messageDao;
        this.licenseService = licenseService;
        this.organizationProgressNotifier = organizationProgressNotifier;
    }

    /**
     * Loads only OUTBOUND messages of the given test cases and maps each to its interface key.
     * distinct and sorted turn them into a stable, duplicate-free list. Example: two messages with
     * equal stage, sender, interface and receiver give one entry.
     */
    public List<String> buildPiMessageInterfaceKeysForTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#buildPiMessageInterfaceKeysForTestCases(List<String> testCaseIds, String organizationId: {}, {}", testCaseIds, organizationId);
        boolean batchMode = false;
        List<Message> messages = messageDao.searchByCriteria(
            MessageSearchCriteria.builder(organizationId)
                .testCaseIds(testCaseIds)
                .direction(Direction.OUTBOUND)
                .build(),
            batchMode
        );

        return messages.stream()
            .map(this::buildPiMessageInterfaceKey)
            .distinct()
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * ApplicationException is thrown without a throws clause, so it is unchecked and Spring's
     * default rollback applies: a failure on any test case undoes every insert made before it.
     */
    @Transactional
    public MigrateTestCasesResponse migrateTestCases(
        MigrateTestCasesRequest migrateTestCasesRequest,
        String currentUserName,
        String organizationId
    ) {
        log.debug(
            "#migrateTestCases(MigrateTestCasesRequest migrateTestCasesRequest, String currentUserName, String organizationId): {}, {}, {}",
            migrateTestCasesRequest,
            currentUserName,
            organizationId
        );
        boolean batchMode = true;
        // The license is checked first, so an organization without a valid migration license gets
        // no reads or writes.
        licenseService.validatePiToCpiMigrationLicenseEndDate(organizationId, batchMode);

        // The local lookup asks for initialized object data and excludes deleted objects, and
        // throws if nothing is found.
        IntegrationObject sourceIntegrationObject = getIntegrationObjectById(
            migrateTestCasesRequest.getPiIntegrationObjectId(),
            organizationId,
            batchMode
        );

        // Only a source with PRO object data may be migrated.
        if (sourceIntegrationObject.getProObjectDataId() == null) {
            throw new ApplicationException("Test cases can be migrated only if source system is PRO");
        }

        // This lookup goes through the service and can return null, which the next check turns
        // into an error.
        IntegrationObject iflowIntegrationObject = integrationObjectService.getIntegrationObjectById(
            migrateTestCasesRequest.getIflowIntegrationObjectId(),
            organizationId,
            batchMode
        );

        // The target is accepted only when it is an IFLOW or a CHAIN.
        if (iflowIntegrationObject == null ||
            !(iflowIntegrationObject.getObjectType() == IFLOW || iflowIntegrationObject.getObjectType() == CHAIN)
        ) {
            throw new ApplicationException("CPI integration object wasn't found by id " + migrateTestCasesRequest.getIflowIntegrationObjectId());
        }

        // This is rejected before any insert, so nothing is written for such an iFlow.
        if (iflowIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
            throw new ApplicationException(
                "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless " +
                    "you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Examplesoft tool."
            );
        }

        // The agent comes from the target object's agent id. Its confidentiality flag, system id
        // and platform are copied onto every migrated test case and message.
        Agent targetAgent = batchAgentMapper.getByIdAndOrganizationId(iflowIntegrationObject.getAgentId(), organizationId);
        // The id of the template returned here is used as the test suite id for the links and for
        // the response.
        TestingTemplate testingTemplate = createOrGetTestingTemplate(
            migrateTestCasesRequest.getTestSuiteId(),
            migrateTestCasesRequest.getTestSuiteTitle(),
            currentUserName,
            organizationId
        );

        List<TestCase> migratedTestCases = copyMessagesToTestCases(
            migrateTestCasesRequest.getTestCaseIds(),
            migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElement(),
            iflowIntegrationObject,
            targetAgent,
            testingTemplate.getId(),
            currentUserName,
            organizationId,
            batchMode
        );

        // The run-step override reuses the same key-to-element map and works on the test cases
        // that were just inserted.
        if (migrateTestCasesRequest.isOverrideRunStepsSelection()) {
            overrideRunStepsSelectionFlag(
                iflowIntegrationObject,
                migratedTestCases,
                migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElement(),
                batchMode
            );
        }

        // The response carries only the suite id.
        MigrateTestCasesResponse migrateTestCasesResponse = new MigrateTestCasesResponse();
        migrateTestCasesResponse.setTestSuiteId(testingTemplate.getId());

        return migrateTestCasesResponse;
    }

    /**
     * Searches for exactly one id and returns the first match; an empty result raises an
     * ApplicationException.
     */
    private IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
        }
        return integrationObjects.get(0);
    }

    /**
     * Creates one new test case per requested id, in request order, and copies each source message
     * and payload under it. Audit entries are collected per test case and saved once at the end.
     * The method returns the new test cases for the optional run-step override.
     */
    private List<TestCase> copyMessagesToTestCases(
        List<String> testCaseIds,
        Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement,
        IntegrationObject iflowIntegrationObject,
        Agent targetAgent,
        String testSuiteId,
        String currentUserName,
        String organizationId,
        boolean batchMode
    ) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        // Groups all messages of the requested test cases by test case id. Unlike the key listing,
        // no direction filter is applied, so inbound and outbound messages are both copied.
        Map<String, List<Message>> testCaseIdToMessages = Utils.buildIdToObjectsMapFromList(
            batchMessageMapper.searchByCriteria(messageSearchCriteria),
            Message::getTestCaseId
        );

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = batchTestCaseMapper.searchByCriteria(testCaseSearchCriteria);

        // A requested id missing from this map is detected inside the loop and stops the
        // migration.
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);

        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        // May be null; the source-of-data date then falls back to the object's last
        // synchronization date.
        TrackedObject iflowTrackedObject = trackedObjectDao.getById(
            cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(),
            batchMode
        );
        boolean targetAgentHasConfidentialData = targetAgent.isHasConfidentialData();
        Map<String, AuditEntry> testCaseIdToMessageAuditEntryMap = new HashMap<>();
        // Shared across all test cases of one call: every message with the same source group id
        // gets the same new group id, even across test cases. Example: two messages in group g1
        // both get one new UUID, and a message in g2 gets another.
        Map<String, String> sourceGroupIdToNewGroupId = new HashMap<>();
        List<TestCase> migratedTestCases = new ArrayList<>();
        for (String testCaseId : testCaseIds) {
            TestCase sourceTestCase = testCaseMap.get(testCaseId);

            if (sourceTestCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found.", testCaseId));
            }

            // A confidential source test case can only move to an agent that is marked as having
            // confidential data.
            if (sourceTestCase.isHasConfidentialData() && !targetAgentHasConfidentialData) {
                throw new ApplicationException(String.format(
                    "Test case with id %s has confidential data but Agent %s is not marked as having confidential data",
                    testCaseId,
                    targetAgent.getSystemId()
                ));
            }

            // The new test case keeps the title, type, message and partner of the source. It takes
            // the agent's system id and confidentiality flag, and its processing type is set to
            // UNDEFINED.
            TestCase migratedTestCase = new TestCase();
            migratedTestCase.setOrganizationId(organizationId);
            migratedTestCase.setAgentObjectId(iflowIntegrationObject.getId());
            migratedTestCase.setCreationDate(new Date());
            migratedTestCase.setCreatedBy(currentUserName);
            migratedTestCase.setProcessingType(ProcessingType.UNDEFINED);
            migratedTestCase.setTitle(sourceTestCase.getTitle());
            migratedTestCase.setTestCaseType(sourceTestCase.getTestCaseType());
            migratedTestCase.setHasConfidentialData(targetAgentHasConfidentialData);
            migratedTestCase.setAgentSystemId(targetAgent.getSystemId());
            migratedTestCase.setMessage(sourceTestCase.getMessage());
            migratedTestCase.setPartner(sourceTestCase.getPartner());
            // These setters change only the deserialized data; they reach the stored form only
            // through serializeAdditionalData, so that call must follow them and precede the
            // insert.
            migratedTestCase.getDeserializedAdditionalData().setAgentId(targetAgent.getId());
            migratedTestCase.getDeserializedAdditionalData().setMigratedFromProToCpi(true);
            migratedTestCase.getDeserializedAdditionalData().setSourcePiTestCaseCreationDate(sourceTestCase.getCreationDate());
            migratedTestCase.getDeserializedAdditionalData().setSourceOfData(createSourceOfDataForPiTestCaseMigration(
                cpiIntegrationObjectData.getTechnicalName(),
                iflowTrackedObject != null
                    ? iflowTrackedObject.getLastChangeDate()
                    : iflowIntegrationObject.getLastSynchronizationDate(),
                targetAgent.getSystemId()
            ));
            migratedTestCase.serializeAdditionalData();
            // The links and the message copies below use migratedTestCase.getId(), which is read
            // after this insert.
            batchTestCaseMapper.insert(migratedTestCase);
            batchTestCaseMapper.addLinkToTestObject(migratedTestCase.getId(), migratedTestCase.getAgentObjectId());
            batchTestCaseMapper.addLinkToTestingTemplate(migratedTestCase.getId(), testSuiteId);

            List<Message> sourceMessages = testCaseIdToMessages.getOrDefault(testCaseId, Collections.emptyList());
            // sourceMessages comes from a map that gets no entry for a test case without messages,
            // so such a test case gets an empty list and is migrated without messages.
            for (Message sourceMessage : sourceMessages) {
                // A confidential message under a non-confidential test case is rejected. The test
                // case is identified as date|message|partner, e.g. "05/03/2021
                // 14:20:00|ORDERS|ACME".
                if (sourceMessage.isHasConfidentialData() && !sourceTestCase.isHasConfidentialData()) {
                    FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
                    String creationDate = dateFormat.format(sourceTestCase.getCreationDate());
                    String testCaseTitle = String.format("%s|%s|%s", creationDate, sourceTestCase.getMessage(), sourceTestCase.getPartner());
                    throw new ApplicationException(String.format(
                        "Message %s has confidential data but Test Case %s doesn't have confidential data",
                        sourceMessage.getTitle(),
                        testCaseTitle
                    ));
                }

                // The first message seen in a source group creates the new group id; later
                // messages reuse it.
                String newGroupId = sourceGroupIdToNewGroupId.computeIfAbsent(sourceMessage.getGroupId(), k -> UUID.randomUUID().toString());

                // The copy starts from the source message, and the lines below overwrite the
                // fields that must differ in the migrated message.
                Message migratedMessage = Message.copyMessage(sourceMessage);
                // Step, activity and branch are first set to the macro. For a CHAIN the technical
                // name is the sender iFlow's name; otherwise it is the target's own technical
                // name.
                initializeInterfaceValues(
                    migratedMessage,
                    sourceMessage,
                    "${determineDuringFirstRun}",
                    iflowIntegrationObject.getObjectType() == CHAIN ?
                        iflowIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getName() :
                        iflowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName()
                );

                // When the request maps this message's key, the macro step id and the technical
                // name are replaced by those of the chosen iFlow element.
                enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(
                    migratedMessage,
                    sourceMessage,
                    piMessageInterfaceKeyToIFlowElement
                );
                migratedMessage.getDeserializedAdditionalData().setSourceSystemPlatform(targetAgent.getPlatform());
                // This serialization must follow initializeInterfaceValues, the enrichment and the
                // platform setter, so that all three changes are stored.
                migratedMessage.serializeAdditionalData();
                migratedMessage.setHasConfidentialData(targetAgentHasConfidentialData);
                migratedMessage.setExternalId(UUID.randomUUID().toString());
                migratedMessage.setTestCaseId(migratedTestCase.getId());
                migratedMessage.setGroupId(newGroupId);
                // The payload reference is cleared so the copy never points at the source's blob.
                // It is set again only when a copy of the blob is made below.
                migratedMessage.setPayloadId(null);

                // The blob is copied under a new id, and the message points to the copy, which is
                // inserted before the message itself.
                if (sourceMessage.getPayloadId() != null) {
                    BlobStoreEntry sourceBlobStoreEntry = batchBlobStoreEntryMapper.getByIdAndOrganizationId(
                        sourceMessage.getPayloadId(),
                        organizationId
                    );
                    BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(sourceBlobStoreEntry);
                    migratedMessage.setPayloadId(copiedPayload.getId());
                    batchBlobStoreEntryMapper.insert(copiedPayload);
                }

                // The message data is written before the message row, in batch mode as well.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(migratedMessage);

                batchMessageMapper.insert(migratedMessage);

                // There is one audit entry per source test case. The first message creates it with
                // a singular header, and any later message switches it to the plural header.
                // Example: three messages give one entry, the plural header and three message
                // links. A test case without messages gets no entry.
                AuditEntry messageAuditEntry = testCaseIdToMessageAuditEntryMap.get(testCaseId);
                if (messageAuditEntry == null) {
                    messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                        currentUserName,
                        EventName.CREATED,
                        "Message was created (copied from another message)",
                        organizationId
                    );
                    // The entry is linked to the source test case, not to the migrated one.
                    AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, sourceTestCase);
                    testCaseIdToMessageAuditEntryMap.put(testCaseId, messageAuditEntry);
                } else {
                    messageAuditEntry.setMessageHeader("Messages were created (copied from other messages)");
                }

                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, migratedMessage);
            }

            migratedTestCases.add(migratedTestCase);

            // One progress event is published per migrated test case, after all its messages are
            // inserted.
            organizationProgressNotifier.publishEvent(
                new OrganizationProgressEvent(
                    organizationId,
                    OrganizationProgressEventType.TEST_CASE_MIGRATED_FROM_PI_TO_CPI
                )
            );
        }

        // All collected audit entries are saved in a single call inside the same transaction.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToMessageAuditEntryMap.values());

        return migratedTestCases;
    }

    /**
     * Builds stage|fromParty|fromComponent|interfaceName|namespace|toParty|toComponent, with null
     * or empty parts written as "". Example: stage 1, sender component SYS_A, interface Order_Out,
     * namespace urn:x, receiver component SYS_B gives "1||SYS_A|Order_Out|urn:x||SYS_B". A
     * non-empty operation mapping is then passed to MigrationUtils to extend the key.
     */
    private String buildPiMessageInterfaceKey(Message piMessage) {
        Message.AdditionalData additionalData = piMessage.getDeserializedAdditionalData();
        String piMessageInterfaceKey = StringUtils.joinWith(
            "|",
            piMessage.getStage().getStageNumber(),
            StringUtils.defaultIfEmpty(additionalData.getFrom().getPartyID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getFrom().getComponentID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getName(), ""),
            StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getNamespace(), ""),
            StringUtils.defaultIfEmpty(additionalData.getTo().getPartyID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getTo().getComponentID(), "")
        );
        if (StringUtils.isEmpty(additionalData.getOperationMapping())) {
            return piMessageInterfaceKey;
        } else {
            return MigrationUtils.enrichKeyWithOperationMappingName(piMessageInterfaceKey, additionalData.getOperationMapping());
        }

    }

    /**
     * Sets the step, activity and branch to the given macro, and takes the child count from the
     * source's stage number through Integer.valueOf. If the stage number is a string, it must
     * therefore be a decimal integer, or Integer.valueOf throws.
     */
    private void initializeInterfaceValues(
        Message migratedMessage,
        Message sourceMessage,
        String macroConstant,
        String iflowTechnicalName
    ) {
        migratedMessage.getDeserializedAdditionalData().setModelStepId(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setActivity(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setBranchId(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setChildCount(Integer.valueOf(sourceMessage.getStage().getStageNumber()));
        migratedMessage.getDeserializedAdditionalData().setIflowTechnicalName(iflowTechnicalName);
    }

    /**
     * Returns "${shouldBeMappedManually}" for BEST_EFFORT, both ASYNC_SYNC_BRIDGE variants and
     * SYNC_ASYNC_BRIDGE, and "${determineDuringFirstRun}" for every other type, including null.
     */
    private String getMacroConstantFor2ndStage(ProcessingType scenarioProcessingType) {
        if (asList(BEST_EFFORT, ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO, SYNC_ASYNC_BRIDGE).contains(scenarioProcessingType)) {
            return "${shouldBeMappedManually}";
        } else {
            return "${determineDuringFirstRun}";
        }
    }

    /**
     * A null or empty map, or a key with no entry, leaves the macro values from
     * initializeInterfaceValues untouched.
     */
    private void enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(
        Message migratedMessage,
        Message sourceMessage,
        Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement
    ) {
        if (MapUtils.isEmpty(piMessageInterfaceKeyToIFlowElement)) {
            return;
        }

        MigrateTestCasesRequest.IFlowElement iflowElement = piMessageInterfaceKeyToIFlowElement.get(buildPiMessageInterfaceKey(sourceMessage));
        if (iflowElement != null) {
            migratedMessage.getDeserializedAdditionalData().setModelStepId(iflowElement.getIflowElementId());
            migratedMessage.getDeserializedAdditionalData().setIflowTechnicalName(iflowElement.getIflowTechnicalName());
        }
    }

    /**
     * Builds one run-steps filter from all mapped iFlow elements and applies it to each migrated
     * test case's comparison settings. If any test case has no such settings, the filter is
     * applied once to the target object's test configuration instead.
     */
    private void overrideRunStepsSelectionFlag(
        IntegrationObject iflowIntegrationObject,
        List<TestCase> migratedTestCases,
        Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement,
        boolean batchMode
    ) {
        // Elements whose id is "ignored", in any case, are dropped. The set merges duplicate
        // entries coming from different keys.
        Set<String> runStepsFilter = piMessageInterfaceKeyToIFlowElement.values()
            .stream()
            .filter(iflowElement -> !STEP_ID_TO_SKIP_IN_STEPS_FILTER.equalsIgnoreCase(iflowElement.getIflowElementId()))
            .map(iflowElement -> {
                // For a CHAIN each entry has the form id||technicalName with an empty middle part.
                // Example: CallActivity_5 in Flow_B gives "CallActivity_5||Flow_B". For an iFlow
                // the bare element id is used.
                if (iflowIntegrationObject.getObjectType() == CHAIN) {
                    return String.format(
                        "%s|%s|%s",
                        iflowElement.getIflowElementId(),
                        "",
                        iflowElement.getIflowTechnicalName()
                    );
                } else {
                    return iflowElement.getIflowElementId();
                }
            })
            .collect(Collectors.toSet());

        // This flag records whether at least one test case found no comparison settings, so the
        // test configuration is saved at most once.
        boolean updateTestConfiguration = false;
        for (TestCase migratedTestCase : migratedTestCases) {
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                migratedTestCase.getMessage(),
                migratedTestCase.getPartner(),
                migratedTestCase.getId(),
                migratedTestCase.getAgentObjectId(),
                batchMode
            );

            // Each update switches off finishing-only run steps, selects INCLUDE_RUN_STEPS with
            // the shared filter, and serializes the data before it is stored.
            if (comparisonSettings != null) {
                ComparisonSettingsData comparisonSettingsData = comparisonSettings.getComparisonSettingsData();
                comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(runStepsFilter);
                comparisonSettingsData.serializeAdditionalData();
                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            } else {
                updateTestConfiguration = true;
            }
        }

        // Only then is the integration object's test configuration updated with the same three
        // settings and saved through the integration object service.
        if (updateTestConfiguration) {
            iflowIntegrationObject.getTestConfiguration().setUseOnlyFinishingRunSteps(false);
            iflowIntegrationObject.getTestConfiguration().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
            iflowIntegrationObject.getTestConfiguration().setRunStepsFilter(runStepsFilter);
            integrationObjectService.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
                iflowIntegrationObject,
                iflowIntegrationObject.getTestConfiguration(),
                batchMode
            );
        }
    }

    /**
     * Marks the data source as PI-to-CPI migration without manually appended messages. The
     * description embeds the date through its toString, e.g. "Migrated from PI test case of object
     * Flow_A (agent: DEV, changed at …)".
     */
    private SourceOfData createSourceOfDataForPiTestCaseMigration(
        String integrationObjectName,
        Date integrationObjectLastChangeDate,
        String agentSystemId
    ) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(TestCaseSourceDataType.PI_CPI_MIGRATION)
            .integrationObjectName(integrationObjectName)
            .lastChangeDate(integrationObjectLastChangeDate)
            .sourceOfDataFormattedDescription(
                String.format(
                    "Migrated from PI test case of object %s (agent: %s, changed at %s)",
                    integrationObjectName,
                    agentSystemId,
                    integrationObjectLastChangeDate
                )
            )
            .build();
    }
}
