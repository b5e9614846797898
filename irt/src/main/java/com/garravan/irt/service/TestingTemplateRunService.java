/*
 * Manages test suite runs, held as TestingTemplateRun, for one organization. It loads runs
 * together with their test runs and suites, and it deletes runs along with their dependent
 * records. It also exports a finished run to PIT as a test case with one dataset per test run, and
 * builds consolidated diff and processed-messages CSV reports across several runs. The pre-report
 * check and both report builders reuse getTestingTemplateRuns to resolve runs with their suites.
 * Each builder then reads either a zipped bundled CSV report from the blob store or per-test-run
 * results through TestCaseReportGenerationService. Deletion runs in one transaction: test runs go
 * first, then suite runs with an audit entry, then stored report blobs and mapping configuration
 * entries.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TestingTemplateRunServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.integration.pit.PitClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service bean whose collaborators all arrive through the constructor into final fields, so
 * it keeps no mutable state of its own between calls; it does modify the entities and criteria
 * objects passed through it.
 */
@Service
public class TestingTemplateRunService implements TestingTemplateRunServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateRunService.class);

    /**
     * Age limit used by createTestCaseInPit: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, and a
     * run is rejected only when strictly more than this has passed.
     */
    private static final long MILLISECONDS_IN_A_DAY = 86400000L;

    /**
     * The DAO wrappers below take a batch-mode flag on each call, while the mappers are called
     * without one.
     */
    private final TestRunService testRunService;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TestingTemplateMapper testingTemplateMapper;
    private final AgentMapper agentMapper;
    private final IntegrationObjectMapper integrationObjectMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestRunDao testRunDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final UserService userService;
    private final AuditService auditService;
    private final LicenseService licenseService;
    private final TestCaseReportGenerationService testCaseReportGenerationService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final PitClient pitClient;
    private final ProducerTemplate producerTemplate;

    public TestingTemplateRunService(
        TestRunService testRunService,
        TestingTemplateRunMapper testingTemplateRunMapper,
        TestingTemplateMapper testingTemplateMapper,
        AgentMapper agentMapper,
        IntegrationObjectMapper integrationObjectMapper,
        BlobStoreEntryDao blobStoreEntryDao,
        TestRunResultDao testRunResultDao,
        TestingTemplateDao testingTemplateDao,
        TestRunDao testRunDao,
        TestingTemplateRunDao testingTemplateRunDao,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        UserService userService,
        AuditService auditService,
        LicenseService licenseService,
        TestCaseReportGenerationService testCaseReportGenerationService,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PitClient pitClient,
        ProducerTemplate producerTemplate
    ) {
        this.testRunService = testRunService;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.testingTemplateMapper = testingTemplateMapper;
        this.agentMapper = agentMapper;
        this.integrationObjectMapper = integrationObjectMapper;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testRunResultDao = testRunResultDao;
        this.testingTemplateDao = testingTemplateDao;
        this.testRunDao = testRunDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.userService = userService;
        this.auditService = auditService;
        this.licenseService = licenseService;
        this.testCaseReportGenerationService = testCaseReportGenerationService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.pitClient = pitClient;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Delegates to getTestingTemplateRunByIdAndOrganizationId, so it throws when the run is
     * absent, then attaches the suite fetched by its id alone; test runs are not loaded.
     */
    @Override
    public TestingTemplateRun getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        log.debug("#getTestingTemplateRunWithTestingTemplateById(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = getTestingTemplateRunByIdAndOrganizationId(
            testingTemplateRunId,
            organizationId
        );
        TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());
        testingTemplateRun.setTestingTemplate(testingTemplate);
        return testingTemplateRun;
    }

    @Override
    public TestingTemplateRun getTestingTemplateRunByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        log.debug("#getTestingTemplateRunByIdAndOrganizationId(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(
            testingTemplateRunId,
            organizationId
        );
        // Not-found guard: callers get an ApplicationException instead of null and can use the
        // result directly.
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Test Suite Run with id %s not found", testingTemplateRunId));
        }
        return testingTemplateRun;
    }

    /**
     * Runs inside one transaction, so a runtime failure in any later step rolls back the test run
     * deletions, row deletions and audit entry made before it.
     */
    @Override
    @Transactional
    public void delete(List<String> testingTemplateRunIds, String organizationId, boolean isAssertNotEmptyNeeded) {
        log.debug("#delete(List<String> testingTemplateRunIds, String organizationId, boolean isAssertNotEmptyNeeded): {}, {}, {}", testingTemplateRunIds, organizationId, isAssertNotEmptyNeeded);
        // Every DAO call in this method passes false for batch mode.
        boolean batchMode = false;
        // With the flag set, a null or empty id list fails in Assert.notEmpty with
        // IllegalArgumentException; without it, such a list returns quietly and nothing is
        // touched.
        if (isAssertNotEmptyNeeded) {
            Assert.notEmpty(testingTemplateRunIds, "Test Suite Run Ids must be not empty!");
        } else if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return;
        }
        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(organizationId);
        testingTemplateRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(testingTemplateRunSearchCriteria, batchMode);
        // Replaces the caller's ids with those actually found for this organization, so unknown
        // ids or ids of another organization are dropped rather than deleted or audited.
        testingTemplateRunIds = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        // Report blob ids and mapping configuration ids are read from the runs now, because the
        // run rows are deleted further down and these references would be lost.
        List<String> blobStoreEntryIds = Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getExcelReportId);
        List<String> mappingConfigurationIds = Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getMappingConfigurationId);

        // Child test runs are removed first, before their parent suite runs are removed by
        // deleteByIds below.
        testRunService.delete(testRuns, organizationId);

        Map<String, TestingTemplateRun> testingTemplateRunMap = Utils.buildIdToObjectMap(
                testingTemplateRuns,
                AbstractEntity::getId
        );

        // When no current user name is available, the audit entry is recorded under SYSTEM.
        String currentUserName = userService.retrieveCurrentUserName(false);
        if (currentUserName == null) {
            currentUserName = "SYSTEM";
        }
        // One audit entry covers the whole batch; its text turns plural when more than one id
        // remains, e.g. three ids give "Test Suite Runs were deleted".
        AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName,
            EventName.DELETED,
            testingTemplateRunIds.size() > 1 ? "Test Suite Runs were deleted" : "Test Suite Run was deleted",
            organizationId
        );

        // Attaches each run's suite before the run is linked into the audit entry, so the helper
        // receives the run with its suite set.
        for (String testingTemplateRunId : testingTemplateRunIds) {
            TestingTemplateRun testingTemplateRun = testingTemplateRunMap.get(testingTemplateRunId);
            if (testingTemplateRun == null) {
                throw new ApplicationException(String.format("Test Suite Run with id %s not found", testingTemplateRunId));
            }
            TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());
            testingTemplateRun.setTestingTemplate(testingTemplate);

            AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
        }

        // The run rows are deleted before the audit entry is saved, and both share this method's
        // transaction through saveInTheSameTransaction.
        testingTemplateRunDao.deleteByIds(testingTemplateRunIds, batchMode);
        auditService.saveInTheSameTransaction(testingTemplateRunAuditEntry);

        // Blob deletion is skipped for an empty id list, whereas the configuration entry deletion
        // is called even then.
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, batchMode);
        }
        externalConfigurationStoreEntryDao.deleteByIds(mappingConfigurationIds, batchMode);
    }

    /**
     * Returns null when the DAO finds no last run for the suite; otherwise the run comes back with
     * its test runs attached. The caller's batch mode is used for both queries, and the suite
     * itself is not attached.
     */
    @Override
    public TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(
        String testingTemplateId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean batchMode): {}, {}, {}",
            testingTemplateId,
            organizationId,
            batchMode
        );
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.selectLastTestingTemplateRun(
            testingTemplateId,
            organizationId,
            batchMode
        );
        if (testingTemplateRun == null) {
            return null;
        }
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        testingTemplateRun.setTestRuns(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        return testingTemplateRun;
    }

    /**
     * Works like getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId but also loads test
     * runs, and the suite lookup is scoped by organization as well as by id.
     */
    @Override
    public TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId) {
        log.debug("#getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId): {}, {}", testingSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(
            testingSuiteRunId,
            organizationId
        );
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Test suite run with id '%s' wasn't found!", testingSuiteRunId));
        }
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        testingTemplateRun.setTestRuns(testRunDao.searchByCriteria(testRunSearchCriteria, false));

        testingTemplateRun.setTestingTemplate(testingTemplateMapper.getByIdAndOrganizationId(testingTemplateRun.getTestingTemplateId(), organizationId));
        return testingTemplateRun;
    }

    /**
     * Searches suite runs and fills in their suites, plus their test runs when initTestRuns is
     * true; the criteria object passed in is modified in place when it carries both dates.
     */
    @Override
    public List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria searchCriteria, boolean initTestRuns) {
        log.debug("#getTestingTemplateRuns(TestingTemplateRunSearchCriteria searchCriteria, boolean initTestRuns): {}, {}", searchCriteria, initTestRuns);
        // Widens the range to whole days only when both bounds are set: start moves to
        // 00:00:00.000 and end to 23:59:59.999 of their days in the JVM default time zone. For
        // example, a start at 14:30 and an end at 09:15 two days later then cover all three days
        // completely. A single bound is passed through unchanged.
        if (searchCriteria.getStartDate() != null && searchCriteria.getEndDate() != null) {
            Date startDate = searchCriteria.getStartDate();
            Date endDate = searchCriteria.getEndDate();
            // setting correct hours, minutes, seconds and milliseconds to start and end date
            startDate = DateUtils.setHours(startDate, 0);
            startDate = DateUtils.setMinutes(startDate, 0);
            startDate = DateUtils.setSeconds(startDate, 0);
            startDate = DateUtils.setMilliseconds(startDate, 0);
            endDate = DateUtils.setHours(endDate, 23);
            endDate = DateUtils.setMinutes(endDate, 59);
            endDate = DateUtils.setSeconds(endDate, 59);
            endDate = DateUtils.setMilliseconds(endDate, 999);
            searchCriteria.setStartDate(startDate);
            searchCriteria.setEndDate(endDate);
        }

        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(searchCriteria, false);

        // Fetches the test runs for all found suite runs in one query and groups them by suite run
        // id, rather than issuing one query per run.
        if (initTestRuns && CollectionUtils.isNotEmpty(testingTemplateRuns)) {
            List<String> testingTemplateRunIds = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(searchCriteria.getOrganizationId());
            testRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
            List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
            Map<String, List<TestRun>> testingTemplateRunIdToTestRunListMap = Utils.buildMultiValueMapFromList(
                testRuns,
                TestRun::getTestingTemplateRunId,
                TestRun::getSelf
            );
            for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
                // A suite run that has no test runs gets null here, not an empty list.
                testingTemplateRun.setTestRuns(testingTemplateRunIdToTestRunListMap.getOrDefault(testingTemplateRun.getId(), null));
            }
        }

        // Collecting suite ids in a set means each suite is requested once, even when many runs
        // share it.
        Set<String> testSuiteIds = new HashSet<>();

        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            testSuiteIds.add(testingTemplateRun.getTestingTemplateId());
        }

        // This lookup also runs when no suite runs were found, with an empty id list.
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(searchCriteria.getOrganizationId());
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testSuiteIds));
        Map<String, TestingTemplate> idToTestSuiteMap = Utils.buildIdToObjectMap(
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false),
            AbstractEntity::getId
        );
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            // A run whose suite was not found for this organization is left with a null suite.
            testingTemplateRun.setTestingTemplate(idToTestSuiteMap.getOrDefault(testingTemplateRun.getTestingTemplateId(), null));
        }

        return testingTemplateRuns;
    }

    /**
     * Exports a finished, recent suite run to PIT as a new test case with one dataset per test
     * run, and returns the generated test case name.
     */
    @Override
    public String createTestCaseInPit(String testingTemplateRunId, String organizationId) throws LicenseException {
        log.debug("#createTestCaseInPit(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        // The license check comes first, so an expired testing license stops the export before any
        // lookup or remote call.
        licenseService.validateTestingLicenseEndDate(organizationId, false);

        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Cannot find Test Suite Run by id %s", testingTemplateRunId));
        }
        // Only a run whose status is no longer UNFINISHED can be exported.
        if (ResultStatus.UNFINISHED.equals(testingTemplateRun.getResultStatus())) {
            throw new ApplicationException("Test Suite Run has not been finished yet");
        }

        Date currentDate = new Date();
        // Age is measured from the run date to now. A run 86,400,001 ms old fails this check,
        // while one exactly 86,400,000 ms old passes.
        long timeBetweenRunDateAndNow = currentDate.getTime() - testingTemplateRun.getRunDate().getTime();
        if (timeBetweenRunDateAndNow > MILLISECONDS_IN_A_DAY) {
            throw new ApplicationException("Test Suite Run should not be older than 1 day");
        }

        TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        // Every test run must name the same test system agent, so the set must hold exactly one
        // id. Mixed agents (size 2 or more) fail, and so does a suite run with no test runs (size
        // 0).
        Set<String> testSystemAgentIds = new HashSet<>();
        for (TestRun testRun : testRuns) {
            testSystemAgentIds.add(testRun.getDeserializedAdditionalData().getTestSystemAgentId());
        }
        if (CollectionUtils.size(testSystemAgentIds) != 1) {
            throw new ApplicationException("All Test Runs of the Test Suite should be run on the same Test System");
        }

        // That single agent is used for every PIT and adapter message monitor call below, and its
        // system id is passed to the PIT calls.
        Agent agent = agentMapper.getById(testSystemAgentIds.iterator().next());
        String systemId = agent.getSystemId();

        // The name is at most 22 title characters plus the run date as "dd MM yyyy HH mm ss". The
        // regex then turns every run of non-alphanumeric characters into one underscore, so
        // "Orders inbound regress run at ..." becomes "Orders_inbound_regress_run_at_...".
        // Exporting the same run twice yields the same name, which the next check rejects.
        FastDateFormat dateFormat = FastDateFormat.getInstance("dd MM yyyy HH mm ss");
        String dateString = dateFormat.format(testingTemplateRun.getRunDate());
        String testCaseName = String.format("%s run at %s", StringUtils.left(testingTemplate.getTitle(), 22), dateString)
            .replaceAll("[^a-zA-Z0-9]+", "_");

        // A non-null lookup result means the name is already taken in PIT, and nothing is created.
        Object testCase = pitClient.getTestCase(agent, testCaseName);
        if (testCase != null) {
            throw new ApplicationException(String.format("Test Case with name %s already exists in PIT", testCaseName));
        }

        // Comparators and the test case are created before the loop, and every dataset in the loop
        // is attached to the test case under this same name.
        pitClient.createComparators(agent, testCaseName);

        pitClient.createTestCase(agent, testCaseName, systemId);

        // Both collections accumulate across the loop and are sent together in the single
        // updateTestCase call at the end.
        Set<IntegrationObject> integrationObjects = new HashSet<>();

        List<String> datasetIds = new ArrayList<>();

        // For each test run, the loop finds its integration object, gathers its results' message
        // ids and time window, and resolves message keys; it then creates, attaches and schedules
        // extraction for one dataset.
        for (TestRun testRun : testRuns) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
            List<IntegrationObject> foundIntegrationObjects = integrationObjectMapper.selectProObjectsByCriteria(integrationObjectSearchCriteria);
            // Only the first match of this single-id search is used.
            IntegrationObject integrationObject = foundIntegrationObjects.get(0);

            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

            List<String> messageIds = new ArrayList<>();

            // The window start is the suite run date, which is shared by all its test runs.
            Date minDate = testingTemplateRun.getRunDate();
            // The latest receiving date starts from the first result. A test run with no results
            // falls back to the run date.
            Date maxDate = testRunResults.isEmpty() ? minDate : testRunResults.get(0).getReceivingDate();

            // Scans every result, including the first, collecting its external message id and
            // keeping the latest receiving date.
            for (TestRunResult testRunResult : testRunResults) {
                messageIds.add(testRunResult.getExternalMessageId());
                Date receivingDate = testRunResult.getReceivingDate();
                if (receivingDate.after(maxDate)) {
                    maxDate = receivingDate;
                }
            }

            // the range of dates starts 5 mins before the run date and ends 5 mins after the latest receiving date
            minDate = DateUtils.addMinutes(minDate, -5);
            maxDate = DateUtils.addMinutes(maxDate, 5);

            // Bounds are rendered in GMT with a literal Z. For example, a run at 10:00 GMT whose
            // latest result arrived at 10:07 yields a window from 09:55:00Z to 10:12:00Z.
            FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));
            String dateFrom = sdf.format(minDate);
            String dateTo = sdf.format(maxDate);

            // Entries without a message key are skipped, so messageKeys can be shorter than
            // messageIds.
            List<AdapterFrameworkData> adapterFrameworkDataList = adapterMessageMonitorClient.getAdapterFrameworkDataList(agent, messageIds);

            List<String> messageKeys = new ArrayList<>();
            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                if (adapterFrameworkData.getMessageKey() != null) {
                    messageKeys.add(adapterFrameworkData.getMessageKey().getValue());
                }
            }

            // Each test run's dataset gets its own random UUID, which the create, attach and
            // extractor-job calls below all use.
            String datasetId = UUID.randomUUID().toString();

            // The dataset is created first, then attached to the test case by name, then given an
            // extractor job, all under the same id.
            pitClient.createDataset(agent, integrationObject, messageKeys, dateFrom, dateTo, datasetId, systemId);

            pitClient.attachTestDataset(agent, testCaseName, datasetId);

            pitClient.createExtractorJob(agent, datasetId);

            integrationObjects.add(integrationObject);
            datasetIds.add(datasetId);
        }

        // Runs once, after every dataset has been created, passing all collected integration
        // objects and dataset ids.
        pitClient.updateTestCase(agent, testCaseName, integrationObjects, datasetIds, systemId);

        return testCaseName;
    }

    /**
     * Either returns true or throws; it never returns false.
     */
    @Override
    public boolean checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        boolean batchMode = false;

        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(organizationId);
        testingTemplateRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        List<TestingTemplateRun> testingTemplateRuns = getTestingTemplateRuns(testingTemplateRunSearchCriteria, false);
        List<String> foundTestSuiteRunIds = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);
        // ListUtils.subtract keeps the requested ids that were not found for the organization.
        // Requesting [a, b, c] when only a and c exist leaves [b], and Assert.isTrue then throws
        // IllegalArgumentException naming them.
        List<String> notFoundTestSuiteRunIds = ListUtils.subtract(testingTemplateRunIds, foundTestSuiteRunIds);
        Assert.isTrue(
            CollectionUtils.isEmpty(notFoundTestSuiteRunIds),
            String.format("The following test suite runs were not found: %s", notFoundTestSuiteRunIds)
        );

        // A run of bundled CSV type needs a stored report id, because the report builders read
        // such a run's rows only from that stored zip.
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            if (testingTemplateRun.getExcelReportId() == null &&
                TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {

                log.error("Couldn't build report because one or more test suite runs don't have a bundled csv report");
                throw new ApplicationException("Couldn't build report because one or more test suite runs don't have a bundled csv report");
            }
        }
        return true;
    }

    /**
     * Builds one semicolon-separated diff report across the given suite runs and returns it as
     * UTF-8 bytes.
     */
    @Override
    public byte[] buildDiffReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#buildDiffReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        boolean batchMode = false;
        // A null or empty list fails with IllegalArgumentException, while ids that are not found
        // are simply left out here; checkBeforeBuildingReport is the method that rejects them.
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateRunIds), "Test Suite Run ids must be defined");

        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(organizationId);
        testingTemplateRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        List<TestingTemplateRun> testingTemplateRuns = getTestingTemplateRuns(testingTemplateRunSearchCriteria, false);

        List<ConsolidatedDiffReportItem> diffReportItemsList = new ArrayList<>();

        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            List<ConsolidatedDiffReportItem> diffReportItemsForTestSuiteRun = new ArrayList<>();
            // Bundled CSV runs read precomputed rows from the zip stored under the run's report
            // id, while other runs compute rows from their test runs and results.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                ByteArrayInputStream bais = null;
                ZipInputStream zipIn = null;
                try {
                    BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(testingTemplateRun.getExcelReportId(), organizationId, batchMode);
                    if (report == null) {
                        throw new ApplicationException(String.format("Cannot find payload by id %s", testingTemplateRun.getExcelReportId()));
                    }
                    bais = new ByteArrayInputStream(report.getPayload());
                    zipIn = new ZipInputStream(bais);
                    ZipEntry sourceEntry = zipIn.getNextEntry();
                    String file;
                    // Scans entries in order, reads each one fully as UTF-8 and stops at the first
                    // entry named diff-report.csv. A zip without such an entry adds no rows for
                    // this run.
                    while (sourceEntry != null) {
                        String sourceFileName = sourceEntry.getName();
                        file = IOUtils.toString(zipIn, StandardCharsets.UTF_8);

                        if (sourceFileName.equals("diff-report.csv")) {
                            diffReportItemsForTestSuiteRun.addAll(CsvUtils.getConsolidatedDiffReportItemsFromFile(file));
                            zipIn.closeEntry();
                            break;
                        }
                        sourceEntry = zipIn.getNextEntry();
                    }
                } catch (Exception ex) {
                    // Any failure, including a missing blob, is rethrown with the requested run
                    // count, the run id and the suite id, and the original cause is kept.
                    throw new ApplicationException(
                        String.format("Error occurred while building diff report for %d chosen test suite runs. Diff report generation failed for test suite run %s (testing suite id: %s): %s",
                            testingTemplateRunIds.size(),
                            testingTemplateRun.getId(),
                            testingTemplateRun.getTestingTemplateId(),
                            ex.getMessage()
                        ),
                        ex
                    );
                } finally {
                    // The streams are closed in finally on both success and failure; closeQuietly
                    // ignores null and close errors.
                    IOUtils.closeQuietly(zipIn);
                    IOUtils.closeQuietly(bais);
                }
            } else {
                TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
                // Loads the test runs, then each one's results, before the report service turns
                // that test run into diff items keyed by ConsolidatedDiffReportItem.Key.
                List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

                for (TestRun testRun : testRuns) {
                    TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                    testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
                    testRun.setTestRunResults(testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false));
                    Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = testCaseReportGenerationService
                        .getDiffReportItemsFromTestRun(organizationId, testRun, batchMode);
                    if (CollectionUtils.isNotEmpty(diffReportItems.entrySet())) {
                        diffReportItemsForTestSuiteRun.addAll(diffReportItems.values());
                    }
                }
            }
            // Tags every item of this suite run with the suite title, which feeds the Affected
            // Test Suites column.
            for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItemsForTestSuiteRun) {
                consolidatedDiffReportItem.getAffectedTestSuiteTitles().add(testingTemplateRun.getTestingTemplate().getTitle());
            }
            diffReportItemsList.addAll(diffReportItemsForTestSuiteRun);
        }

        // Merging happens only after all runs are gathered, so items from different suite runs can
        // combine. Sorting is by message, then partner (nulls first), then old value.
        diffReportItemsList = CsvUtils.mergeDiffReportItems(diffReportItemsList);
        diffReportItemsList.sort(
            Comparator.comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getOldValue)
        );

        // The leading sep=; line tells spreadsheet programs to split on semicolons. The header
        // lists eight columns, and each row joins the item's field values with ";".
        StringBuilder diffReport = new StringBuilder("sep=;\n");
        diffReport.append("Message;Partner;Diff State;Old Value;New Value;Affected Test Suites;Affected Messages count;Related Test Run Ids\n");
        for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItemsList) {
            diffReport.append(StringUtils.join(consolidatedDiffReportItem.getFieldValuesList(true), ";"));
            diffReport.append("\n");
        }

        return diffReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Follows the same flow as buildDiffReport: it reads processed-messages-report.csv from
     * bundled zips or computes items from test run results, then merges, sorts and renders CSV.
     */
    @Override
    public byte[] buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateRunIds), "Test Suite Run ids must be defined");
        boolean batchMode = false;

        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(organizationId);
        testingTemplateRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        List<TestingTemplateRun> testingTemplateRuns = getTestingTemplateRuns(testingTemplateRunSearchCriteria, false);

        List<ConsolidatedProcessedMessagesReportItem> processedMessagesReportItemsList = new ArrayList<>();

        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            // Here too, bundled runs read only their stored zip and all other runs are recomputed
            // from stored results.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                ByteArrayInputStream bais = null;
                ZipInputStream zipIn = null;
                try {
                    BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(testingTemplateRun.getExcelReportId(), organizationId, batchMode);
                    if (report == null) {
                        throw new ApplicationException(String.format("Cannot find payload by id %s", testingTemplateRun.getExcelReportId()));
                    }
                    bais = new ByteArrayInputStream(report.getPayload());
                    zipIn = new ZipInputStream(bais);
                    ZipEntry sourceEntry = zipIn.getNextEntry();
                    String file;
                    // Stops at the first processed-messages-report.csv entry; other entries are
                    // read and discarded.
                    while (sourceEntry != null) {
                        String sourceFileName = sourceEntry.getName();
                        file = IOUtils.toString(zipIn, StandardCharsets.UTF_8);

                        if (sourceFileName.equals("processed-messages-report.csv")) {
                            processedMessagesReportItemsList.addAll(CsvUtils.getConsolidatedProcessedMessagesReportItemsFromFile(file));
                            zipIn.closeEntry();
                            break;
                        }
                        sourceEntry = zipIn.getNextEntry();
                    }
                } catch (Exception ex) {
                    // Failures are wrapped with the requested run count, the run id and the suite
                    // id, and the original cause is kept.
                    throw new ApplicationException(
                        String.format("Error occurred while building processed messages report for %d chosen test suite runs. Processed messages report generation failed for test suite run %s (testing suite id: %s): %s",
                            testingTemplateRunIds.size(),
                            testingTemplateRun.getId(),
                            testingTemplateRun.getTestingTemplateId(),
                            ex.getMessage()
                        ),
                        ex
                    );
                } finally {
                    IOUtils.closeQuietly(zipIn);
                    IOUtils.closeQuietly(bais);
                }
            } else {
                TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
                List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

                for (TestRun testRun : testRuns) {
                    TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                    testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
                    // Results are attached to the test run because the report service receives
                    // only the test run.
                    testRun.setTestRunResults(testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode));
                    Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems =
                        testCaseReportGenerationService.getProcessedMessagesReportItemsFromTestRun(testRun);
                    if (CollectionUtils.isNotEmpty(processedMessagesReportItems.entrySet())) {
                        processedMessagesReportItemsList.addAll(processedMessagesReportItems.values());
                    }
                }
            }
        }

        // Unlike the diff report, items carry no suite titles, and sorting is by message then
        // partner only, with null values first.
        processedMessagesReportItemsList = CsvUtils.mergeProcessedMessagesReportItems(processedMessagesReportItemsList);
        processedMessagesReportItemsList.sort(
            Comparator.comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
        );

        // The header lists eight columns: message, partner and six counts, matching the joined
        // field values of each row.
        StringBuilder processedMessagesReport = new StringBuilder("sep=;\n");
        processedMessagesReport.append("Message;Partner;Count of processed inbound messages;Count of results compared with SUCCESS status;Count of results compared " +
            "with ERROR status;Count of results with UNEXPECTED status;Count of results with NOT COMPARED status;Count of results with UNFINISHED status" +
            "\n"
        );

        for (ConsolidatedProcessedMessagesReportItem consolidatedReportItem : processedMessagesReportItemsList) {
            processedMessagesReport.append(StringUtils.join(consolidatedReportItem.getFieldValuesList(true), ";"));
            processedMessagesReport.append("\n");
        }

        return processedMessagesReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns ids of test runs under the given suite runs that still have status UNFINISHED,
     * matched by the enum's name.
     */
    @Override
    public List<String> getUnfinishedTestRunIds(String organizationId, Set<String> testSuiteRunIds) {
        log.debug("#getAgentsToTestMessageGroupDataListMap(String organizationId, List<String> testSuiteRunIds): {}, {}", organizationId, testSuiteRunIds);
        boolean batchMode = false;
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(testSuiteRunIds));
        testRunSearchCriteria.setStatus(ResultStatus.UNFINISHED.name());
        // Collecting into a set drops any duplicate ids before they are copied into the returned
        // list.
        Set<String> testRunIds = Utils.getValuesSet(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode), AbstractEntity::getId);
        return new ArrayList<>(testRunIds);
    }

}
