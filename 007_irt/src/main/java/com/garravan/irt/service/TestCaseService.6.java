package com.garravan.irt.service;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.request.AbstractUploadedMessageDto;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.testing.SplitTestRunIdsResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestRunDao testRunDao;
    private final IntegrationObjectService integrationObjectService;

    /**
     * Splits the given test runs into groups.
     * <p>
     * For simple Test Runs:
     * All test run ids are grouped by the id of the agent to connect to.
     * <p>
     * For Test Runs related to BE Testing with Mock Data:
     * Test runs on the PRO platform that are tested with mock data or have confidential data, and whose scenario
     * processing type is BEST_EFFORT, are additionally grouped by their test system agent ids.
     */
    public SplitTestRunIdsResult splitTestRunIds(@Header("organizationId") String organizationId, List<String> testRunIds) {
        log.debug("#splitTestRunIds(String organizationId, List<String> testRunIds): {}, {}", organizationId, testRunIds);
        boolean batchMode = false;

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);

        // Runs are loaded here in non-batch mode; the ids are filtered by organization through the
        // criteria.
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);

        List<String> testIntegrationObjectIds = Utils.getValuesList(
            testRuns,
            TestRun::getTestObjectId
        );
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testIntegrationObjectIds);
        // Object data and test configuration are both loaded because the loop reads the test
        // configuration and the PRO object data of each test object.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // The loop below reads getTestIntegrationObject(), so the test objects must be attached
        // before iterating.
        TestRun.fillTestObjects(testRuns, integrationObjects);

        Map<String, List<String>> agentIdToSimpleTestRunIds = new HashMap<>();
        Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting = new HashMap<>();

        for (TestRun testRun : testRuns) {
            String agentIdToConnectForSimpleTestRuns = testRun.getIdOfAgentToConnect();
            IntegrationObject testIntegrationObject = testRun.getTestIntegrationObject();

            // Every run is added to the simple grouping first, whether or not it also lands in the
            // mock-data grouping, so a BEST_EFFORT mock-data run appears in both results.
            List<String> simpleTestRunIds = agentIdToSimpleTestRunIds.computeIfAbsent(agentIdToConnectForSimpleTestRuns, k -> new ArrayList<>());
            simpleTestRunIds.add(testRun.getId());

            // Because && binds tighter than ||, the inner test reads as "test configuration exists
            // and tests with mock data" OR "run has confidential data". So a confidential run
            // qualifies even when its test object has no test configuration.
            if (
                Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())
                    && (
                        testIntegrationObject.getTestConfiguration() != null
                            && testIntegrationObject.getTestConfiguration().isTestWithMockData()
                            || testRun.isHasConfidentialData()
                    )
            ) {
                // The cast assumes every test object reached here carries
                // ProIntegrationObjectData, because the condition above already required the test
                // system platform to be PRO.
                ProIntegrationObjectData proIntegrationObjectData = (ProIntegrationObjectData) testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                // Runs that match the PRO mock/confidential condition but whose scenario
                // processing type is not BEST_EFFORT are left out of the mock-data grouping; they
                // stay only in the simple grouping added above.
                if (!ProcessingType.BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())) {
                    continue;
                }
                // The mock-data grouping is keyed by the test system agent id, while the simple
                // grouping is keyed by the agent id to connect to; the two maps can therefore have
                // different keys for the same run.
                List<TestRun> testRunsRelatedToBeWithMockDataTesting = agentIdToTestRunsRelatedToBeWithMockDataTesting.computeIfAbsent(testRun.getTestSystemAgentId(), k -> new ArrayList<>());
                testRunsRelatedToBeWithMockDataTesting.add(testRun);
            }
        }
        return new SplitTestRunIdsResult(agentIdToSimpleTestRunIds, agentIdToTestRunsRelatedToBeWithMockDataTesting);
    }

    /**
     * Fills the inbound and outbound message counts, the run count, and the last run status and
     * duration of each test case. An empty or null list is left untouched and no queries are made.
     */
    private void fillTestCases(List<TestCase> testCases) {
        boolean batchMode = false;
        if (CollectionUtils.isNotEmpty(testCases)) {
            List<String> testCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);
            TestCase.fillInboundCount(
                testCases,
                messageDao.selectInboundCountByTestCaseIds(testCaseIds, batchMode)
            );

            TestCase.fillOutboundCount(
                testCases,
                messageDao.selectOutboundCountByTestCaseIds(testCaseIds, batchMode)
            );

            Map<String, Integer> testCaseIdToCountOfRunsMap = Utils.buildMapFromList(
                testRunDao.selectCountOfTestCaseRunsByTestCaseIds(testCaseIds, batchMode),
                MutablePair::getLeft,
                MutablePair::getRight
            );

            // A test case with no runs gets a count of 0 rather than null.
            testCases.forEach(testCase ->
                testCase.setTestRunsCount(MapUtils.getInteger(testCaseIdToCountOfRunsMap, testCase.getId(), 0))
            );

            // A single query feeds both the status map and the duration map, so both are keyed by
            // the same test case ids.
            List<TripleOfStringAndResultStatusAndInteger> tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList =
                testRunDao.selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(testCaseIds, batchMode);

            Map<String, ResultStatus> testCaseIdToLastRunStatusMap = Utils.buildMapFromList(
                tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList,
                MutableTriple::getLeft,
                MutableTriple::getMiddle
            );

            // Status stays null when the test case has never run, whereas the duration below
            // defaults to 0, so a duration of 0 alone does not mean the case ran.
            testCases.forEach(testCase ->
                testCase.setLastTestRunStatus(
                    (ResultStatus) MapUtils.getObject(testCaseIdToLastRunStatusMap, testCase.getId(), null)
                )
            );

            Map<String, Integer> testCaseIdToLastRunDurationMap = Utils.buildMapFromList(
                tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList,
                MutableTriple::getLeft,
                MutableTriple::getRight
            );

            testCases.forEach(testCase ->
                testCase.setLastTestRunDuration(
                    MapUtils.getInteger(testCaseIdToLastRunDurationMap, testCase.getId(), 0)
                )
            );
        }
    }

    /**
     * Attaches the linked test objects, testing templates and agent object to each test case,
     * loading full object data. An empty or null list returns before any query runs.
     */
    private void fillTestCasesByTestObjectsTemplatesAndAgentObjects(List<TestCase> testCases, String organizationId) {
        boolean batchMode = false;
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }
        List<String> testCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks =
            testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId, batchMode);

        Set<String> integrationObjectIds = Utils.getValuesSet(
            testObjectToTestCaseLinks,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // Agent object ids are merged into the same id set so that one search loads both test
        // objects and agent objects; the set removes duplicates when one object plays both roles.
        integrationObjectIds.addAll(
            Utils.getValuesSet(
                testCases,
                TestCase::getAgentObjectId
            )
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);

        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        TestCase.fillTestObjects(testCases, integrationObjects, testObjectToTestCaseLinks);

        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks =
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId, batchMode);

        Set<String> testingTemplateIds = Utils.getValuesSet(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));

        TestCase.fillTestingTemplates(
            testCases,
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode),
            testingTemplateToTestCaseLinks
        );

        // This lookup map covers both test objects and agent objects. A test case whose agent
        // object was not found keeps its current agent object instead of being set to null.
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);

        for (TestCase testCase : testCases) {
            if (idToIntegrationObjectMap.containsKey(testCase.getAgentObjectId())) {
                testCase.setAgentObject(idToIntegrationObjectMap.get(testCase.getAgentObjectId()));
            }
        }
    }

    /**
     * Trimmed variant: it loads the same links, but without initObjectData, and it does not attach
     * the agent object even though the agent object ids are part of the search.
     */
    private void fillTestCasesWithTrimmedDataCollections(List<TestCase> testCases, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }
        List<String> testCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks =
            testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId, batchMode);

        Set<String> integrationObjectIds = Utils.getValuesSet(
            testObjectToTestCaseLinks,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        integrationObjectIds.addAll(
            Utils.getValuesSet(
                testCases,
                TestCase::getAgentObjectId
            )
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);

        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        TestCase.fillTestObjectsTrimmedDataList(testCases, integrationObjects, testObjectToTestCaseLinks);

        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks =
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId, batchMode);

        Set<String> testingTemplateIds = Utils.getValuesSet(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));

        TestCase.fillTestSuitesTrimmedDataList(
            testCases,
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode),
            testingTemplateToTestCaseLinks
        );
    }

    /**
     * Attaches only the agent object, with object data loaded. Test cases whose agent object id is
     * not found are left unchanged.
     */
    private void fillTestCasesWithAgentObject(List<TestCase> testCases, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }

        Set<String> integrationObjectIds = Utils.getValuesSet(testCases, TestCase::getAgentObjectId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);

        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);

        for (TestCase testCase : testCases) {
            if (idToIntegrationObjectMap.containsKey(testCase.getAgentObjectId())) {
                testCase.setAgentObject(idToIntegrationObjectMap.get(testCase.getAgentObjectId()));
            }
        }
    }

    /**
     * Checks that both ends of the link exist and then records the change in the test case's audit
     * entry. The map collects one entry per test case across calls, so several suite links of one
     * case share a single entry.
     */
    private void validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(TestingTemplateToTestCaseLink testingTemplateToTestCaseLink,
                                                                            Map<String, TestCase> testCaseIdToTestCaseMap,
                                                                            Map<String, TestingTemplate> testingTemplateToTestingTemplateMap,
                                                                            String currentUserName,
                                                                            String operationName,
                                                                            Map<String, AuditEntry> testCaseIdToAuditEntry,
                                                                            String organizationId) {
        // An unknown test case or test suite aborts with an ApplicationException, which stops any
        // further links from being processed.
        if (!testCaseIdToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId())) {
            log.error("Test case with id {} wasn't found.", testingTemplateToTestCaseLink.getTestCaseId());
            throw new ApplicationException(String.format("Test case with id %s wasn't found.", testingTemplateToTestCaseLink.getTestCaseId()));
        }
        if (!testingTemplateToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
            log.error("Test suite with id {} wasn't found.", testingTemplateToTestCaseLink.getTestingTemplateId());
            throw new ApplicationException(String.format("Test suite with id %s wasn't found.", testingTemplateToTestCaseLink.getTestingTemplateId()));
        }

        AuditEntry testCaseAuditEntry = testCaseIdToAuditEntry.get(testingTemplateToTestCaseLink.getTestCaseId());
        if (testCaseAuditEntry == null) {
            testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(currentUserName, EventName.CHANGED, organizationId);
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite link was " + operationName);
            AuditService.addTestCaseLinkToAuditEntry(
                testCaseAuditEntry,
                testingTemplateToTestCaseLink.getTestCaseId(),
                testCaseIdToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getEntityTitle()
            );
            testCaseIdToAuditEntry.put(testingTemplateToTestCaseLink.getTestCaseId(), testCaseAuditEntry);
        } else {
            // A second link for the same test case switches the header to the plural form; the
            // suite link itself is still appended below.
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite links were " + operationName);
        }
        AuditService.addTestingTemplateLinkToAuditEntry(
            testCaseAuditEntry,
            testingTemplateToTestCaseLink.getTestingTemplateId(),
            testingTemplateToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()).getEntityTitle()
        );
    }

    /**
     * Sets the common message fields and stores the payload as a compressed blob entry, then links
     * it to the message through its id. The confidential flag is inherited from the agent and
     * copied into the blob metadata.
     */
    private void checkAndFillCommonMessageFields(Agent agent, Message message, AbstractUploadedMessageDto uploadedMessageDto,
                                                 AuthorizedUser currentUser) throws IOException {
        // getBytes() uses the platform default charset, so the stored bytes, the detected file
        // type and the hash all depend on that encoding.
        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        FileType fileType = DocumentHelper.identifyFileType(messagePayload);

        message.setMessageType(fileType);
        message.setOrderNumber(uploadedMessageDto.getOrderNumber());
        message.setRemoteProcessingDate(uploadedMessageDto.getProcessingDateAsDate());
        message.setCreationDate(new Date());
        message.setCreatedBy(currentUser.getName());
        message.setHasConfidentialData(agent.isHasConfidentialData());

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(currentUser.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(messagePayload);
        payloadEntry.setCreationDate(new Date());
        // The hash is taken from the uncompressed bytes, because compress() runs later.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            messagePayload != null ? IrtUtils.getHashFromPayload(messagePayload) : null
        );
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(fileType);
        // Compression and serialization of the additional data must happen before insert so that
        // the stored row holds the final payload and metadata; the id read below is only available
        // after the insert.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        batchBlobStoreEntryMapper.insert(payloadEntry);
        message.setPayloadId(payloadEntry.getId());
    }

    /**
     * Builds the mapping configuration from the agent objects of the given test cases, loading
     * them in batch mode. Duplicate agent ids collapse in the set.
     */
    private MappingConfiguration buildMappingConfiguration(List<String> testCaseIds, List<RunOnCriteria> runOnCriteriaList, String organizationId) {
        log.debug("#buildMappingConfiguration(List<String> testCaseIds, List<RunOnCriteria> runOnCriteriaList, String organizationId): {}, {}, {}", testCaseIds, runOnCriteriaList, organizationId);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);

        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, true);

        Set<String> integrationObjectIds = Utils.getValuesSet(
            testCases,
            TestCase::getAgentObjectId
        );
        return buildMappingConfigurationForIntegrationObjects(integrationObjectIds, organizationId, runOnCriteriaList, true);
    }

}
