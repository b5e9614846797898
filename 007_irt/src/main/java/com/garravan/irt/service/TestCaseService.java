package com.garravan.irt.service;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.response.GetTestCasesByFilterResponse;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.dto.response.TestCaseRunningResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.garravan.irt.testing.piscenariopreparation.XiSenderScenarioManagementService;
import com.hazelcast.core.HazelcastInstance;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private final AgentMapper agentMapper;
    private final AgentMapper batchAgentMapper;
    private final TestCaseMapper testCaseMapper;
    private final TestCaseMapper batchTestCaseMapper;
    private final MessageMapper batchMessageMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TicketDao ticketDao;

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestRunDao testRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final MessageRunDao messageRunDao;
    private final AgentDao agentDao;
    private final String httpToDirectChannelName;

    private final MessageService messageService;
    private final IntegrationObjectService integrationObjectService;
    private final ScenarioMappingService scenarioMappingService;
    private final XiSenderScenarioManagementService xiSenderScenarioManagementService;
    private final BeScenarioManagementService beScenarioManagementService;
    private final LicenseService licenseService;
    private final TestRunService testRunService;
    private final TestCaseRunner testCaseRunner;
    private final UserService userService;
    private final MappingConfigurationService mappingConfigurationService;

    private final AgentService agentService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final MessageDataService messageDataService;
    private final LandscapeSearchService landscapeSearchService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final EncodingDeterminationService encodingDeterminationService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    private final long delayAfterUpdatingSpecialTestingScenarios;
    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;

    private final Resource messagePropertiesTemplate;

    public TestCaseService(
        AgentMapper agentMapper,
        @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,

        TestCaseMapper testCaseMapper,
        @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,

        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
        @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,

        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        TicketDao ticketDao,

        TestCaseDao testCaseDao,
        MessageDao messageDao,
        MessageDataDao messageDataDao,
        TestRunResultDao testRunResultDao,
        TestingTemplateDao testingTemplateDao,
        TestRunDao testRunDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TestingTemplateRunDao testingTemplateRunDao,
        MessageRunDao messageRunDao,
        AgentDao agentDao,
        @Value("${irt.http-to-direct-channel.name:IRTHTTPtoProcessDirect}") String httpToDirectChannelName,
        MessageService messageService,
        IntegrationObjectService integrationObjectService,

        ScenarioMappingService scenarioMappingService,
        XiSenderScenarioManagementService xiSenderScenarioManagementService,
        BeScenarioManagementService beScenarioManagementService,
        LicenseService licenseService,
        TestRunService testRunService,
        TestCaseRunner testCaseRunner,
        UserService userService,
        MappingConfigurationService mappingConfigurationService,
        AgentService agentService,
        AuditService auditService,
        CpiTestScenarioManagementService cpiTestScenarioManagementService,
        MessageDataService messageDataService,
        LandscapeSearchService landscapeSearchService,
        ComparisonSettingsService comparisonSettingsService,
        EncodingDeterminationService encodingDeterminationService,
        RequestContextCreationService requestContextCreationService,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        @Value("${irt.testing.pro.delay-after-updating-special-testing-scenarios:0}") long delayAfterUpdatingSpecialTestingScenarios,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance,
        @Value("classpath:manual-test-case-creation/cpi/message-properties-template.json")
        Resource messagePropertiesTemplate
    ) {
        // The testing-template mapper, property mapper and audit service are passed to the parent
        // class and not kept as fields here.
        super(batchTestingTemplateMapper, batchPropertyMapper, auditService);
        this.agentMapper = agentMapper;
        this.batchAgentMapper = batchAgentMapper;

        this.testCaseMapper = testCaseMapper;
        this.batchTestCaseMapper = batchTestCaseMapper;

        this.batchMessageMapper = batchMessageMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.ticketDao = ticketDao;

        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.messageDataDao = messageDataDao;
        this.testRunResultDao = testRunResultDao;
        this.testingTemplateDao = testingTemplateDao;
        this.testRunDao = testRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.messageRunDao = messageRunDao;
        this.agentDao = agentDao;
        this.httpToDirectChannelName = httpToDirectChannelName;
        this.messageService = messageService;
        this.integrationObjectService = integrationObjectService;
        this.scenarioMappingService = scenarioMappingService;
        this.xiSenderScenarioManagementService = xiSenderScenarioManagementService;
        this.beScenarioManagementService = beScenarioManagementService;
        this.licenseService = licenseService;
        this.testRunService = testRunService;
        this.testCaseRunner = testCaseRunner;
        this.userService = userService;
        this.mappingConfigurationService = mappingConfigurationService;
        this.agentService = agentService;
        this.cpiTestScenarioManagementService = cpiTestScenarioManagementService;
        this.messageDataService = messageDataService;
        this.landscapeSearchService = landscapeSearchService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.encodingDeterminationService = encodingDeterminationService;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.delayAfterUpdatingSpecialTestingScenarios = delayAfterUpdatingSpecialTestingScenarios;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
        this.messagePropertiesTemplate = messagePropertiesTemplate;
    }



    /**
     * Loads a test case by id within the organization, then attaches its agent object and, if it
     * has one, a short landscape summary. Messages are not loaded. An unknown id or an id from
     * another organization raises ApplicationException.
     */
    public TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode) {
        log.debug("#getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode): {}, {}, {}", testCaseId, organizationId, batchMode);
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);
        if (testCase == null) {
            throw new ApplicationException(String.format("Test Case by id '%s' wasn't found!", testCaseId));
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        // This assumes the agent object exists. If the search returns an empty list, get(0) throws
        // IndexOutOfBoundsException instead of an ApplicationException.
        testCase.setAgentObject(integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode).get(0));
        // A test case without a landscape id keeps its landscape field unset. No lookup is made
        // for it.
        if (testCase.getLandscapeId() != null) {
            testCase.setLandscape(
                new LandscapeShortInfo(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(
                        testCase.getLandscapeId(), organizationId, batchMode
                    )
                )
            );
        }
        return testCase;
    }

    /**
     * Unlike searchFullyInitializedTestCasesByCriteria, this also attaches test objects, templates
     * and agent objects, at the cost of extra lookups per result set.
     */
    public List<TestCase> searchFullyInitializedTestCasesWithLinkedObjects(TestCaseSearchCriteria testCaseSearchCriteria, String organizationId) {
        log.debug("#searchFullyInitializedTestCasesWithLinkedObjects(TestCaseSearchCriteria testCaseSearchCriteria, String organizationId): {}, {}", testCaseSearchCriteria, organizationId);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        fillTestCases(testCases);
        fillTestCasesByTestObjectsTemplatesAndAgentObjects(testCases, organizationId);
        return testCases;
    }

    /**
     * Fills the cases through fillTestCases only. Linked test objects, templates and agent objects
     * are not attached.
     */
    public List<TestCase> searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria): {}", searchCriteria);
        List<TestCase> testCases = testCaseDao.searchByCriteria(searchCriteria, batchMode);
        fillTestCases(testCases);
        return testCases;
    }

    /**
     * Returns one page of filtered test cases along with the total match count. The count comes
     * from a second query, so it can differ from the page if data changes between the two queries.
     */
    public GetTestCasesByFilterResponse getTestCasesByFilter(TestCaseFilter testCaseFilter) {
        log.debug("#getTestCasesByFilter(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        boolean batchMode = false;
        // The filter is checked, then its parameters are wrapped, then default sorts are added,
        // all before the query. The sort column names are validated before the filter reaches the
        // DAO.
        testCaseFilter.validateSortEntitiesColumnNames();
        testCaseFilter.wrapParams();
        testCaseFilter.addDefaultSortsIfNecessary();

        List<TestCase> testCases = testCaseDao.selectByFilter(testCaseFilter, false);
        // The agent object and trimmed data collections are filled in only when the filter asks
        // for them, to keep plain listings cheap.
        if (testCaseFilter.isInitFullAgentObject()) {
            fillTestCasesWithAgentObject(testCases, testCaseFilter.getOrganizationId(), false);
        }

        if (testCaseFilter.isInitTrimmedDataCollections()) {
            fillTestCasesWithTrimmedDataCollections(testCases, testCaseFilter.getOrganizationId(), false);
        }

        Integer countOfTestCasesByFilter = testCaseDao.getCountOfTestCasesByFilter(testCaseFilter, false);
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = new GetTestCasesByFilterResponse(countOfTestCasesByFilter, testCases);
        return getTestCasesByFilterResponse;
    }

    /**
     * Loads every test case of the organization with all linked objects. There is no paging, so
     * the cost grows with the organization's size.
     */
    public List<TestCase> selectFullyInitializedTestCases(String organizationId) {
        log.debug("#selectFullyInitializedTestCases(String organizationId): {}", organizationId);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        fillTestCases(testCases);
        fillTestCasesByTestObjectsTemplatesAndAgentObjects(testCases, organizationId);
        return testCases;
    }

    /**
     * Preparation and the start of the runs share one transaction. An exception that escapes this
     * method, including the rethrown ones, rolls back the database work done here under the
     * default Spring rules for unchecked exceptions.
     */
    @Transactional
    public TestCaseRunningResult runTestCases(RunTestsRequestV1 runTestCasesRequest, String organizationId) {
        log.debug("#runTestCases(RunTestsRequest runTestCasesRequest, String organizationId): {}, {}", runTestCasesRequest, organizationId);

        // Batch mode is used for every data access this method passes it to, unlike the read
        // methods in this class, which pass false.
        boolean batchMode = true;
        // The license is checked first, so a request with an expired license starts no preparation
        // and writes nothing.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);

        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
        // This must run before the emptiness check below. Test system ids from the request are
        // turned into run-on criteria here, so a request that only names test systems still gets a
        // mapping configuration.
        runTestCasesRequest.convertTestSystemIdsToRunOnCriteriaList();

        // With no run-on criteria the mapping map stays empty, and preparation gets no per-case
        // mapping configuration.
        if (CollectionUtils.isNotEmpty(runTestCasesRequest.getRunOnCriteriaList())) {
            MappingConfiguration mappingConfiguration = buildMappingConfiguration(runTestCasesRequest.getTestCaseIds(), runTestCasesRequest.getRunOnCriteriaList(), organizationId);
            for (String testCaseId : runTestCasesRequest.getTestCaseIds()) {
                // Each test case id gets its own map entry, keyed by the same placeholder template
                // id, and all entries share one MappingConfiguration built from the whole request.
                // There is no real testing template in a direct run, so the placeholder key is
                // what lets the template-oriented preparation code be reused.
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(new PairOfStrings("fakeTestingTemplateId", testCaseId), mappingConfiguration);
            }
        }
        // The same placeholder as the mapping keys above. Preparation looks mapping configurations
        // up by template id and test case id, so the two keys must match or the run-on criteria
        // are never applied. This entry is added even when the run-on criteria list is empty.
        testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", runTestCasesRequest.getTestCaseIds());

        TestCaseRunningPreparationResult testCaseRunningPreparationResult;
        try {
            testCaseRunningPreparationResult = prepareTestCasesForRunning(
                testingTemplateIdToTestCaseIds,
                runTestCasesRequest.isActivateChangeList(),
                runTestCasesRequest.isUpdateChannelsWithPassword(),
                runTestCasesRequest.getIntegrationObjectIdsWithPassword(),
                false,
                organizationId,
                runTestCasesRequest.getTestRunType(),
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
            );
        } catch (ModuleWithPwdChangeException | LicenseException ex) {
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation:\n" + ex.getMessage(), ex);
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case preparation: %s", ex.getMessage());
            throw new ApplicationException(errorMsg, ex);
        }

        // Only cases that survived preparation are run. A case that failed the scenario check is
        // missing from this map, and it is skipped rather than failing the whole request.
        List<String> preparedTestCaseIds = new ArrayList<>(testCaseRunningPreparationResult.getIdToTestCaseMap().keySet());
        // If no case was prepared, the request fails here and nothing is started, even when some
        // ids were valid.
        if (CollectionUtils.isEmpty(preparedTestCaseIds)) {
            throw new ApplicationException("Test cases won't be run because of some error state during scenarios check. No one test case passed that stage.");
        }

        try {
            ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, true);
            String currentUserName = userService.retrieveCurrentUserName(true);

            // The runner reads the ids to run from this result object, so they must be set before
            // runTestCases is called.
            testCaseRunningPreparationResult.setTestCaseIdsWhichShouldBeRun(preparedTestCaseIds);
            List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningPreparationResult, currentUserName, scenarioMapping);

            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            // Warnings from preparation go back to the caller next to the run ids, so partly
            // failed preparation is still reported.
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningPreparationResult.getWarningMessages());
            return testCaseRunningResult;

        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ex.getMessage());
            // CamelExecutionException passes through unwrapped, so its type reaches the caller.
            // Every other failure during running becomes an ApplicationException whose message is
            // prefixed with the original message.
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }

            throw new ApplicationException(errorMsg, ex);
        }
    }

}
