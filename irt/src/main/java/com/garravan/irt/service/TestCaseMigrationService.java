/*
 * Migrates PRO-sourced test cases into new test cases bound to an IFlow integration object, inside
 * one transaction. migrateTestCases checks the license, the source object and the IFlow, then
 * loads the IFlow's agent and gets or creates the target test suite. copyMessagesToTestCases then
 * writes the new test cases, their copied messages, copied payloads and audit entries. If the
 * request asks for it, overrideRunStepsSelectionFlag writes a run-steps filter into comparison
 * settings or into the IFlow's test configuration. buildPiMessageInterfaceKeysForTestCases lists
 * the interface keys a caller can map to IFlow element ids, and the copy step builds the same key
 * to look those ids up.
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
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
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
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The auditService used at the end of the copy loop is not declared in this class, so it comes
 * from the parent, which receives the template mapper, the property mapper and the audit service
 * through the super call.
 */
@Service
public class TestCaseMigrationService extends AbstractTestCaseService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseMigrationService.class);

    /**
     * IFlow element id left out of the run-steps filter. The comparison ignores case, so a mapping
     * to "Ignored" is also dropped.
     */
    private static final String STEP_ID_TO_SKIP_IN_STEPS_FILTER = "ignored";

    private final MessageDao messageDao;
    private final ComparisonSettingsDao comparisonSettingsDao;
    /**
     * The mappers marked "batch" are injected by qualifier, and this class does its inserts and
     * lookups through them.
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
            OrganizationProgressNotifier organizationProgressNotifier) {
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
     * Runs a non-batch search for OUTBOUND messages of the given test cases and returns their
     * interface keys. For example, a stage 1 message from component A with interface Order,
     * namespace urn:x and target component B yields "1||A|Order|urn:x||B", because the empty party
     * ids keep their slots.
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

        // Several messages can share one key, so duplicates are removed, and sorting gives the
        // caller a stable, string-ordered list.
        return messages.stream()
            .map(this::buildPiMessageInterfaceKey)
            .distinct()
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Every insert made below belongs to this transaction. An ApplicationException is thrown
     * without being declared, so it is unchecked, and Spring rolls the transaction back on it by
     * default. A failure on a later test case therefore also undoes the ones already copied.
     */
    @Transactional
    public MigrateTestCasesResponse migrateTestCases(MigrateTestCasesRequest migrateTestCasesRequest, String currentUserName, String organizationId) {
        log.debug("#migrateTestCases(MigrateTestCasesRequest migrateTestCasesRequest, String currentUserName, String organizationId): {}, {}, {}", migrateTestCasesRequest, currentUserName, organizationId);
        boolean batchMode = true;
        // The license check runs before any object is loaded, so an expired license fails without
        // touching data.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        // The private lookup throws if the object is missing or deleted. The object must also
        // carry PRO object data, otherwise migration is refused.
        IntegrationObject sourceIntegrationObject = getIntegrationObjectById(migrateTestCasesRequest.getPiIntegrationObjectId(), organizationId, true);
        if (sourceIntegrationObject.getProObjectDataId() == null) {
            throw new ApplicationException("Test cases can be migrated only if source system is PRO");
        }
        // This goes through the service's own lookup, which can return null, so both null and a
        // non-IFLOW type are rejected with the same message.
        IntegrationObject iflowIntegrationObject = integrationObjectService.getIntegrationObjectById(migrateTestCasesRequest.getIflowIntegrationObjectId(), organizationId, true);
        if (iflowIntegrationObject == null || iflowIntegrationObject.getObjectType() != IntegrationObjectType.IFLOW) {
            throw new ApplicationException(
                "CPI IFlow integration object wasn't found by id " + migrateTestCasesRequest.getIflowIntegrationObjectId()
            );
        }
        // IFlows flagged as having a parallel multicast that has not yet been manually updated are
        // rejected before anything is written.
        if (iflowIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
            throw new ApplicationException("IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Acme tool.");
        }
        // The agent owning the IFlow supplies the system id, confidentiality flag and platform
        // given to every migrated test case and message.
        Agent targetAgent = batchAgentMapper.getByIdAndOrganizationId(iflowIntegrationObject.getAgentId(), organizationId);
        // The suite is reused or created from the request's id and title. Its id links each new
        // test case and is returned in the response.
        TestingTemplate testingTemplate = createOrGetTestingTemplate(
            migrateTestCasesRequest.getTestSuiteId(),
            migrateTestCasesRequest.getTestSuiteTitle(),
            currentUserName, organizationId
        );

        List<TestCase> migratedTestCases = copyMessagesToTestCases(
            migrateTestCasesRequest.getTestCaseIds(), migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElementId(),
            iflowIntegrationObject, targetAgent, testingTemplate.getId(), currentUserName, organizationId, true
        );

        // The override path reads values() of the request's key-to-element map, so that map must
        // not be null when the flag is set.
        if (migrateTestCasesRequest.isOverrideRunStepsSelection()) {
            overrideRunStepsSelectionFlag(
                iflowIntegrationObject,
                migratedTestCases,
                migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElementId(),
                true
            );
        }

        MigrateTestCasesResponse migrateTestCasesResponse = new MigrateTestCasesResponse();
        migrateTestCasesResponse.setTestSuiteId(testingTemplate.getId());
        return migrateTestCasesResponse;
    }

    /**
     * Searches for one non-deleted object by id with its object data initialized. It throws if
     * nothing matches and otherwise returns the first match.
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
     * Loads the listed test cases and all their messages in two queries, then walks testCaseIds in
     * order. Each entry inserts one new test case, links it to the IFlow object and the suite, and
     * copies each message. A repeated id is copied again each time but shares one audit entry. Any
     * missing or confidentiality-inconsistent test case aborts the whole call.
     */
    private List<TestCase> copyMessagesToTestCases(
        List<String> testCaseIds, Map<String, String> piMessageInterfaceKeyToIFlowElementId, IntegrationObject iflowIntegrationObject,
        Agent targetAgent, String testSuiteId, String currentUserName, String organizationId, boolean batchMode
    ) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        // Messages of all listed test cases are fetched at once and grouped by test case id, so
        // the loop needs no per-test-case query.
        Map<String, List<Message>> testCaseIdToMessages = Utils.buildIdToObjectsMapFromList(batchMessageMapper.searchByCriteria(messageSearchCriteria), Message::getTestCaseId);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = batchTestCaseMapper.searchByCriteria(testCaseSearchCriteria);

        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);

        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        // The IFlow's tracked object provides the name written into each message and the last
        // change date recorded in the source-of-data description.
        TrackedObject iflowTrackedObject = trackedObjectDao.getById(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), batchMode);

        // Migrated test cases and messages take the agent's flag rather than the source's. A
        // confidential source needs a confidential agent, but a non-confidential source may still
        // land on a confidential agent.
        boolean targetAgentHasConfidentialData = targetAgent.isHasConfidentialData();

        // The audit map is keyed by source test case id. The group map spans the whole call, so
        // messages of different test cases that share a source group also share one new group.
        Map<String, AuditEntry> testCaseIdToMessageAuditEntryMap = new HashMap<>();
        Map<String, String> sourceGroupIdToNewGroupId = new HashMap<>();
        List<TestCase> migratedTestCases = new ArrayList<>();
        for (String testCaseId : testCaseIds) {
            TestCase sourceTestCase = testCaseMap.get(testCaseId);
            // An id with no stored test case aborts the migration, and the transaction undoes the
            // test cases already inserted.
            if (sourceTestCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found.", testCaseId));
            }
            if (sourceTestCase.isHasConfidentialData() && !targetAgentHasConfidentialData) {
                throw new ApplicationException(
                    String.format(
                        "Test case with id %s has confidential data but Agent %s is not marked as having confidential data",
                        testCaseId, targetAgent.getSystemId()
                    )
                );
            }
            // The new test case is built fresh. Only title, type, message and partner come from
            // the source, and the processing type starts as UNDEFINED.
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

            migratedTestCase.getDeserializedAdditionalData().setAgentId(targetAgent.getId());
            migratedTestCase.getDeserializedAdditionalData().setMigratedFromProToCpi(true);
            migratedTestCase.getDeserializedAdditionalData().setSourceOfData(
                createSourceOfDataForPiTestCaseMigration(
                    cpiIntegrationObjectData.getTechnicalName(),
                    iflowTrackedObject.getLastChangeDate(),
                    targetAgent.getSystemId()
                )
            );
            // The additional-data fields set above reach the stored row only after this
            // serialization, so it must run before the insert.
            migratedTestCase.serializeAdditionalData();

            // The two link calls read the test case id after the insert, so they must follow it.
            batchTestCaseMapper.insert(migratedTestCase);
            batchTestCaseMapper.addLinkToTestObject(migratedTestCase.getId(), migratedTestCase.getAgentObjectId());
            batchTestCaseMapper.addLinkToTestingTemplate(migratedTestCase.getId(), testSuiteId);

            // A test case without messages is still created and reported as migrated, just with no
            // messages.
            List<Message> sourceMessages = testCaseIdToMessages.getOrDefault(testCaseId, Collections.emptyList());

            for (Message sourceMessage : sourceMessages) {
                // A confidential message under a non-confidential source test case aborts the
                // migration. The error names the test case as creation date, message and partner
                // joined by "|".
                if (sourceMessage.isHasConfidentialData() && !sourceTestCase.isHasConfidentialData()) {
                    FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
                    String creationDate = dateFormat.format(sourceTestCase.getCreationDate());
                    String testCaseTitle = String.format(
                        "%s|%s|%s", creationDate, sourceTestCase.getMessage(), sourceTestCase.getPartner()
                    );
                    throw new ApplicationException(
                        String.format(
                            "Message %s has confidential data but Test Case %s doesn't have confidential data",
                            sourceMessage.getTitle(), testCaseTitle
                        )
                    );
                }

                // messages sharing a source group keep sharing one new group
                String newGroupId = sourceGroupIdToNewGroupId.computeIfAbsent(
                    sourceMessage.getGroupId(),
                    k -> UUID.randomUUID().toString()
                );

                // The copy then has its step fields reset to the "${determineDuringFirstRun}"
                // placeholder and its child count set from the stage number.
                Message migratedMessage = Message.copyMessage(sourceMessage);
                initializeInterfaceValues(migratedMessage, sourceMessage, "${determineDuringFirstRun}", iflowTrackedObject);

                // When the caller mapped this message's interface key to an element id, that id
                // replaces the placeholder model step id.
                enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(
                    migratedMessage, sourceMessage, piMessageInterfaceKeyToIFlowElementId
                );

                // The platform change is made on the deserialized data, so it needs the serialize
                // call that follows.
                migratedMessage.getDeserializedAdditionalData().setSourceSystemPlatform(targetAgent.getPlatform());
                migratedMessage.serializeAdditionalData();
                migratedMessage.setHasConfidentialData(targetAgentHasConfidentialData);
                migratedMessage.setExternalId(UUID.randomUUID().toString());
                migratedMessage.setTestCaseId(migratedTestCase.getId());
                migratedMessage.setGroupId(newGroupId);
                // The payload id is cleared first so the copy never points at the source's blob.
                // When the source has a payload, the blob is copied, the copy's id is assigned,
                // and the copy is inserted.
                migratedMessage.setPayloadId(null);
                if (sourceMessage.getPayloadId() != null) {
                    BlobStoreEntry sourceBlobStoreEntry = batchBlobStoreEntryMapper.getByIdAndOrganizationId(sourceMessage.getPayloadId(), organizationId);
                    BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(sourceBlobStoreEntry);
                    migratedMessage.setPayloadId(copiedPayload.getId());
                    batchBlobStoreEntryMapper.insert(copiedPayload);
                }

                // Message data is written before the message row itself.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(migratedMessage);
                batchMessageMapper.insert(migratedMessage);

                // The first copied message of a test case creates its audit entry with a singular
                // header. Later messages switch it to the plural header, and every copied message
                // is linked to it. The entry links to the source test case, not the migrated one.
                AuditEntry messageAuditEntry = testCaseIdToMessageAuditEntryMap.get(testCaseId);
                if (messageAuditEntry == null) {
                    messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                        currentUserName,
                        EventName.CREATED,
                        "Message was created (copied from another message)",
                        organizationId
                    );
                    AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, sourceTestCase);
                    testCaseIdToMessageAuditEntryMap.put(testCaseId, messageAuditEntry);
                } else {
                    messageAuditEntry.setMessageHeader("Messages were created (copied from other messages)");
                }

                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, migratedMessage);
            }
            migratedTestCases.add(migratedTestCase);
            // One progress event is published per migrated test case, right after its messages are
            // copied.
            organizationProgressNotifier.publishEvent(
                new OrganizationProgressEvent(
                    organizationId,
                    OrganizationProgressEventType.TEST_CASE_MIGRATED_FROM_PI_TO_CPI
                )
            );
        }
        // All audit entries are saved together after the loop, one per source test case that had
        // messages.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToMessageAuditEntryMap.values());
        return migratedTestCases;
    }

    /**
     * Builds the seven-part key as stage number, sender party, sender component, interface name,
     * interface namespace, receiver party and receiver component, joined by "|". Null or empty
     * values become "" so each part keeps its position.
     */
    private String buildPiMessageInterfaceKey(Message piMessage) {
        Message.AdditionalData additionalData = piMessage.getDeserializedAdditionalData();
        return StringUtils.joinWith("|",
            piMessage.getStage().getStageNumber(),
            StringUtils.defaultIfEmpty(additionalData.getFrom().getPartyID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getFrom().getComponentID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getName(), ""),
            StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getNamespace(), ""),
            StringUtils.defaultIfEmpty(additionalData.getTo().getPartyID(), ""),
            StringUtils.defaultIfEmpty(additionalData.getTo().getComponentID(), "")
        );
    }

    /**
     * Sets model step, activity and branch to the given placeholder, the child count to the
     * integer value of the source stage number, and the IFlow technical name to the tracked
     * object's name.
     */
    private void initializeInterfaceValues(Message migratedMessage, Message sourceMessage, String macroConstant, TrackedObject iflowTrackedObject) {
        migratedMessage.getDeserializedAdditionalData().setModelStepId(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setActivity(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setBranchId(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setChildCount(Integer.valueOf(sourceMessage.getStage().getStageNumber()));
        migratedMessage.getDeserializedAdditionalData().setIflowTechnicalName(iflowTrackedObject.getName());
    }

    private String getMacroConstantFor2ndStage(ProcessingType scenarioProcessingType) {
        if (Arrays.asList(ProcessingType.BEST_EFFORT, ProcessingType.ASYNC_SYNC_BRIDGE_EO, ProcessingType.ASYNC_SYNC_BRIDGE_EOIO, ProcessingType.SYNC_ASYNC_BRIDGE).contains(scenarioProcessingType)) {
            return "${shouldBeMappedManually}";
        }
        return "${determineDuringFirstRun}";
    }

    /**
     * Does nothing when the map is null or empty. The key is built from the source message, and an
     * empty or absent mapping leaves the placeholder model step id in place.
     */
    private void enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(
        Message migratedMessage, Message sourceMessage, Map<String, String> piMessageInterfaceKeyToIFlowElementId
    ) {
        if (MapUtils.isEmpty(piMessageInterfaceKeyToIFlowElementId)) {
            return;
        }
        String iflowElementId = piMessageInterfaceKeyToIFlowElementId.get(buildPiMessageInterfaceKey(sourceMessage));
        if (StringUtils.isNotEmpty(iflowElementId)) {
            migratedMessage.getDeserializedAdditionalData().setModelStepId(iflowElementId);
        }
    }

    /**
     * One filter, built from all mapped element ids except the skip value, is applied to every
     * migrated test case. For example, {k1: Step_1, k2: ignored, k3: Step_1} gives {Step_1}. Each
     * test case with comparison settings has those settings switched to INCLUDE_RUN_STEPS with
     * this filter. If any test case has none, the IFlow's test configuration is updated once after
     * the loop.
     */
    private void overrideRunStepsSelectionFlag(
        IntegrationObject iflowIntegrationObject, List<TestCase> migratedTestCases,
        Map<String, String> piMessageInterfaceKeyToIFlowElementId, boolean batchMode
    ) {
        Set<String> runStepsFilter = piMessageInterfaceKeyToIFlowElementId.values().stream()
            .filter(iflowElementId -> !STEP_ID_TO_SKIP_IN_STEPS_FILTER.equalsIgnoreCase(iflowElementId))
            .collect(Collectors.toSet());

        boolean updateTestConfiguration = false;
        for (TestCase migratedTestCase : migratedTestCases) {
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                migratedTestCase.getMessage(),
                migratedTestCase.getPartner(),
                migratedTestCase.getId(),
                migratedTestCase.getAgentObjectId(),
                batchMode
            );
            // A null result means no comparison settings apply to this test case, so the filter
            // falls back to the IFlow-level configuration.
            if (comparisonSettings != null) {
                ComparisonSettingsData comparisonSettingsData = comparisonSettings.getComparisonSettingsData();

                comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(runStepsFilter);
                // The filter changes are made on the deserialized data, so serialization must come
                // before the DAO update.
                comparisonSettingsData.serializeAdditionalData();

                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            } else {
                updateTestConfiguration = true;
            }
        }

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
     * Marks the test case as coming from a PI-to-CPI migration with no manually appended messages.
     * The description reads "Migrated from PI test case of object X (agent: S, changed at D)",
     * where S is the target agent's system id and D is the date's toString form.
     */
    private SourceOfData createSourceOfDataForPiTestCaseMigration(String integrationObjectName, Date integrationObjectLastChangeDate, String agentSystemId) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(TestCaseSourceDataType.PI_CPI_MIGRATION)
            .integrationObjectName(integrationObjectName)
            .lastChangeDate(integrationObjectLastChangeDate)
            .sourceOfDataFormattedDescription(String.format(
                "Migrated from PI test case of object %s (agent: %s, changed at %s)",
                    integrationObjectName, agentSystemId, integrationObjectLastChangeDate
            ))
            .build();
    }

}
