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
import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.migrationhelper.UpdateSpecialTestingScenarioResult;
import com.garravan.irt.common.dto.request.AbstractUploadedMessageDto;
import com.garravan.irt.common.dto.request.RerunTestCaseRequest;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.request.TrimTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateTestCaseRequest;
import com.garravan.irt.common.dto.testing.SplitTestRunIdsResult;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FileExtension;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.UpdateLoggingConfigurationRequest;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.map.IMap;
import com.mchange.v1.io.InputStreamUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Pair;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.audit.AuditService.addIntegrationObjectLinkToAuditEntry;
import static com.garravan.irt.audit.AuditService.addTestCaseLinkToAuditEntry;
import static com.garravan.irt.audit.AuditService.objectLifecycleAuditEntry;
import static com.garravan.irt.common.model.enumeration.Direction.INBOUND;
import static com.garravan.irt.util.ProcessingTypeValidator.checkIfUndefined;
import static java.util.Collections.singletonList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

@Slf4j
@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    /**
     * Non-batch agent mapper; linkTestObjectsToTestCase uses it to read the test case's own agent
     * by id when comparing platforms.
     */
    private final AgentMapper agentMapper;
    /**
     * Agent mapper qualified as batchAgentMapper; preparation, the confidential-data check and the
     * rerun mapping configuration use it, and all of them run with batchMode true.
     */
    private final AgentMapper batchAgentMapper;
    /**
     * Non-batch test case mapper; linkTestObjectsToTestCase and getLinkedTestingTemplates use it
     * for reads, for reading template ids and for inserting test object links.
     */
    private final TestCaseMapper testCaseMapper;
    /**
     * Batch-qualified test case mapper; it reads in calculateOrderNumbers and
     * deleteLinkToTestObject and writes testing template links in the add and delete methods.
     */
    private final TestCaseMapper batchTestCaseMapper;
    /**
     * Batch-qualified message mapper; it persists recalculated order numbers and inserts the
     * messages copied from test run results.
     */
    private final MessageMapper batchMessageMapper;
    /**
     * Batch-qualified payload mapper; it reads payloads lazily during order number calculation and
     * inserts copied or newly created payload entries, whose ids are then stored on messages.
     */
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    /**
     * Batch-qualified integration object mapper; only the CPI trace-level step uses it, to find
     * objects on a test agent whose technical name equals httpToDirectChannelName.
     */
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    /**
     * Holds the sender module process entries; preparation loads them by id and deserializes their
     * payloads into the PRO agent objects.
     */
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    /**
     * Queried by testing template ids when test cases are added to templates.
     */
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
    /**
     * Technical name read from irt.http-to-direct-channel.name with the default
     * IRTHTTPtoProcessDirect; during preparation, objects with this name on a CPI test agent get
     * their trace log level raised together with that agent's iFlows.
     */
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

    /**
     * From irt.testing.use-only-alphanumeric-order-numbers, false by default; passed unchanged to
     * OrderNumberHelper.calculateOrderNumber for each recorded message.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Milliseconds to sleep at the end of preparation, from
     * irt.testing.pro.delay-after-updating-special-testing-scenarios; the default 0 skips the
     * sleep, and it applies only when at least one special PRO scenario update activated a change
     * list.
     */
    private final long delayAfterUpdatingSpecialTestingScenarios;
    /**
     * Camel producer that sends ScenarioPreparationRequest bodies to
     * direct:piScenarioPreparationRoute with the InOut pattern.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Source of the distributed map scenarioPreparationResultMap, which preparation polls by
     * request id to learn when a scenario update finished.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Classpath JSON template under manual-test-case-creation/cpi; getMessagePropertiesTemplate
     * returns its raw bytes.
     */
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
        // The batch testing template mapper, the batch property mapper and the audit service go
        // only to the base class; the auditService used by the methods below is the one inherited
        // from it, because this class declares no such field.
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
     * Loads one test case by id within the organization, without its messages, and attaches its
     * agent integration object (with object data) and, if a landscape id is set, a
     * LandscapeShortInfo built from that landscape. A missing test case raises
     * ApplicationException; batchMode is passed through to every lookup.
     */
    public TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode) {
        log.debug("#getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode): {}, {}, {}", testCaseId, organizationId, batchMode);
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);
        if (testCase == null) {
            throw new ApplicationException(String.format("Test Case by id '%s' wasn't found!", testCaseId));
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        // The agent object is searched by its single id, and the first element of the result is
        // taken as the agent object.
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        testCase.setAgentObject(integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode).get(0));
        // Test cases without a landscape id keep their landscape unset; no lookup is made for
        // them.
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
     * Runs the criteria search on the non-batch path, then fills counts and last run data via
     * fillTestCases, and finally attaches test objects, testing templates and agent objects; the
     * ordering of the two fill calls is independent since each sets different fields.
     */
    public List<TestCase> searchFullyInitializedTestCasesWithLinkedObjects(TestCaseSearchCriteria testCaseSearchCriteria, String organizationId) {
        log.debug("#searchFullyInitializedTestCasesWithLinkedObjects(TestCaseSearchCriteria testCaseSearchCriteria, String organizationId): {}, {}", testCaseSearchCriteria, organizationId);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        fillTestCases(testCases);
        fillTestCasesByTestObjectsTemplatesAndAgentObjects(testCases, organizationId);
        return testCases;
    }

    /**
     * Lighter variant that only fills counts and last run data, leaving test objects, templates
     * and agent objects unset; batchMode selects the DAO path.
     */
    public List<TestCase> searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria): {}", searchCriteria);
        List<TestCase> testCases = testCaseDao.searchByCriteria(searchCriteria, batchMode);
        fillTestCases(testCases);
        return testCases;
    }

    /**
     * Returns one page of test cases matching the filter together with the total count, optionally
     * enriched with full agent objects or trimmed test object and test suite lists depending on
     * the filter's flags.
     */
    public GetTestCasesByFilterResponse getTestCasesByFilter(TestCaseFilter testCaseFilter) {
        log.debug("#getTestCasesByFilter(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        boolean batchMode = false;
        // The filter is normalised before the query: sort column names are checked first, then
        // params are wrapped, then default sorts are added, so the select and the count both see
        // the same prepared filter.
        testCaseFilter.validateSortEntitiesColumnNames();
        testCaseFilter.wrapParams();
        testCaseFilter.addDefaultSortsIfNecessary();

        List<TestCase> testCases = testCaseDao.selectByFilter(testCaseFilter, false);
        if (testCaseFilter.isInitFullAgentObject()) {
            fillTestCasesWithAgentObject(testCases, testCaseFilter.getOrganizationId(), false);
        }

        if (testCaseFilter.isInitTrimmedDataCollections()) {
            fillTestCasesWithTrimmedDataCollections(testCases, testCaseFilter.getOrganizationId(), false);
        }

        // The count is a separate query over the same filter, so it reports all matches, not just
        // the selected page.
        Integer countOfTestCasesByFilter = testCaseDao.getCountOfTestCasesByFilter(testCaseFilter, false);
        return new GetTestCasesByFilterResponse(countOfTestCasesByFilter, testCases);
    }

    /**
     * Criteria built with only the organization id, so every test case of that organization is
     * loaded and fully initialised, the same way as in
     * searchFullyInitializedTestCasesWithLinkedObjects.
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
     * Validates the license, builds an optional shared mapping configuration from the request's
     * run-on criteria, prepares the test cases in throwing mode and starts them through
     * TestCaseRunner, returning the created test run ids plus the preparation warnings.
     * Preparation failures are wrapped in ApplicationException, except
     * ModuleWithPwdChangeException and LicenseException, which keep their type.
     */
    @Transactional
    public TestCaseRunningResult runTestCases(RunTestsRequestV1 runTestCasesRequest, String organizationId) {
        log.debug("#runTestCases(RunTestsRequest runTestCasesRequest, String organizationId): {}, {}", runTestCasesRequest, organizationId);

        boolean batchMode = true;
        // The license end date is checked before anything is loaded, so an expired license stops
        // the call with no database or scenario work done.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);

        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
        // Converts the request's test system ids into run-on criteria, so the list checked next
        // also covers requests that named systems instead of criteria.
        runTestCasesRequest.convertTestSystemIdsToRunOnCriteriaList();

        // When run-on criteria exist, one MappingConfiguration is built for all requested test
        // cases and the same instance is registered under each (template key, test case id) pair;
        // without criteria the map stays empty and preparation uses the persisted test object
        // links instead.
        if (CollectionUtils.isNotEmpty(runTestCasesRequest.getRunOnCriteriaList())) {
            MappingConfiguration mappingConfiguration = buildMappingConfiguration(runTestCasesRequest.getTestCaseIds(), runTestCasesRequest.getRunOnCriteriaList(), organizationId);
            for (String testCaseId : runTestCasesRequest.getTestCaseIds()) {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(new PairOfStrings("fakeTestingTemplateId", testCaseId), mappingConfiguration);
            }
        }
        // All requested test cases are grouped under the single template key
        // fakeTestingTemplateId, the same key used in the mapping configuration map, so the
        // lookups in prepareTestCasesForRunning match.
        testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", runTestCasesRequest.getTestCaseIds());

        TestCaseRunningPreparationResult testCaseRunningPreparationResult;
        try {
            // doNotThrowExceptions is false here, so any fatal or blocking condition found during
            // preparation surfaces as an exception instead of a result flag.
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
            // These two exception types pass through unchanged so callers still see their specific
            // type; other ApplicationExceptions get a prefix and anything else is wrapped.
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation:\n" + ex.getMessage(), ex);
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case preparation: %s", ex.getMessage());
            throw new ApplicationException(errorMsg, ex);
        }

        // Only test cases that survived every preparation filter are in this map; if none remain
        // the run is refused with an ApplicationException.
        List<String> preparedTestCaseIds = new ArrayList<>(testCaseRunningPreparationResult.getIdToTestCaseMap().keySet());
        if (CollectionUtils.isEmpty(preparedTestCaseIds)) {
            throw new ApplicationException("Test cases won't be run because of some error state during scenarios check. No one test case passed that stage.");
        }

        try {
            // Scenario mapping and user name are read with batchMode true, matching the rest of
            // this transactional run.
            ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, true);
            String currentUserName = userService.retrieveCurrentUserName(true);

            // Every prepared test case is marked to run; rerunTestCase does the same.
            testCaseRunningPreparationResult.setTestCaseIdsWhichShouldBeRun(preparedTestCaseIds);
            List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningPreparationResult, currentUserName, scenarioMapping);

            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningPreparationResult.getWarningMessages());
            return testCaseRunningResult;

        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ex.getMessage());
            // A CamelExecutionException raised while running is rethrown as is; every other
            // failure is wrapped with an unexpected-error message.
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }

            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Resolves which test objects each test case runs against, validates test cases, objects and
     * agents, prepares scenarios on the test systems, and returns a result with the surviving
     * agents, objects and test cases, the per-pair Xi sender channel ids, and all error and
     * warning messages. When doNotThrowExceptions is true most failures only add messages and drop
     * the affected items; when false they throw ApplicationException. With no agent left after
     * validation it throws in either mode.
     */
    public TestCaseRunningPreparationResult prepareTestCasesForRunning(Map<String, List<String>> testingTemplateIdToTestCaseIds,
                                                                       boolean activateChangeList,
                                                                       boolean updateChannelsWithPassword,
                                                                       List<String> integrationObjectIdsWithPassword,
                                                                       boolean doNotThrowExceptions, String organizationId,
                                                                       TestCaseType testRunType,
                                                                       Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap) {
        log.debug("#prepareTestCasesForRunning(Map<String, List<String>> testingTemplateIdToTestCaseIds, " +
                "boolean activateChangeList, boolean updateChannelsWithPassword, " +
                "List<String> integrationObjectIdsWithPassword, boolean doNotThrowExceptions, " +
                "String organizationId, TestCaseType testRunType, Map<PairOfStrings, TestingTemplate.MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap): {}, {}, {}, {}, {}, {}, {}, {}",
            testingTemplateIdToTestCaseIds, activateChangeList, updateChannelsWithPassword, integrationObjectIdsWithPassword,
            doNotThrowExceptions, organizationId, testRunType, testingTemplateIdAndTestCaseIdToMappingConfigurationMap);

        boolean batchMode = true;

        // The result starts with the request flags and organization so TestCaseRunner receives
        // them with the prepared data.
        TestCaseRunningPreparationResult result = new TestCaseRunningPreparationResult();
        result.setActivateChangeList(activateChangeList);
        result.setIntegrationObjectIdsWithPassword(integrationObjectIdsWithPassword);
        result.setOrganizationId(organizationId);
        result.setTestRunType(testRunType);

        //init map of all found test cases
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // Test case ids from all templates are merged and deduplicated through a HashSet, so a
        // test case listed under two templates is loaded once; the order of ids is not kept.
        List<String> allTestCaseIds = new ArrayList<>();
        for (List<String> testCaseIds : testingTemplateIdToTestCaseIds.values()) {
            allTestCaseIds.addAll(testCaseIds);
        }
        // remove duplicates
        allTestCaseIds = new ArrayList<>(new HashSet<>(allTestCaseIds));
        testCaseSearchCriteria.setTestCaseIds(allTestCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        // Map of found test cases by id; it is trimmed later, so only test cases that still have
        // links and survive the agent checks reach the result.
        Map<String, TestCase> idToTestCaseMap = Utils.buildMapFromList(testCases, AbstractEntity::getId, TestCase::getSelf);

        // License and IFlow checks run on the found test cases before the empty check below.
        validateTestCaseRunning(organizationId, batchMode, testCases);

        // Nothing found is fatal: with doNotThrowExceptions the result is returned with the fatal
        // flag and the message; otherwise the joined messages are thrown.
        if (testCases.isEmpty()) {
            String errorMsg = String.format("Test Cases with ids %s were not found!", StringUtils.join(allTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            result.setFatalErrorExists(true);
            log.error(errorMsg);
            if (doNotThrowExceptions) {
                return result;
            } else {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
        }

        List<String> foundTestCaseIds = getValuesList(testCases, AbstractEntity::getId);
        log.debug("{} test cases were found.", foundTestCaseIds.size());
        // Ids requested but not found only add a warning; preparation continues with the found
        // ones. For example, requesting [a, b, c] when only a and c exist reports b.
        List<String> notFoundTestCaseIds = ListUtils.subtract(allTestCaseIds, foundTestCaseIds);

        if (isNotEmpty(notFoundTestCaseIds)) {
            String errorMsg = String.format("Test Cases with ids %s were not found.", StringUtils.join(notFoundTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
        }

        //determine the links between test cases and test objects considering mapping configuration if any
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks = new HashSet<>();

        //collect test case without configured ticket mapping configurations
        Map<String, List<String>> testingTemplateIdToTestCaseIdsWithoutMappingConfiguration = new HashMap<>();

        // Nested result of template id to test case id to test object ids; it ends up on the
        // result as the per-template view of links.
        Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap = new HashMap<>();

        for (Map.Entry<String, List<String>> testingTemplateIdToTestCaseIdsEntry : testingTemplateIdToTestCaseIds.entrySet()) {
            String testingTemplateId = testingTemplateIdToTestCaseIdsEntry.getKey();
            Map<String, List<String>> testCaseIdToTestObjectIdsMap = new HashMap<>();
            testingTemplateIdToTestCaseIdToTestObjectIdsMap.put(testingTemplateId, testCaseIdToTestObjectIdsMap);
            List<String> testCaseIds = testingTemplateIdToTestCaseIdsEntry.getValue();
            // Each found test case of each template gets an empty test object list first, so it
            // appears in the nested map even if no test object is resolved for it.
            for (String testCaseId : testCaseIds) {
                TestCase testCase = idToTestCaseMap.get(testCaseId);

                if (testCase == null) {
                    continue;
                }

                List<String> testObjectIdsList = new ArrayList<>();
                testCaseIdToTestObjectIdsMap.put(testCaseId, testObjectIdsList);
                // Mapping configurations are looked up per (template id, test case id) pair; a
                // null map means no test case has one.
                MappingConfiguration mappingConfiguration = null;
                if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap != null) {
                    mappingConfiguration = testingTemplateIdAndTestCaseIdToMappingConfigurationMap.get(new PairOfStrings(testingTemplateId, testCase.getId()));
                }

                // Without a mapping configuration, or with one that lists no agent objects, the
                // test case is deferred so persisted links are read for all such test cases in one
                // query below.
                if (mappingConfiguration == null || isEmpty(mappingConfiguration.getAgentIntegrationObjects())) {
                    //linked test integration objects of test cases without mapping configuration are determined later,
                    //for all these test cases at once
                    if (!testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.containsKey(testingTemplateId)) {
                        testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.put(testingTemplateId, new ArrayList<>());
                    }
                    testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.get(testingTemplateId).add(testCase.getId());
                    //linked test integration objects will be assigned to these test cases later
                    continue;
                }

                // The mapping configuration lists agent objects with their test objects; the entry
                // whose id equals this test case's agent object id decides the test objects.
                Map<String, MappingConfiguration.IntegrationObjectShortInfo> idToAgentIntegrationObjectShortInfoMap = buildIdToObjectMap(mappingConfiguration.getAgentIntegrationObjects(), MappingConfiguration.IntegrationObjectShortInfo::getId);
                MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = idToAgentIntegrationObjectShortInfoMap.get(testCase.getAgentObjectId());
                // If the configuration has no entry for this agent object, or the entry lists no
                // test objects, the test case is skipped with a warning and keeps its empty list
                // in the nested map.
                if (agentIntegrationObjectShortInfo == null
                    || isEmpty(agentIntegrationObjectShortInfo.getTestIntegrationObjects())) {
                    log.warn("Test Case with id {} cannot be processed because there is no a valid ticket mapping configuration for it", testCase.getId());
                    continue;
                }
                // Each configured test object becomes one link and one id in the test case's list;
                // for example an agent entry with test objects T1 and T2 yields links (tc, T1) and
                // (tc, T2).
                for (MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo : agentIntegrationObjectShortInfo.getTestIntegrationObjects()) {
                    TestObjectToTestCaseLink testObjectToTestCaseLink = new TestObjectToTestCaseLink();
                    testObjectToTestCaseLink.setTestCaseId(testCase.getId());
                    testObjectToTestCaseLink.setTestIntegrationObjectId(testIntegrationObjectShortInfo.getId());
                    testObjectToTestCaseLinks.add(testObjectToTestCaseLink);
                    testObjectIdsList.add(testIntegrationObjectShortInfo.getId());
                }

            }
        }


        //determine linked test objects for test cases which do not have ticket mapping configurations
        Set<String> testCaseIdsWithoutMappingConfiguration = new HashSet<>();
        // The deferred test case ids from all templates are merged into one set before a single
        // DAO call reads their persisted links.
        for (List<String> testCaseIdsWithoutMappingConfigurationForTestingTemplate : testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.values()) {
            testCaseIdsWithoutMappingConfiguration.addAll(testCaseIdsWithoutMappingConfigurationForTestingTemplate);
        }
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinksWithoutMappingConfiguration = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            new ArrayList<>(testCaseIdsWithoutMappingConfiguration),
            organizationId,
            batchMode
        );

        // Persisted links are merged into the same set as the mapping-derived links, so the checks
        // below treat both sources alike.
        testObjectToTestCaseLinks.addAll(testObjectToTestCaseLinksWithoutMappingConfiguration);

        //assign test objects to test cases which do not have ticket mapping configurations
        Map<String, List<String>> testCaseIdToTestObjectIdsWithoutMappingConfiguration = buildMultiValueMapFromList(
            testObjectToTestCaseLinksWithoutMappingConfiguration,
            TestObjectToTestCaseLink::getTestCaseId,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );
        // Writes persisted test object ids back into the nested map for each deferred test case,
        // replacing the empty list placed earlier; test cases with no persisted link keep the
        // empty list.
        for (Map.Entry<String, List<String>> withoutMappingConfigurationEntry : testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.entrySet()) {
            Map<String, List<String>> testCaseIdToTestObjectIdsMap = testingTemplateIdToTestCaseIdToTestObjectIdsMap.get(withoutMappingConfigurationEntry.getKey());
            for (String testCaseIdWithoutMappingConfiguration : withoutMappingConfigurationEntry.getValue()) {
                if (testCaseIdToTestObjectIdsWithoutMappingConfiguration.containsKey(testCaseIdWithoutMappingConfiguration)) {
                    testCaseIdToTestObjectIdsMap.put(testCaseIdWithoutMappingConfiguration,  testCaseIdToTestObjectIdsWithoutMappingConfiguration.get(testCaseIdWithoutMappingConfiguration));
                }
            }
        }

        result.setTestingTemplateIdToTestCaseIdToTestObjectIdsMap(testingTemplateIdToTestCaseIdToTestObjectIdsMap);

        // The confidential-data check removes links from testObjectToTestCaseLinks itself and
        // returns one message per removed link; those messages are not fatal.
        result.getErrorMessages().addAll(
            checkTestCasesHavingConfidentialData(organizationId, idToTestCaseMap, testObjectToTestCaseLinks, batchMode)
        );

        // No link left after the previous steps is fatal, handled the same way as when no test
        // case is found.
        if (CollectionUtils.isEmpty(testObjectToTestCaseLinks)) {
            String errorMsg = String.format("Test Cases with ids %s were found, but they can't be run " +
                "because they are not linked with test objects or " +
                "that link can't be resolved in runtime or links are skipped during previous validations", StringUtils.join(foundTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            result.setFatalErrorExists(true);
            log.error(errorMsg);
            if (doNotThrowExceptions) {
                return result;
            } else {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ";\n"));
            }
        }

        //init map of test integration object ids linked with test cases
        Map<String, List<String>> testCaseIdToTestObjectIdsMap = buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestCaseId,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // Found test cases with no remaining link are dropped from idToTestCaseMap and reported;
        // later steps that look test cases up from links rely on this map holding every linked
        // test case.
        for (String testCaseId : foundTestCaseIds) {
            if (!testCaseIdToTestObjectIdsMap.containsKey(testCaseId)) {
                idToTestCaseMap.remove(testCaseId);
                String errorMsg = String.format("Test Case with id %s is not linked with any Test Integration Object.", testCaseId);
                result.getErrorMessages().add(errorMsg);
                log.warn(errorMsg);
            }
        }

        // Reverse view of the same links, test object id to test case ids; its keys are the test
        // objects to load next.
        Map<String, List<String>> testObjectIdToTestCaseIdsMap = buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestIntegrationObjectId,
            TestObjectToTestCaseLink::getTestCaseId
        );

        // Test objects are loaded with object data, recording and test configuration because the
        // checks below read all three.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(testObjectIdToTestCaseIdsMap.keySet()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> testIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        //load the test system agents of the found test integration objects
        List<String> agentIds = getValuesList(testIntegrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());

        List<Agent> testSystemAgents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> testSystemAgentsMap = buildIdToObjectMap(testSystemAgents, AbstractEntity::getId);

        // Selects PRO test objects (those with pro object data) whose scenario processing type is
        // undefined for their object type and resolved message retrieving way, or whose default
        // adapter module validation failed.
        List<IntegrationObject> proTestObjectsWithUndefinedParameters = testIntegrationObjects
            .stream()
            .filter(
                testIntegrationObject -> testIntegrationObject.getProObjectDataId() != null
                    && (
                    checkIfUndefined(
                        testIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                        testIntegrationObject.getObjectType(),
                        ProMessagesRetrievingWayResolver.resolve(testSystemAgentsMap.get(testIntegrationObject.getAgentId()), testIntegrationObject)
                    ) || testIntegrationObject.getProIntegrationObjectData().isDefaultAdapterModulesValidationFailed()
                )
            )
            .collect(Collectors.toList());

        // In throwing mode these objects abort preparation; otherwise they are reported and
        // removed from testIntegrationObjects so no later step uses them.
        if (!proTestObjectsWithUndefinedParameters.isEmpty()) {
            String errorMsg = String.format("The following objects have undefined processing type or default adapter modules: %s", StringUtils.join(getValuesList(proTestObjectsWithUndefinedParameters, IntegrationObject::getTitle), ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
            List<String> proTestObjectIdsWithUndefinedParameters = getValuesList(proTestObjectsWithUndefinedParameters, AbstractEntity::getId);
            testIntegrationObjects = testIntegrationObjects
                .stream()
                .filter(testIntegrationObject -> !proTestObjectIdsWithUndefinedParameters.contains(testIntegrationObject.getId()))
                .collect(Collectors.toList());
        }

        // Selects IFlow Chain test objects whose CPI data has no sender IFlow or an empty list of
        // chained IFlows; they are handled like the PRO objects above.
        List<IntegrationObject> cpiIflowChainObjectsNotHavingSenderOrChainedIflows = testIntegrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.CHAIN)
            .filter(integrationObject ->
                integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getSenderIFlow() == null
                    || CollectionUtils.isEmpty(integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getChainedIFlows()))
            .collect(Collectors.toList());

        if (!cpiIflowChainObjectsNotHavingSenderOrChainedIflows.isEmpty()) {
            String errorMsg = String.format("The following IFlow Chains don't have mandatory " +
                    "Sender or Chained IFlows: %s",
                StringUtils.join(getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, IntegrationObject::getTitle), ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
            List<String> cpiIflowChainObjectIdsNotHavingSenderIflow = getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, AbstractEntity::getId);
            testIntegrationObjects = testIntegrationObjects
                .stream()
                .filter(testIntegrationObject -> !cpiIflowChainObjectIdsNotHavingSenderIflow.contains(testIntegrationObject.getId()))
                .collect(Collectors.toList());
        }

        // Built after both filters, so removed objects are missing from this map, which the next
        // loop relies on to skip them.
        Map<String, IntegrationObject> testIntegrationObjectMap = buildIdToObjectMap(testIntegrationObjects, AbstractEntity::getId);

        // Each test object collects the distinct data sources its test cases need; the CPI branch
        // later prepares one test IFlow per source.
        Map<String, Set<SourceOfDataForTestCaseRunning>> testIntegrationObjectIdToSourceOfData = new HashMap<>();
        // Agent id to technical names of IFlows chained in CHAIN test objects on that agent; the
        // CPI trace-level step adds them to the names it updates.
        Map<String, Set<String>> agentIdToIFlowTechnicalNamesMap = new HashMap<>();

        for (Map.Entry<String, List<String>> testObjectIdToTestCaseIdsMapEntry : testObjectIdToTestCaseIdsMap.entrySet()) {
            String testObjectId = testObjectIdToTestCaseIdsMapEntry.getKey();
            // The set is created before the null check, so filtered-out objects still get an empty
            // entry.
            Set<SourceOfDataForTestCaseRunning> sourceOfDataForTestCaseRunnings = testIntegrationObjectIdToSourceOfData.computeIfAbsent(testObjectId, k -> new HashSet<>());

            // This can be null when the object was filtered out above, or when the search did not
            // return it. Such objects are skipped here.
            IntegrationObject testIntegrationObject = testIntegrationObjectMap.get(testObjectId);
            if (testIntegrationObject == null) {
                continue;
            }
            for (String testCaseId : testObjectIdToTestCaseIdsMapEntry.getValue()) {
                // Every test case id in this reverse map came from a remaining link, and those
                // test cases were kept in idToTestCaseMap above.
                TestCase testCase = idToTestCaseMap.get(testCaseId);
                // The comparison settings chosen for the test case's message, partner, id and this
                // test object, together with the object's test configuration, define which data
                // source this pair runs with.
                ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                    testCase.getMessage(),
                    testCase.getPartner(),
                    testCase.getId(),
                    testObjectId,
                    batchMode
                );
                SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning = SourceOfDataForTestCaseRunning
                    .defineSourceOfDataForTestCaseRunning(comparisonSettings, testIntegrationObject.getTestConfiguration());
                sourceOfDataForTestCaseRunnings.add(sourceOfDataForTestCaseRunning);

                // For CHAIN objects, the technical names of all chained IFlows are recorded under
                // the object's agent.
                if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    Set<String> subsequentIFlowNames = agentIdToIFlowTechnicalNamesMap.computeIfAbsent(
                        testIntegrationObject.getAgentId(),
                        k -> new HashSet<>()
                    );
                    subsequentIFlowNames.addAll(getValuesList(
                        testIntegrationObject.getCpiIntegrationObjectData()
                            .getDeserializedAdditionalData()
                            .getChainedIFlows(),
                        CpiObjectShortInfo::getTechnicalName
                    ));
                }
            }
        }

        // Ids of objects whose scenario update was requested but not reported successful; test
        // cases linked to any of them are excluded from the result later.
        Set<String> intObjectIdsWhichFailedDuringScenariosUpdate = new HashSet<>();
        List<Agent> filteredTestSystemAgents = new ArrayList<>();
        // Test objects grouped by agent id after the filters; later steps read and refresh the
        // lists in this map, so the final object map reflects reloaded objects.
        Map<String, List<IntegrationObject>> testSystemAgentIdToTestIntegrationObjectsMap = buildMultiValueMapFromList(
            testIntegrationObjects,
            IntegrationObject::getAgentId,
            IntegrationObject::getSelf
        );
        // Each loaded test agent goes through the same checks; only agents that reach the end of
        // the loop body are added to filteredTestSystemAgents, and the result's agents and objects
        // come from that list.
        for (Agent testSystemAgent : testSystemAgents) {
            Set<ProMessagesRetrievingWay> proMessagesRetrievingWays = ProMessagesRetrievingWayResolver.resolveList(
                testSystemAgent,
                testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId())
            );
            // Production and virtual agents are skipped with a warning; their test objects never
            // reach the result, which drops the test cases that only used them.
            if (testSystemAgent.getDeserializedAdditionalData().isProductionSystem()) {
                log.warn("The agent {} is production system.", testSystemAgent.getSystemId());
                result.getWarningMessages().add(String.format("Couldn't run test case on the agent %s, because it's production system", testSystemAgent.getSystemId()));
                continue;
            }
            if (testSystemAgent.isVirtual()) {
                log.warn("The agent {} is virtual system.", testSystemAgent.getSystemId());
                result.getWarningMessages().add(String.format("Couldn't run test case on the agent %s, because it's virtual system", testSystemAgent.getSystemId()));
                continue;
            }
            // PRO agents first get their common migration helper scenarios checked and updated; a
            // failure skips this agent in non-throwing mode and aborts otherwise.
            if (Platform.PRO.equals(testSystemAgent.getPlatform())) {
                try {
                    xiSenderScenarioManagementService.checkAndUpdateIfNeedsCommonMigrationHelperScenarios(
                        testSystemAgent,
                        proMessagesRetrievingWays
                    );
                } catch (Exception ex) {
                        String errorMsg = String.format("Error occurred while updating common migration helper scenario on %s:\n" + "%s",
                            testSystemAgent.getSystemId(),
                            getMessage(ex)
                        );
                    result.getErrorMessages().add(errorMsg);
                    log.warn(errorMsg, ex);
                    if (doNotThrowExceptions) {
                        continue;
                    }
                    throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                }
            }
           // Full scenario preparation runs only for PRO agents not limited to manual module and
           // logging configuration updates.
           if (Platform.PRO.equals(testSystemAgent.getPlatform())
                && !testSystemAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
            ) {
                try {
                    // Every object not routed to BE channels is recorded here, whether or not a
                    // request is added for it; after the update this set is compared with the
                    // successful ids to find failures.
                    Set<String> testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated = new HashSet<>();
                    ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();

                    List<IntegrationObject> integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated = new ArrayList<>();
                    List<IntegrationObject> integrationObjects = testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId());

                    integrationObjects.forEach(
                        integrationObject -> {
                            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                            ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgent, integrationObject);
                            boolean receiverChannelsWillBeSubstituted = false;
                            // For ICO objects with BEST_EFFORT processing, receiver channels are
                            // substituted when testing with mock data, or with real data when at
                            // least one linked test case has confidential data; such objects get
                            // BE channels instead of scenario update requests.
                            if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                                && ProcessingType.BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())) {

                                if (integrationObject.getTestConfiguration() != null
                                    && integrationObject.getTestConfiguration().isTestWithMockData()) {
                                    //with mock data the receiver channels are always substituted
                                    receiverChannelsWillBeSubstituted = true;
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                } else {

                                    //real data is used here, so receiver channels are substituted with Garravan IRT BE channels if any linked test case contains confidential data
                                    List<String> testCaseIds = testObjectIdToTestCaseIdsMap.get(integrationObject.getId());
                                    for (String testCaseId : testCaseIds) {
                                        TestCase testCase = idToTestCaseMap.get(testCaseId);
                                        if (testCase.isHasConfidentialData()) {
                                            //at least one from test cases using this test integration object contains confidential data, so receiver channels should be substituted
                                            receiverChannelsWillBeSubstituted = true;
                                            scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                            break;
                                        }
                                    }
                                }
                            }
                            if (receiverChannelsWillBeSubstituted) {
                                integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated.add(integrationObject);
                            } else {
                                testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated.add(integrationObject.getId());
                                // Objects read through the PI message log whose logging
                                // configuration is in their model or in a related wildcard sender
                                // ICO get a logging configuration update request.
                                if ( proMessagesRetrievingWay.isPiMessageLog()
                                    && (
                                    proIntegrationObjectData.isLoggingConfigurationPresentedInModel()
                                        || integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(integrationObject, organizationId, true)
                                )
                                ) {
                                    UpdateLoggingConfigurationRequest updateLoggingConfigurationRequest = new UpdateLoggingConfigurationRequest();
                                    updateLoggingConfigurationRequest.setAgentId(testSystemAgent.getId());
                                    updateLoggingConfigurationRequest.setIntegrationObjectId(integrationObject.getId());
                                    updateLoggingConfigurationRequest.setActivateChangeList(activateChangeList);
                                    scenarioPreparationRequest.getRequests().add(updateLoggingConfigurationRequest);
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                                    AddProModuleRequest addProModuleRequest = new AddProModuleRequest();
                                    addProModuleRequest.setAgentId(testSystemAgent.getId());
                                    addProModuleRequest.setIntegrationObjectId(integrationObject.getId());
                                    if (integrationObject.getTestConfiguration() != null
                                        && integrationObject.getTestConfiguration().isTestWithMockData()) {
                                        addProModuleRequest.setAdd3rdStageModule(true);
                                    }
                                    addProModuleRequest.setUpdateReceiverSideOnly(true);
                                    addProModuleRequest.setUpdateChannelsWithPassword(proIntegrationObjectData.getDeserializedAdditionalData().getUpdateChannelsWithPassword());
                                    addProModuleRequest.setActivateChangeList(activateChangeList);
                                    scenarioPreparationRequest.getRequests().add(addProModuleRequest);
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                }
                            }
                        }
                    );

                    // BE channel creation failure in non-throwing mode skips the rest of this
                    // agent, so it is not added to the filtered agents.
                    if (isNotEmpty(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated)) {
                        try {
                            beScenarioManagementService.createGarravanIrtBeChannels(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated, testSystemAgent, batchMode);
                        } catch (Exception ex) {
                                String errorMsg = String.format("Error occurred while creating/updating GarravanIRT BE channels on %s:\n" + "%s",
                                    testSystemAgent.getSystemId(),
                                    getMessage(ex)
                                );
                            result.getErrorMessages().add(errorMsg);
                            log.warn(errorMsg, ex);
                            if (doNotThrowExceptions) {
                                continue;
                            }
                            throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                        }
                    }

                    // Requests are sent only if at least one was built; the random request id is
                    // both a header and the key under which the route's result appears in the
                    // distributed map.
                    if (!scenarioPreparationRequest.getRequests().isEmpty()) {
                        String requestId = UUID.randomUUID().toString();
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("requestId", requestId);
                        headers.put("organizationId", organizationId);
                        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(true));
                        headers.put("manualRequest", false);
                        headers.put("batchMode", batchMode);
                        // The route call is synchronous (InOut), but completion is taken from the
                        // distributed result map polled below.
                        producerTemplate.sendBodyAndHeaders("direct:piScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);

                        // Polls every 5000 ms until the result is finished or 600000 ms pass, so
                        // at most about 120 reads of the map are made for one agent.
                        long startTime = System.currentTimeMillis();
                        long timeout = 600000L;
                        boolean scenariosUpdateIsFinished = false;

                        ScenarioPreparationResult scenarioPreparationResult = null;
                        while (!scenariosUpdateIsFinished && System.currentTimeMillis() - startTime < timeout) {
                            try {
                                Thread.sleep(5000L);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
                            }

                            IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
                            scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
                            // A finished result ends the loop; its successful object ids drive the
                            // refresh and failure bookkeeping below.
                            if (scenarioPreparationResult.isFinished()) {
                                scenariosUpdateIsFinished = true;

                                Set<String> successfullyUpdatedIntObjectIds = scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds();

                                // Only successful ids belonging to this agent's objects are
                                // reloaded, with object data and test configuration.
                                List<String> integrationObjectIdsForSearch = ListUtils.intersection(
                                    new ArrayList<>(successfullyUpdatedIntObjectIds),
                                    getValuesList(integrationObjects, AbstractEntity::getId)
                                );

                                if (isNotEmpty(integrationObjectIdsForSearch)) {
                                    IntegrationObjectSearchCriteria integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects = new IntegrationObjectSearchCriteria(organizationId);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setIntegrationObjectIds(integrationObjectIdsForSearch);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitObjectData(true);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitTestConfiguration(true);

                                    List<IntegrationObject> foundSuccessfullyUpdatedIntObjects = integrationObjectService.searchByCriteria(
                                        integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects, batchMode
                                    );

                                    List<String> foundSuccessfullyUpdatedIntObjectsIds = getValuesList(foundSuccessfullyUpdatedIntObjects, AbstractEntity::getId);

                                    //update information about the objects in which scenarios were successfully updated
                                    integrationObjects.removeIf(integrationObject -> foundSuccessfullyUpdatedIntObjectsIds.contains(integrationObject.getId()));
                                    integrationObjects.addAll(foundSuccessfullyUpdatedIntObjects);
                                }

                                // Failed ids are those requested for this agent minus those
                                // reported successful; for example requests for A, B and C with
                                // success for A and C mark B as failed.
                                intObjectIdsWhichFailedDuringScenariosUpdate.addAll(
                                    CollectionUtils.subtract(
                                        testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated, successfullyUpdatedIntObjectIds
                                    )
                                );
                            }
                        }

                        // Both the timeout and an error message in the result throw here and are
                        // handled by the catch below like any other update failure.
                        if (!scenariosUpdateIsFinished) {
                            throw new ApplicationException(String.format(
                                "Test running failed on %s due to scenarios update timeout (scenarios update request id %s)",
                                testSystemAgent.getSystemId(),
                                requestId
                            ));
                        }

                        if (isNotEmpty(scenarioPreparationResult.getErrorMessage())) {
                            throw new ApplicationException(String.format(
                                "Test running failed on %s due to scenarios update failure (scenarios update request id %s): %s",
                                testSystemAgent.getSystemId(),
                                requestId,
                                scenarioPreparationResult.getErrorMessage()
                            ));
                        }
                    }
                } catch (Exception ex) {
                        // Update failures always add a message; in non-throwing mode the agent is
                        // skipped, otherwise ModuleWithPwdChangeException and LicenseException are
                        // rethrown as they are and other exceptions become one
                        // ApplicationException with all messages so far.
                        String errorMsg = String.format("Error occurred while updating scenarios on %s:\n%s", testSystemAgent.getSystemId(), getMessage(ex));
                    result.getErrorMessages().add(errorMsg);
                    log.warn(String.format("Error occurred while updating scenarios on %s", testSystemAgent.getSystemId()), ex);
                    if (doNotThrowExceptions) {
                        continue;
                    }
                    if (!(ex instanceof ModuleWithPwdChangeException) && !(ex instanceof LicenseException)) {
                        throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                    }
                    throw ex;
                }
            }

            //at this step CPI objects should activate detailed logs, determine it
            if (Platform.CPI.equals(testSystemAgent.getPlatform())) {

                List<IntegrationObject> iFlows = testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId());
                if (isNotEmpty(iFlows)) {
                    // Trace logging covers the agent's test IFlows, the IFlows chained in its
                    // CHAIN objects, and any object on the agent named httpToDirectChannelName.
                    Set<String> technicalNames = new HashSet<>(getValuesList(iFlows, iFlow -> iFlow.getCpiIntegrationObjectData().getTechnicalName()));
                    technicalNames.addAll(agentIdToIFlowTechnicalNamesMap.getOrDefault(testSystemAgent.getId(), Collections.emptySet()));

                    IntegrationObjectSearchCriteria httpToDirectChannelNameSearchCriteria = new IntegrationObjectSearchCriteria(testSystemAgent.getOrganizationId());
                    httpToDirectChannelNameSearchCriteria.setAgentId(testSystemAgent.getId());
                    httpToDirectChannelNameSearchCriteria.setTechnicalName(httpToDirectChannelName);
                    List<IntegrationObject> integrationObjects = batchIntegrationObjectMapper.selectHcpObjectsByCriteria(httpToDirectChannelNameSearchCriteria);
                    if (isNotEmpty(integrationObjects)) {
                        integrationObjects.forEach(integrationObject -> technicalNames.add(integrationObject.getCpiIntegrationObjectData().getTechnicalName()));
                    }

                    cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                        requestContextCreationService.createRequestContext(testSystemAgent),
                        technicalNames);
                }
            }

            // Reached only when none of the checks above skipped the agent.
            filteredTestSystemAgents.add(testSystemAgent);
        }

        // With no agent left, preparation throws even in non-throwing mode, and the message lists
        // all errors and warnings collected so far.
        if (filteredTestSystemAgents.isEmpty()) {
            String message = "No agents passed test systems validation. Check that your " +
                "filter contains correct system ids and (or) your test system agents are licensed.";

            if (isNotEmpty(result.getErrorMessages())) {
                message += "\n" + StringUtils.join(result.getErrorMessages(), "\n");
            }

            if (isNotEmpty(result.getWarningMessages())) {
                message += "\n" + StringUtils.join(result.getWarningMessages(), "\n");
            }

            throw new ApplicationException(message);
        }

        if (isNotEmpty(intObjectIdsWhichFailedDuringScenariosUpdate)) {
            log.warn("Scenarios update failed for these integration objects: {}.", intObjectIdsWhichFailedDuringScenariosUpdate);
        }

        // The result's agent and object maps come only from agents that passed validation and
        // their (possibly reloaded) test objects.
        result.setIdToAgentMap(buildMapFromList(filteredTestSystemAgents, AbstractEntity::getId, Agent::getSelf));

        List<IntegrationObject> filteredTestSystemObjects = new ArrayList<>();
        for (Agent agent : filteredTestSystemAgents) {
            filteredTestSystemObjects.addAll(testSystemAgentIdToTestIntegrationObjectsMap.getOrDefault(agent.getId(), Collections.emptyList()));
        }

        result.setIdToIntegrationObjectMap(buildMapFromList(filteredTestSystemObjects, AbstractEntity::getId, IntegrationObject::getSelf));

        // A test case keeps only its test objects on kept agents, and is included only if at least
        // one such object remains and none of them failed the scenario update. Example: linked to
        // A and B where B's agent is production gives [A]; if A also failed its update, the test
        // case is dropped.
        for (Map.Entry<String, List<String>> testCaseIdToTestObjectIdsMapEntry : testCaseIdToTestObjectIdsMap.entrySet()) {

            List<String> filteredObjectIdsLinkedWithCurrentTestCase = ListUtils.intersection(
                new ArrayList<>(result.getIdToIntegrationObjectMap().keySet()),
                testCaseIdToTestObjectIdsMapEntry.getValue()
            );

            if (isNotEmpty(filteredObjectIdsLinkedWithCurrentTestCase)
                && ListUtils.intersection(new ArrayList<>(intObjectIdsWhichFailedDuringScenariosUpdate), filteredObjectIdsLinkedWithCurrentTestCase).isEmpty()) {
                //test case should be included in prepared map only if there is at least one filtered integration object & scenario update doesn't fail for this integration object
                result.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCaseIdToTestObjectIdsMapEntry.getKey(), filteredObjectIdsLinkedWithCurrentTestCase);
            }
        }

        // Test cases are copied into the result only if the previous step gave them test objects.
        for (Map.Entry<String, TestCase> idToTestCaseMapEntry : idToTestCaseMap.entrySet()) {
            if (result.getTestCaseIdToTestIntegrationObjectIdsMap().containsKey(idToTestCaseMapEntry.getKey())) {
                result.getIdToTestCaseMap().put(idToTestCaseMapEntry.getKey(), idToTestCaseMapEntry.getValue());
            }
        }

        // Collects ids of sender scenarios that must be loaded: the sender IFlow of each CHAIN
        // object, and, for objects set to run on a sender scenario, the configured scenario id or
        // else the agent's default splitter scenario id.
        Set<String> senderScenarioIds = new HashSet<>();
        // adding sender iFlow of IFlow Chains and splitter scenarios configurations
        result.getIdToIntegrationObjectMap().values().forEach(integrationObject -> {
            if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                senderScenarioIds.add(integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getSenderIFlow()
                    .getId()
                );
            }
            if (integrationObject.getTestConfiguration() == null
                || !integrationObject.getTestConfiguration().isRunOnSenderScenario()) {
                return;
            }
            if (integrationObject.getTestConfiguration() != null
                && integrationObject.getTestConfiguration().getSenderScenarioId() != null) {
                senderScenarioIds.add(integrationObject.getTestConfiguration().getSenderScenarioId());
            } else if (result.getIdToAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                senderScenarioIds.add(result.getIdToAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId());
            }
        });

        //search for agent integration objects and splitter scenarios, etc which are not loaded yet
        Set<String> agentObjectIdsAndSenderScenarioIds = new HashSet<>(senderScenarioIds);
        // Agent objects of the test cases are also needed in the object map, because later checks
        // and updates read them from there.
        agentObjectIdsAndSenderScenarioIds.addAll(getValuesList(new ArrayList<>(idToTestCaseMap.values()), TestCase::getAgentObjectId));

        // Only ids not already in the object map are searched, and they are loaded with object
        // data only.
        List<String> agentIntegrationObjectsWhichAreNotLoadedYet = ListUtils.subtract(new ArrayList<>(agentObjectIdsAndSenderScenarioIds), new ArrayList<>(result.getIdToIntegrationObjectMap().keySet()));

        if (isNotEmpty(agentIntegrationObjectsWhichAreNotLoadedYet)) {
            integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(agentIntegrationObjectsWhichAreNotLoadedYet);
            result.getIdToIntegrationObjectMap()
                .putAll(buildMapFromList(integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode), AbstractEntity::getId, IntegrationObject::getSelf));
        }

        // Agents of any newly loaded object not yet in the agent map are loaded, with the same
        // platform filter as before.
        List<String> agentSystemAgentsWhichAreNotLoadedYet = ListUtils.subtract(getValuesList(new ArrayList<>(result.getIdToIntegrationObjectMap().values()), IntegrationObject::getAgentId), new ArrayList<>(result.getIdToAgentMap().keySet()));

        if (isNotEmpty(agentSystemAgentsWhichAreNotLoadedYet)) {
            agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(agentSystemAgentsWhichAreNotLoadedYet);
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());

            result.getIdToAgentMap().putAll(buildMapFromList(batchAgentMapper.searchByCriteria(agentSearchCriteria), AbstractEntity::getId, Agent::getSelf));
        }

        List<IntegrationObject> chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject = new ArrayList<>();

        // This iterates over the prepared test cases only, whose agent objects and remaining test
        // objects were loaded into the result maps above.
        for (TestCase testCase : result.getIdToTestCaseMap().values()) {
            IntegrationObject agentIntegrationObject = result.getIdToIntegrationObjectMap().get(testCase.getAgentObjectId());
            if (agentIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                //for other object types it doesn't make sense to check technical names
                continue;
            }

            //agent integration object is CPI
            List<String> agentIflowChainTechnicalNames = agentIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();
            List<String> testIntegrationObjectIds = result.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCase.getId());
            for (String testIntegrationObjectId : testIntegrationObjectIds) {
                IntegrationObject testIntegrationObject = result.getIdToIntegrationObjectMap().get(testIntegrationObjectId);
                List<String> testIflowChainTechnicalNames = testIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();

                if (!CollectionUtils.isEqualCollection(agentIflowChainTechnicalNames, testIflowChainTechnicalNames)) {
                    chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.add(testIntegrationObject);
                }
            }
        }

        if (!chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.isEmpty()) {
            String errorMsg = String.format(
                "The following IFlow Chains used as test objects have different list of IFlows in comparison with the agent object: %s",
                StringUtils.join(getValuesList(chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject, IntegrationObject::getTitle), ", ")
            );
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            // In non-throwing mode mismatched chains are only reported; the test cases and objects
            // stay in the result.
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
        }

        //only agent sender module processes are loaded at this step
        Map<String, String> agentProIntegrationObjectIdToSenderModuleProcessIdMap = new HashMap<>();
        Map<String, IntegrationObject> senderModuleProcessIdToAgentProIntegrationObjectMap = new HashMap<>();

        for (TestCase testCase : result.getIdToTestCaseMap().values()) {
            IntegrationObject agentIntegrationObject = result.getIdToIntegrationObjectMap().get(testCase.getAgentObjectId());

            if (agentIntegrationObject.getProObjectDataId() != null) {

                //in case of testing, we should get sender module process id of agent integration object
                ProIntegrationObjectData proIntegrationObjectData = agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                if (proIntegrationObjectData.getSerializedSenderModuleProcessId() != null) {
                    agentProIntegrationObjectIdToSenderModuleProcessIdMap.put(agentIntegrationObject.getId(), proIntegrationObjectData.getSerializedSenderModuleProcessId());
                    senderModuleProcessIdToAgentProIntegrationObjectMap.put(proIntegrationObjectData.getSerializedSenderModuleProcessId(), agentIntegrationObject);
                }
            }
        }

        // Entries are fetched in one query; a payload that fails to deserialize is logged and the
        // agent object is left without its module process.
        if (isNotEmpty(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values())) {
            ExternalConfigurationStoreEntrySearchCriteria moduleProcessEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
            moduleProcessEntrySearchCriteria.setExternalConfigurationStoreEntryIds(new ArrayList<>(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values()));

            List<ExternalConfigurationStoreEntry> moduleProcessEntries = externalConfigurationStoreEntryDao.searchByCriteria(moduleProcessEntrySearchCriteria, batchMode);

            moduleProcessEntries.forEach(
                moduleProcessEntry -> {
                    ProIntegrationObjectData proAgentIntObjectData = senderModuleProcessIdToAgentProIntegrationObjectMap.get(moduleProcessEntry.getId())
                        .getConcreteObjectData(ProIntegrationObjectData.class);
                    try {
                        proAgentIntObjectData.setSerializedSenderModuleProcess(moduleProcessEntry.getPayload());
                        proAgentIntObjectData.deserializeSenderModuleProcess();
                    } catch (Exception ex) {
                        log.error(String.format("Couldn't deserialize module process entry %s for integration object %s: %s",
                                moduleProcessEntry.getId(),
                                proAgentIntObjectData.getTitle(),
                                getMessage(ex)),
                            ex
                        );
                    }
                }
            );
        }

        boolean atLeastOneSpecialTestingProScenarioWasUpdated = false;
        Set<String> testObjectIds = new HashSet<>();
        // The reverse map is cleared and rebuilt from the final test case to test object map, so
        // the loop below touches only pairs that survived preparation.
        testObjectIdToTestCaseIdsMap.clear();

        //recalculating map from integration object id to testCaseIds using only test case which linked with integration objects which were updated properly
        result.getTestCaseIdToTestIntegrationObjectIdsMap().forEach(
            (testCaseId, testObjectIdsOfCurrentTestCase) -> {
                testObjectIds.addAll(testObjectIdsOfCurrentTestCase);
                for (String testObjectId : testObjectIdsOfCurrentTestCase) {
                    if (!testObjectIdToTestCaseIdsMap.containsKey(testObjectId)) {
                        testObjectIdToTestCaseIdsMap.put(testObjectId, new ArrayList<>());
                    }
                    testObjectIdToTestCaseIdsMap.get(testObjectId).add(testCaseId);
                }
            }
        );

        // Each remaining test object gets its special testing scenario prepared; failures are
        // logged and rethrown only in throwing mode.
        for (String testIntegrationObjectId : testObjectIds) {
            IntegrationObject testIntegrationObject = result.getIdToIntegrationObjectMap().get(testIntegrationObjectId);

            try {
                Agent testSystem = result.getIdToAgentMap().get(testIntegrationObject.getAgentId());
                IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();

                String senderScenarioId = null;
                // Objects set to run on a sender scenario use the configured scenario, or the test
                // agent's default splitter scenario when none is configured; a CHAIN object always
                // uses its sender IFlow instead.
                if (testConfiguration != null && testConfiguration.isRunOnSenderScenario()) {
                    if (testConfiguration.getSenderScenarioId() != null) {
                        senderScenarioId = testConfiguration.getSenderScenarioId();
                    } else if (testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                        senderScenarioId = testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId();
                    }
                }
                if ( testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN ) {
                    senderScenarioId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId();
                }

                if (testIntegrationObject.getProObjectDataId() != null) {

                    ProIntegrationObjectData.AdditionalData testObjectAdditionalData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();

                    // The sender channel comes from the sender scenario object when one applies,
                    // otherwise from the test object itself.
                    ChannelInfo senderChannel;
                    if (senderScenarioId != null) {
                        senderChannel = result.getIdToIntegrationObjectMap().get(senderScenarioId).getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getSenderChannel();
                    } else {
                        senderChannel = testObjectAdditionalData.getSenderChannel();
                    }

                    boolean testWithSenderModules;
                    boolean testWithTransmissionNumberModule;
                    // Without a test configuration, sender modules are tested only when the
                    // channel has custom or EDI modules, and the transmission number module is
                    // never tested.
                    if (testConfiguration == null) {
                        testWithSenderModules = senderChannel != null
                            && senderChannel.isHasCustomOrEdiModules();

                        testWithTransmissionNumberModule = false;
                    } else {
                        // In automatic mode the same rule applies, and additionally the object
                        // must not be read through PI_MESSAGE_LOG; otherwise the explicit flag
                        // from the configuration decides.
                        if (testConfiguration.isTestWithOrWithoutModulesAutomatically()) {
                            ProMessagesRetrievingWay testObjectMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgentsMap.get(testIntegrationObject.getAgentId()), testIntegrationObject);
                            testWithSenderModules = senderChannel != null
                                && senderChannel.isHasCustomOrEdiModules() && testObjectMessagesRetrievingWay != ProMessagesRetrievingWay.PI_MESSAGE_LOG;
                        } else {
                            testWithSenderModules = testConfiguration.isTestWithAgentSenderModules();
                        }

                        testWithTransmissionNumberModule = testConfiguration.isTestWithTransmissionNumberModule();
                    }

                    // When neither module kind is tested, no special scenario is needed, so the
                    // object is skipped and no Xi sender channel is recorded for its test cases.
                    if (!testWithSenderModules && !testWithTransmissionNumberModule) {
                        continue;
                    }

                    boolean finalTestWithSenderModules = testWithSenderModules;
                    boolean finalTestWithTransmissionNumberModule = testWithTransmissionNumberModule;

                    // Caches channel ids by "agentObjectId|testObjectId" so each scenario pair is
                    // updated once per test object. Without a sender scenario, two test cases
                    // sharing an agent object share one update; with one, every test case uses key
                    // "S|S" for sender scenario S.
                    Map<String, CommunicationChannelID> alreadyProcessedScenarios = new HashMap<>();
                    for (String testCaseId : testObjectIdToTestCaseIdsMap.get(testIntegrationObjectId)) {

                        IntegrationObject agentIntegrationObjectForXiScenarioUpdate = null;
                        IntegrationObject testIntegrationObjectForXiScenarioUpdate = null;

                        try {
                            // Without a sender scenario, the scenario pairs the test case's agent
                            // object with the test object; with one, the sender scenario object
                            // plays both roles.
                            if (senderScenarioId == null) {
                                agentIntegrationObjectForXiScenarioUpdate = result.getIdToIntegrationObjectMap().get(result.getIdToTestCaseMap().get(testCaseId).getAgentObjectId());
                                testIntegrationObjectForXiScenarioUpdate = testIntegrationObject;
                            } else {
                                agentIntegrationObjectForXiScenarioUpdate = result.getIdToIntegrationObjectMap().get(senderScenarioId);
                                testIntegrationObjectForXiScenarioUpdate = agentIntegrationObjectForXiScenarioUpdate;
                            }

                            String processedScenarioKey = agentIntegrationObjectForXiScenarioUpdate.getId() + "|" + testIntegrationObjectForXiScenarioUpdate.getId();
                            CommunicationChannelID xiSenderChannelId = null;
                            if (!alreadyProcessedScenarios.containsKey(processedScenarioKey)) {

                                UpdateSpecialTestingScenarioResult updateSpecialTestingScenarioResult = xiSenderScenarioManagementService.checkAndUpdateIfNeedsSpecialMigrationHelperScenario(
                                    testSystem,
                                    testIntegrationObjectForXiScenarioUpdate,
                                    agentIntegrationObjectForXiScenarioUpdate,
                                    finalTestWithSenderModules,
                                    finalTestWithTransmissionNumberModule
                                );

                                xiSenderChannelId = updateSpecialTestingScenarioResult.getCommunicationChannelID();
                                // Records whether any update activated a change list, which
                                // decides the delay at the end.
                                atLeastOneSpecialTestingProScenarioWasUpdated = atLeastOneSpecialTestingProScenarioWasUpdated || updateSpecialTestingScenarioResult.isChangeListWasActivated();

                                alreadyProcessedScenarios.put(processedScenarioKey, xiSenderChannelId);
                            } else {
                                xiSenderChannelId = alreadyProcessedScenarios.get(processedScenarioKey);
                            }

                            // Keyed by test case id and the original test object id, even when the
                            // scenario was built from a sender scenario.
                            result.getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap().put(new ImmutablePair<>(testCaseId, testIntegrationObject.getId()), xiSenderChannelId);
                        } catch (Exception ex) {
                            log.error(String.format("Couldn't update special Migration Helper scenario for test integration object %s and agent integration object %s: %s",
                                testIntegrationObjectForXiScenarioUpdate != null ? testIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle() : null,
                                agentIntegrationObjectForXiScenarioUpdate != null ? agentIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle() : null,
                                getMessage(ex)
                            ), ex);
                            // In throwing mode the failure is rethrown wrapped, then logged again
                            // and rethrown by the outer catch.
                            if (!doNotThrowExceptions) {
                                throw new ApplicationException(getMessage(ex), ex);
                            }
                        }
                    }
                } else if (testIntegrationObject.getHcpObjectDataId() != null) {
                    // CPI test objects get one test IFlow prepared per data source collected
                    // earlier, each with trace logging switched on; when a sender scenario
                    // applies, its IFlow is prepared instead of the test object's own.
                    CpiIntegrationObjectData integrationFlowData = testIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    integrationFlowData.setIntegrationObject(testIntegrationObject);
                    CpiIntegrationObjectData senderScenarioObjectData = null;
                    if (senderScenarioId != null) {
                        IntegrationObject senderScenario = result.getIdToIntegrationObjectMap().get(senderScenarioId);
                        senderScenarioObjectData = senderScenario.getCpiIntegrationObjectData();
                        senderScenarioObjectData.setIntegrationObject(senderScenario);
                    }

                    for (SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning : testIntegrationObjectIdToSourceOfData.get(testIntegrationObjectId)) {

                        if (senderScenarioObjectData != null) {
                            CpiIntegrationObjectData senderScenarioUsedForTestCaseRunningObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                                testSystem,
                                senderScenarioObjectData,
                                sourceOfDataForTestCaseRunning
                            );
                            cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                                requestContextCreationService.createRequestContext(testSystem),
                                Collections.singletonList(senderScenarioUsedForTestCaseRunningObjectData.getTechnicalName()));
                        } else {
                            CpiIntegrationObjectData irtInternalTestObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                                    testSystem,
                                    integrationFlowData,
                                    sourceOfDataForTestCaseRunning);

                            cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                                requestContextCreationService.createRequestContext(testSystem),
                                Collections.singletonList(irtInternalTestObjectData.getTechnicalName()));
                        }
                    }
                } else {
                    // A test object with neither PRO nor CPI object data is an error; the outer
                    // catch logs it and rethrows it in throwing mode.
                    throw new ApplicationException("Unexpected state: links to pro object data and cpi object data are null!");
                }
            } catch (Exception ex) {
                log.error(String.format("Couldn't update special testing scenario for test integration object %s: %s",
                    testIntegrationObject.getObjectData().getTitle(), getMessage(ex)), ex);
                if (!doNotThrowExceptions) {
                    throw ex;
                }
            }
        }

        // Sleeps once after all updates, not per scenario; an interrupt restores the interrupt
        // flag and ends the wait early.
        if (atLeastOneSpecialTestingProScenarioWasUpdated && delayAfterUpdatingSpecialTestingScenarios != 0) {
            try {
                Thread.sleep(delayAfterUpdatingSpecialTestingScenarios);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting after special testing pro scenarios update: " + ex.getMessage(), ex);
            }
        }

        return result;
    }

    /**
     * Runs the license checks for the test cases, for the platforms of the agents behind their
     * agent objects, and for these particular test cases, then refuses CPI agent objects flagged
     * as having a parallel multicast not yet updated manually.
     */
    private void validateTestCaseRunning(String organizationId, boolean batchMode, List<TestCase> testCases) {
        licenseService.validateTestingObjectLicense(testCases, organizationId, batchMode);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(testCases, TestCase::getAgentObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> agentIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(Utils.getValuesList(agentIntegrationObjects, IntegrationObject::getAgentId));
        // Unlike the preparation path, this agent search sets no platform filter, so the license
        // platform check sees every agent of the agent objects.
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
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
     * Reads the whole template resource into a byte array; try-with-resources closes the stream
     * even when reading fails.
     */
    public byte[] getMessagePropertiesTemplate() throws IOException {
        log.debug("#getMessagePropertiesTemplate()");
        try (InputStream messagePropertiesTemplateIS = this.messagePropertiesTemplate.getInputStream()) {
            return InputStreamUtils.getBytes(messagePropertiesTemplateIS);
        }
    }

    /**
     * Removes from the given link set every link whose test case has confidential data and whose
     * test agent is not marked secured, or is a PRO agent while the test case's processing type is
     * not suitable for confidential data. It returns one message per removed link, and the caller
     * sees the set already reduced.
     */
    private List<String> checkTestCasesHavingConfidentialData(
        String organizationId,
        Map<String, TestCase> idToTestCaseMap,
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        List<String> testObjectIds = Utils.getValuesList(new ArrayList<>(testObjectToTestCaseLinks), TestObjectToTestCaseLink::getTestIntegrationObjectId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        // Test objects are loaded without object data; only their agent ids are needed here.
        List<IntegrationObject> testIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Map<String, IntegrationObject> testIntegrationObjectsMap = Utils.buildIdToObjectMap(testIntegrationObjects, IntegrationObject::getId);
        List<String> agentIds = Utils.getValuesList(testIntegrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        List<Agent> testSystemAgents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> testSystemAgentsMap = Utils.buildIdToObjectMap(testSystemAgents, Agent::getId);
        List<String> errorMessagesOfSkippedTestCases = new ArrayList<>();
        Iterator<TestObjectToTestCaseLink> testObjectToTestCaseLinkIterator = testObjectToTestCaseLinks.iterator();
        while (testObjectToTestCaseLinkIterator.hasNext()) {
            TestObjectToTestCaseLink testObjectToTestCaseLink = testObjectToTestCaseLinkIterator.next();
            TestCase testCase = idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId());
            // Links of test cases without confidential data are never removed.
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
                    testObjectToTestCaseLinkIterator.remove();
                    // the link is already removed, it must not be removed twice
                    continue;
                }
                // Example: a confidential test case linked to X on an unsecured agent and Y on a
                // secured PRO agent loses X by the first rule, and loses Y too if its processing
                // type is not suitable.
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
     * Starts new runs of the test cases behind the given test runs on the same agent and test
     * objects, detaches those runs from their testing template run, and links the new runs to that
     * template run when it still exists.
     */
    @Transactional
    public TestCaseRunningResult rerunTestCase(RerunTestCaseRequest request, String organizationId) {
        log.debug("#rerunTestCase(RerunTestCaseRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = true;
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        // At least one test run id is required; an empty list fails before any lookup.
        Assert.notEmpty(request.getTestRunIds(), "Test Run Ids cannot be empty");
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(request.getTestRunIds());
        List<TestRun> lastTestRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(lastTestRuns)) {
            throw new ApplicationException("No test runs were found!");
        }
        String currentUserName = userService.retrieveCurrentUserName(batchMode);

        // The first run's template run id is read before the loop sets every run's template run id
        // to null; reading it afterwards would always give null.
        String testingTemplateRunId = lastTestRuns.get(0).getTestingTemplateRunId();
        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        for (TestRun lastTestRun : lastTestRuns) {
            lastTestRun.setTestingTemplateRunId(null);
            // Each detached run is updated and audited individually in the same transaction.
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

            // Runs of the same test case share one mapping configuration. For runs r1 (tc1, test
            // object A) and r2 (tc1, test object B), tc1 ends with one agent entry listing A and
            // B, so both are rerun.
            PairOfStrings key = new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId());
            if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap.containsKey(key)) {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
                    .get(key)
                    .getAgentIntegrationObjects()
                    .get(0)
                    .getTestIntegrationObjects()
                    .addAll(mappingConfiguration.getAgentIntegrationObjects().get(0).getTestIntegrationObjects());
            } else {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                    new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId()),
                    mappingConfiguration
                );
            }
        }
        TestCaseRunningPreparationResult testCaseRunningPreparationResult;
        try {
            Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
            testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", Utils.getValuesList(lastTestRuns, TestRun::getTestCaseId));
            // The test run type is null here, unlike runTestCases, and the preparation runs in
            // throwing mode.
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
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation:\n" + ex.getMessage(), ex);
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case preparation: %s", ExceptionUtils.getMessage(ex));
            throw new ApplicationException(errorMsg, ex);
        }

        try {
            // The new runs are linked to the template run only when the first run's template run
            // id is set and still resolves in this organization.
            TestingTemplateRun testingTemplateRun = testingTemplateRunId != null
                ? testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, batchMode)
                : null;
            ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, batchMode);

            testCaseRunningPreparationResult.setTestCaseIdsWhichShouldBeRun(new ArrayList<>(testCaseRunningPreparationResult.getIdToTestCaseMap().keySet()));
            if (testingTemplateRun != null) {
                testCaseRunningPreparationResult.setLinkedTestingTemplateRun(testingTemplateRun);
                testCaseRunningPreparationResult.setLinkedTestingTemplate(testingTemplateRun.getTestingTemplate());
            }
            List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningPreparationResult, currentUserName, scenarioMapping);
            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningPreparationResult.getWarningMessages());
            return testCaseRunningResult;
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ExceptionUtils.getMessage(ex));
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Recalculates and stores the order number of every recorded message of one test case that has
     * a payload, then saves one audit entry linking all updated messages.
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
        // The agent object is loaded with its recording configuration, and the first result is
        // used as the agent object.
        List<IntegrationObject> integrationObjectSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObjectSearchResult.get(0).getRecordingConfiguration();
        ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
            testCase.getMessage(),
            testCase.getPartner(),
            testCase.getId(),
            testCase.getAgentObjectId(),
            batchMode
        );

        // Without an IFLOW agent object, a recording configuration or comparison settings there is
        // nothing to derive numbers from, so the method returns without reading messages.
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
        // Having no recorded messages is an error once calculation is needed.
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for test case " + testCaseId);

        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(batchMode),
            EventName.CHANGED,
            recordedMessages.size() > 1 ? "Messages were changed (order number update)" : "Message was changed (order number update)",
            organizationId
        );
        // Groups with exactly one outbound message are computed once for all messages and passed
        // to the helper as a per-message flag.
        List<String> groupIdsHavingOneOutboundMessage = OrderNumberHelper.getGroupIdsHavingOneOutboundMessage(recordedMessages);

        recordedMessages.forEach(recordedMessage -> {
            // Messages without a payload keep their current order number and are left out of the
            // audit entry.
            if (recordedMessage.getPayloadId() == null) {
                return;
            }
            try {
                if (recordedMessage
                    .getDeserializedAdditionalData()
                    .getSourceSystemPlatform()
                    .equals(Platform.CPI)
                ) {
                    // Messages recorded from a CPI source get "1" before the calculation, which
                    // receives the message with that value set.
                    recordedMessage.setOrderNumber("1");
                }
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
                // Any failure aborts the remaining messages and is rethrown as
                // ApplicationException with the cause.
                throw new ApplicationException("Error occurred while calculating ordering numbers: " + ex.getMessage(), ex);
            }
        });

        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

    /**
     * Recomputes the file type and encoding stored in the payload metadata of a test case's
     * messages and, when asked, of its test run results, writing only metadata back.
     */
    @Transactional
    public void calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId) {
        log.debug("#calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId): {}, {}, {}", testCaseId, recalculateTestRunResults, organizationId);
        Assert.notNull(testCaseId, "Test Case Id must be not null!");
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, true);
        Assert.notNull(testCase, String.format("Test Case with id %s wasn't found!", testCaseId));

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);
        // Having no messages is an error; messages and results without a payload id are skipped.
        Assert.notEmpty(messages, "Messages were not found for test case " + testCaseId);

        List<BlobStoreEntry> updatedBlobStoreEntries = new ArrayList<>();

        for (Message message : messages) {
            if (message.getPayloadId() == null) {
                continue;
            }
            BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId(), true);
            calculateFileTypeAndEncoding(testCase, messagePayloadEntry);
            updatedBlobStoreEntries.add(messagePayloadEntry);
        }

        if (recalculateTestRunResults) {
            List<TestRunResult> testRunResults = testRunResultDao.selectByTestCaseId(testCaseId, true);
            for (TestRunResult testRunResult : testRunResults) {
                if (testRunResult.getPayloadId() == null) {
                    continue;
                }
                BlobStoreEntry testRunResultPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), true);
                calculateFileTypeAndEncoding(testCase, testRunResultPayloadEntry);
                updatedBlobStoreEntries.add(testRunResultPayloadEntry);
            }
        }

        // Metadata is written after all entries are computed, so a failure during calculation
        // leaves none of them updated.
        for (BlobStoreEntry blobStoreEntry : updatedBlobStoreEntries) {
            blobStoreEntryDao.updateOnlyMetadata(blobStoreEntry, true);
        }
    }

    /**
     * Adds a link between a test case and a test object after checking that both exist, that the
     * test object's agent exists and is not a production system, that the platforms match, and
     * that the link does not exist yet; the link and one audit entry are saved together.
     */
    @Transactional
    public void linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId) throws LicenseException {
        log.debug("#linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);

        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }

        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        Set<String> testSystemIds = new HashSet<>();
        // The agent is found by the test object's agent system id, not its agent id.
        testSystemIds.add(integrationObject.getAgentSystemId());

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(testSystemIds));
        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, false);
        if (CollectionUtils.isEmpty(agents)) {
            throw new ApplicationException(String.format("The agent %s wasn't found.", integrationObject.getAgentSystemId()));
        }
        if (agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            throw new ApplicationException(String.format("The agent %s is production system, so, integration object %s won't be linked with test case %s.",
                integrationObject.getAgentSystemId(), testObjectId, testCaseId));
        }
        Agent testSystem = agents.get(0);

        // The test case's own agent is read by the agent id in its additional data; the test
        // object must be on the same platform.
        Agent agentSystem = agentMapper.getById(testCase.getDeserializedAdditionalData().getAgentId());

        if (!testSystem.getPlatform().equals(agentSystem.getPlatform())) {
            throw new ApplicationException(String.format("Test Object platform must be the same as Test Case's Agent system platform - %s", agentSystem.getPlatform()));
        }

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(testCaseId), organizationId, false);
        List<String> alreadyLinkedTestObjectsWithCurrentTestCase = getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        // Duplicate links are rejected with an error rather than ignored.
        if (alreadyLinkedTestObjectsWithCurrentTestCase.contains(testObjectId)) {
            throw new ApplicationException(String.format("Test case %s is already linked with test integration object %s.", testCaseId, testObjectId));
        }

        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(false), EventName.CHANGED, "Test Case was changed: link on test object was added", organizationId);
        addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        // The audit entry is built first with both links, and saved in the same transaction after
        // the link row is inserted.
        testCaseMapper.addLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes the link after checking that the test case and test object exist; an absent link is
     * not checked for, and one audit entry is saved either way.
     */
    @Transactional
    public void deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId) {
        log.debug("#deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        TestCase testCase = batchTestCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(testObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }
        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(true), EventName.CHANGED, "Test Case was changed: link on test object was deleted", organizationId);
        addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        batchTestCaseMapper.deleteLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransactionWithBatchMode(singletonList(testCaseAuditEntry));
    }

    /**
     * Returns the test objects linked to a test case, with object data and test configuration; a
     * test case with no links gives an empty search by id list.
     */
    public List<IntegrationObject> getLinkedTestObjects(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestObjects(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(testCaseId), organizationId, false);
        List<String> testObjectIds = getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        log.debug("integrationObjects = {}", integrationObjects);
        return integrationObjects;
    }

    /**
     * Deletes the given test cases with their test runs, links, messages and audit trail. Ids are
     * replaced by those actually found in the organization, so unknown ids are ignored.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        Assert.isTrue(isNotEmpty(testCaseIds), "Test case ids must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        testCaseIds = getValuesList(testCases, AbstractEntity::getId);

        // Dependent data goes first: test runs, test object links, testing template links and
        // messages, and only then the test case rows.
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
        testCaseDao.deleteLinkToTestObjectByTestCaseIds(testCaseIds, false);
        testCaseDao.deleteLinkToTestingTemplateByTestCaseIds(testCaseIds, false);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        List<Message> linkedMessages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (isNotEmpty(linkedMessages)) {
            messageService.delete(linkedMessages, organizationId);
        }

        // The audit header is singular or plural by the number of found test cases, and the entry
        // links each of them.
        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(false), EventName.DELETED, testCaseIds.size() > 1 ? "Test Cases were deleted" : "Test Case was deleted", organizationId);
        for (TestCase testCase : testCases) {
            addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }

        testCaseDao.deleteByIds(testCaseIds, false);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes only the test runs of the given test cases; the test cases, their messages and links
     * stay.
     */
    public void cleanTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#cleanTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
    }

    /**
     * Keeps the first countOfKeptMessages inbound messages of each test case, in the order the
     * search returns them, and deletes every message in the groups of the remaining inbound
     * messages. An empty id list returns at once.
     */
    @Transactional
    public void trimTestCases(TrimTestCasesRequest request, String organizationId) {
        log.debug("#trimTestCases(TrimTestCasesRequest request, String organizationId): {}, {}", request, organizationId);

        if (isEmpty(request.getTestCaseIds())) {
            return;
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(request.getTestCaseIds());
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

        Map<String, List<Message>> testCaseIdToListOfInboundMap = new HashMap<>();

        for (Message message : messages) {
            if (INBOUND.equals(message.getDirection())) {
                if (testCaseIdToListOfInboundMap.containsKey(message.getTestCaseId())) {
                    testCaseIdToListOfInboundMap.get(message.getTestCaseId()).add(message);
                } else {
                    List<Message> inboundMessages = new ArrayList<>();
                    inboundMessages.add(message);
                    testCaseIdToListOfInboundMap.put(message.getTestCaseId(), inboundMessages);
                }
            }
        }

        Set<String> groupIdForDelete = new HashSet<>();
        for (Entry<String, List<Message>> testCaseIdToListOfInboundEntry : testCaseIdToListOfInboundMap.entrySet()) {
            List<Message> inboundMessages = testCaseIdToListOfInboundEntry.getValue();
            // Example: count 2 and five inbound messages means the groups of the messages at
            // positions 2, 3 and 4 are marked; a count of 0 marks all of them.
            for (int index = request.getCountOfKeptMessages(); index < inboundMessages.size(); index++) {
                groupIdForDelete.add(inboundMessages.get(index).getGroupId());
            }
        }

        if (!groupIdForDelete.isEmpty()) {
            // Every message, inbound or outbound, whose group id was marked is deleted, including
            // one that shares a group with a kept inbound message.
            messages.removeIf(message -> !groupIdForDelete.contains(message.getGroupId()));
            List<String> messageIds = getValuesList(messages, AbstractEntity::getId);
            // References from test run results and message runs are cleared before the messages
            // are deleted, so those rows stay.
            testRunResultDao.updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(messageIds, false);
            messageRunDao.updateInboundMsgIdWithNullValuesByMessageIds(messageIds, false);
            messageService.delete(messages, organizationId);
        }
    }

    /**
     * Adds each test case to its testing template, failing on the first link whose test case or
     * template is not in this organization. The audit creates one entry per test case, listing
     * every template it was added to.
     */
    @Transactional
    public void addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}",
            testingTemplateToTestCaseLinks, organizationId);
        Assert.isTrue(isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        Map<String, TestCase> testCaseIdToTestCaseMap = buildIdToObjectMap(testCaseDao.searchByCriteria(testCaseSearchCriteria, true), AbstractEntity::getId);

        List<String> testingTemplateIds = getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        Map<String, TestingTemplate> testingTemplateIdToTestingTemplateMap = buildIdToObjectMap(testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, true), AbstractEntity::getId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        buildIdToObjectMap(ticketDao.searchByCriteria(ticketSearchCriteria, true), Ticket::getTestingTemplateId);

        String currentUserName = userService.retrieveCurrentUserName(true);
        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(testingTemplateToTestCaseLink, testCaseIdToTestCaseMap, testingTemplateIdToTestingTemplateMap,
                currentUserName, "created", testCaseIdToAuditEntry, organizationId);
            // The link is inserted right after its own validation, so links processed before a
            // failing one are already inserted when the exception is thrown.
            batchTestCaseMapper.addLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

    /**
     * Removes each test case from its testing template with the same validation and per-test-case
     * audit entries as the add method.
     */
    @Transactional
    public void deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}",
            testingTemplateToTestCaseLinks, organizationId);
        boolean batchMode = true;
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        Map<String, TestCase> testCaseIdToTestCaseMap = Utils.buildIdToObjectMap(
            testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode),
            AbstractEntity::getId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId));
        Map<String, TestingTemplate> testingTemplateIdToTestCaseMap = Utils.buildIdToObjectMap(
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode),
            AbstractEntity::getId
        );

        String currentUserName = userService.retrieveCurrentUserName(true);

        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(
                testingTemplateToTestCaseLink, testCaseIdToTestCaseMap, testingTemplateIdToTestCaseMap,
                currentUserName, "deleted", testCaseIdToAuditEntry, organizationId
            );
            batchTestCaseMapper.deleteLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

    /**
     * Returns the testing templates that contain the test case, each with its number of test
     * cases; templates missing from the count query get 0.
     */
    public List<TestingTemplate> getLinkedTestingTemplates(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestingTemplates(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");

        TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }

        List<String> testingTemplateIds = testCaseMapper.selectTestingTemplateIdsByTestCaseId(testCaseId);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);

        Map<String, Integer> testingTemplateIdToCountOfTestCasesMap = Utils.buildMapFromList(testCaseDao.selectCountOfTestCasesByTestingTemplateIds(
            testingTemplateIds, false
        ), MutablePair::getLeft, MutablePair::getRight);
        testingTemplates.forEach(
            testingTemplate -> testingTemplate.setCountOfTestCases(MapUtils.getInteger(testingTemplateIdToCountOfTestCasesMap, testingTemplate.getId(), 0))
        );

        log.debug("integrationObjects = {}", testingTemplates);
        return testingTemplates;
    }

    /**
     * Replaces the test case's expected outbound messages with copies of the chosen test run
     * results. Old outbound messages are deleted first, all of them or only those matching the
     * chosen results, then copies are inserted and each result is pointed at its copy.
     */
    @Transactional
    public void updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId,
                                                    String userName) throws LicenseException {
        log.debug("#updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId, String userName): {}, {}, {}",
            updateTestCaseRequest, organizationId, userName);
        boolean batchMode = true;

        TestRun testRun = testRunDao.getByIdAndOrganizationId(updateTestCaseRequest.getTestRunId(), organizationId, batchMode);
        Assert.notNull(testRun, "Test Run entity with id " + updateTestCaseRequest.getTestRunId() + " not found!");

        TestCase testCase = getTestCaseWithoutMessages(testRun.getTestCaseId(), organizationId, batchMode);
        // Results are grouped by inbound message id, and only the inbound messages those results
        // reference are loaded; without result ids every result of the run is taken.
        FindResultGroupsAndInboundMessages foundResultGroupsAndInboundMessages = new FindResultGroupsAndInboundMessages(
            updateTestCaseRequest.getTestRunId(), updateTestCaseRequest.getTestRunResultIds(), organizationId
        ).invoke();
        Map<String, List<TestRunResult>> resultGroups = foundResultGroupsAndInboundMessages.getResultGroups();
        List<Message> inboundMessages = foundResultGroupsAndInboundMessages.getInboundMessages();
        List<TestRunResult> testRunResults = resultGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        //remove old messages
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        messageSearchCriteria.setDirection(Direction.OUTBOUND);

        List<Message> outboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // With deleteAllOldMessages, every outbound message of the test case and its message data
        // rows are deleted.
        if (updateTestCaseRequest.isDeleteAllOldMessages()) {
            messageDao.deleteByIds(Utils.getValuesList(outboundMessages, AbstractEntity::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), batchMode);
        } else {
            List<Message> outboundMessagesToDelete = new ArrayList<>();
            Map<String, List<Message>> groupIdToOutboundMessages = Utils.buildMultiValueMapFromList(outboundMessages, Message::getGroupId, Message::getSelf);
            for (TestRunResult testRunResult : testRunResults) {
                List<Message> outboundMessagesForGroup = groupIdToOutboundMessages.getOrDefault(testRunResult.getGroupId(), Collections.emptyList());
                for (Message outboundMessage : outboundMessagesForGroup) {
                    // Otherwise, an outbound message in the same group as a chosen result is
                    // deleted when it is that result's expected message, or when its hash equals
                    // the result's receiver hash and its order number matches.
                    if (outboundMessage.getId().equals(testRunResult.getExpectedMessageId())
                        || (Message.buildHash(outboundMessage).equals(testRunResult.getReceiverHash())
                        && outboundMessage.getOrderNumber().equals(testRunResult.getOrderNumber()))) {
                        outboundMessagesToDelete.add(outboundMessage);
                    }
                }
            }

            messageDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, AbstractEntity::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, Message::getMessageDataId), batchMode);
        }

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();
        // copyInboundMessages is false, so copies stay in the existing inbound groups and no
        // inbound message is duplicated.
        Map<String, Message> testRunResultIdToCopiedMessage = copyMessages(
            testCase.getAgentObject(), resultGroups, inboundMessages, preparedMessagesForBatchInsert, organizationId, userName, false
        );

        // Copies get the test case id, and their message data is inserted or updated before each
        // message row.
        preparedMessagesForBatchInsert.forEach(message -> {
            message.setTestCaseId(testRun.getTestCaseId());
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            batchMessageMapper.insert(message);
        });

        testRunResults.forEach(testRunResult -> {
            Message copiedMessage = testRunResultIdToCopiedMessage.get(testRunResult.getId());
            // Each chosen result now points at the message copied from it, which makes that copy
            // its expected message.
            testRunResult.setExpectedMessageId(copiedMessage.getId());
            testRunResultDao.update(testRunResult, batchMode);
        });

    }

    /**
     * Overwrites the title, message, partner and landscape of a test case from the request, so
     * null values in the request clear those fields. A null landscape id removes the link, while a
     * blank or unknown one is rejected.
     */
    @Transactional
    public void updateTestCase(TestCaseUpdateRequestV1 updateTestCaseRequest, String organizationId) {
        log.debug("#updateTestCase: updateTestCaseRequest={}, organizationId={}", updateTestCaseRequest, organizationId);
        boolean batchMode = false;

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(updateTestCaseRequest.getId(), organizationId, batchMode);
        if (testCase == null) {
            throw new IllegalArgumentException(String.format("Couldn't find a test case by id %s", updateTestCaseRequest.getId()));
        }

        if (updateTestCaseRequest.getLandscapeId() != null) {
            if (StringUtils.isBlank(updateTestCaseRequest.getLandscapeId())) {
                throw new IllegalArgumentException("Blank landscape id is not allowed. Define either null if the link to landscape should be deleted or a valid landscape id");
            }

            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(updateTestCaseRequest.getLandscapeId(), organizationId);
            if (landscape == null) {
                throw new IllegalArgumentException(String.format("Couldn't find landscape by id %s", updateTestCaseRequest.getLandscapeId()));
            }
        }

        testCase.setTitle(updateTestCaseRequest.getTitle());
        testCase.setMessage(updateTestCaseRequest.getMessage());
        testCase.setPartner(updateTestCaseRequest.getPartner());
        testCase.setLandscapeId(updateTestCaseRequest.getLandscapeId());
        // Additional data is re-serialized before the update so it is written together with the
        // other fields.
        testCase.serializeAdditionalData();

        testCaseDao.update(testCase, batchMode);
    }

    /**
     * Sets or clears the landscape of several test cases and returns how many actually changed.
     */
    @Transactional
    public int updateLandscapeLinkForTestCases(UpdateLandscapeLinkForTestCasesRequest updateLinksRequest, String organizationId) {
        log.debug("#updateLandscapeLinkForTestCases: updateLinksRequest={}, organizationId={}", updateLinksRequest, organizationId);
        boolean batchMode = true;

        updateLinksRequest.validate();

        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId)
                .testCaseIds(updateLinksRequest.getTestCaseIds())
                .build(),
            batchMode
        );
        // If any requested id is not found in the organization, the whole request is rejected.
        if (testCases.size() != updateLinksRequest.getTestCaseIds().size()) {
            throw new IllegalArgumentException("Request contains invalid test case ids");
        }

        if (updateLinksRequest.getLandscapeId() != null) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(updateLinksRequest.getLandscapeId(), organizationId, batchMode);
            if (landscape == null) {
                throw new IllegalArgumentException("Landscape wasn't found by id " + updateLinksRequest.getLandscapeId());
            }
        }

        MutableInt updatedTestCasesCount = new MutableInt(0);
        // Test cases already linked to the requested landscape, or already unlinked when it is
        // null, are not updated. Example: three test cases with one already linked returns 2.
        testCases.forEach(testCase -> {
            if (!StringUtils.equals(testCase.getLandscapeId(), updateLinksRequest.getLandscapeId())) {
                testCase.setLandscapeId(updateLinksRequest.getLandscapeId());
                testCaseDao.update(testCase, batchMode);
                updatedTestCasesCount.increment();
            }
        });

        return updatedTestCasesCount.intValue();
    }

    /**
     * Builds a mapping configuration covering every licensed test system, the virtual landscape
     * items on those systems, and binary landscapes whose target item is on one of them.
     */
    public MappingConfiguration buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId) {
        log.debug("#buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        boolean batchMode = false;
        List<String> licensedSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, true, batchMode);

        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds.stream().map(
            licensedSystemId -> RunOnCriteria.builder()
                .testSystemId(licensedSystemId)
                .build()
        ).collect(Collectors.toList());

        // Virtual landscape items add criteria with the item's system, landscape and item id as
        // the target.
        runOnCriteriaList.addAll(
            landscapeSearchService.getVirtualLandscapeItems(organizationId, licensedSystemIds)
                .stream()
                .map(
                    landscapeItem -> RunOnCriteria.builder()
                        .testSystemId(landscapeItem.getAgentSystemId())
                        .landscapeId(landscapeItem.getLandscapeId())
                        .targetLandscapeItemId(landscapeItem.getId())
                        .build()
                ).collect(Collectors.toList())
        );

        // Binary landscapes run on the system of their second item (index 1), with no target item
        // set.
        runOnCriteriaList.addAll(
            landscapeSearchService.getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(organizationId, licensedSystemIds, batchMode)
                .stream()
                .map(
                    landscape -> RunOnCriteria.builder()
                        .testSystemId(landscape.getLandscapeItems().get(1).getAgentSystemId())
                        .landscapeId(landscape.getId())
                        .build()
                )
                .collect(Collectors.toList())
        );

        return buildMappingConfiguration(testCaseIds, runOnCriteriaList, organizationId);
    }

    /**
     * Variant for a single agent object that uses only the licensed systems, with no landscape
     * criteria.
     */
    public MappingConfiguration buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId) {
        log.debug("#buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId): {}, {}", agentIntegrationObjectId, organizationId);
        List<String> licensedSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, true, true);
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds.stream().map(
            licensedSystemId -> RunOnCriteria.builder()
                .testSystemId(licensedSystemId)
                .build()
        ).collect(Collectors.toList());
        return buildMappingConfigurationForIntegrationObjects(
            new HashSet<>(Collections.singletonList(agentIntegrationObjectId)), organizationId, runOnCriteriaList, true
        );
    }

    public Map<String, String> getLinkedXmlInboundMessageIdsWithIntegerGroupId(String testCaseId, String organizationId) {
        log.debug("#getLinkedXmlInboundMessageIdsWithIntegerGroupId(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case id should not be null");
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        // keeps only XML messages whose group id is a non-negative integer
        return Utils.buildMapFromList(
            ListUtils.select(messages, message -> message.getFileExtension() == FileExtension.XML
                && StringUtils.isNumeric(message.getGroupId())),
            Message::getGroupId,
            AbstractEntity::getId
        );
    }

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

        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);

        List<String> testIntegrationObjectIds = Utils.getValuesList(
            testRuns,
            TestRun::getTestObjectId
        );
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testIntegrationObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        TestRun.fillTestObjects(testRuns, integrationObjects);

        Map<String, List<String>> agentIdToSimpleTestRunIds = new HashMap<>();
        Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting = new HashMap<>();

        for (TestRun testRun : testRuns) {
            String agentIdToConnectForSimpleTestRuns = testRun.getIdOfAgentToConnect();
            IntegrationObject testIntegrationObject = testRun.getTestIntegrationObject();

            // Every run is added to its simple group first, so the continue below only leaves a
            // run out of BE grouping.
            List<String> simpleTestRunIds = agentIdToSimpleTestRunIds.computeIfAbsent(agentIdToConnectForSimpleTestRuns, k -> new ArrayList<>());
            simpleTestRunIds.add(testRun.getId());

            // A run qualifies for BE grouping on the PRO platform when its test object tests with
            // mock data or when the run has confidential data; a non-BEST_EFFORT processing type
            // then excludes it.
            if (
                Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())
                    && (
                        testIntegrationObject.getTestConfiguration() != null
                            && testIntegrationObject.getTestConfiguration().isTestWithMockData()
                            || testRun.isHasConfidentialData()
                    )
            ) {
                ProIntegrationObjectData proIntegrationObjectData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                if (!ProcessingType.BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())) {
                    continue;
                }
                List<TestRun> testRunsRelatedToBeWithMockDataTesting = agentIdToTestRunsRelatedToBeWithMockDataTesting.computeIfAbsent(testRun.getTestSystemAgentId(), k -> new ArrayList<>());
                testRunsRelatedToBeWithMockDataTesting.add(testRun);
            }
        }
        return new SplitTestRunIdsResult(agentIdToSimpleTestRunIds, agentIdToTestRunsRelatedToBeWithMockDataTesting);
    }

    /**
     * Fills inbound and outbound message counts, run counts, and last run status and duration for
     * the given test cases on the non-batch path; an empty or null list is left untouched.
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

            // Test cases with no runs get 0 for run count and last duration, and a null last
            // status.
            testCases.forEach(testCase ->
                testCase.setTestRunsCount(MapUtils.getInteger(testCaseIdToCountOfRunsMap, testCase.getId(), 0))
            );

            List<TripleOfStringAndResultStatusAndInteger> tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList =
                testRunDao.selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(testCaseIds, batchMode);

            Map<String, ResultStatus> testCaseIdToLastRunStatusMap = Utils.buildMapFromList(
                tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList,
                MutableTriple::getLeft,
                MutableTriple::getMiddle
            );

            testCases.forEach(testCase ->
                testCase.setLastTestRunStatus(
                    MapUtils.getObject(testCaseIdToLastRunStatusMap, testCase.getId(), null)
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
     * Loads the linked test objects and the agent objects in one search, attaches test objects and
     * testing templates, then sets the agent object where it was found.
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

        // Agent object ids are added to the same id set, so a single search returns both kinds of
        // objects.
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

        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);

        for (TestCase testCase : testCases) {
            if (idToIntegrationObjectMap.containsKey(testCase.getAgentObjectId())) {
                testCase.setAgentObject(idToIntegrationObjectMap.get(testCase.getAgentObjectId()));
            }
        }
    }

    /**
     * Same link and template loading as the method above, but objects are loaded without object
     * data and attached only as trimmed lists; agent objects are not set.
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
     * Sets the full agent object, with object data, on each test case; test cases whose agent
     * object is not found keep it unset.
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
     * Checks that the link's test case and template were found, then adds the template to the test
     * case's audit entry, creating that entry on first use and switching its header to the plural
     * form when a second link for the same test case arrives.
     */
    private void validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(TestingTemplateToTestCaseLink testingTemplateToTestCaseLink,
                                                                            Map<String, TestCase> testCaseIdToTestCaseMap,
                                                                            Map<String, TestingTemplate> testingTemplateToTestingTemplateMap,
                                                                            String currentUserName,
                                                                            String operationName,
                                                                            Map<String, AuditEntry> testCaseIdToAuditEntry,
                                                                            String organizationId) {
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
            // The header reads "Test suite link was" plus the operation name for the first link of
            // a test case.
            testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(currentUserName, EventName.CHANGED, organizationId);
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite link was " + operationName);
            AuditService.addTestCaseLinkToAuditEntry(
                testCaseAuditEntry,
                testingTemplateToTestCaseLink.getTestCaseId(),
                testCaseIdToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getEntityTitle()
            );
            testCaseIdToAuditEntry.put(testingTemplateToTestCaseLink.getTestCaseId(), testCaseAuditEntry);
        } else {
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite links were " + operationName);
        }
        AuditService.addTestingTemplateLinkToAuditEntry(
            testCaseAuditEntry,
            testingTemplateToTestCaseLink.getTestingTemplateId(),
            testingTemplateToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()).getEntityTitle()
        );
    }

    /**
     * Fills a message from an uploaded message and stores its payload as a compressed entry. The
     * file type detected from the payload bytes goes on both message and entry, and
     * confidentiality is taken from the agent.
     */
    private void checkAndFillCommonMessageFields(Agent agent, Message message, AbstractUploadedMessageDto uploadedMessageDto,
                                                 AuthorizedUser currentUser) throws IOException {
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
        // The hash is computed from the raw payload before compression, and confidentiality is
        // copied from the message just set.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            messagePayload != null ? IrtUtils.getHashFromPayload(messagePayload) : null
        );
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(fileType);
        // The payload is compressed and additional data serialized before the insert, and the
        // message then refers to the entry by its id.
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        batchBlobStoreEntryMapper.insert(payloadEntry);
        message.setPayloadId(payloadEntry.getId());
    }

    /**
     * Builds one mapping configuration from the distinct agent objects of the given test cases, on
     * the batch path.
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

    /**
     * Loads the agent objects with object data and lets MappingConfigurationService combine them
     * with the run-on criteria.
     */
    private MappingConfiguration buildMappingConfigurationForIntegrationObjects(
        Set<String> integrationObjectIds,
        String organizationId,
        List<RunOnCriteria> runOnCriteriaList,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> agentIntegrationObjectsRelatedToTestCases =
            integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        return mappingConfigurationService.buildMappingConfiguration(
            agentIntegrationObjectsRelatedToTestCases,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Builds a configuration with one agent entry and one test object taken from a past run's
     * additional data and titles, with agent ids looked up by system id in the run's organization.
     */
    private MappingConfiguration buildMappingConfigurationForRerunTestCase(TestRun lastTestRun) {
        TestRun.AdditionalData lastTestRunDeserializedAdditionalData = lastTestRun.getDeserializedAdditionalData();
        final MappingConfiguration mappingConfiguration = new MappingConfiguration();
        MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        agentIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getAgentObjectId());
        agentIntegrationObjectShortInfo.setTitle(lastTestRun.getAgentObjectTitle());
        agentIntegrationObjectShortInfo.setAgentId(batchAgentMapper.getBySystemIdAndOrganizationId(lastTestRun.getAgentSystemId(), lastTestRun.getOrganizationId()).getId());
        agentIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getAgentSystemId());
        MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        testIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getTestObjectId());
        testIntegrationObjectShortInfo.setTitle(lastTestRun.getTestObjectTitle());
        testIntegrationObjectShortInfo.setAgentId(batchAgentMapper.getBySystemIdAndOrganizationId(lastTestRun.getTestSystemId(), lastTestRun.getOrganizationId()).getId());
        testIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getTestSystemId());

        // The test object list is a mutable ArrayList so rerunTestCase can append test objects of
        // later runs of the same test case; the outer agent list is a singleton.
        agentIntegrationObjectShortInfo.setTestIntegrationObjects(new ArrayList<>());
        agentIntegrationObjectShortInfo.getTestIntegrationObjects().add(testIntegrationObjectShortInfo);

        mappingConfiguration.setAgentIntegrationObjects(Collections.singletonList(agentIntegrationObjectShortInfo));

        return mappingConfiguration;
    }

    /**
     * Creates one new outbound message per test run result, in the inbound message's group (or a
     * new group when inbound messages are copied too), each with a fresh outbound group id and a
     * copied payload. It returns the map from result id to its new message.
     */
    private Map<String, Message> copyMessages(
        IntegrationObject agentObject,
        Map<String, List<TestRunResult>> resultGroups,
        List<Message> inboundMessages,
        List<Message> preparedMessagesForBatchInsert,
        String organizationId,
        String userName,
        boolean copyInboundMessages
    ) throws LicenseException {
        Map<String, Message> testRunResultToCopiedMessage = new HashMap<>();
        for (Message inboundMessage : inboundMessages) {
            String groupId = copyInboundMessages ? UUID.randomUUID().toString() : inboundMessage.getGroupId();
            if (copyInboundMessages) {
                Message newInboundMessage = Message.copyMessage(inboundMessage);
                newInboundMessage.setGroupId(groupId);
                newInboundMessage.setTestCaseId(null);
                newInboundMessage.setCreatedBy(userName);
                newInboundMessage.setCreationDate(new Date());
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(inboundMessage.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);
                newInboundMessage.setPayloadId(copiedPayload.getId());
                preparedMessagesForBatchInsert.add(newInboundMessage);
            }
            // Results of each inbound message are sorted by order number so copies are prepared in
            // that order.
            resultGroups.get(inboundMessage.getId()).sort(Comparator.comparing(TestRunResult::getOrderNumber));
            for (TestRunResult runResult : resultGroups.get(inboundMessage.getId())) {
                // Any result without a payload aborts the whole copy.
                if (runResult.getPayloadId() == null) {
                    throw new ApplicationException(
                        "Chosen groups have at least one not received result. It is not possible to create a test case from such groups."
                    );
                }
                String newOutboundGroupId = UUID.randomUUID().toString();
                Message outboundMessage = new Message();
                outboundMessage.setOrganizationId(organizationId);
                outboundMessage.setGroupId(groupId);
                outboundMessage.setOutboundGroupId(newOutboundGroupId);
                outboundMessage.setOrderNumber(runResult.getOrderNumber());
                outboundMessage.setObjectType(inboundMessage.getObjectType());
                outboundMessage.setDirection(Direction.OUTBOUND);
                outboundMessage.setStage(runResult.getStage());
                outboundMessage.setProcessingType(runResult.getProcessingType());
                outboundMessage.setMessageType(runResult.getMessageType());
                outboundMessage.setCreationDate(new Date());
                outboundMessage.setCreatedBy(userName);
                outboundMessage.setRemoteProcessingDate(new Date());
                outboundMessage.setHasConfidentialData(runResult.isHasConfidentialData());
                outboundMessage.setTestWithAggregator(inboundMessage.isTestWithAggregator());
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(runResult.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);
                outboundMessage.setPayloadId(copiedPayload.getId());
                outboundMessage.setRemotePayloadId(runResult.getRemotePayloadId());
                outboundMessage.setAdditionalData(runResult.getAdditionalData());
                // For CPI agent objects the IFlow technical name is adjusted: IFLOW objects get
                // their own name, while for CHAIN objects a name equal to the IRT test object name
                // built from the sender IFlow with normal data is replaced by the sender IFlow's
                // name; additional data is re-serialized afterwards.
                if (agentObject.getPlatform() == Platform.CPI) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getCpiIntegrationObjectData();
                    if (agentObject.getObjectType() == IntegrationObjectType.IFLOW) {
                        outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(
                            cpiIntegrationObjectData.getTechnicalName()
                        );
                    } else if (agentObject.getObjectType() == IntegrationObjectType.CHAIN) {
                        String senderIFlowTechnicalName = cpiIntegrationObjectData.getDeserializedAdditionalData()
                            .getSenderIFlow()
                            .getTechnicalName();
                        if (CpiIntegrationConstants.buildIrtTestObjectName(
                            senderIFlowTechnicalName,
                            SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA
                        ).equals(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName())) {
                            outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(
                                senderIFlowTechnicalName
                            );
                        }
                    }
                    outboundMessage.serializeAdditionalData();
                }
                preparedMessagesForBatchInsert.add(outboundMessage);
                testRunResultToCopiedMessage.put(runResult.getId(), outboundMessage);
            }
        }
        return testRunResultToCopiedMessage;
    }

    /**
     * Copies messages with new payload entries and detaches them from any test case. Messages of
     * one original group share one fresh group id, and outbound messages of one original outbound
     * group share one fresh outbound group id. Example: m1 and m2 in g1 and m3 in g2 yield two new
     * group ids.
     */
    private void copyMessages(List<Message> messages,
                              List<Message> preparedMessagesForBatchInsert,
                              String organizationId,
                              String userName, boolean batchMode) throws LicenseException {
        Map<String, List<Message>> groupIdToMessagesMap = new HashMap<>();
        Map<String, List<Message>> outboundGroupIdToMessagesMap = new HashMap<>();
        for (Message message : messages) {
            Message newMessage = Message.copyMessage(message);
            newMessage.setTestCaseId(null);
            newMessage.setCreatedBy(userName);
            newMessage.setCreationDate(new Date());
            BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao
                .getByIdAndOrganizationId(newMessage.getPayloadId(), organizationId, batchMode));
            copiedPayload.setCreatedBy(userName);
            batchBlobStoreEntryMapper.insert(copiedPayload);
            newMessage.setPayloadId(copiedPayload.getId());
            groupIdToMessagesMap
                .computeIfAbsent(message.getGroupId(), k -> new ArrayList<>())
                .add(newMessage);
            if (Direction.OUTBOUND.equals(newMessage.getDirection())) {
                outboundGroupIdToMessagesMap
                    .computeIfAbsent(message.getOutboundGroupId(), k -> new ArrayList<>())
                    .add(newMessage);
            }
        }
        for (Map.Entry<String, List<Message>> groupIdToMessages : groupIdToMessagesMap.entrySet()) {
            String newGroupId = UUID.randomUUID().toString();
            for (Message message : groupIdToMessages.getValue()) {
                message.setGroupId(newGroupId);
                preparedMessagesForBatchInsert.add(message);
            }
        }
        for (Map.Entry<String, List<Message>> outboundGroupIdToMessages : outboundGroupIdToMessagesMap.entrySet()) {
            String newOutboundGroupId = UUID.randomUUID().toString();
            for (Message message : outboundGroupIdToMessages.getValue()) {
                message.setOutboundGroupId(newOutboundGroupId);
            }
        }
    }

    /**
     * Aligns message and partner values inside each group according to the recording
     * configuration. When an expression's direction is INBOUND, outbound messages take the first
     * inbound message's value; otherwise inbound messages take the first outbound message's value,
     * if one exists.
     */
    private void initMessageAndPartnerFieldsForAllMessagesInGroups(
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration
    ) {
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : messageGroups.values()) {
            Message firstInboundMessage = messageGroup.getKey().get(0);
            List<Message> outboundMessages = new ArrayList<>();
            if (MapUtils.isNotEmpty(messageGroup.getValue())) {
                for (List<Message> outboundMessageGroupValues : messageGroup.getValue().values()) {
                    outboundMessages.addAll(outboundMessageGroupValues);
                }
            }
            Message firstOutboundMessage = CollectionUtils.isNotEmpty(outboundMessages) ? outboundMessages.get(0) : null;

            if (usedRecordingConfiguration.messageExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setMessage(
                        firstInboundMessage.getDeserializedAdditionalData().getMessage()
                    );
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setMessage(
                        firstOutboundMessage.getDeserializedAdditionalData().getMessage()
                    );
                }
            }

            if (usedRecordingConfiguration.partnerExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setPartner(
                        firstInboundMessage.getDeserializedAdditionalData().getPartner()
                    );
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setPartner(
                        firstOutboundMessage.getDeserializedAdditionalData().getPartner()
                    );
                }
            }
        }
    }

    /**
     * Recomputes the file type from the decompressed payload, then derives the encoding from that
     * type, the test case's partner, message and organization; it only updates and serializes the
     * entry, leaving persistence to the caller.
     */
    private void calculateFileTypeAndEncoding(TestCase testCase, BlobStoreEntry payloadEntry) {

        byte[] payload = payloadEntry.getDecompressedPayload();

        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));

        payloadEntry.getDeserializedAdditionalData().setEncoding(encodingDeterminationService.determineEncoding(
            payloadEntry.getDeserializedAdditionalData().getFileType(),
            testCase.getPartner(),
            testCase.getMessage(),
            testCase.getOrganizationId(),
            payload
        ));
        payloadEntry.serializeAdditionalData();
    }

    /**
     * Loads the results of one test run, optionally limited to given result ids, grouped by
     * inbound message id, together with the inbound messages they reference. invoke() must run
     * before the getters, which return null until then.
     */
    private class FindResultGroupsAndInboundMessages {

        private String testRunId;
        private List<String> testRunResultIds;
        private String organizationId;

        private Map<String, List<TestRunResult>> resultGroups;
        private List<Message> inboundMessages;

        public FindResultGroupsAndInboundMessages(String testRunId, List<String> testRunResultIds, String organizationId) {
            this.testRunId = testRunId;
            this.testRunResultIds = testRunResultIds;
            this.organizationId = organizationId;
        }

        public Map<String, List<TestRunResult>> getResultGroups() {
            return resultGroups;
        }

        public List<Message> getInboundMessages() {
            return inboundMessages;
        }

        public FindResultGroupsAndInboundMessages invoke() {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
            // An empty or null id list means every result of the run is loaded.
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
            }
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);

            resultGroups = new HashMap<>();
            Set<String> selectedInboundIds = new HashSet<>();
            for (TestRunResult testRunResult : testRunResults) {
                // Results are grouped under their inbound message id, and the same ids are
                // collected to load those inbound messages in one query.
                if (!resultGroups.containsKey(testRunResult.getInboundMessageId())) {
                    resultGroups.put(testRunResult.getInboundMessageId(), new ArrayList<>());
                }
                resultGroups.get(testRunResult.getInboundMessageId()).add(testRunResult);
                selectedInboundIds.add(testRunResult.getInboundMessageId());
            }

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(new ArrayList<>(selectedInboundIds));
            inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, true);
            return this;
        }
    }

}
