/*
 * Builds a consolidated report for one test suite run and stores it once every test run in that
 * suite run has its own report. fetchAndFilterChangedTestingTemplateReportIds picks the changed
 * suite run ids that are not busy, and buildReport is then called with one of those ids.
 * buildReport loads the suite run with its test runs and template, deletes a suite run that has no
 * test runs, tallies statuses and waits while any test run lacks a report id. Otherwise it builds
 * either an Excel workbook or a zip of merged CSV files, saves it as a blob entry, updates the
 * suite run and writes an audit entry. buildExcelReport uses the same Excel path but only returns
 * the bytes and stores nothing.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateReportGenerationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.report.BatchReportBuilder;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service is responsible for automatical building a test suite report.
 *
 */
@Service
public class TestingTemplateReportGenerationService implements TestingTemplateReportGenerationServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateReportGenerationService.class);

    private final PropertyMapper propertyMapper;
    private final AgentMapper agentMapper;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TestingTemplateMapper testingTemplateMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;
    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    private final AuditService auditService;
    private final ProgressInformationService progressInformationService;

    /**
     * The workbook layout comes from this xlsx file on the classpath; innerBuildExcelReport hands
     * it to BatchReportBuilder for every Excel report.
     */
    private final Resource testingTemplateRunReportTemplateSource;
    /**
     * Read from the report.url property and passed to the builder as its context URL.
     */
    private final String urlForExcelReport;

    /**
     * Spring injects the mappers, DAOs and services. The two annotated parameters are resolved
     * from the classpath resource and from configuration.
     */
    public TestingTemplateReportGenerationService(
            PropertyMapper propertyMapper, AgentMapper agentMapper, TestingTemplateRunMapper testingTemplateRunMapper,
            TestingTemplateMapper testingTemplateMapper, BlobStoreEntryMapper blobStoreEntryMapper,
            ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper, TestRunResultDao testRunResultDao, TestRunDao testRunDao,
            TestingTemplateRunDao testingTemplateRunDao,
            BlobStoreEntryDao blobStoreEntryDao, AuditService auditService, ProgressInformationService progressInformationService,
            @Value("classpath:TestingTemplateRunReportTemplate.xlsx") Resource testingTemplateRunReportTemplateSource,
            @Value("${report.url}") String urlForExcelReport) {
        this.propertyMapper = propertyMapper;
        this.agentMapper = agentMapper;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.testingTemplateMapper = testingTemplateMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.externalConfigurationStoreEntryMapper = externalConfigurationStoreEntryMapper;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;

        this.auditService = auditService;
        this.progressInformationService = progressInformationService;

        this.testingTemplateRunReportTemplateSource = testingTemplateRunReportTemplateSource;
        this.urlForExcelReport = urlForExcelReport;
    }

    /**
     * Fetches changed report ids which are ready to be checked for report generation.
     *
     * @param filter list of report ids, possible null
     * @param organizationId organization id
     * @return changed report ids matching the filter whose test runs are neither being polled
     * nor scheduled for or in progress with report generation
     */
    public List<String> fetchAndFilterChangedTestingTemplateReportIds(final List<String> filter,
            @Header("organizationId") String organizationId) {
        log.debug("#fetchAndFilterChangedTestingTemplateReportIds(List<String> filter, String organizationId): {}, {}", filter, organizationId);

        // Starts from every suite run id that the mapper reports as changed for the organization.
        // This same list object is filtered in place below and then returned.
        List<String> testingTemplateRunIdsToCheckForReportGeneration = testingTemplateRunMapper.selectChangedReportIdsByOrganizationId(organizationId);
        // The ids are copied into a new set, so the progress service never sees the list that is
        // filtered below. The result holds the ids whose test runs are being polled right now.
        Set<String> testingTemplateRunIdsBeingPolledRightNow = progressInformationService.filterTestingTemplateRunIdsWhichHaveTestRunsBeingPolledRightNow(
            new HashSet<>(testingTemplateRunIdsToCheckForReportGeneration),
            organizationId
        );
        Set<String> testingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithIt = progressInformationService.getTestingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithReportGeneration(organizationId);

        // Keeps an id only if it passes three checks. The filter must be null, empty or contain
        // the id, and the id must be in neither busy set. Example: changed ids a, b and c, filter
        // a and b, with a being polled, leaves only b.
        CollectionUtils.filter(testingTemplateRunIdsToCheckForReportGeneration, testingTemplateRunId -> (
            CollectionUtils.isEmpty(filter) || filter.contains(testingTemplateRunId)
        )
            && !testingTemplateRunIdsBeingPolledRightNow.contains(testingTemplateRunId)
            && !testingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithIt.contains(testingTemplateRunId)
        );

        return testingTemplateRunIdsToCheckForReportGeneration;
    }

    /**
     * Builds excel or bundled csv report for test suite.
     *
     * @param testingTemplateRunId testing template run id for which we should build a report
     * @param organizationId       organization id
     */
    @Transactional
    public void buildReport(String testingTemplateRunId, @Header("organizationId") String organizationId) {
        log.debug("#buildReport(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);

        // The lookup is scoped by organization, so an id from another organization reads as not
        // found and the method just logs and returns.
        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        if (testingTemplateRun == null) {
            log.error("Test suite report with id {} not found!", testingTemplateRunId);
            return;
        }

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        // false is passed here; buildExcelReport forwards its caller's batchMode flag at the same
        // step instead.
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        testingTemplateRun.setTestRuns(testRuns);
        TestingTemplate testingTemplate = testingTemplateMapper.getById(
                testingTemplateRun.getTestingTemplateId()
        );
        testingTemplateRun.setTestingTemplate(testingTemplate);

        log.debug("#{}: Processing report {} for test suite {}", Thread.currentThread().getId(), testingTemplateRun.getId(),
                testingTemplateRun.getTestingTemplate().getTitle());

        // Captured before any checks, so the stored build date marks when this pass began rather
        // than when the report was finished.
        Date lastReportBuildDate = new Date();
        // A suite run with no test runs gets no report. It is deleted, along with its mapping
        // configuration entry when it has one.
        if (CollectionUtils.isEmpty(testRuns)) {
            log.warn("Test suite run {} of test suite  {}({}) doesn't have any test runs and will be deleted.",
                    testingTemplateRun.getId(), testingTemplate.getTitle(), testingTemplate.getId()
            );
            testingTemplateRunDao.deleteByIds(Collections.singletonList(testingTemplateRun.getId()), false);
            if (testingTemplateRun.getMappingConfigurationId() != null) {
                externalConfigurationStoreEntryMapper.deleteByIds(Collections.singletonList(testingTemplateRun.getMappingConfigurationId()));
            }
            return;
        }

        // Groups the test runs by status. A status with no runs is missing from the map, and the
        // empty-list defaults below turn it into a count of zero.
        Map<ResultStatus, List<TestRun>> resultStatistics = Utils.buildMultiValueMapFromList(
                testRuns,
                TestRun::getStatus,
                TestRun::getSelf
        );

        int successfulCount = MapUtils.getObject(resultStatistics, ResultStatus.SUCCESS, new ArrayList<>()).size();
        int failedCount = MapUtils.getObject(resultStatistics, ResultStatus.ERROR, new ArrayList<>()).size();
        int notComparedCount = MapUtils.getObject(resultStatistics, ResultStatus.NOT_COMPARED, new ArrayList<>()).size();
        int unfinishedCount = MapUtils.getObject(resultStatistics, ResultStatus.UNFINISHED, new ArrayList<>()).size();

        testingTemplateRun.setSuccessfulCount(successfulCount);
        testingTemplateRun.setFailedCount(failedCount);
        testingTemplateRun.setNotComparedCount(notComparedCount);
        testingTemplateRun.setUnfinishedCount(unfinishedCount);
        // The total adds up only the four statuses read here, so a test run with any other status
        // adds to none of the counts. Example: 5 SUCCESS, 2 ERROR and 1 NOT_COMPARED give a total
        // of 8.
        testingTemplateRun.setTotalRunsCount(successfulCount + notComparedCount + failedCount + unfinishedCount);

        // Waits until every test run has its own report id. The counts set above reach the
        // database only through the update further down, so returning here stores nothing, and a
        // later pass can try again.
        if (isUnfinishedReport(testRuns)) {
            log.debug("#{}: Report {} is not finished!", Thread.currentThread().getId(), testingTemplateRun.getId());
            return;
        }

        // Each successful build resets the mailing state. The report is marked as not sent, and
        // the template's notification flag decides whether it should be sent.
        testingTemplateRun.setLastReportBuildDate(lastReportBuildDate);
        testingTemplateRun.setSentByEmail(false);
        testingTemplateRun.setShouldBeSentByEmail(testingTemplate.isEmailNotification());

        // Picks the status by fixed precedence: UNFINISHED, then NOT_COMPARED, then ERROR, then
        // SUCCESS. Example: 4 SUCCESS and 1 ERROR give ERROR, while 4 SUCCESS and 1 UNFINISHED
        // give UNFINISHED. If all four counts are zero, the suite run keeps its previous status.
        if (unfinishedCount > 0) {
            testingTemplateRun.setResultStatus(ResultStatus.UNFINISHED);
        } else if (notComparedCount > 0) {
            testingTemplateRun.setResultStatus(ResultStatus.NOT_COMPARED);
        } else if (failedCount > 0) {
            testingTemplateRun.setResultStatus(ResultStatus.ERROR);
        } else if (successfulCount > 0) {
            testingTemplateRun.setResultStatus(ResultStatus.SUCCESS);
        }

        try {
            BlobStoreEntry reportEntry;
            // Only BUNDLED_CSV_REPORT takes the CSV path. Any other report type, including null,
            // produces the Excel workbook.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                reportEntry = innerBuildBundledCsvReport(organizationId, testingTemplateRun);
            } else {
                reportEntry = innerBuildExcelReport(organizationId, testingTemplateRun);
            }
            // Only the CSV path returns null, which happens when some test run lacks its own
            // bundled CSV report. In that case nothing is saved and no audit entry is written.
            if (reportEntry == null) {
                return;
            }

            // An existing report blob is overwritten under its old id, so the suite run keeps
            // pointing at the same entry. Otherwise the run first takes the new entry's id and the
            // entry is inserted, so the run update below stores the link.
            if (testingTemplateRun.getExcelReportId() != null) {
                reportEntry.setId(testingTemplateRun.getExcelReportId());
                blobStoreEntryMapper.update(reportEntry);
            } else {
                testingTemplateRun.setExcelReportId(reportEntry.getId());
                blobStoreEntryMapper.insert(reportEntry);
            }

            // Writes the counts, status, build date, email flags and report id in one update.
            testingTemplateRunMapper.update(testingTemplateRun);
            AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                    "SYSTEM",
                    EventName.CHANGED,
                    "Test Suite Run was changed: report was built",
                    organizationId
            );
            // The audit entry is attributed to SYSTEM and linked to this suite run before it is
            // saved.
            AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
            auditService.saveInTheSameTransaction(testingTemplateRunAuditEntry);

        } catch (Exception ex) {
            // Any failure while building or saving is logged together with the whole suite run. It
            // is then rethrown as an ApplicationException that carries the run id and the cause's
            // message.
            log.error(String.format(
                    "Error occurred while building excel report for test suite run %s: %s\n",
                    testingTemplateRun, ExceptionUtils.getMessage(ex)
            ), ex);
            throw new ApplicationException("Error occurred while building report for test suite run " + testingTemplateRun.getId() + ": "
                    + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Build excel report for test suite run, test runs entities are not deleted in this method.
     *
     * @param testingTemplateRunId test suite run id
     * @param organizationId       organization id
     * @return bytes result of excel report or null if the test suite run is not found
     */
    public byte[] buildExcelReport(String testingTemplateRunId, String organizationId, boolean batchMode) {
        log.debug("#buildExcelReport(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);

        TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        if (testingTemplateRun == null) {
            log.error("Test suite report with id {} not found!", testingTemplateRunId);
            return null;
        }

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        // Unlike buildReport, this forwards the caller's batchMode flag to the test run search.
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        testingTemplateRun.setTestRuns(testRuns);
        TestingTemplate testingTemplate = testingTemplateMapper.getById(testingTemplateRun.getTestingTemplateId());
        testingTemplateRun.setTestingTemplate(testingTemplate);

        // Only the workbook is built here; no counts, status changes, deletion, storage or audit
        // take place.
        BlobStoreEntry reportEntry = innerBuildExcelReport(organizationId, testingTemplateRun);
        if (reportEntry == null) {
            return null;
        }
        // The entry's payload was compressed while it was built, so it is decompressed here and
        // the caller gets the plain workbook bytes.
        return reportEntry.getDecompressedPayload();
    }

    private BlobStoreEntry innerBuildExcelReport(String organizationId, TestingTemplateRun testingTemplateRun) {
        TestingTemplate testingTemplate = testingTemplateRun.getTestingTemplate();

        // The flag is read for the template's organization, not for the organizationId argument.
        // If the property is missing, or its value is anything other than "true" (ignoring case),
        // successful messages are left out.
        Property successfulMessagesInReportProperty = propertyMapper.getByOrganizationIdAndName(
                testingTemplate.getOrganizationId(), "enableSuccessfulMsg"
        );
        boolean showSuccessfulMessages = successfulMessagesInReportProperty != null
                && Boolean.parseBoolean(successfulMessagesInReportProperty.getValue());
        List<TestRun> testRuns = testingTemplateRun.getTestRuns();

        // A single search fetches the results of all test runs in the suite run. The results are
        // grouped by test run id and attached to their runs, and a run with no results gets an
        // empty list, so the builder never sees a null result list.
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Utils.getValuesList(
                testRuns, AbstractEntity::getId
        ));
        Map<String, List<TestRunResult>> testRunIdToTestRunResultsMap = Utils.buildMultiValueMapFromList(
                testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false),
                TestRunResult::getTestRunId, TestRunResult::getSelf
        );
        testRuns.forEach(testRun -> testRun.setTestRunResults(
                MapUtils.getObject(testRunIdToTestRunResultsMap, testRun.getId(), new ArrayList<>())
        ));

        ByteArrayOutputStream baos = null;
        BlobStoreEntry excelReportEntry;
        try {
            baos = new ByteArrayOutputStream();

            // The builder writes the finished workbook into baos, and those bytes become the blob
            // payload below.
            BatchReportBuilder.init(testingTemplateRun, testRuns)
                    .contextUrl(urlForExcelReport)
                    .showSuccessfulMessages(showSuccessfulMessages)
                    .template(testingTemplateRunReportTemplateSource)
                    .receivedEntryFetcher(comparisonResultId -> {
                        try {
                            return TestRunResult.deserializeCompareResult(
                                    ZipUtils.decompress(blobStoreEntryMapper.getById(comparisonResultId).getPayload())
                            );
                        } catch (IOException ex) {
                            String errorMsg = String.format("Error occurred while fetching and deserializing comparison result by id %s: %s",
                                    comparisonResultId, ExceptionUtils.getMessage(ex));
                            log.error(errorMsg, ex);
                            throw new ApplicationException(errorMsg, ex);
                        }
                    })
                    .build(baos);

            // The workbook bytes are compressed before they are stored. The xlsx extension is
            // recorded in the additional data, which is then serialized onto the entry.
            excelReportEntry = new BlobStoreEntry();
            excelReportEntry.setOrganizationId(organizationId);
            excelReportEntry.setEntryType(BlobStoreEntryType.EXCEL_REPORT);
            excelReportEntry.setPayload(baos.toByteArray());
            excelReportEntry.compress();
            excelReportEntry.setCreationDate(new Date());
            excelReportEntry.getDeserializedAdditionalData().setExtension("xlsx");
            excelReportEntry.serializeAdditionalData();

        } catch (Exception ex) {
            // This also catches failures thrown from inside the fetcher, so every build error
            // reaches the caller as an ApplicationException.
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(baos);
        }
        return excelReportEntry;
    }

    private BlobStoreEntry innerBuildBundledCsvReport(String organizationId, TestingTemplateRun testingTemplateRun) {
        // All-or-nothing precheck: every test run must have a report id and the BUNDLED_CSV_REPORT
        // type. If any run fails this, the method returns null before reading anything.
        for (TestRun testRun : testingTemplateRun.getTestRuns()) {
            if (testRun.getExcelReportId() == null || !TestingReportType.BUNDLED_CSV_REPORT.equals(testRun.getReportType())) {
                log.info("Bundled csv report wasn't started building because one or more test runs don't have a bundled csv report");
                return null;
            }
        }

        // Items from every test run are pooled into these three lists, and only then merged.
        List<ConsolidatedTestRunMetaDataReportItem> testRunMetaDataReportItems = new ArrayList<>();
        List<ConsolidatedDiffReportItem> diffReportItems = new ArrayList<>();
        List<ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new ArrayList<>();

        ZipInputStream zipIn = null;
        ByteArrayInputStream bais = null;
        StringBuilder processedTestRunMetaDataReport;
        StringBuilder diffReport;
        StringBuilder processedMessagesReport;
        //iterate over all test runs
        try {
            for (TestRun testRun : testingTemplateRun.getTestRuns()) {
                //zipin bundled report for test run
                BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(testRun.getExcelReportId(), organizationId, false);
                if (report == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", testRun.getExcelReportId()));
                }
                bais = new ByteArrayInputStream(report.getPayload());
                zipIn = new ZipInputStream(bais);
                // Each entry is read fully as a UTF-8 string and routed by its file name. Any name
                // other than the three known ones aborts the whole build.
                for (ZipEntry sourceEntry = zipIn.getNextEntry(); sourceEntry != null; sourceEntry = zipIn.getNextEntry()) {
                    String sourceFileName = sourceEntry.getName();
                    String file = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    switch (sourceFileName) {
                        case "test-run-metadata.csv":
                            testRunMetaDataReportItems.addAll(CsvUtils.getConsolidatedTestRunMetaDataReportItemsFromFile(file));
                            break;
                        case "diff-report.csv":
                            diffReportItems.addAll(CsvUtils.getConsolidatedDiffReportItemsFromFile(file));
                            break;
                        case "processed-messages-report.csv":
                            processedMessagesReportItems.addAll(CsvUtils.getConsolidatedProcessedMessagesReportItemsFromFile(file));
                            break;
                        default:
                            throw new ApplicationException("Unexpected file name " + sourceFileName);
                    }
                    zipIn.closeEntry();
                }
            }

            // Merging works on the pooled items from all test runs at once, so the result reflects
            // the whole suite run and not a single test run.
            diffReportItems = CsvUtils.mergeDiffReportItems(diffReportItems);
            processedMessagesReportItems = CsvUtils.mergeProcessedMessagesReportItems(processedMessagesReportItems);

            // The title is added after merging, so each merged diff row receives this suite's
            // title exactly once from this step.
            for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItems) {
                consolidatedDiffReportItem.getAffectedTestSuiteTitles().add(testingTemplateRun.getTestingTemplate().getTitle());
            }

            // Metadata rows are ordered by key. Each of the three reports starts with a "sep=;"
            // line, which tells spreadsheet programs the field separator, followed by a header
            // row.
            testRunMetaDataReportItems.sort(Comparator.comparing(ConsolidatedTestRunMetaDataReportItem::getKey));
            processedTestRunMetaDataReport = new StringBuilder("sep=;\n");
            processedTestRunMetaDataReport.append("Test Object information;Report date;Run by;Test case type;Run duration (ms);Item ignore expressions;Property ignore expressions;" +
                    "Message;Partner;Status;" +
                    "Tested messages count;Successful messages count;Failed messages count;Not received messages count;Unexpected messages count;Not compared messages count;\n");
            // Uses a 12-hour clock with an AM/PM marker, and the same formatter is handed to every
            // metadata row.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");
            for (ConsolidatedTestRunMetaDataReportItem consolidatedTestRunMetaDataReportItem : testRunMetaDataReportItems) {
                processedTestRunMetaDataReport.append(
                        StringUtils.join(consolidatedTestRunMetaDataReportItem.getFieldValuesList(dateFormat, true), ";")
                );
                processedTestRunMetaDataReport.append("\n");
            }

            // Message, partner and old value may be null and sort first.
            diffReportItems.sort(
                    Comparator.comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(
                            ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder())
                    ).thenComparing(
                            ConsolidatedDiffReportItem::getOldValue, Comparator.nullsFirst(Comparator.naturalOrder())
                    )
            );
            // Each diff row is its item's field values joined with ";" and ends with a newline,
            // with the same layout as the other two reports.
            diffReport = new StringBuilder("sep=;\n");
            diffReport.append("Message;Partner;Diff State;Old Value;New Value;Affected Test Suites;Affected Messages count;Related Test Run Ids\n");
            for (ConsolidatedDiffReportItem consolidatedDiffReportItem : diffReportItems) {
                diffReport.append(
                        StringUtils.join(consolidatedDiffReportItem.getFieldValuesList(true), ";")
                );
                diffReport.append("\n");
            }

            // Processed-message rows are ordered by message and then partner, with nulls sorted
            // first.
            processedMessagesReportItems.sort(
                    Comparator.comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(
                            ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder())
                    )
            );
            processedMessagesReport = new StringBuilder("sep=;\n");
            processedMessagesReport.append("Message;Partner;Count of processed inbound messages;Count of results compared with SUCCESS status;Count of results compared with ERROR status;" +
                    "Count of results with UNEXPECTED status;Count of results with NOT COMPARED status;Count of results with UNFINISHED status\n");
            for (ConsolidatedProcessedMessagesReportItem consolidatedReportItem : processedMessagesReportItems) {
                processedMessagesReport.append(
                        StringUtils.join(consolidatedReportItem.getFieldValuesList(true), ";")
                );
                processedMessagesReport.append("\n");
            }

        } catch (Exception ex) {
            // Read and parse failures are rethrown with both the suite run id and the suite id.
            // This block does not log them, unlike the write phase below.
            throw new ApplicationException(String.format(
                    "Error occurred while building bundled csv report for test suite run %s (testing suite id: %s): %s",
                    testingTemplateRun.getId(), testingTemplateRun.getTestingTemplateId(), ex.getMessage()
            ), ex);
        } finally {
            IOUtils.closeQuietly(zipIn);
            IOUtils.closeQuietly(bais);
        }

        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        BlobStoreEntry reportEntry = null;
        try {
            baos = new ByteArrayOutputStream();
            zipOut = new ZipOutputStream(baos);

            // Writes the merged reports under the same three entry names that were read from each
            // test run. The suite bundle therefore has the same layout as a per-test-run bundle.
            zipOut.putNextEntry(new ZipEntry("test-run-metadata.csv"));
            zipOut.write(processedTestRunMetaDataReport.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry("diff-report.csv"));
            zipOut.write(diffReport.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry("processed-messages-report.csv"));
            zipOut.write(processedMessagesReport.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();

            // finish writes the archive's central directory, so the bytes copied below form a
            // complete zip file.
            zipOut.finish();

            // Unlike the Excel entry, this payload is stored without calling compress. It is
            // tagged with the zip extension.
            reportEntry = new BlobStoreEntry();
            reportEntry.setOrganizationId(organizationId);
            reportEntry.setEntryType(BlobStoreEntryType.BUNDLED_CSV_REPORT);
            reportEntry.setPayload(baos.toByteArray());
            reportEntry.setCreationDate(new Date());
            reportEntry.getDeserializedAdditionalData().setExtension("zip");
            reportEntry.serializeAdditionalData();

        } catch (Exception ex) {
            // Write failures are logged and rethrown. No partial entry is returned, because
            // reportEntry is only built after the archive is complete.
            log.error("Error occurred while building bundled cs report.\n", ex);
            throw new ApplicationException("Error occurred while building bundled cs report: " + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }
        return reportEntry;

    }

    /**
     * Returns true as soon as any test run has a null, empty or whitespace-only report id. An
     * empty list gives false, but buildReport has already returned before that case can arise.
     */
    private boolean isUnfinishedReport(List<TestRun> testRuns) {
        for (TestRun testRun : testRuns) {
            if (StringUtils.isBlank(testRun.getExcelReportId())) {
                return true;
            }
        }
        return false;
    }
}
