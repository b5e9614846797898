/*
 * Spring service for an organization's test suites: it searches and loads suites with derived
 * counts, creates, updates and deletes them, links test cases to them, and runs them. Reads load
 * the suites first and then fill each one from a single bulk query per figure, keyed by suite id.
 * A run starts in one of the two public run methods, which load the suites and pass them to
 * runTestTemplatesInner. That method builds each suite's mapping configuration and prepares every
 * linked test case in one call. It then runs each suite through TestingTemplateRunner and sends
 * the resulting test run ids to a Camel direct endpoint. Every DAO call receives a batchMode flag
 * that each method fixes locally.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.request.CreateOrUpdateTestingTemplateRequest;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.request.RunTestingTemplatesRequest;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.facade.TestingTemplateServiceFacade;
import com.garravan.irt.common.facade.dto.TemplateRunningResult;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring singleton whose fields are all final, so nothing here changes between calls; per-call
 * state is held in local objects such as the TestCaseRunningPreparationResult that
 * runTestTemplatesInner changes once per suite.
 */
@Service
public class TestingTemplateService implements TestingTemplateServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateService.class);

    /**
     * Suites are loaded by id through the bean qualified as the batch mapper, and always together
     * with the organization id, so a suite from another organization reads as not found.
     */
    private final TestingTemplateMapper batchTestingTemplateMapper;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TestCaseMapper testCaseMapper;
    /**
     * There are two beans of the same mapper type: getTestingTemplate reads test case ids through
     * the unqualified one, while getTestCasesByTestingTemplateId, createTestingTemplate,
     * attachTestCases and detachTestCases use this batch one.
     */
    private final TestCaseMapper batchTestCaseMapper;
    private final PropertyMapper batchPropertyMapper;
    private final TicketDao ticketDao;
    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunner testingTemplateRunner;
    private final IntegrationObjectService integrationObjectService;
    private final TestCaseService testCaseService;
    private final ScenarioMappingService scenarioMappingService;
    private final UserService userService;
    private final ProducerTemplate producerTemplate;
    private final TestingTemplateRunService testingTemplateRunService;
    private final RecordingRequestService recordingRequestService;
    private final AgentService agentService;
    private final MappingConfigurationService mappingConfigurationService;
    private final AuditService auditService;
    private final LandscapeSearchService landscapeSearchService;
    private final LicenseService licenseService;

    /**
     * Bound to irt.audit.enable-audit-for-testcase-messages-deletion, which is false when unset;
     * deleteTestingTemplates is its only reader and uses it to decide whether to write an extra
     * audit entry listing the deleted suites' messages.
     */
    private final boolean enableAuditForTestCaseMessagesDeletion;

    public TestingTemplateService(
        @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
        TestingTemplateRunMapper testingTemplateRunMapper,
        TestCaseMapper testCaseMapper,
        @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        TicketDao ticketDao,
        AgentDao agentDao,
        TestCaseDao testCaseDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestingTemplateRunDao testingTemplateRunDao,
        TestingTemplateDao testingTemplateDao,
        TestingTemplateRunner testingTemplateRunner,
        IntegrationObjectService integrationObjectService,
        TestCaseService testCaseService,
        ScenarioMappingService scenarioMappingService,
        UserService userService,
        ProducerTemplate producerTemplate,
        TestingTemplateRunService testingTemplateRunService,
        RecordingRequestService recordingRequestService,
        AgentService agentService,
        MappingConfigurationService mappingConfigurationService,
        AuditService auditService,
        LandscapeSearchService landscapeSearchService,
        LicenseService licenseService,
        @Value("${irt.audit.enable-audit-for-testcase-messages-deletion:false}") boolean enableAuditForTestCaseMessagesDeletion
    ) {
        this.batchTestingTemplateMapper = batchTestingTemplateMapper;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.testCaseMapper = testCaseMapper;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.ticketDao = ticketDao;
        this.agentDao = agentDao;
        this.testCaseDao = testCaseDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.testingTemplateDao = testingTemplateDao;
        this.testingTemplateRunner = testingTemplateRunner;
        this.integrationObjectService = integrationObjectService;
        this.testCaseService = testCaseService;
        this.scenarioMappingService = scenarioMappingService;
        this.userService = userService;
        this.producerTemplate = producerTemplate;
        this.testingTemplateRunService = testingTemplateRunService;
        this.recordingRequestService = recordingRequestService;
        this.agentService = agentService;
        this.mappingConfigurationService = mappingConfigurationService;
        this.auditService = auditService;
        this.landscapeSearchService = landscapeSearchService;
        this.licenseService = licenseService;
        this.enableAuditForTestCaseMessagesDeletion = enableAuditForTestCaseMessagesDeletion;
    }

    /**
     * Loads suites matching the criteria and fills each with its ticket, test case count, run
     * count, last run status, inbound message count, linked test case ids and recording count.
     * Each figure comes from one bulk query over all remaining ids, not one query per suite.
     */
    @Override
    public List<TestingTemplate> searchTestingTemplates(TestingTemplateSearchCriteria searchCriteria) {
        log.debug("#searchTestingTemplates(TestingTemplateSearchCriteria searchCriteria): {}", searchCriteria);
        // The read path passes false to every DAO call below.
        boolean batchMode = false;

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(searchCriteria, batchMode);

        // Returning at this point keeps the enrichment queries from running on an empty id list;
        // callers receive a new mutable list.
        if (CollectionUtils.isEmpty(testingTemplates)) {
            return new ArrayList<>();
        }
        List<String> testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);
        // Tickets have to be attached before the filter below, because getTicket() is how that
        // filter recognises ticket-linked suites.
        enrichTicketInfo(testingTemplates, searchCriteria.getOrganizationId());

        // Ticket-linked suites are dropped, and the id list is rebuilt so that every later count
        // query covers only the suites that remain. For example, with three suites of which one
        // has a ticket, the count queries run for two ids.
        if (searchCriteria.isOnlyNonTicketRelatedTestingTemplates()) {
            List<TestingTemplate> ticketRelatedTestingTemplates = new ArrayList<>();
            for (TestingTemplate testingTemplate : testingTemplates) {
                if (testingTemplate.getTicket() != null) {
                    ticketRelatedTestingTemplates.add(testingTemplate);
                }
            }
            testingTemplates.removeAll(ticketRelatedTestingTemplates);
            testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);
        }

        // The query yields (suite id, count) pairs. A suite whose id is missing from the map gets
        // 0 through the MapUtils default, so every suite ends with a number rather than null.
        Map<String, Integer> testingTemplateIdToCountOfTestCasesMap = Utils.buildMapFromList(
            testCaseDao.selectCountOfTestCasesByTestingTemplateIds(testingTemplateIds, batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setCountOfTestCases(
            MapUtils.getInteger(testingTemplateIdToCountOfTestCasesMap, testingTemplate.getId(), 0)
        ));

        Map<String, Integer> testingTemplateIdToCountOfRunsMap = Utils.buildMapFromList(
            testingTemplateRunDao.selectCountOfRunsForTestingTemplateByTestingTemplateIds(testingTemplateIds, batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setTotalRuns(
            MapUtils.getInteger(testingTemplateIdToCountOfRunsMap, testingTemplate.getId(), 0)
        ));

        // Unlike the counts, a suite with no entry here keeps a null last run status, which marks
        // a suite that has no last result.
        Map<String, ResultStatus> testingTemplateIdToLastResultStatusMap = Utils.buildMapFromList(
            testingTemplateRunDao.selectLastResultsByTestingTemplateIds(testingTemplateIds, batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setLastRunStatus(
            MapUtils.getObject(testingTemplateIdToLastResultStatusMap, testingTemplate.getId(), null)
        ));

        Map<String, Integer> testingTemplateIdToCountOfInboundMessagesMap = Utils.buildMapFromList(
            messageDao.selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds(testingTemplateIds, batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setCountOfInboundMessages(
            MapUtils.getInteger(testingTemplateIdToCountOfInboundMessagesMap, testingTemplate.getId(), 0)
        ));

        // Sets each suite's linked test case ids; enrichTestCaseIds gives each unlinked suite its
        // own empty list.
        enrichTestCaseIds(testingTemplates, testingTemplateIds, batchMode);

        // This query returns Counter projections rather than pairs, so entity id and count are the
        // key and value; missing suites again default to 0.
        Map<String, Integer> testingTemplateIdToCounterMap = Utils.buildMapFromList(
            testingTemplateDao.selectRecordingRequestsCountForTestingTemplates(testingTemplateIds, batchMode),
            Counter::getEntityId,
            Counter::getCount
        );
        testingTemplates.forEach(testingTemplate -> testingTemplate.setCountOfAllRecordings(
            MapUtils.getInteger(testingTemplateIdToCounterMap, testingTemplate.getId(), 0)
        ));

        return testingTemplates;
    }

    /**
     * Filtering and building the response are left entirely to the DAO; unlike
     * searchTestingTemplates, nothing is enriched here.
     */
    @Override
    public GetTestSuitesByFilterResponse getTestSuitesByFilter(TestSuiteFilter testSuiteFilter) {
        log.debug("#getTestSuitesByFilter(TestSuiteFilter testSuiteFilter): {}", testSuiteFilter);
        boolean batchMode = false;

        return testingTemplateDao
            .selectByFilter(testSuiteFilter, true, batchMode);
    }

    /**
     * Loads one suite within the organization and fills in its ticket, total runs, recording
     * count, test case count and CPI flag. It also fills a run count limited to a date range when
     * the criteria carry both dates. A missing suite raises ApplicationException before any other
     * query runs.
     */
    public TestingTemplate getTestingTemplate(
        String testingTemplateId,
        TestingTemplateRunSearchCriteria searchCriteria,
        String organizationId
    ) {
        log.debug(
            "#getTestingTemplate(String testingTemplateId, TestingTemplateRunSearchCriteria searchCriteria, String organizationId): {}, {}, {}",
            testingTemplateId,
            searchCriteria,
            organizationId
        );
        boolean batchMode = false;

        TestingTemplate testingTemplate = batchTestingTemplateMapper.getByIdAndOrganizationId(testingTemplateId, organizationId);
        if (testingTemplate == null) {
            throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", testingTemplateId));
        }

        // Reuses the list-based ticket helper by wrapping the single suite in a one-element list.
        enrichTicketInfo(Collections.singletonList(testingTemplate), organizationId);

        Map<String, Integer> testingTemplateIdToCountOfRunsMap = Utils.buildMapFromList(
            testingTemplateRunDao.selectCountOfRunsForTestingTemplateByTestingTemplateIds(Collections.singletonList(testingTemplateId), batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        testingTemplate.setTotalRuns(
            MapUtils.getInteger(testingTemplateIdToCountOfRunsMap, testingTemplate.getId(), 0)
        );

        // The recording count is the size of the full list of recording requests loaded for this
        // suite, not the result of a count query.
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestingTemplateIds(Collections.singletonList(testingTemplateId));
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        testingTemplate.setCountOfAllRecordings(recordingRequests.size());

        // The dated run count is filled only when both dates are present; if either is null,
        // countOfTestingTemplateRuns is left unset.
        if (searchCriteria.getStartDate() != null && searchCriteria.getEndDate() != null) {
            Date startDate = searchCriteria.getStartDate();
            Date endDate = searchCriteria.getEndDate();

            // Widens the range to whole days in the JVM's default time zone, since DateUtils works
            // through the default Calendar. A start of 14:30 becomes 00:00:00.000 that day, and an
            // end of 09:00 becomes 23:59:59.999 that day, so all runs on both boundary days are
            // counted.
            startDate = DateUtils.setHours(startDate, 0);
            startDate = DateUtils.setMinutes(startDate, 0);
            startDate = DateUtils.setSeconds(startDate, 0);
            startDate = DateUtils.setMilliseconds(startDate, 0);

            endDate = DateUtils.setHours(endDate, 23);
            endDate = DateUtils.setMinutes(endDate, 59);
            endDate = DateUtils.setSeconds(endDate, 59);
            endDate = DateUtils.setMilliseconds(endDate, 999);

            // The normalised dates are written back into the caller's criteria object, so the
            // caller sees the widened range after this returns.
            searchCriteria.setStartDate(startDate);
            searchCriteria.setEndDate(endDate);

            testingTemplate.setCountOfTestingTemplateRuns(
                testingTemplateRunMapper.getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(
                    testingTemplateId,
                    searchCriteria.getStartDate(),
                    searchCriteria.getEndDate()
                )
            );
        }

        // The test case count is the number of linked ids; the same ids then drive the search that
        // leads to the CPI check.
        List<String> testCaseIds = testCaseMapper.selectTestCaseIdsByTestingTemplateIdAndOrganizationId(testingTemplateId, organizationId);
        testingTemplate.setCountOfTestCases(testCaseIds.size());

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

        // Agent ids come from each test case's deserialized additional data, and the set removes
        // duplicates when several test cases share an agent.
        Set<String> agentIds = new HashSet<>();
        for (TestCase testCase : testCases) {
            agentIds.add(testCase.getDeserializedAdditionalData().getAgentId());
        }

        // Only agents on the CPI platform are searched, so any result at all means at least one
        // test case of this suite runs through a CPI agent.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        testingTemplate.setHasCpiTestCases(CollectionUtils.isNotEmpty(agents));

        return testingTemplate;
    }

    /**
     * Returns the suite's recording requests, each filled with its integration object and that
     * object's agent, its inbound and outbound message counts and whether all its payloads are
     * loaded. An empty result is returned unchanged, with no further queries.
     */
    public List<RecordingRequest> getRecordingRequestsByTestingTemplateId(String testingTemplateId, String organizationId) {
        log.debug("#getRecordingRequestsByTestingTemplateId(String testingTemplateId, String organizationId): {}, {}", testingTemplateId, organizationId);
        boolean batchMode = false;

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestingTemplateIds(Arrays.asList(testingTemplateId));
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);

        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            // A recording request's agent object id is an integration object id, and it is used
            // here as the key for the integration object search.
            List<String> integrationObjectIds = Utils.getValuesList(recordingRequests, RecordingRequest::getAgentObjectId);

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

            // Agents are limited to the platforms that
            // Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects() returns, so
            // an integration object on any other platform gets no agent attached.
            Set<String> agentIds = Utils.getValuesSet(integrationObjects, IntegrationObject::getAgentId);
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
            List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, batchMode);
            IntegrationObject.fillAgent(integrationObjects, agents);

            // Agents are attached to the integration objects before those objects are attached to
            // the recording requests, so each request receives an object that already carries its
            // agent.
            RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

            List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
            // Three count queries over the same recording request ids fill the inbound count, the
            // outbound count and the all-payloads-loaded flag.
            RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
            RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
            RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode));
        }

        return recordingRequests;
    }

    /**
     * Loads a suite's test cases in batch mode, each with its integration object and its inbound
     * and outbound message counts. It returns an empty list when the suite has no links.
     * getAgentIntegrationObjectsRelatedToTestingTemplate also uses it, so mapping configuration
     * building always reads test cases in batch mode.
     */
    public List<TestCase> getTestCasesByTestingTemplateId(String testingTemplateId, String organizationId) {
        log.debug("#getTestCasesByTestingTemplateId(String testingTemplateId, String organizationId): {}, {}", testingTemplateId, organizationId);
        boolean batchMode = true;

        List<String> testCaseIds = batchTestCaseMapper.selectTestCaseIdsByTestingTemplateIdAndOrganizationId(testingTemplateId, organizationId);
        if (CollectionUtils.isNotEmpty(testCaseIds)) {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(testCaseIds);
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

            // Each test case's agent object id is the key under which its integration object is
            // loaded and then attached by fillAgentObjects.
            List<String> integrationObjectIds = Utils.getValuesList(testCases, TestCase::getAgentObjectId);

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

            TestCase.fillAgentObjects(testCases, integrationObjects);

            TestCase.fillInboundCount(testCases, messageDao.selectInboundCountByTestCaseIds(testCaseIds, batchMode));
            TestCase.fillOutboundCount(testCases, messageDao.selectOutboundCountByTestCaseIds(testCaseIds, batchMode));

            return testCases;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Runs every scheduled suite of the organization as the user "SYSTEM". Suites whose test cases
     * fail object licence validation are logged and left out, and the rest go to
     * runTestTemplatesInner. Because the user is "SYSTEM", preparation failures come back in the
     * result instead of being thrown, and that result is discarded here.
     */
    @Override
    public void runTestingTemplatesBySystemUser(String organizationId) {
        log.debug("#runTestingTemplates(): {}", organizationId);
        boolean batchMode = true;
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setScheduled(true);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);
        log.debug("{} scheduled test suites were found.", testingTemplates.size());
        // Nothing is scheduled, so the link and licence queries are skipped.
        if (testingTemplates.isEmpty()) {
            return;
        }
        // Every scheduled suite starts in this map; licence failures are removed from it, and
        // whatever is left is what runs.
        Map<String, TestingTemplate> testingTemplatesMap = Utils.buildIdToObjectMap(testingTemplates, TestingTemplate::getId);

        List<String> testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);
        Map<String, List<String>> testingTemplateIdToTestCaseIds = Utils.buildMultiValueMapFromList(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId,
            TestingTemplateToTestCaseLink::getTestCaseId
        );

        // Only suites with at least one link are checked here. A suite with no links stays in the
        // map and reaches runTestTemplatesInner, which records it as not run.
        for (Map.Entry<String, List<String>> entry : testingTemplateIdToTestCaseIds.entrySet()) {
            String testingTemplateId = entry.getKey();
            List<String> testCaseIds = entry.getValue();

            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(testCaseIds);
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

            // Only ObjectLicenseException is caught, and it drops just this one suite; any other
            // exception from the validation leaves the whole method and nothing runs.
            try {
                licenseService.validateTestingObjectLicense(testCases, organizationId, batchMode);
            } catch (ObjectLicenseException ex) {
                log.error(String.format("ObjectLicenseException occurred for Test Suite with id %s", testingTemplateId), ex);
                testingTemplatesMap.remove(testingTemplateId);
            }
        }

        // A fixed request for scheduled runs: change lists are activated, no channels are updated
        // with passwords, and no run-on criteria are set here. So only suites flagged to use
        // default test systems get a mapping configuration.
        RunTestingTemplatesRequest runTestingTemplatesRequest = new RunTestingTemplatesRequest();
        runTestingTemplatesRequest.setActivateChangeList(true);
        runTestingTemplatesRequest.setUpdateChannelsWithPassword(false);
        runTestingTemplatesRequest.setIntegrationObjectIdsWithPassword(null);
        // Automatic polling stays enabled (false is passed for disableAutomaticPolling), and
        // "SYSTEM" is the user id that switches runTestTemplatesInner into its non-throwing mode.
        runTestTemplatesInner(new ArrayList<>(testingTemplatesMap.values()), "SYSTEM", organizationId, runTestingTemplatesRequest, false);
    }

    /**
     * Converts the public API request into the internal request and delegates to the overload
     * below with the same organization and polling flag.
     */
    public TemplateRunningResult runTestingTemplates(RunTestingTemplatesRequestV1 runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling) {
        return runTestingTemplates(runTestingTemplatesRequest.toRunTestingTemplatesRequest(), organizationId, disableAutomaticPolling);
    }

    /**
     * Runs the requested suites as the current user and throws ApplicationException carrying the
     * whole result if any error message remains. The exception can come after some suites have
     * already created runs and sent their messages. Ids that match no suite in the organization
     * are dropped without notice by the search.
     */
    @Override
    public TemplateRunningResult runTestingTemplates(RunTestingTemplatesRequest runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling) {
        log.debug("#runTestingTemplates(RunTestingTemplatesRequest runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling): {}, {}, {}", runTestingTemplatesRequest, organizationId, disableAutomaticPolling);
        boolean batchMode = true;
        // The licence end date is checked before the request is null-checked, so an expired
        // licence is reported even when the request is invalid.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        Assert.notNull(runTestingTemplatesRequest, "Request must be not null!");
        // A null or empty id list fails here with Spring's IllegalArgumentException, before any
        // suite is loaded.
        Assert.notEmpty(runTestingTemplatesRequest.getTestingTemplateIds(), "Test suite ids must be not empty!");

        String currentUserName = userService.retrieveCurrentUserName(batchMode);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(
            organizationId
        );
        testingTemplateSearchCriteria.setTestingTemplateIds(runTestingTemplatesRequest.getTestingTemplateIds());

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(
            testingTemplateSearchCriteria,
            batchMode
        );

        TemplateRunningResult templateRunningResult = runTestTemplatesInner(
            testingTemplates,
            currentUserName,
            organizationId,
            runTestingTemplatesRequest,
            disableAutomaticPolling
        );

        // The non-fatal path inside runTestTemplatesInner clears preparation errors. So what
        // remains here is a fatal preparation error, suites skipped because test cases were not
        // prepared, or failures while running a single suite.
        if (CollectionUtils.isNotEmpty(templateRunningResult.getErrorMessages())) {
            throw new ApplicationException(String.format("Error occurred while test suite running:\n%s\n", StringUtils.join(templateRunningResult.getErrorMessages(), ",\n")), templateRunningResult);
        }

        return templateRunningResult;
    }

    /**
     * Overwrites title, scheduled, default test systems and email notification on an existing
     * suite of the organization, and records a CHANGED audit entry. Both writes happen in one
     * transaction.
     */
    @Override
    @Transactional
    public void updateTestingTemplate(CreateOrUpdateTestingTemplateRequest request, String organizationId) {
        log.debug("#updateTestingTemplate(CreateOrUpdateTestingTemplateRequest request, String organizationId): {}, {}", request, organizationId);
        Assert.isTrue(StringUtils.isNotBlank(request.getTestingTemplateId()), "Test suite id must be not blank!");

        TestingTemplate testingTemplate = batchTestingTemplateMapper.getByIdAndOrganizationId(request.getTestingTemplateId(), organizationId);

        // A plain RuntimeException is thrown here rather than ApplicationException; being
        // unchecked, it rolls back the surrounding transaction under Spring's default rules.
        if (testingTemplate == null) {
            throw new RuntimeException("Test suite with id " + request.getTestingTemplateId() + " not found!");
        }

        testingTemplate.setTitle(request.getTitle());
        testingTemplate.setScheduled(request.isScheduled());
        testingTemplate.setUseDefaultTestSystems(request.isUseDefaultTestSystems());
        testingTemplate.setEmailNotification(request.isEmailNotification());
        batchTestingTemplateMapper.update(testingTemplate);

        // The audit entry is saved in the same transaction as the update, so if the update rolls
        // back, the entry does too.
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(true),
            EventName.CHANGED,
            "Test suite was changed",
            organizationId
        );
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
    }

    /**
     * Creates a suite with a non-blank title, refusing the title if a suite found by it already
     * exists in the organization. It writes a CREATED audit entry and links the requested test
     * cases that exist in this organization, all in one transaction.
     */
    @Transactional
    public TestingTemplate createTestingTemplate(
        CreateOrUpdateTestingTemplateRequest request,
        String organizationId,
        String creatorEmail
    ) {
        log.debug("#createTestingTemplate: request={}, organizationId={}, creatorEmail: {}", request, organizationId, creatorEmail);
        boolean batchMode = true;
        Assert.isTrue(StringUtils.isNotBlank(request.getTitle()), "Title must be not blank!");

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(
            organizationId
        );
        testingTemplateSearchCriteria.setTitle(request.getTitle());

        List<TestingTemplate> existedTemplateTitles = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);

        // Any match from the title search stops the creation with IllegalArgumentException, before
        // anything is written.
        if (CollectionUtils.isNotEmpty(existedTemplateTitles)) {
            throw new IllegalArgumentException(String.format("Couldn't create test suite. Test suite with title '%s' already exists.", request.getTitle()));
        }

        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(request.getTitle().trim());
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(creatorEmail);
        testingTemplate.setUseDefaultTestSystems(request.isUseDefaultTestSystems());

        // The organization property "isScheduleTemplates" decides the starting scheduled flag.
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or a null
        // value gives false. Without the property, the flag keeps the TestingTemplate default.
        Property scheduledTemplateProperty = batchPropertyMapper.getByOrganizationIdAndName(organizationId, "isScheduleTemplates");
        if (scheduledTemplateProperty != null) {
            testingTemplate.setScheduled(Boolean.parseBoolean(scheduledTemplateProperty.getValue()));
        }

        // Inserted before the audit link and the test case links, which both read getId(); nothing
        // else in this method sets the id.
        batchTestingTemplateMapper.insert(testingTemplate);

        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            creatorEmail,
            EventName.CREATED,
            "Test suite was created",
            organizationId
        );
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));

        // A null id list creates no links. Otherwise the ids pass through an organization-scoped
        // search, so ids that match no test case there are skipped rather than linked.
        if (request.getTestCaseIds() != null) {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(request.getTestCaseIds());
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

            List<String> testCaseIds = Utils.getValuesList(testCases, TestCase::getId);
            // Links are inserted one row per call.
            for (String testCaseId : testCaseIds) {
                batchTestCaseMapper.addLinkToTestingTemplate(testCaseId, testingTemplate.getId());
            }
        }

        return testingTemplate;
    }

    /**
     * Deletes every run of the given suites through TestingTemplateRunService, but keeps the
     * suites themselves and their links. deleteTestingTemplates calls it directly, which bypasses
     * the Spring proxy, so there it runs inside the caller's transaction.
     */
    @Transactional
    public void cleanTestingTemplates(List<String> testingTemplateIds, String organizationId) {
        log.debug("#cleanTestingTemplates(List<String> testingTemplateIds, String organizationId): {}, {}", testingTemplateIds, organizationId);
        Assert.notEmpty(testingTemplateIds, "Test Suite Ids must be not empty!");

        List<String> testingTemplateRunIds = testingTemplateRunDao.selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(
            testingTemplateIds,
            organizationId,
            false
        );

        testingTemplateRunService.delete(testingTemplateRunIds, organizationId, false);
    }

    /**
     * Links test cases to a suite after checking that the suite exists in the organization. Only
     * ids that the organization-scoped search returns are linked, one insert each. A null list
     * fails the assertion, with nothing written.
     */
    @Transactional
    public void attachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId) {
        log.debug("#attachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId): {}, {}, {}", testingTemplateId, testCaseIds, organizationId);
        Assert.notNull(testCaseIds, "Test Case Ids must not be null!");
        if (batchTestingTemplateMapper.getByIdAndOrganizationId(testingTemplateId, organizationId) == null) {
            throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", testingTemplateId));
        }

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, true);

        testCaseIds = Utils.getValuesList(testCases, TestCase::getId);
        for (String testCaseId : testCaseIds) {
            batchTestCaseMapper.addLinkToTestingTemplate(testCaseId, testingTemplateId);
        }
    }

    /**
     * Removes links for the test cases found in the organization. Unlike attachTestCases, there is
     * no check that the suite exists, so an unknown suite id just means each delete call is still
     * made for that id.
     */
    @Transactional
    public void detachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId) {
        log.debug("#detachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId): {}, {}, {}", testingTemplateId, testCaseIds, organizationId);
        Assert.notNull(testCaseIds, "Test Case Ids must not be null!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, true);

        testCaseIds = Utils.getValuesList(testCases, TestCase::getId);
        for (String testCaseId : testCaseIds) {
            batchTestCaseMapper.deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
        }
    }

    /**
     * Deletes suites in a fixed order inside one transaction: runs first, then test case links,
     * then recordings are stopped, then the suites. A DELETED audit entry lists every suite. When
     * the flag is on, a second entry lists the messages of the suites' recordings.
     */
    @Transactional
    public void deleteTestingTemplates(List<String> testingTemplateIds, String organizationId) {
        log.debug("#deleteTestingTemplates(List<String> testingTemplateIds, String organizationId): {}, {}", testingTemplateIds, organizationId);
        boolean batchMode = false;
        Assert.notEmpty(testingTemplateIds, "Test Suite Ids must be not empty!");

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);

        // The requested ids are replaced by those that actually exist in the organization, so
        // unknown ids are dropped before any deletion.
        testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);

        cleanTestingTemplates(testingTemplateIds, organizationId);
        testCaseDao.deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestingTemplateIds(testingTemplateIds);

        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        // Messages are read at this point, before recordings are stopped and suites deleted, so
        // the optional message audit below can still refer to them.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        recordingRequestService.stopRecording(recordingRequestIds, organizationId);

        String currentUserName = userService.retrieveCurrentUserName(batchMode);
        Map<String, TestingTemplate> testingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, TestingTemplate::getId);
        // One audit entry covers every deleted suite, with a plural message when more than one
        // suite is deleted.
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName,
            EventName.DELETED,
            testingTemplates.size() > 1 ? "Test suites were deleted" : "Test suite was deleted",
            organizationId
        );
        for (String testingTemplateId : testingTemplateIds) {
            TestingTemplate testingTemplate = testingTemplateMap.get(testingTemplateId);
            if (testingTemplate == null) {
                throw new ApplicationException(String.format("Test suite with id %s not found", testingTemplateId));
            }
            AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        }

        // The suites are deleted only after their runs and test case links are gone and their
        // recordings are stopped.
        testingTemplateDao.deleteByIds(testingTemplateIds, batchMode);
        auditService.saveInTheSameTransaction(testingTemplateAuditEntry);

        // The message audit is written only when the flag is on and at least one message was
        // found.
        if (this.enableAuditForTestCaseMessagesDeletion && !CollectionUtils.isEmpty(messages)) {
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                currentUserName,
                EventName.DELETED,
                messages.size() > 1 ? "Messages were deleted" : "Message was deleted",
                organizationId
            );
            for (Message message : messages) {
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
            }
            auditService.saveInTheSameTransaction(messageAuditEntry);
        }
    }

    /**
     * Builds a mapping configuration for one suite from three sources of run-on criteria: each
     * licensed system, each virtual landscape item on those systems, and each binary landscape
     * whose target item is linked to an agent on those systems.
     */
    public MappingConfiguration buildMappingConfigurationByTestingTemplateId(String testingTemplateId, String organizationId) {
        log.debug("#buildMappingConfigurationByTestingTemplateId(String testingTemplateId, String organizationId): {}, {}", testingTemplateId, organizationId);
        boolean batchMode = false;
        TestingTemplate testingTemplate = batchTestingTemplateMapper.getByIdAndOrganizationId(testingTemplateId, organizationId);
        if (testingTemplate == null) {
            throw new ApplicationException(String.format("Cannot find test suite by id %s", testingTemplateId));
        }

        // The two boolean arguments here are true and true, while the default-test-systems path in
        // runTestTemplatesInner passes false and true for the same method.
        List<String> licensedSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, true, true);
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds
            .stream()
            .map(licensedSystemId -> RunOnCriteria
                .builder()
                .testSystemId(licensedSystemId)
                .build()
            )
            .collect(Collectors.toList());

        // Each virtual landscape item gives criteria naming its agent system, its landscape and
        // itself as the target item.
        runOnCriteriaList.addAll(
            landscapeSearchService.getVirtualLandscapeItems(organizationId, licensedSystemIds)
                .stream()
                .map(landscapeItem -> RunOnCriteria
                    .builder()
                    .testSystemId(landscapeItem.getAgentSystemId())
                    .landscapeId(landscapeItem.getLandscapeId())
                    .targetLandscapeItemId(landscapeItem.getId())
                    .build()
                )
                .collect(Collectors.toList())
        );

        // For a binary landscape, the test system is taken from its second item (index 1), so each
        // landscape returned must hold at least two items; only the landscape id goes with it.
        runOnCriteriaList.addAll(
            landscapeSearchService.getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(organizationId, licensedSystemIds, batchMode)
                .stream()
                .map(landscape -> RunOnCriteria
                    .builder()
                    .testSystemId(landscape.getLandscapeItems().get(1).getAgentSystemId())
                    .landscapeId(landscape.getId())
                    .build()
                )
                .collect(Collectors.toList())
        );

        // True is passed here as batchMode, not the local false, so building the configuration
        // itself runs in batch mode.
        return buildMappingConfiguration(testingTemplate.getId(), organizationId, runOnCriteriaList, true);
    }

    /**
     * Shared run logic. It gives each suite a mapping configuration, prepares all linked test
     * cases in one call, and then runs each suite separately through TestingTemplateRunner. Test
     * run ids go to a Camel direct route. Failures are gathered in the result, except that a
     * preparation failure is thrown for any user other than "SYSTEM".
     */
    private TemplateRunningResult runTestTemplatesInner(
        List<TestingTemplate> testingTemplates,
        String userId,
        String organizationId,
        RunTestingTemplatesRequest runTestingTemplatesRequest,
        boolean disableAutomaticPolling
    ) {
        boolean batchMode = true;
        TemplateRunningResult templateRunningResult = new TemplateRunningResult();

        TestCaseRunningPreparationResult testCaseRunningPreparationResult = null;

        List<String> testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);
        // Links are loaded once and used for the mapping pairs, for preparation, and for the
        // per-suite checks below.
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);

        // "SYSTEM" is the user id that runTestingTemplatesBySystemUser passes. It also goes to
        // prepareTestCasesForRunning and makes the preparation catch below return rather than
        // throw.
        boolean doNotThrowException = "SYSTEM".equals(userId);

        try {
            Map<String, List<String>> testingTemplateIdToTestCaseIds = Utils.buildMultiValueMapFromList(
                testingTemplateToTestCaseLinks,
                TestingTemplateToTestCaseLink::getTestingTemplateId,
                TestingTemplateToTestCaseLink::getTestCaseId);

            // Keyed by (suite id, test case id), so the same test case can carry a different
            // configuration in each suite it belongs to.
            Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
            for (TestingTemplate testingTemplate : testingTemplates) {
                List<RunOnCriteria> runOnCriteriaList = null;

                // Explicit criteria for this suite in the request take priority. Without them, a
                // suite flagged to use default test systems gets one criterion per licensed system
                // id. Otherwise the list stays null and the suite gets no mapping configuration.
                if (MapUtils.isNotEmpty(runTestingTemplatesRequest.getTestingTemplateIdToRunOnCriteriaList())
                    && runTestingTemplatesRequest.getTestingTemplateIdToRunOnCriteriaList().get(testingTemplate.getId()) != null
                ) {
                    runOnCriteriaList = runTestingTemplatesRequest.getTestingTemplateIdToRunOnCriteriaList().get(testingTemplate.getId());
                } else if (testingTemplate.isUseDefaultTestSystems()) {
                    // Each licensed system id becomes criteria holding only a test system id, so
                    // two licensed systems give two criteria with no landscape.
                    List<String> testSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, false, true);
                    runOnCriteriaList = testSystemIds.stream()
                        .map(testSystemId -> RunOnCriteria.builder().testSystemId(testSystemId).build())
                        .collect(Collectors.toList());
                }

                if (CollectionUtils.isNotEmpty(runOnCriteriaList)) {
                    MappingConfiguration testingTemplateMappingConfiguration = buildMappingConfiguration(testingTemplate.getId(), organizationId, runOnCriteriaList, batchMode);
                    testingTemplate.setTestingTemplateMappingConfiguration(testingTemplateMappingConfiguration);
                }
            }

            Map<String, TestingTemplate> testingTemplateIdToTestingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, TestingTemplate::getId);

            // Only pairs whose suite has a configuration are added, so test cases of suites
            // without one have no entry in the map sent to preparation.
            for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : testingTemplateToTestCaseLinks) {
                TestingTemplate testingTemplate = testingTemplateIdToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId());
                if (testingTemplate != null && testingTemplate.getTestingTemplateMappingConfiguration() != null) {
                    testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                        new PairOfStrings(
                            testingTemplateToTestCaseLink.getTestingTemplateId(),
                            testingTemplateToTestCaseLink.getTestCaseId()
                        ),
                        testingTemplate.getTestingTemplateMappingConfiguration()
                    );
                }
            }

            // One preparation call covers the test cases of every suite; its result holds the
            // prepared test cases, per-suite test object ids, warnings, errors and a fatal flag.
            testCaseRunningPreparationResult = testCaseService.prepareTestCasesForRunning(
                testingTemplateIdToTestCaseIds,
                runTestingTemplatesRequest.isActivateChangeList(),
                runTestingTemplatesRequest.isUpdateChannelsWithPassword(),
                runTestingTemplatesRequest.getIntegrationObjectIdsWithPassword(),
                doNotThrowException,
                organizationId,
                runTestingTemplatesRequest.getTestRunType(),
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
            );
        } catch (Exception ex) {
            // Any failure while building configurations or preparing marks the whole call fatal
            // and lists every suite as not run. "SYSTEM" gets the result back.
            // ModuleWithPwdChangeException and LicenseException are rethrown unchanged, and
            // everything else is wrapped in ApplicationException.
            String errorMsg = String.format(
                "Error occurred during test case preparation:\n%s",
                ex instanceof ApplicationException ? ex.getMessage() : ExceptionUtils.getMessage(ex)
            );

            templateRunningResult.setFatalErrorExists(true);
            templateRunningResult.getErrorMessages().add(errorMsg);
            templateRunningResult.setNotRunningTemplateIds(testingTemplateIds);
            log.error(errorMsg, ex);
            if (doNotThrowException) {
                return templateRunningResult;
            } else if (ex instanceof ModuleWithPwdChangeException || ex instanceof LicenseException) {
                throw ex;
            } else {
                throw new ApplicationException(errorMsg, ex);
            }
        }

        // Preparation warnings are always kept; errors are kept only if the fatal flag is set,
        // because of the branch below.
        templateRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningPreparationResult.getWarningMessages());
        templateRunningResult.getErrorMessages().addAll(testCaseRunningPreparationResult.getErrorMessages());
        templateRunningResult.setFatalErrorExists(testCaseRunningPreparationResult.isFatalErrorExists());
        if (templateRunningResult.isFatalErrorExists()) {
            return templateRunningResult;
        } else {
            // test case preparation errors don't block further running of test cases so we can clear the errors list
            templateRunningResult.getErrorMessages().clear();
        }

        // A test case counts as prepared exactly when its id is a key of the preparation's
        // id-to-test-case map.
        List<String> preparedTestCaseIds = new ArrayList<>(testCaseRunningPreparationResult.getIdToTestCaseMap().keySet());
        Map<String, List<String>> testingTemplateIdToTestCaseIdsMap = Utils.buildMultiValueMapFromList(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId,
            TestingTemplateToTestCaseLink::getTestCaseId
        );

        // The scenario mapping is loaded once and shared by every suite run below.
        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, batchMode);

        // Captured before the loop because the shared preparation result's map is replaced for
        // each suite below. Without this reference, a later suite would intersect against the
        // previous suite's filtered map.
        Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates = testCaseRunningPreparationResult.getTestCaseIdToTestIntegrationObjectIdsMap();

        for (TestingTemplate testingTemplate : testingTemplates) {
            try {
                log.debug("Processing test suite {}", testingTemplate.getTitle());
                // A suite with no linked test cases is recorded as not run, without an error
                // message.
                if (!testingTemplateIdToTestCaseIdsMap.containsKey(testingTemplate.getId())) {
                    log.debug("Test suite {} doesn't have linked test cases. Skipping it.", testingTemplate.getTitle());
                    templateRunningResult.getNotRunningTemplateIds().add(testingTemplate.getId());
                    continue;
                }

                // All or nothing per suite: if any linked test case was not prepared, the whole
                // suite is skipped. For example, links A, B and C with only A and C prepared give
                // [B] in the message and in the not-prepared map.
                if (!CollectionUtils.containsAll(preparedTestCaseIds, testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()))) {
                    List<String> testCasesWhichWereNotPrepared = ListUtils.subtract(testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()), preparedTestCaseIds);
                    String errorMsg = String.format(
                        "Test suite %s will not be run because some error occurred while its test cases preparation. These test cases were not prepared: %s.",
                        testingTemplate.getTitle(),
                        StringUtils.join(testCasesWhichWereNotPrepared, ", ")
                    );

                    log.warn(errorMsg);
                    templateRunningResult.getErrorMessages().add(errorMsg);

                    templateRunningResult.getTestingTemplateIdToNotPreparedTestCaseIdsMap().put(testingTemplate.getId(), testCasesWhichWereNotPrepared);

                    continue;
                }

                // The same preparation result object is reused for every suite, so its test case
                // ids and linked suite must be set to this suite's values before the runner is
                // called.
                testCaseRunningPreparationResult.setTestCaseIdsWhichShouldBeRun(testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()));
                testCaseRunningPreparationResult.setLinkedTestingTemplate(testingTemplate);

                Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered = new HashMap<>();
                // For each of this suite's test cases, keeps only the test object ids that also
                // appear in the overall map. For example, overall [o1, o2] and this suite's [o2,
                // o3] give [o2]; a missing or empty overall entry gives an empty list.
                Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateNotFiltered = testCaseRunningPreparationResult.getTestingTemplateIdToTestCaseIdToTestObjectIdsMap().get(testingTemplate.getId());
                for (Map.Entry<String, List<String>> notFilteredMapEntry : testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateNotFiltered.entrySet()) {
                    List<String> filteredTestObjectIds = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates.get(notFilteredMapEntry.getKey()))) {
                        filteredTestObjectIds.addAll(
                            ListUtils.intersection(testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates.get(notFilteredMapEntry.getKey()), notFilteredMapEntry.getValue())
                        );
                    }
                    testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered.put(notFilteredMapEntry.getKey(), filteredTestObjectIds);
                }
                testCaseRunningPreparationResult.setTestCaseIdToTestIntegrationObjectIdsMap(testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered);

                // The runner returns the new suite run id as the key and its test run ids as the
                // value.
                Pair<String, List<String>> testingTemplateRunIdAndTestRunIds = testingTemplateRunner.runTestingTemplate(
                    testCaseRunningPreparationResult,
                    userId,
                    scenarioMapping,
                    organizationId
                );
                // The run id and suite id are recorded before the Camel send, so a send failure
                // leaves the suite in the successful list and adds an error message as well.
                templateRunningResult.getCreatedTestingTemplateRunIds().add(testingTemplateRunIdAndTestRunIds.getKey());
                templateRunningResult.getSuccessfullyRunningTemplateIds().add(testingTemplate.getId());

                // Messages are sent only when the run produced test run ids. The headers carry the
                // organization, batch mode true and the caller's polling flag.
                if (CollectionUtils.isNotEmpty(testingTemplateRunIdAndTestRunIds.getValue())) {
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("organizationId", organizationId);
                    headers.put("batchMode", true);
                    headers.put("disableAutomaticPolling", disableAutomaticPolling);

                    // A direct endpoint runs the route in the calling thread, so route exceptions
                    // land in the catch below for this suite.
                    producerTemplate.sendBodyAndHeaders(
                        "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                        testingTemplateRunIdAndTestRunIds.getValue(),
                        headers
                    );
                }
            } catch (Exception ex) {
                // A failure in one suite is recorded by its title and the loop goes on with the
                // next suite.
                String errorMsg = String.format("Error occurred while running test cases for test suite %s: %s", testingTemplate.getTitle(), ExceptionUtils.getMessage(ex));
                log.error(errorMsg, ex);
                templateRunningResult.getErrorMessages().add(errorMsg);
            }
        }

        return templateRunningResult;
    }

    /**
     * Collects the integration objects of the suite's test cases and hands them, with the run-on
     * criteria, to MappingConfigurationService.
     */
    private MappingConfiguration buildMappingConfiguration(String testingTemplateId, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode) {
        log.debug(
            "#buildMappingConfiguration(String testingTemplateId, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode): {}, {}, {}, {}",
            testingTemplateId, organizationId, runOnCriteriaList, batchMode
        );

        List<IntegrationObject> agentIntegrationObjectsRelatedToTestingTemplate = getAgentIntegrationObjectsRelatedToTestingTemplate(
            testingTemplateId,
            organizationId,
            batchMode
        );

        return mappingConfigurationService.buildMappingConfiguration(
            agentIntegrationObjectsRelatedToTestingTemplate,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Test cases are read through getTestCasesByTestingTemplateId, which always uses batch mode;
     * the batchMode argument applies only to the final search. The objects are then searched again
     * with object data but without recording configuration.
     */
    private List<IntegrationObject> getAgentIntegrationObjectsRelatedToTestingTemplate(String id, String organizationId, boolean batchMode) {
        List<TestCase> testCases = getTestCasesByTestingTemplateId(id, organizationId);
        // An empty suite yields an empty id list, which goes into the search as it is.
        List<String> agentIntegrationObjectIds = Utils.getValuesList(testCases, TestCase::getAgentObjectId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(agentIntegrationObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Attaches to each suite the ticket whose testing template id matches, using one ticket query
     * without batch mode. Suites with no ticket are left untouched, not set to null.
     */
    private void enrichTicketInfo(List<TestingTemplate> testingTemplates, String organizationId) {
        List<String> testingTemplateIds = Utils.getValuesList(testingTemplates, TestingTemplate::getId);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        // Tickets are keyed by the suite id they refer to, not by their own id, so the lookup
        // below is by suite id.
        Map<String, Ticket> testingTemplateIdToTicketMap = Utils.buildIdToObjectMap(tickets, Ticket::getTestingTemplateId);

        for (TestingTemplate testingTemplate : testingTemplates) {
            Ticket ticket = testingTemplateIdToTicketMap.get(testingTemplate.getId());
            if (ticket != null) {
                testingTemplate.setTicket(ticket);
            }
        }
    }

    /**
     * Sets each suite's linked test case ids from one link query. MapUtils.getObject receives a
     * new ArrayList for every suite, so each unlinked suite gets its own empty list rather than a
     * shared one.
     */
    private void enrichTestCaseIds(List<TestingTemplate> testingTemplates, List<String> testingTemplateIds, boolean batchMode) {
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);

        Map<String, List<String>> testingTemplateIdToArrayOfTestCaseIdsMap = Utils.buildMultiValueMapFromList(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId,
            TestingTemplateToTestCaseLink::getTestCaseId
        );

        testingTemplates.forEach(testingTemplate -> testingTemplate.setTestCaseIds(
            MapUtils.getObject(testingTemplateIdToArrayOfTestCaseIdsMap, testingTemplate.getId(), new ArrayList<>())
        ));
    }

}
