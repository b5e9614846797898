/*
 * Turns the grouped recorded messages of a test case creation request into stored test cases,
 * attaches every message to its test case, and records audit entries. Both public entry points run
 * createTestCasesInternal, and one of them runs a licence check first. The internal method loads
 * the requested test objects and their agents, narrows the test object ids, and works out one
 * processing type for the whole request. It then walks the message groups, and groups with the
 * same message and partner pair share one test case. After the loop it computes file attributes,
 * publishes one progress event and saves all audit entries in a single batch call.
 */
package com.garravan.irt.service.testcase;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.SourceOfDataDescriptionCreatorPerPlatform;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;
import com.garravan.irt.service.testcase.config.SourceOfDataDescriptionConfig;
import com.garravan.irt.service.testcase.fileattributes.FileAttributesCalculator;
import com.garravan.irt.service.testcase.licence.TestCaseLicenceValidator;
import com.garravan.irt.service.testcase.request.TestCaseCreationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CommonTestCaseCreationService {

    private static final Logger log = LoggerFactory.getLogger(CommonTestCaseCreationService.class);

    private final IntegrationObjectService integrationObjectService;
    private final AgentService agentService;
    /**
     * Batch-mode mapper selected by the "batchTestCaseMapper" qualifier; it inserts test cases and
     * adds their links to testing templates and test objects.
     */
    private final TestCaseMapper batchTestCaseMapper;
    private final MessageDataService messageDataService;
    private final AuditService auditService;
    private final MessageMapper batchMessageMapper;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final FileAttributesCalculator fileAttributesCalculator;
    private final TestCaseLicenceValidator testCaseLicenceValidator;
    /**
     * Filled once in the constructor. setSourceOfData looks it up first by the source data type,
     * then by Platform.CPI and Platform.PRO, to get the description builders.
     */
    private final Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform;

    public CommonTestCaseCreationService(
            IntegrationObjectService integrationObjectService,
            AgentService agentService,
            @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
            MessageDataService messageDataService,
            AuditService auditService,
            @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
            OrganizationProgressNotifier organizationProgressNotifier,
            FileAttributesCalculator fileAttributesCalculator,
            TestCaseLicenceValidator testCaseLicenceValidator
    ) {
        this.integrationObjectService = integrationObjectService;
        this.agentService = agentService;
        this.auditService = auditService;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.messageDataService = messageDataService;
        this.batchMessageMapper = batchMessageMapper;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.fileAttributesCalculator = fileAttributesCalculator;
        this.testCaseLicenceValidator = testCaseLicenceValidator;
        // Taken from static configuration rather than injected, so it is not a constructor
        // parameter.
        this.testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform = SourceOfDataDescriptionConfig.testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform();
    }

    /**
     * Skips the licence check but otherwise gives the same result as
     * createTestCasesWithValidationStep.
     */
    public Map<String, TestCase> createTestCases(
            TestCaseCreationRequest testCaseCreationRequest
    ) {
        return createTestCasesInternal(testCaseCreationRequest);
    }

    public Map<String, TestCase> createTestCasesWithValidationStep(
            TestCaseCreationRequest testCaseCreationRequest
    ) {
        // The check runs before any lookup or insert. If it throws, no test case, link, message
        // update or audit entry is written.
        testCaseLicenceValidator.validateLicenseForTestCaseCreation(
                testCaseCreationRequest.getAgent().getPlatform(),
                testCaseCreationRequest.isMigratedFromProToCpi(),
                testCaseCreationRequest.getAgent().getOrganizationId(),
                testCaseCreationRequest.isBatchMode()
        );
        return createTestCasesInternal(testCaseCreationRequest);
    }

    /**
     * Returns the test cases created in this call, keyed by the hash of their message and partner.
     * When the request has no message groups, the map is empty and only an empty audit list is
     * saved.
     */
    private Map<String, TestCase> createTestCasesInternal(
            TestCaseCreationRequest testCaseCreationRequest
    ) {
        String organizationId = testCaseCreationRequest.getAgent().getOrganizationId();

        // May be null; the null is passed to the search criteria as it stands and is checked again
        // below.
        List<String> testObjectIds = testCaseCreationRequest.getTestObjectIds();
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        // Loads the object data, which setSourceOfData later reads as the CPI or PRO data of the
        // agent object when that object is found in this list.
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> testIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, testCaseCreationRequest.isBatchMode());
        // Looks for the agent object among the loaded test objects first, and queries for it only
        // when it is not there.
        IntegrationObject agentIntegrationObject = identifyAgentIntegrationObject(testIntegrationObjects, testCaseCreationRequest, organizationId);
        // The distinct agent system ids of the test objects, so only the agents of those objects
        // are loaded.
        Set<String> testSystemIds = Utils.getValuesSet(testIntegrationObjects, IntegrationObject::getAgentSystemId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(testSystemIds));

        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, testCaseCreationRequest.isBatchMode());

        // Agents keyed by system id; if two agents share a system id, the later one in the list
        // wins. The map is read-only and is used only by the filter predicate.
        Map<String, Agent> agentSystemIdToAgentMap = agents
                .stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(
                                Agent::getSystemId,
                                Function.identity(),
                                (agentExisting, agentReplacement) -> agentReplacement
                        ),
                        Collections::unmodifiableMap)
                );

        // When test object ids were given, they are narrowed to the loaded objects whose agent is
        // not a production system. Each loaded object also has its agent checked here, and one
        // object can fail the whole request. When no ids were given, the list stays null and the
        // link loop below adds no links.
        if (Optional.ofNullable(testObjectIds).isPresent()) {
            testObjectIds = testIntegrationObjects
                    .stream()
                    .filter(filterIntegrationObjectsAccordingToAgent(agentSystemIdToAgentMap, testCaseCreationRequest))
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList());
        }

        // Computed once, before the loop, and set on every test case created below. Only the first
        // message group is inspected.
        ProcessingType testCaseProcessingType = identifyTestCaseProcessingType(
                testCaseCreationRequest.getAgentObjectId(),
                organizationId,
                testCaseCreationRequest.getFilteredGroupedMessagesForTestcaseCreation(),
                testCaseCreationRequest.isBatchMode()
        );

        // Keyed by message and partner hash so that a later group with the same pair reuses the
        // test case made for an earlier one.
        Map<String, TestCase> createdTestCases = new HashMap<>();
        // One audit entry shared by all new test cases. It stays null until the first test case is
        // created, so a request that creates none adds no test case entry.
        AuditEntry testCaseAuditEntry = null;
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        // In each group the left side holds the inbound messages and the right side maps keys to
        // lists of outbound messages.
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : testCaseCreationRequest.getFilteredGroupedMessagesForTestcaseCreation().values()) {
            List<Message> inboundMessages = messageGroup.getLeft();

            // The first inbound message sets the group's message and partner; a group with an
            // empty inbound list fails here on get(0).
            String messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();

            // Every inbound message must carry the same message and partner as the first one.
            // Objects.equals treats two nulls as equal, so a group whose values are all null
            // passes.
            for (Message inboundMessage : inboundMessages) {
                if (!Objects.equals(messageProperty, inboundMessage.getDeserializedAdditionalData().getMessage())) {
                    throw new ApplicationException(String.format("Message property of all inbound messages in one group must be the same. But %s not equals to %s",
                            messageProperty, inboundMessage.getDeserializedAdditionalData().getMessage()));
                }
                if (!Objects.equals(partnerProperty, inboundMessage.getDeserializedAdditionalData().getPartner())) {
                    throw new ApplicationException(String.format("Partner property of all inbound messages in one group must be the same. But %s not equals to %s",
                            partnerProperty, inboundMessage.getDeserializedAdditionalData().getPartner()));
                }
            }

            Map<String, List<Message>> outboundMessageGroups = messageGroup.getRight();

            // For example, two groups that both have message M and partner P produce the same
            // hash, so the second group's messages go into the test case made for the first.
            String testCaseHash = HashBuilder.init().append(messageProperty).append(partnerProperty).build();

            TestCase testCase;
            // Reused test cases keep the fields, links and audit link set when they were first
            // created; only the message handling below runs again.
            if (createdTestCases.containsKey(testCaseHash)) {
                testCase = createdTestCases.get(testCaseHash);
            } else {
                testCase = new TestCase();
                createdTestCases.put(testCaseHash, testCase);

                testCase.setOrganizationId(organizationId);
                testCase.setAgentObjectId(testCaseCreationRequest.getAgentObjectId());
                testCase.setCreationDate(new Date());
                testCase.setCreatedBy(testCaseCreationRequest.getCreatorUserName());
                testCase.setProcessingType(testCaseProcessingType);
                testCase.setTitle(testCaseCreationRequest.getTestcaseTitle());
                testCase.setTestCaseType(testCaseCreationRequest.getTestcaseType());
                testCase.setHasConfidentialData(testCaseCreationRequest.getAgent().isHasConfidentialData());
                testCase.setAgentSystemId(testCaseCreationRequest.getAgent().getSystemId());

                testCase.setMessage(messageProperty);
                testCase.setPartner(partnerProperty);
                testCase.setLandscapeId(testCaseCreationRequest.getLandscapeId());
                testCase.getDeserializedAdditionalData().setAgentId(testCaseCreationRequest.getAgent().getId());

                testCase.getDeserializedAdditionalData().setMigratedFromProToCpi(testCaseCreationRequest.isMigratedFromProToCpi());
                testCase.getDeserializedAdditionalData().setSourcePiTestCaseCreationDate(testCaseCreationRequest.getSourcePiTestCaseCreationDate());

                // A blank archive path leaves the source archive path unset.
                if (StringUtils.isNotBlank(testCaseCreationRequest.getArchivePath())) {
                    testCase.getDeserializedAdditionalData().setSourceArchivePath(testCaseCreationRequest.getArchivePath());
                }

                // Additional data is serialized only in this branch, after setSourceOfData has
                // written the source of data into it.
                if (Optional.ofNullable(testCaseCreationRequest.getSourceOfData()).isPresent()) {
                    setSourceOfData(testCaseCreationRequest.getSourceOfData(), testCase, agentIntegrationObject, testCaseCreationRequest.getAgent());
                    testCase.serializeAdditionalData();
                }

                // The testing template link, the audit link and the test object links below all
                // read testCase.getId() after this insert.
                batchTestCaseMapper.insert(testCase);
                if (StringUtils.isNotBlank(testCaseCreationRequest.getTestingTemplateId())) {
                    batchTestCaseMapper.addLinkToTestingTemplate(testCase.getId(), testCaseCreationRequest.getTestingTemplateId());
                }

                // Created lazily on the first new test case so that all test cases created in this
                // call share the same entry.
                if (testCaseAuditEntry == null) {
                    testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(testCaseCreationRequest.getCreatorUserName(), EventName.CREATED, null,
                            testCaseCreationRequest.getGroupId(), organizationId);
                }
                AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);

                // Every new test case is linked to the same filtered test object ids. A null list
                // (no ids in the request) adds no links.
                for (String testObjectId : CollectionUtils.emptyIfNull(testObjectIds)) {
                    batchTestCaseMapper.addLinkToTestObject(testCase.getId(), testObjectId);
                }
            }

            // One message audit entry per group, even when the group reuses an existing test case,
            // so a merged test case gets one entry per group.
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(testCaseCreationRequest.getCreatorUserName(), EventName.CREATED, "Messages were created",
                    testCaseCreationRequest.getGroupId(), organizationId);
            AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, testCase);

            String testCaseId = testCase.getId();
            for (Message inboundMessage : inboundMessages) {
                inboundMessage.setTestCaseId(testCaseId);
                // Clearing the recording request id detaches the message from its recording now
                // that it belongs to a test case.
                inboundMessage.setRecordingRequestId(null);
                // Message data is written before the message row is updated, for each inbound
                // message in order.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(inboundMessage);
                batchMessageMapper.update(inboundMessage);
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, inboundMessage);
            }

            for (List<Message> outboundMessageGroup : outboundMessageGroups.values()) {
                for (Message outbound : outboundMessageGroup) {
                    outbound.setTestCaseId(testCaseId);
                    outbound.setRecordingRequestId(null);
                    // Outbound messages take the group's inbound message and partner, replacing
                    // their own values, and are serialized before saving so that the stored
                    // additional data carries them.
                    outbound.getDeserializedAdditionalData().setPartner(partnerProperty);
                    outbound.getDeserializedAdditionalData().setMessage(messageProperty);
                    outbound.serializeAdditionalData();
                    messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(outbound);
                    batchMessageMapper.update(outbound);
                    AuditService.addMessageLinkToAuditEntry(messageAuditEntry, outbound);
                }
            }

            auditEntriesToInsert.add(messageAuditEntry);
        }

        // Runs once per test case, after the messages of all groups have been attached, so merged
        // test cases are computed over all their messages.
        for (TestCase createdTestCase : createdTestCases.values()) {
            fileAttributesCalculator.calculateFileTypeAndEncoding(createdTestCase.getId(), false, organizationId);
        }

        // One event per call whenever at least one test case was created, whatever the count.
        if (createdTestCases.size() > 0) {
            organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.TEST_CASE_CREATED));
        }

        if (testCaseAuditEntry != null) {
            // The header is plural only when the call created two or more test cases.
            if (createdTestCases.size() > 1) {
                testCaseAuditEntry.setMessageHeader("Test Cases were created");
            } else {
                testCaseAuditEntry.setMessageHeader("Test Case was created");
            }
            auditEntriesToInsert.add(testCaseAuditEntry);
        }

        // All entries are saved together, the message entries of each group first and the shared
        // test case entry last. The list is empty when there were no groups.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
        return createdTestCases;
    }

    /**
     * Returns the first loaded test object whose id equals the request's agent object id.
     * orElseGet runs the separate lookup only when none matches.
     */
    private IntegrationObject identifyAgentIntegrationObject(
            List<IntegrationObject> testIntegrationObjects,
            TestCaseCreationRequest testCaseCreationRequest,
            String organizationId
    ) {
        return testIntegrationObjects
                .stream().filter(testIntegrationObject -> testIntegrationObject.getId().equals(testCaseCreationRequest.getAgentObjectId())
                ).findFirst()
                .orElseGet(
                        () -> integrationObjectService.getIntegrationObjectById(testCaseCreationRequest.getAgentObjectId(), organizationId, testCaseCreationRequest.isBatchMode())
                );
    }

    /**
     * Used as a stream filter. It throws for a test object whose agent is missing, or whose agent
     * is not a secured test system when the request is marked confidential, and otherwise keeps
     * only objects whose agent is not a production system. For example, with a confidential
     * request an unsecured agent fails the whole call, while a secured production agent only drops
     * its object.
     */
    private Predicate<IntegrationObject> filterIntegrationObjectsAccordingToAgent(Map<String, Agent> agentSystemIdToAgentMap, TestCaseCreationRequest testCaseCreationRequest) {
        return integrationObject -> {
            Agent testObjectAgent = agentSystemIdToAgentMap.get(integrationObject.getAgentSystemId());
            if (testObjectAgent == null) {
                throw new ApplicationException(String.format("Agent with system id %s not found", integrationObject.getAgentSystemId()));
            }
            // Confidentiality comes from the request flag, not from the test object's own agent.
            if (testCaseCreationRequest.isHasConfidentialData() && !testObjectAgent.isSecuredTestSystem()) {
                throw new ApplicationException(
                        String.format("Agent %s has confidential data and all test systems should be secured but %s is not secured",
                                integrationObject.getAgentSystemId(),
                                testObjectAgent.getSystemId()
                        )
                );
            }

            return !testObjectAgent.getDeserializedAdditionalData().isProductionSystem();
        };
    }

    /**
     * This returns UNDEFINED on a failure such as a missing agent object or an empty inbound list.
     * A mismatch of types in the first group is thrown to the caller.
     */
    private ProcessingType identifyTestCaseProcessingType(
            String agentObjectId,
            String organizationId,
            Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation,
            boolean batchMode
    ) {
        // The value returned when the agent object is neither a receiver determination nor has PRO
        // data, or when a lookup fails.
        ProcessingType testCaseProcessingType = ProcessingType.UNDEFINED;
        ApplicationException processingTypeMismatch = null;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(agentObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            // get(0) throws when no object matches; the catch below logs it and the method returns
            // UNDEFINED.
            IntegrationObject agentIntegrationObject = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode).get(0);
            // For receiver determination objects the type comes from the recorded messages; for
            // other objects it comes from the PRO scenario data.
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(agentIntegrationObject.getObjectType())) {
                // Only the first message group determines the processing type
                List<Pair<List<Message>, Map<String, List<Message>>>> messageGroups = new ArrayList<>(filteredGroupedMessagesForTestcaseCreation.values());
                if (CollectionUtils.isEmpty(messageGroups)) {
                    return testCaseProcessingType;
                }
                Pair<List<Message>, Map<String, List<Message>>> messageMapPair = messageGroups.get(0);
                List<Message> inboundMessages = messageMapPair.getLeft();
                testCaseProcessingType = inboundMessages.get(0).getProcessingType();
                for (Message inboundMessage : inboundMessages) {
                    if (!Objects.equals(testCaseProcessingType, inboundMessage.getProcessingType())) {
                        // The mismatch is kept instead of thrown, because inside the try the catch
                        // block would only log it; it is thrown after the try instead.
                        processingTypeMismatch = new ApplicationException(String.format("Processing type of all inbound messages in one group must be the same. But %s not equals to %s",
                                testCaseProcessingType, inboundMessage.getProcessingType()));
                        break;
                    }
                }
            } else {
                // An object without a PRO data id keeps UNDEFINED.
                if (agentIntegrationObject.getProObjectDataId() != null) {
                    ProIntegrationObjectData proIntegrationObjectData = agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                    testCaseProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
                }
            }
        } catch (Exception ex) {
            log.error("Cannot identify testCaseProcessingType: ", ex);
        }
        if (processingTypeMismatch != null) {
            throw processingTypeMismatch;
        }

        return testCaseProcessingType;
    }

    /**
     * Fills platform-specific fields of the source of data when the configuration has builders for
     * its type, then stores it in the test case's additional data in either case.
     */
    private void setSourceOfData(SourceOfData sourceOfData, TestCase testCase, IntegrationObject agentIntegrationObject, Agent agent) {
        // A source data type with no configured builders is stored without an object name, version
        // or formatted description.
        if (Optional.ofNullable(testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType())).isPresent()) {
            setAdditionalInformationToSourceOfDataAccordingToPlatform(
                    sourceOfData,
                    agentIntegrationObject,
                    testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType()).get(Platform.CPI),
                    testCaseSourceDataTypeToSourceOfDataDescriptionCreationPerPlatform.get(sourceOfData.getTestCaseSourceDataType()).get(Platform.PRO),
                    agent
            );
        }

        testCase.getDeserializedAdditionalData().setSourceOfData(sourceOfData);
    }

    /**
     * Writes the object name, plus the deployed version for CPI, into the source of data and then
     * the formatted description built by the platform's template. Platforms other than CPI and PRO
     * leave it unchanged.
     */
    private void setAdditionalInformationToSourceOfDataAccordingToPlatform(
            SourceOfData sourceOfData,
            IntegrationObject integrationObject,
            BiFunction<SourceOfData, Agent, String> cpiDisplayTemplate,
            BiFunction<SourceOfData, Agent, String> proDisplayTemplate,
            Agent agent
    ) {
        switch (agent.getPlatform()) {
            case CPI:
                // The version and technical name come from the CPI object data and are set before
                // the template runs, so the template can read them from sourceOfData.
                sourceOfData.setDeployedVersion(integrationObject.getCpiIntegrationObjectData().getVersion());
                sourceOfData.setIntegrationObjectName(integrationObject.getCpiIntegrationObjectData().getTechnicalName());
                sourceOfData.setSourceOfDataFormattedDescription(cpiDisplayTemplate.apply(sourceOfData, agent));
                break;
            case PRO:
                // PRO objects use the text form of their header as the name and set no deployed
                // version.
                sourceOfData.setIntegrationObjectName(integrationObject.getProIntegrationObjectData().getHeader().toString());
                sourceOfData.setSourceOfDataFormattedDescription(proDisplayTemplate.apply(sourceOfData, agent));
                break;
            default:
                break;
        }
    }
}
