package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.request.RerunTestCaseRequest;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.dto.response.TestCaseRunningResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.mchange.v1.io.InputStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelExecutionException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestCaseService.class);

    private final AgentMapper batchAgentMapper;
    private final TestCaseMapper batchTestCaseMapper;
    private final MessageMapper batchMessageMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;

    private final MessageDao messageDao;
    private final TestRunDao testRunDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final AgentDao agentDao;

    private final IntegrationObjectService integrationObjectService;
    private final ScenarioMappingService scenarioMappingService;
    private final LicenseService licenseService;
    private final TestCaseRunner testCaseRunner;
    private final UserService userService;
    private final ComparisonSettingsService comparisonSettingsService;

    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    private final Resource messagePropertiesTemplate;

    /**
     * License checks run first, then agent objects are loaded with their object data so CPI iFlows
     * can be checked. Any CPI iFlow still flagged as having a parallel multicast that was not
     * manually re-saved blocks the whole run.
     */
    private void validateTestCaseRunning(String organizationId, boolean batchMode, List<TestCase> testCases) {
        licenseService.validateTestingObjectLicense(testCases, organizationId, batchMode);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(testCases, TestCase::getAgentObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> agentIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(Utils.getValuesList(agentIntegrationObjects, IntegrationObject::getAgentId));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Platforms are collected as a set, so each platform is license-checked once however many
        // agents use it.
        licenseService.validateTestCaseRunning(organizationId, Utils.getValuesSet(agents, Agent::getPlatform), batchMode);
        licenseService.validateParticularTestCasesRunning(organizationId, testCases, batchMode);
        for (IntegrationObject agentIntegrationObject : agentIntegrationObjects) {
            if (agentIntegrationObject.getPlatform().isCpi()) {
                if (agentIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
                    throw new ApplicationException("IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Northwind tool.");
                }
            }
        }
    }

    /**
     * The template is read in full on each call, and the stream is closed even when reading fails.
     */
    public byte[] getMessagePropertiesTemplate() throws IOException {
        log.debug("#getMessagePropertiesTemplate()");
        try (InputStream messagePropertiesTemplateIS = this.messagePropertiesTemplate.getInputStream()) {
            return InputStreamUtils.getBytes(messagePropertiesTemplateIS);
        }
    }

    private List<String> checkTestCasesHavingConfidentialData(
        String organizationId,
        Map<String, TestCase> idToTestCaseMap,
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        List<String> testObjectIds = Utils.getValuesList(new ArrayList<>(testObjectToTestCaseLinks), TestObjectToTestCaseLink::getTestIntegrationObjectId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        List<IntegrationObject> testIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Map<String, IntegrationObject> testIntegrationObjectsMap = Utils.buildIdToObjectMap(testIntegrationObjects, IntegrationObject::getId);
        List<String> agentIds = Utils.getValuesList(testIntegrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        // Agents are read through the batch mapper and restricted to platforms usable for creating
        // and testing integration objects.
        List<Agent> testSystemAgents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> testSystemAgentsMap = Utils.buildIdToObjectMap(testSystemAgents, Agent::getId);
        List<String> errorMessagesOfSkippedTestCases = new ArrayList<>();
        // Links are removed through the iterator, so the caller's set is changed in place. After
        // return, it holds only the links allowed to run, and the returned messages list each
        // skipped test case.
        Iterator<TestObjectToTestCaseLink> testObjectToTestCaseLinkIterator = testObjectToTestCaseLinks.iterator();
        while (testObjectToTestCaseLinkIterator.hasNext()) {
            TestObjectToTestCaseLink testObjectToTestCaseLink = testObjectToTestCaseLinkIterator.next();
            // Every link's test case id must be a key of idToTestCaseMap, and every test object
            // and its agent must be found. Otherwise a NullPointerException follows. Agents whose
            // platform is not in the available-platforms list are not loaded, so links to them
            // fail the same way.
            TestCase testCase = idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId());
            if (testCase.isHasConfidentialData()) {
                IntegrationObject testIntegrationObject = testIntegrationObjectsMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId());
                Agent testAgent = testSystemAgentsMap.get(testIntegrationObject.getAgentId());
                if (!testAgent.isSecuredTestSystem()) {
                    String errorMessage = String.format(
                        "Test case %s has confidential data and will not be run on test system %s because this system is not marked as secured, " +
                            "link to the test object is skipped",
                        testCase.getId(),
                        testAgent.getSystemId()
                    );
                    log.warn(errorMessage);
                    errorMessagesOfSkippedTestCases.add(errorMessage);
                    // Skipping the PRO processing-type check is required here, because a second
                    // remove() on the same iterator element throws IllegalStateException.
                    testObjectToTestCaseLinkIterator.remove();
                    // the link is already removed, it must not be removed twice
                    continue;
                }
                // Confidential data on a PRO test system is allowed only for processing types
                // accepted by ProcessingType. Other platforms pass once the agent is secured.
                if (Platform.PRO.equals(testAgent.getPlatform())) {
                    if (!ProcessingType.isSuitableForTestCaseRunningWithConfidentialData(testCase.getProcessingType())) {
                        String errorMessage = String.format(
                            "Test case %s has confidential data and will not be run because only EO/EOIO/BE can be run safely for now but this test case is %s, " +
                                "link to the test object is skipped",
                            testCase.getId(),
                            testCase.getProcessingType().getShortName()
                        );
                        log.warn(errorMessage);
                        errorMessagesOfSkippedTestCases.add(errorMessage);
                        testObjectToTestCaseLinkIterator.remove();
                    }
                }
            }
        }
        return errorMessagesOfSkippedTestCases;
    }

    /**
     * Reruns existing test runs as a new batch linked to the template run of the first given run.
     * At least one of the given ids must match a run in the organization.
     */
    @Transactional
    public TestCaseRunningResult rerunTestCase(RerunTestCaseRequest request, String organizationId) {
        log.debug("#rerunTestCase(RerunTestCaseRequest request, String organizationId): {}, {}", request, organizationId);
        // All reads and writes in this method use batch-mode data access.
        boolean batchMode = true;
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        Assert.notEmpty(request.getTestRunIds(), "Test Run Ids cannot be empty");
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(request.getTestRunIds());
        List<TestRun> lastTestRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(lastTestRuns)) {
            throw new ApplicationException("No test runs were found!");
        }
        String currentUserName = userService.retrieveCurrentUserName(batchMode);

        // The template run id is read from the first run before the loop clears it on every run.
        // It is used later to relink the new runs, so this assumes all given runs belong to the
        // same template run.
        String testingTemplateRunId = lastTestRuns.get(0).getTestingTemplateRunId();
        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        for (TestRun lastTestRun : lastTestRuns) {
            // Detaching each old run from its template run happens before preparation. Because the
            // method is transactional, these updates and their audit entries roll back if a later
            // step throws a runtime exception.
            lastTestRun.setTestingTemplateRunId(null);
            testRunDao.update(lastTestRun, batchMode);
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                currentUserName,
                EventName.CHANGED,
                "Test Run was changed: test suite run id was set to null",
                organizationId
            );
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, lastTestRun);
            auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testRunAuditEntry));

            MappingConfiguration mappingConfiguration = buildMappingConfigurationForRerunTestCase(lastTestRun);

            // All reruns are grouped under one constant template id, so runs of the same test case
            // share a key. For example, two runs of test case A give a single entry whose first
            // agent object collects the test objects of both runs.
            PairOfStrings key = new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId());
            if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap.containsKey(key)) {
                // Merging only into the first agent integration object assumes each rerun mapping
                // configuration has exactly one agent object.
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
                    .get(key)
                    .getAgentIntegrationObjects()
                    .get(0)
                    .getTestIntegrationObjects()
                    .addAll(mappingConfiguration.getAgentIntegrationObjects().get(0).getTestIntegrationObjects());
            } else {
                // The key equals the one checked above, and it is built again with the same
                // values.
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                    new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId()),
                    mappingConfiguration
                );
            }
        }
        TestCaseRunningPreparationResult testCaseRunningPreparationResult;
        try {
            Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
            // Every requested run's test case is listed under the constant template id. A test
            // case rerun twice appears twice here but once in the mapping map.
            testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", Utils.getValuesList(lastTestRuns, TestRun::getTestCaseId));
            testCaseRunningPreparationResult = prepareTestCasesForRunning(
                testingTemplateIdToTestCaseIds,
                request.isActivateChangeList(),
                request.isUpdateChannelsWithPassword(),
                request.getIntegrationObjectIdsWithPassword(),
                false,
                organizationId,
                null,
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
            );
        } catch (ModuleWithPwdChangeException | LicenseException ex) {
            // These exceptions are rethrown unchanged so callers can still tell them apart. The
            // catch blocks below would otherwise wrap them in a generic ApplicationException.
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation:\n" + ex.getMessage(), ex);
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case preparation: %s", ExceptionUtils.getMessage(ex));
            throw new ApplicationException(errorMsg, ex);
        }

        try {
            // testingTemplateRun is dereferenced below, so the first run's template run id must
            // still resolve in this organization.
            TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, batchMode);
            ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, batchMode);

            // Every prepared test case is marked to run, so the run set is exactly what
            // preparation kept.
            testCaseRunningPreparationResult.setTestCaseIdsWhichShouldBeRun(new ArrayList<>(testCaseRunningPreparationResult.getIdToTestCaseMap().keySet()));
            testCaseRunningPreparationResult.setLinkedTestingTemplateRun(testingTemplateRun);
            testCaseRunningPreparationResult.setLinkedTestingTemplate(testingTemplateRun.getTestingTemplate());
            List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningPreparationResult, currentUserName, scenarioMapping);
            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningPreparationResult.getWarningMessages());
            return testCaseRunningResult;
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ExceptionUtils.getMessage(ex));
            // A CamelExecutionException is passed through unwrapped. Every other failure,
            // including ApplicationException, becomes a new ApplicationException with an
            // "unexpected error" message.
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Recomputes and stores order numbers for the recorded messages of one test case, then writes
     * one audit entry covering the changed messages.
     */
    @Transactional
    public void calculateOrderNumbers(String testCaseId, String organizationId) {
        log.debug("#calculateOrderNumbers(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        boolean batchMode = true;
        Assert.notNull(testCaseId, "Test Case Id must be not null!");

        TestCase testCase = batchTestCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        Assert.notNull(testCase, String.format("Test Case with id %s wasn't found!", testCaseId));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjectSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

        // This assumes the test case's agent object exists. An empty search result throws
        // IndexOutOfBoundsException here.
        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObjectSearchResult.get(0).getRecordingConfiguration();
        ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
            testCase.getMessage(),
            testCase.getPartner(),
            testCase.getId(),
            testCase.getAgentObjectId(),
            batchMode
        );

        // Order numbers are left untouched only when the agent object is not an iFlow and there is
        // neither a recording configuration nor comparison settings. Any one of these is enough to
        // recalculate.
        if (
            !integrationObjectSearchResult.get(0).getObjectType().equals(IntegrationObjectType.IFLOW)
                &&
                recordingConfiguration == null
                &&
                comparisonSettings == null
        ) {
            return;
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> recordedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // Recalculation requires at least one recorded message, while an early return above skips
        // this check.
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for test case " + testCaseId);

        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(batchMode),
            EventName.CHANGED,
            recordedMessages.size() > 1 ? "Messages were changed (order number update)" : "Message was changed (order number update)",
            organizationId
        );
        // Groups are computed over all recorded messages once, before any are updated, so each
        // message sees the same grouping.
        List<String> groupIdsHavingOneOutboundMessage = OrderNumberHelper.getGroupIdsHavingOneOutboundMessage(recordedMessages);

        recordedMessages.forEach(recordedMessage -> {
            // Messages without a payload are neither updated nor linked to the audit entry.
            if (recordedMessage.getPayloadId() == null) {
                return;
            }
            try {
                if (recordedMessage
                    .getDeserializedAdditionalData()
                    .getSourceSystemPlatform()
                    .equals(Platform.CPI)
                ) {
                    // For messages from a CPI source system, the order number is preset to "1"
                    // before calculation. calculateOrderNumber receives the message, so it may
                    // read this value, and the result below still replaces it.
                    recordedMessage.setOrderNumber("1");
                }
                // The payload supplier defers the blob lookup, so a payload is loaded only if the
                // helper asks for it.
                String orderNumber = OrderNumberHelper.calculateOrderNumber(
                    recordedMessage,
                    comparisonSettings,
                    recordingConfiguration,
                    forciblyUseOnlyAlphanumericOrderNumbers,
                    groupIdsHavingOneOutboundMessage.contains(recordedMessage.getGroupId()),
                    () -> {
                        BlobStoreEntry messagePayloadEntry = batchBlobStoreEntryMapper.getByIdAndOrganizationId(
                            recordedMessage.getPayloadId(),
                            recordedMessage.getOrganizationId()
                        );
                        return messagePayloadEntry.getDecompressedPayload();
                    }
                );

                recordedMessage.setOrderNumber(orderNumber);
                batchMessageMapper.update(recordedMessage);

                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, recordedMessage);
            } catch (Exception ex) {
                // Any failure on one message aborts the whole loop. Messages already updated in
                // this call roll back with the transaction.
                throw new ApplicationException("Error occurred while calculating ordering numbers: " + ex.getMessage(), ex);
            }
        });

        // A single audit entry is saved after the loop and links only the messages that were
        // actually updated.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

}
