/*
 * Builds the stored report for a finished test run.
 * fetchAndFilterChangedTestRunsForReportGeneration selects the run ids that are ready. buildReport
 * then loads one run's results and integration object and produces either a zip of three
 * semicolon-separated CSV files or an Excel workbook. It saves that as a BlobStoreEntry linked to
 * the run. Both builders recompute the run's counters, status and lastReportBuildDate on the
 * TestRun object, and buildReport then persists it with an audit entry. The two public
 * consolidation methods merge diffs and processed-message counts into maps keyed by message and
 * partner, and also feed the CSV files.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.CompareResultIsNotAvailableYetException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.report.ReportBuilder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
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
 * Spring singleton whose fields are all final and injected once. All per-run data lives on the
 * TestRun object passed between the methods.
 */
@Service
public class TestCaseReportGenerationService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseReportGenerationService.class);

    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    /**
     * Workbook template loaded from the classpath. Only buildExcelReport hands it to
     * ReportBuilder.
     */
    private final Resource testRunReportTemplate;
    private final AuditService auditService;
    private final IntegrationObjectService integrationObjectService;
    private final ProgressInformationService progressInformationService;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    /**
     * Value of the report.url property, passed to ReportBuilder as its context URL when building
     * the Excel workbook.
     */
    private final String urlForExcelReport;

    public TestCaseReportGenerationService(
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TestRunDao testRunDao,
        MessageRunDao messageRunDao,
        @Value("classpath:TestRunReportTemplate.xlsx") Resource testRunReportTemplate,
        AuditService auditService,
        IntegrationObjectService integrationObjectService,
        ProgressInformationService progressInformationService,
        OrganizationProgressNotifier organizationProgressNotifier,
        @Value("${report.url}") String urlForExcelReport
    ) {
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.testRunReportTemplate = testRunReportTemplate;
        this.auditService = auditService;
        this.integrationObjectService = integrationObjectService;
        this.progressInformationService = progressInformationService;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.urlForExcelReport = urlForExcelReport;
    }

    /**
     * The organization id comes from the Camel message header. Returns the candidate list from the
     * DAO, narrowed in place to runs that have no unsent messages, no remotely stored results, and
     * no polling, comparison or report generation scheduled or running.
     */
    public List<String> fetchAndFilterChangedTestRunsForReportGeneration(
        @Header("organizationId") String organizationId
    ) {
        log.debug("#fetchAndFilterChangedTestRunsForReportGeneration(String organizationId): {}", organizationId);

        List<String> testRunIdsToCheck = testRunDao.selectTestRunIdsForReportGeneration(organizationId, false);
        log.debug("{} changed test runs were found", testRunIdsToCheck.size());

        // An empty candidate list is returned as is, so none of the count queries or progress
        // lookups below run.
        if (CollectionUtils.isEmpty(testRunIdsToCheck)) {
            return testRunIdsToCheck;
        }

        // Counts, per test run, the message runs still in NOT_SENT state. A run with at least one
        // is not ready for a report.
        List<Counter> testRunIdToNotSentMessagesCount = messageRunDao.selectCountByTestRunIdsAndRunStatuses(
            testRunIdsToCheck, Collections.singletonList(RunStatus.NOT_SENT), false
        );
        // Runs with no NOT_SENT messages are absent from this map, which is why the filter below
        // reads it with getOrDefault(..., 0).
        Map<String, Integer> testRunIdToNotSentMessagesCountMap = Utils.buildMapFromList(testRunIdToNotSentMessagesCount, Counter::getEntityId, Counter::getCount);
        List<Counter> testingResultsWhichAreStoredRemotely = testRunResultDao.selectStoredRemotelyCountByTestRunIds(testRunIdsToCheck, false);
        // Only presence matters here: the filter excludes a run whenever its id is a key, whatever
        // count is stored.
        Map<String, Integer> testRunIdToCountOfRemotelyStoredResultsMap = Counter.toMap(testingResultsWhichAreStoredRemotely);

        // These three sets describe work currently in flight for the organization. A run in any of
        // them is skipped now and can be picked up on a later call.
        Set<String> testRunIdsBeingPolledRightNow = progressInformationService.getTestRunIdsBeingPolledRightNow(organizationId);
        Set<String> testRunIdsWhoseResultsAreScheduledForComparison = progressInformationService.getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparison(organizationId);
        Set<String> testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt = progressInformationService.getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(organizationId);

        // CollectionUtils.filter removes failing ids from the list itself, so the DAO's list must
        // be modifiable. For example, a run with 0 unsent messages that is in no set stays, while
        // a run with 2 unsent messages is removed.
        CollectionUtils.filter(testRunIdsToCheck, testRunId ->
            testRunIdToNotSentMessagesCountMap.getOrDefault(testRunId, 0) == 0
                && !testRunIdToCountOfRemotelyStoredResultsMap.containsKey(testRunId)
                && !testRunIdsBeingPolledRightNow.contains(testRunId)
                && !testRunIdsWhoseResultsAreScheduledForComparison.contains(testRunId)
                && !testRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt.contains(testRunId)
        );

        return testRunIdsToCheck;
    }

    /**
     * All DAO calls use batch mode inside this one transaction. Every exception thrown after the
     * run is loaded is caught below, so the method returns normally and the UNFINISHED status
     * update is written in the same transaction.
     */
    @Transactional
    public void buildReport(
        String testRunId,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#buildReport(String testRunId, String organizationId): {}, {}", testRunId, organizationId);

        // An unknown id or an id of another organization is only logged; nothing is written and no
        // exception reaches the caller.
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, true);
        if (testRun == null) {
            log.error("Test run with id " + testRunId + " not found!");
            return;
        }

        try {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
            // Attaches every result of this run to the entity. Both report builders and the
            // duration calculation read them from there rather than querying again.
            testRun.setTestRunResults(testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true));

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            // Object data must be initialised because buildTestRunMetaDataReport reads
            // CpiIntegrationObjectData from this object when the run has no target header.
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

            // Throwing here lands in the catch below, which marks the run UNFINISHED instead of
            // failing the caller.
            if (CollectionUtils.isEmpty(integrationObjectsSearchResult)) {
                throw new ApplicationException("Couldn't find test integration object " + testRun.getTestObjectTitle() + " by its id: " + testRun.getTestObjectId());
            }

            // If the search returns several objects, only the first is used.
            testRun.setTestIntegrationObject(integrationObjectsSearchResult.get(0));

            BlobStoreEntry reportEntry;
            // Any report type other than BUNDLED_CSV_REPORT, including null, since equals is
            // called on the constant, produces the Excel workbook.
            if (TestingReportType.BUNDLED_CSV_REPORT.equals(testRun.getReportType())) {
                reportEntry = buildBundledCsvReport(organizationId, testRun, true);
            } else {
                reportEntry = buildExcelReport(organizationId, testRun, true);
            }

            // Only the Excel path can return null, when a comparison result was not yet available.
            // In that case no blob, run update, coverage marking or audit entry is written here.
            if (reportEntry == null) {
                return;
            }

            // A run that already has a report keeps the same blob id and has its content
            // overwritten. Otherwise the new entry's id is recorded on the run before the insert,
            // so the two stay linked.
            if (testRun.getExcelReportId() != null) {
                reportEntry.setId(testRun.getExcelReportId());
                blobStoreEntryDao.update(reportEntry, true);
            } else {
                testRun.setExcelReportId(reportEntry.getId());
                blobStoreEntryDao.insert(reportEntry, true);
            }

            // Writes the additional data back into its serialized form before the row update, so
            // changes made to it during the build are included.
            testRun.serializeAdditionalData();
            testRunDao.update(testRun, true);

            // Uses the timestamp the builder stamped at the start of its work, so results received
            // after that point are not marked as covered by this report.
            testRunResultDao.updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(testRun.getId(), true, testRun.getLastReportBuildDate(), true);

            // The audit entry is attributed to SYSTEM and records the status the builder just
            // derived.
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, "Test Run was changed: Status: " + testRun.getStatus(), organizationId);
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
            auditService.saveInTheSameTransactionWithBatchMode(testRunAuditEntry);

            // A progress event is published only when the derived status is SUCCESS; the other
            // statuses publish nothing.
            if (ResultStatus.SUCCESS.equals(testRun.getStatus())) {
                organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.TEST_RUN_SUCCESSFUL));
            }
        } catch (Exception ex) {
            // Any failure, whether a missing object, a blob or lookup error or a builder
            // exception, leaves the run UNFINISHED. The error is logged and audited but not
            // rethrown.
            testRun.setStatus(ResultStatus.UNFINISHED);
            log.error(String.format("Error occurred while building report for test run %s: %s\n", testRunId, ex.getMessage()), ex);

            testRunDao.update(testRun, true);
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, "Test Run was changed: Status: " + testRun.getStatus(), organizationId);
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
            auditService.saveInTheSameTransactionWithBatchMode(testRunAuditEntry);
        }
    }

    /**
     * Consolidates the differences of the run's ERROR results. Each comparison blob is loaded,
     * decompressed and deserialized. CHANGED old-version diffs are paired with their new-version
     * counterpart by refId, and every CREATED, CHANGED or DELETED diff is merged into the map
     * through processDifferenceForDiffReport. Any exception is wrapped with the run and test case
     * ids.
     */
    public Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> getDiffReportItemsFromTestRun(String organizationId, TestRun testRun, boolean batchMode) {
        log.debug("#getDiffReportItemsFromTestRun(String organizationId, TestRun testRun, boolean batchMode): {}, {}, {}", organizationId, testRun, batchMode);
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = new HashMap<>();
        try {
            // Filters a copy so the run's own result list stays complete for the other report
            // files.
            List<TestRunResult> testRunResults = new ArrayList<>(testRun.getTestRunResults());
            CollectionUtils.filter(testRunResults, testRunResult -> ResultStatus.ERROR.equals(testRunResult.getResultStatus()));

            for (TestRunResult testRunResult : testRunResults) {
                String compareResultId = testRunResult.getCompareResultId();
                BlobStoreEntry comparisonResult = blobStoreEntryDao.getByIdAndOrganizationId(compareResultId, organizationId, batchMode);
                // A single missing comparison blob aborts the whole diff report; no partial map is
                // returned.
                if (comparisonResult == null) {
                    throw new ApplicationException(String.format("Comparison result with id %s wasn't found for test run result %s.", compareResultId, testRunResult.getId()));
                }

                comparisonResult.decompress();
                ReceivedReportEntryItem receivedReportEntryItem = TestRunResult.deserializeCompareResult(comparisonResult.getPayload());
                // Results whose comparison found no difference add nothing, even though their
                // status is ERROR.
                if (!receivedReportEntryItem.getDifferences().isDiffExists()) {
                    continue;
                }

                // Only these three diff types enter the report; a difference whose first line has
                // any other type is skipped in both passes.
                List<DiffType> diffTypesToCheck = Arrays.asList(DiffType.CREATED, DiffType.CHANGED, DiffType.DELETED);
                List<List<DiffLine>> oldVersionDifferences = receivedReportEntryItem.getDifferences().getOldVersionDifferences();
                List<List<DiffLine>> newVersionDifferences = receivedReportEntryItem.getDifferences().getNewVersionDifferences();

                // The key set makes each test run result count at most once per consolidated item.
                // The id set holds new-version differences already paired during the old-version
                // pass.
                Set<ConsolidatedDiffReportItem.Key> processedDiffReportItemKeysForCurrentTestRunResult = new HashSet<>();
                Set<String> differenceIdsToSkip = new HashSet<>();
                // Each difference is a list of DiffLine. Its first line carries the type, id and
                // refId used for matching.
                for (List<DiffLine> oldVersionDifference : oldVersionDifferences) {
                    if (!diffTypesToCheck.contains(oldVersionDifference.get(0).getDiffType())) {
                        continue;
                    }

                    // Pairs a CHANGED old diff with the new diff whose first line id equals its
                    // refId; if several match, the first is taken. If none matches, get(0) throws,
                    // and the catch wraps it. For example, old refId "n1" and new id "n1" give one
                    // CHANGED item with both values, and "n1" is then skipped in the second pass.
                    if (oldVersionDifference.get(0).getDiffType().equals(DiffType.CHANGED) && oldVersionDifference.get(0).getRefId() != null) {
                        List<DiffLine> relatedNewVersionDifference = ListUtils.select(
                            newVersionDifferences, candidateNewVersionDifference ->
                                candidateNewVersionDifference.get(0).getId().equals(oldVersionDifference.get(0).getRefId())
                        ).get(0);
                        processDifferenceForDiffReport(diffReportItems, testRun, DiffType.CHANGED, oldVersionDifference, relatedNewVersionDifference, processedDiffReportItemKeysForCurrentTestRunResult);
                        differenceIdsToSkip.add(oldVersionDifference.get(0).getRefId());
                    } else {
                        // CREATED and DELETED, and also CHANGED without a refId, go here with no
                        // new side. For that CHANGED case the new value is reported as "<not
                        // determined>".
                        processDifferenceForDiffReport(diffReportItems, testRun, oldVersionDifference.get(0).getDiffType(), oldVersionDifference, null, processedDiffReportItemKeysForCurrentTestRunResult);
                    }
                }

                // Second pass: new-version diffs not consumed by a pairing. A CHANGED diff
                // reaching this point gets "<not determined>" as its old value.
                for (List<DiffLine> newVersionDifference : newVersionDifferences) {
                    if (diffTypesToCheck.contains(newVersionDifference.get(0).getDiffType()) && !differenceIdsToSkip.contains(newVersionDifference.get(0).getId())) {
                        processDifferenceForDiffReport(diffReportItems, testRun, newVersionDifference.get(0).getDiffType(), null, newVersionDifference, processedDiffReportItemKeysForCurrentTestRunResult);
                    }
                }
            }

            return diffReportItems;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Error occurred while building diff report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), ex.getMessage()), ex);
        }
    }

    /**
     * Aggregates the run's results into items with per-status counts plus the number of distinct
     * external inbound message ids. Any exception is wrapped with the run and test case ids.
     */
    public Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> getProcessedMessagesReportItemsFromTestRun(TestRun testRun) {
        log.debug("#getProcessedMessagesReportItemsFromTestRun(TestRun testRun): {}", testRun);
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new HashMap<>();
        try {
            // Sets de-duplicate external message ids shared by several results under the same key.
            Map<ConsolidatedProcessedMessagesReportItem.Key, Set<String>> reportItemKeyToExternalInboundTestMessageIdsMap = new HashMap<>();
            for (TestRunResult testRunResult : testRun.getTestRunResults()) {
                testRun.getDeserializedAdditionalData();
                // The key is built from the run's message and partner, not the result's. So every
                // result of this run lands in one item, and the returned map has at most one entry
                // (none when the run has no results).
                ConsolidatedProcessedMessagesReportItem.Key reportItemKey = new ConsolidatedProcessedMessagesReportItem.Key(testRun.getMessage(), testRun.getPartner());
                if (!processedMessagesReportItems.containsKey(reportItemKey)) {
                    processedMessagesReportItems.put(reportItemKey, new ConsolidatedProcessedMessagesReportItem(reportItemKey, 0, 0, 0, 0, 0, 0));
                }

                ConsolidatedProcessedMessagesReportItem reportItem = processedMessagesReportItems.get(reportItemKey);
                // Each result increments the counter that matches its own result status.
                reportItem.incByStatus(testRunResult.getResultStatus());

                if (!reportItemKeyToExternalInboundTestMessageIdsMap.containsKey(reportItemKey)) {
                    reportItemKeyToExternalInboundTestMessageIdsMap.put(reportItemKey, new HashSet<>());
                }
                Set<String> externalInboundTestMessageIdsRelatedToCurrentReportItemKey = reportItemKeyToExternalInboundTestMessageIdsMap.get(reportItemKey);
                // isNotEmpty treats a null id list like an empty one, so such results add no ids.
                if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds())) {
                    externalInboundTestMessageIdsRelatedToCurrentReportItemKey.addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
                }
            }

            // Distinct counts are added only after all results are seen. For example, results
            // carrying {a,b} and {b,c} add 3, not 4.
            for (Map.Entry<ConsolidatedProcessedMessagesReportItem.Key, Set<String>> reportItemKeyToExternalInboundTestMessageIdsMapEntry : reportItemKeyToExternalInboundTestMessageIdsMap.entrySet()) {
                ConsolidatedProcessedMessagesReportItem.Key reportItemKey = reportItemKeyToExternalInboundTestMessageIdsMapEntry.getKey();
                ConsolidatedProcessedMessagesReportItem reportItem = processedMessagesReportItems.get(reportItemKey);
                reportItem.setCountOfProcessedInboundMessages(
                    reportItem.getCountOfProcessedInboundMessages() + CollectionUtils.size(reportItemKeyToExternalInboundTestMessageIdsMap.get(reportItemKey))
                );
            }

            return processedMessagesReportItems;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Error occurred while building processed messages report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), ex.getMessage()), ex);
        }
    }

    /**
     * Groups the run's results by group id and turns each group into a ReportEntry, updating the
     * run counters along the way. It then derives the run status and renders the workbook with
     * ReportBuilder, which loads comparison results on demand. Returns a compressed EXCEL_REPORT
     * entry, or null when a comparison result is not available yet.
     */
    private BlobStoreEntry buildExcelReport(String organizationId, TestRun testRun, boolean batchMode) {
        // Taken before any work, this time becomes lastReportBuildDate, the cutoff buildReport
        // uses when marking results as covered.
        Date reportCreationDate = new Date();
        calculateRunDuration(testRun);
        // Each group becomes one report entry; the group's results are expected to share one
        // inbound message.
        Map<String, List<TestRunResult>> groupIdToTestRunResults = Utils.buildMultiValueMapFromList(testRun.getTestRunResults(), TestRunResult::getGroupId, TestRunResult::getSelf);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // All INBOUND messages of the test case, keyed by id, so processTestingResults can look up
        // each group's origin message without further queries.
        Map<String, Message> inboundMessagesForCurrentTestRun = Utils.buildMapFromList(messageDao.searchByCriteria(messageSearchCriteria, batchMode), AbstractEntity::getId, Message::getSelf);

        int inboundCounter = 0;
        // processTestingResults only increments the run counters, so they are reset first to
        // reflect this build alone.
        testRun.resetCounters();
        List<ReportEntry> reportEntries = new ArrayList<>();
        for (Map.Entry<String, List<TestRunResult>> groupedEntry : groupIdToTestRunResults.entrySet()) {
            // The inbound message id of a group is read from its first result.
            reportEntries.add(processTestingResults(testRun, groupedEntry.getValue(), groupedEntry.getValue().get(0).getInboundMessageId(), inboundMessagesForCurrentTestRun));

            // Logs progress once every 100 groups; 250 groups produce two lines, at 100 and 200.
            if (++inboundCounter % 100 == 0) {
                log.debug(String.format("%s of %s inbound messages processed.", inboundCounter, groupIdToTestRunResults.size()));
            }
        }
        // Priority: any not received gives UNFINISHED, then any not compared gives NOT_COMPARED,
        // then any unexpected gives ERROR. Otherwise the run is SUCCESS unless some entry is
        // ERROR. Failed results surface here only through their entry's ERROR status.
        testRun.setStatus(ResultStatus.UNFINISHED);
        if (testRun.getNotReceivedMessagesCount() > 0) {
            testRun.setStatus(ResultStatus.UNFINISHED);
        } else if (testRun.getNotComparedMessagesCount() > 0) {
            testRun.setStatus(ResultStatus.NOT_COMPARED);
        } else if (testRun.getUnexpectedMessagesCount() > 0) {
            testRun.setStatus(ResultStatus.ERROR);
        } else if (CollectionUtils.isNotEmpty(reportEntries)) {
            testRun.setStatus(ResultStatus.SUCCESS);
            for (ReportEntry entry : reportEntries) {
                if (ResultStatus.ERROR.equals(entry.getStatus())) {
                    testRun.setStatus(ResultStatus.ERROR);
                    break;
                }
            }
        }

        testRun.setLastReportBuildDate(reportCreationDate);

        ByteArrayOutputStream os = null;
        BlobStoreEntry excelReportEntry = null;
        try {
            os = new ByteArrayOutputStream();
            // ReportBuilder receives the run and entries. For lazy items it calls the fetcher
            // below with a comparison result id to get the deserialized comparison.
            ReportBuilder.init(testRun, reportEntries)
                .contextUrl(urlForExcelReport)
                .entryFetcher(comparisonResultId -> {
                    try {
                        BlobStoreEntry comparisonResultEntry = blobStoreEntryDao.getByIdAndOrganizationId(comparisonResultId, organizationId, batchMode);
                        comparisonResultEntry.decompress();
                        return TestRunResult.deserializeCompareResult(comparisonResultEntry.getPayload());
                    } catch (IOException ex) {
                        String errorMsg = String.format("Error occurred while fetching and deserializing comparison result by id %s: %s", comparisonResultId, ExceptionUtils.getMessage(ex));
                        log.error(errorMsg, ex);
                        throw new ApplicationException(errorMsg, ex);
                    }
                })
                .template(testRunReportTemplate)
                .build(os);

            // Payload is the rendered workbook, compressed after being set. The extension is
            // stored in additional data and serialized so the entry carries it.
            excelReportEntry = new BlobStoreEntry();
            excelReportEntry.setOrganizationId(organizationId);
            excelReportEntry.setEntryType(BlobStoreEntryType.EXCEL_REPORT);
            excelReportEntry.setPayload(os.toByteArray());
            excelReportEntry.compress();
            excelReportEntry.setCreationDate(new Date());
            excelReportEntry.getDeserializedAdditionalData().setExtension("xlsx");
            excelReportEntry.serializeAdditionalData();
        } catch (CompareResultIsNotAvailableYetException ex) {
            log.debug("Error occurred while building excel report. {}", ex.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            // closeQuietly accepts null, so it also runs when the stream was never created.
            IOUtils.closeQuietly(os);
        }

        return excelReportEntry;
    }

    /**
     * Writes three CSV files into one in-memory zip in a fixed order. The metadata file's builder
     * is the one that updates the run's counters, status and lastReportBuildDate, which
     * buildReport later saves. Any failure is rethrown as ApplicationException, so this method
     * never returns null.
     */
    private BlobStoreEntry buildBundledCsvReport(String organizationId, TestRun testRun, boolean batchMode) {
        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        BlobStoreEntry reportEntry = null;

        try {
            baos = new ByteArrayOutputStream();
            // The zip stream writes into baos, whose bytes become the blob payload once the
            // archive is finished.
            zipOut = new ZipOutputStream(baos);

            ZipEntry testRunMetaDataReportZipEntry = new ZipEntry("test-run-metadata.csv");
            zipOut.putNextEntry(testRunMetaDataReportZipEntry);
            zipOut.write(buildTestRunMetaDataReport(testRun));
            zipOut.closeEntry();

            ZipEntry diffReportZipEntry = new ZipEntry("diff-report.csv");
            zipOut.putNextEntry(diffReportZipEntry);
            zipOut.write(buildDiffReport(organizationId, testRun, batchMode));
            zipOut.closeEntry();

            ZipEntry processedMessagesReportZipEntry = new ZipEntry("processed-messages-report.csv");
            zipOut.putNextEntry(processedMessagesReportZipEntry);
            zipOut.write(buildProcessedMessagesReport(testRun));
            zipOut.closeEntry();

            // finish writes the archive's central directory. The bytes must be read from baos
            // after this call, or the zip would be incomplete.
            zipOut.finish();

            reportEntry = new BlobStoreEntry();
            reportEntry.setOrganizationId(organizationId);
            reportEntry.setEntryType(BlobStoreEntryType.BUNDLED_CSV_REPORT);
            reportEntry.setPayload(baos.toByteArray());
            reportEntry.setCreationDate(new Date());
            reportEntry.getDeserializedAdditionalData().setExtension("zip");
            reportEntry.serializeAdditionalData();
        } catch (Exception ex) {
            log.error("Error occurred while building excel report.\n", ex);
            throw new ApplicationException("Error occurred while building excel report: " + ex.getMessage(), ex);
        } finally {
            // The zip stream is closed before the byte stream it wraps; both calls tolerate null.
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }

        return reportEntry;
    }

    /**
     * Recomputes the run counters by classifying every result, derives the run status, and renders
     * a single CSV row: test object identity, date, runner, duration, ignore lists, message,
     * partner, status and counts. Any exception in gathering the data is wrapped with the run and
     * test case ids.
     */
    private byte[] buildTestRunMetaDataReport(TestRun testRun) {
        ConsolidatedTestRunMetaDataReportItem reportItem = null;
        try {
            Date reportCreationDate = new Date();
            calculateRunDuration(testRun);

            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            // Counters are reset so the loop below counts this build's results only.
            testRun.resetCounters();
            testRun.setStatus(ResultStatus.UNFINISHED);
            // Order of checks matters. UNEXPECTED wins first. NOT_COMPARED, or UNFINISHED with run
            // status RECEIVED, counts as not compared. A run status of NOT_RECEIVED or
            // METADATA_RECEIVED counts as not received. SUCCESS counts as successful, and anything
            // else counts as failed. For example, UNFINISHED with NOT_RECEIVED counts as not
            // received.
            for (TestRunResult runResult : testRun.getTestRunResults()) {
                if (ResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                    testRun.incUnexpectedMessagesCount();
                } else if (ResultStatus.NOT_COMPARED.equals(runResult.getResultStatus())
                    || (ResultStatus.UNFINISHED.equals(runResult.getResultStatus()) && RunStatus.RECEIVED.equals(runResult.getRunStatus()))) {
                    testRun.incNotComparedMessagesCount();
                } else if (RunStatus.NOT_RECEIVED.equals(runResult.getRunStatus()) || RunStatus.METADATA_RECEIVED.equals(runResult.getRunStatus())) {
                    testRun.incNotReceivedMessagesCount();
                } else if (ResultStatus.SUCCESS.equals(runResult.getResultStatus())) {
                    testRun.incSuccessfulMessagesCount();
                } else {
                    testRun.incFailedMessagesCount();
                }
            }

            // Same priority as the Excel path, except that failed results are checked directly.
            // With no results at all, the status stays UNFINISHED.
            if (testRun.getNotReceivedMessagesCount() > 0) {
                testRun.setStatus(ResultStatus.UNFINISHED);
            } else if (testRun.getNotComparedMessagesCount() > 0) {
                testRun.setStatus(ResultStatus.NOT_COMPARED);
            } else if (testRun.getUnexpectedMessagesCount() > 0 || testRun.getFailedMessagesCount() > 0) {
                testRun.setStatus(ResultStatus.ERROR);
            } else if (testRun.getSuccessfulMessagesCount() > 0) {
                testRun.setStatus(ResultStatus.SUCCESS);
            }

            testRun.setLastReportBuildDate(reportCreationDate);
            // With a target header, the object is identified by sender and receiver fields, and
            // blank party or receiver component ids become "". Otherwise the CPI object data set
            // on the run by buildReport is used.
            if (testRunAdditionalData.getTargetTestObjectHeader() != null) {
                reportItem = new ConsolidatedTestRunMetaDataReportItem(
                    ConsolidatedTestRunMetaDataReportItem.buildKey(
                        StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getSenderPartyID(), ""),
                        testRunAdditionalData.getTargetTestObjectHeader().getSenderComponentID(),
                        testRunAdditionalData.getTargetTestObjectHeader().getInterfaceName(),
                        testRunAdditionalData.getTargetTestObjectHeader().getInterfaceNamespace(),
                        StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getReceiverPartyID(), ""),
                        StringUtils.defaultIfBlank(testRunAdditionalData.getTargetTestObjectHeader().getReceiverComponentID(), "")
                    )
                );
            } else {
                CpiIntegrationObjectData cpiIntegrationObjectData = testRun.getTestIntegrationObject().getConcreteObjectData(CpiIntegrationObjectData.class);
                reportItem = new ConsolidatedTestRunMetaDataReportItem(
                    ConsolidatedTestRunMetaDataReportItem.buildKey(cpiIntegrationObjectData.getDisplayedName(), cpiIntegrationObjectData.getPackageName(), cpiIntegrationObjectData.getExternalId(), cpiIntegrationObjectData.getVersion())
                );
            }
            // The report date is the timestamp stamped at the start of this method.
            reportItem.setReportDate(testRun.getLastReportBuildDate());
            reportItem.setRunBy(testRun.getRunBy());
            reportItem.setTestCaseType(testRun.getTestCaseType());
            reportItem.setDuration(testRun.getDuration());

            // Expressions are stored as one ';'-separated string. For example, "a;b" becomes [a,
            // b], and a blank value becomes an empty list.
            List<String> itemIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions())
                ? Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions().split(";")) : new ArrayList<>();
            List<String> msgPropertyIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions())
                ? Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions().split(";")) : new ArrayList<>();
            reportItem.setItemIgnoreList(itemIgnoreList);
            reportItem.setMessagePropertiesIgnoreExpressions(msgPropertyIgnoreList);

            reportItem.setMessage(testRun.getMessage());
            reportItem.setPartner(testRun.getPartner());
            reportItem.setStatus(testRun.getStatus());
            reportItem.setTotalTestedMessagesCount(testRun.getTotalTestedMessagesCount());
            reportItem.setSuccessfulMessagesCount(testRun.getSuccessfulMessagesCount());
            reportItem.setFailedMessagesCount(testRun.getFailedMessagesCount());
            reportItem.setNotReceivedMessagesCount(testRun.getNotReceivedMessagesCount());
            reportItem.setUnexpectedMessagesCount(testRun.getUnexpectedMessagesCount());
            reportItem.setNotComparedMessagesCount(testRun.getNotComparedMessagesCount());
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Error occurred while building processed test run meta data report for test run %s (test case id: %s): %s", testRun.getId(), testRun.getTestCaseId(), ex.getMessage()), ex);
        }

        // The leading "sep=;" line tells spreadsheet applications which delimiter the file uses.
        StringBuilder processedTestRunMetaDataReport = new StringBuilder("sep=;\n");
        processedTestRunMetaDataReport.append("Test Object information;" +
            "Report date;" +
            "Run by;" +
            "Test case type;" +
            "Run duration (ms);" +
            "Item ignore expressions;" +
            "Property ignore expressions;" +
            "Message;" +
            "Partner;" +
            "Status;" +
            "Tested messages count;" +
            "Successful messages count;" +
            "Failed messages count;" +
            "Not received messages count;" +
            "Unexpected messages count;" +
            "Not compared messages count;\n");

        if (reportItem != null) {
            // 12-hour clock with an AM/PM marker, for example 05/03/2024 02:07 PM.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");
            processedTestRunMetaDataReport.append(StringUtils.join(reportItem.getFieldValuesList(dateFormat, true), ";"));
            processedTestRunMetaDataReport.append("\n");
        }

        // The CSV text is encoded as UTF-8.
        return processedTestRunMetaDataReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Renders the consolidated diff items as CSV rows sorted by message, then partner (nulls
     * first), then old value. Old values are built as at least an empty string, so that last
     * comparator needs no null handling.
     */
    private byte[] buildDiffReport(String organizationId, TestRun testRun, boolean batchMode) {
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = getDiffReportItemsFromTestRun(organizationId, testRun, batchMode);

        List<ConsolidatedDiffReportItem> consolidatedDiffReportItemsList = new ArrayList<>(diffReportItems.values());
        consolidatedDiffReportItemsList.sort(
            Comparator.comparing(ConsolidatedDiffReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedDiffReportItem::getOldValue)
        );

        // The header has eight columns; each item's field list is joined with ';' to fill one row.
        StringBuilder diffReport = new StringBuilder("sep=;\n");
        diffReport.append("Message;" +
            "Partner;" +
            "Diff State;" +
            "Old Value;" +
            "New Value;" +
            "Affected Test Suites;" +
            "Affected Messages count;" +
            "Related Test Run Ids\n");

        for (ConsolidatedDiffReportItem consolidatedDiffReportItem : consolidatedDiffReportItemsList) {
            diffReport.append(StringUtils.join(consolidatedDiffReportItem.getFieldValuesList(true), ";"));
            diffReport.append("\n");
        }

        return diffReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Renders the processed-message items as CSV, sorted by message and partner with nulls first.
     * Since every result of a run shares one key, the file holds at most one data row.
     */
    private byte[] buildProcessedMessagesReport(TestRun testRun) {
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = getProcessedMessagesReportItemsFromTestRun(testRun);

        List<ConsolidatedProcessedMessagesReportItem> consolidatedProcessedMessagesReportItemsList = new ArrayList<>(processedMessagesReportItems.values());
        consolidatedProcessedMessagesReportItemsList.sort(
            Comparator.comparing(ConsolidatedProcessedMessagesReportItem::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ConsolidatedProcessedMessagesReportItem::getPartner, Comparator.nullsFirst(Comparator.naturalOrder()))
        );

        StringBuilder processedMessagesReport = new StringBuilder("sep=;\n");
        processedMessagesReport.append("Message;" +
            "Partner;" +
            "Count of processed inbound messages;" +
            "Count of results compared with SUCCESS status;" +
            "Count of results compared with ERROR status;" +
            "Count of results with UNEXPECTED status;" +
            "Count of results with NOT COMPARED status;" +
            "Count of results with UNFINISHED status\n");

        for (ConsolidatedProcessedMessagesReportItem consolidatedReportItem : consolidatedProcessedMessagesReportItemsList) {
            processedMessagesReport.append(StringUtils.join(consolidatedReportItem.getFieldValuesList(true), ";"));
            processedMessagesReport.append("\n");
        }

        return processedMessagesReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Turns one difference into old and new values for its type and merges it into the map. The
     * key includes both values, so an identical diff from several results folds into one item. The
     * per-result key set increments the affected count only once per result. For example, the same
     * CREATED line in two ERROR results gives a count of 2, but twice in one result gives 1.
     */
    private void processDifferenceForDiffReport(
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems,
        TestRun testRun,
        DiffType diffType,
        List<DiffLine> oldVersionDifference,
        List<DiffLine> newVersionDifference,
        Set<ConsolidatedDiffReportItem.Key> processedDiffReportItemKeysForCurrentTestRunResult
    ) {
        // A null side becomes "", which the switch below either ignores or replaces with the
        // placeholder.
        String joinedEscapedOldVersionDifferenceSourceLine = joinDiffLines(oldVersionDifference);
        String joinedEscapedNewVersionDifferenceSourceLine = joinDiffLines(newVersionDifference);

        String oldValue = "";
        String newValue = "";
        // CREATED keeps only the new value and DELETED keeps only the old one, so the opposite
        // side stays "" in the key.
        switch (diffType) {
            case CREATED:
                newValue = joinedEscapedNewVersionDifferenceSourceLine;
                break;
            case DELETED:
                oldValue = joinedEscapedOldVersionDifferenceSourceLine;
                break;
            case CHANGED:
                // An unpaired CHANGED diff has one empty side, which is shown as "<not
                // determined>" rather than left blank.
                if (StringUtils.isEmpty(joinedEscapedNewVersionDifferenceSourceLine)) {
                    joinedEscapedNewVersionDifferenceSourceLine = "<not determined>";
                }
                if (StringUtils.isEmpty(joinedEscapedOldVersionDifferenceSourceLine)) {
                    joinedEscapedOldVersionDifferenceSourceLine = "<not determined>";
                }
                newValue = joinedEscapedNewVersionDifferenceSourceLine;
                oldValue = joinedEscapedOldVersionDifferenceSourceLine;
                break;
        }

        ConsolidatedDiffReportItem.Key diffReportItemKey = new ConsolidatedDiffReportItem.Key(
            testRun.getMessage(), testRun.getPartner(), diffType.name(), oldValue, newValue
        );

        if (!diffReportItems.containsKey(diffReportItemKey)) {
            diffReportItems.put(diffReportItemKey, new ConsolidatedDiffReportItem(diffReportItemKey, new HashSet<>(), new HashSet<>(), 0L));
        }

        ConsolidatedDiffReportItem consolidatedDiffReportItem = diffReportItems.get(diffReportItemKey);
        // a test run result counts at most once per diff item
        if (!processedDiffReportItemKeysForCurrentTestRunResult.contains(diffReportItemKey)) {
            consolidatedDiffReportItem.setAffectedMessagesCount(consolidatedDiffReportItem.getAffectedMessagesCount() + 1L);
            processedDiffReportItemKeysForCurrentTestRunResult.add(diffReportItemKey);
        }
        // The run id is added on every call, unlike the affected count, which is guarded above.
        consolidatedDiffReportItem.getRelatedTestRuns().add(testRun.getId());
    }

    /**
     * Concatenates the source lines with no separator; a null or empty list yields "".
     */
    private String joinDiffLines(List<DiffLine> diffLines) {
        if (CollectionUtils.isEmpty(diffLines)) {
            return "";
        }
        return StringUtils.join(Utils.getValuesList(diffLines, DiffLine::getSourceLine), "");
    }

    /**
     * Builds one report entry for a group of results that share an inbound message. Each result is
     * classified in the same order as the metadata report and turned into an item. Both the
     * run-wide counters and local counts are incremented; the local counts set the entry status.
     */
    private ReportEntry processTestingResults(TestRun testRun, List<TestRunResult> testRunResultsForCurrentEntry, String inboundMessageId, Map<String, Message> inboundMessagesForCurrentTestRun) {
        log.trace("#processTestingResults(TestRun testRun, List<TestRunResult> testRunResultsForCurrentEntry, String inboundMessageId, Map<String, Message> inboundMessagesForCurrentTestRun)");
        ReportEntry reportEntry = new ReportEntry();
        reportEntry.setOriginInboundMessageId(inboundMessageId);
        List<ReportEntryItem> reportEntryItems = new ArrayList<>();
        reportEntry.setResults(reportEntryItems);
        int unexpectedCount = 0;
        int notComparedCount = 0;
        int unfinishedCount = 0;
        int successfulCount = 0;
        int failedCount = 0;
        for (TestRunResult runResult : testRunResultsForCurrentEntry) {
            Message inboundMessage = null;
            // A group without an inbound id skips the lookup. A missing message throws unless the
            // result is UNEXPECTED; the exception is wrapped in buildExcelReport and leads
            // buildReport to mark the run UNFINISHED.
            if (inboundMessageId != null) {
                inboundMessage = inboundMessagesForCurrentTestRun.get(inboundMessageId);
                if (inboundMessage == null && !ResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                    throw new IllegalStateException("Inbound message with id " + inboundMessageId + " for testcase " + testRun.getTestCaseId() + " not found!");
                }
            }
            if (ResultStatus.UNEXPECTED.equals(runResult.getResultStatus())) {
                ReportEntryItem reportEntryItem = generateUnexpectedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);

                testRun.incUnexpectedMessagesCount();
                unexpectedCount++;
            } else if (ResultStatus.NOT_COMPARED.equals(runResult.getResultStatus())
                || (ResultStatus.UNFINISHED.equals(runResult.getResultStatus()) && RunStatus.RECEIVED.equals(runResult.getRunStatus()))) {

                ReportEntryItem reportEntryItem = generateNotComparedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);

                testRun.incNotComparedMessagesCount();
                notComparedCount++;
            } else if (RunStatus.NOT_RECEIVED.equals(runResult.getRunStatus()) || RunStatus.METADATA_RECEIVED.equals(runResult.getRunStatus())) {
                ReportEntryItem reportEntryItem = generateNotReceivedResultItem(inboundMessage, runResult);
                reportEntryItems.add(reportEntryItem);

                testRun.incNotReceivedMessagesCount();
                // Not-received results are counted locally as unfinished; they drive the entry's
                // UNFINISHED status.
                unfinishedCount++;
            } else {
                // A received result becomes a lazy item holding only its comparison result id. The
                // entry fetcher in buildExcelReport loads the content when the workbook is
                // rendered.
                ReportEntryItem reportEntryItem = new LazyReceivedReportEntryItem(runResult.getCompareResultId());
                reportEntryItem.setStage(runResult.getStage());
                reportEntryItems.add(reportEntryItem);

                if (ResultStatus.SUCCESS.equals(runResult.getResultStatus())) {
                    successfulCount++;
                    testRun.incSuccessfulMessagesCount();
                } else {
                    testRun.incFailedMessagesCount();
                    failedCount++;
                }
            }
        }

        // Entry priority: unfinished, then not compared, then unexpected or failed (ERROR), then
        // SUCCESS. A group with no results leaves the entry status unset.
        if (unfinishedCount > 0) {
            reportEntry.setStatus(ResultStatus.UNFINISHED);
            log.debug("{}: entry status: {} UNFINISHED", testRun.getId(), unfinishedCount);
        } else if (notComparedCount > 0) {
            reportEntry.setStatus(ResultStatus.NOT_COMPARED);
            log.debug("{}: entry status: {} NOT_COMPARED", testRun.getId(), notComparedCount);
        } else if (unexpectedCount > 0 || failedCount > 0) {
            reportEntry.setStatus(ResultStatus.ERROR);
            log.debug("{}: entry status: {} {} ERROR", testRun.getId(), unexpectedCount, failedCount);
        } else if (successfulCount > 0) {
            reportEntry.setStatus(ResultStatus.SUCCESS);
            log.debug("{}: entry status: {} SUCCESS", testRun.getId(), successfulCount);
        }
        return reportEntry;
    }

    /**
     * EXACTLY_ONCE and EXACTLY_ONCE_IN_ORDER sum the result durations; other processing types take
     * the longest one. For example, durations 100, 250 and 50 give 400 or 250. A run with no
     * results gets 0.
     */
    private void calculateRunDuration(TestRun testRun) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        if (CollectionUtils.isNotEmpty(testRun.getTestRunResults())) {
            if (testRunAdditionalData.getTestCaseProcessingType().equals(ProcessingType.EXACTLY_ONCE) ||
                testRunAdditionalData.getTestCaseProcessingType().equals(ProcessingType.EXACTLY_ONCE_IN_ORDER)) {
                int totalDuration = 0;
                for (TestRunResult runResult : testRun.getTestRunResults()) {
                    totalDuration += runResult.getDuration();
                }
                testRun.setDuration(totalDuration);
            } else {
                testRun.setDuration(Collections.max(testRun.getTestRunResults(), Comparator.comparingInt(TestRunResult::getDuration)).getDuration());
            }
        } else {
            testRun.setDuration(0);
        }
    }

    /**
     * Copies the result and origin message into the item, then forces both the item and the result
     * object to UNEXPECTED.
     */
    private ReceivedReportEntryItem generateUnexpectedResultItem(Message originInboundMessage, TestRunResult runResult) {
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        ReportEntryItem.fill(receivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(ResultStatus.UNEXPECTED);
        receivedReportEntryItem.setStatus(ResultStatus.UNEXPECTED);
        return receivedReportEntryItem;
    }

    /**
     * Besides building the item, this rewrites the result's own status to NOT_COMPARED, so an
     * UNFINISHED result with run status RECEIVED changes on the entity.
     */
    private ReceivedReportEntryItem generateNotComparedResultItem(Message originInboundMessage, TestRunResult runResult) {
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(runResult.getExpectedMessageId());
        ReportEntryItem.fill(receivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(ResultStatus.NOT_COMPARED);
        receivedReportEntryItem.setStatus(ResultStatus.NOT_COMPARED);
        return receivedReportEntryItem;
    }

    /**
     * The result's status is set to UNFINISHED on the entity; the item gets the expected message
     * id as its origin.
     */
    private NotReceivedReportEntryItem generateNotReceivedResultItem(Message originInboundMessage, TestRunResult runResult) {
        NotReceivedReportEntryItem notReceivedReportEntryItem = new NotReceivedReportEntryItem();
        notReceivedReportEntryItem.setOriginMessageId(runResult.getExpectedMessageId());
        ReportEntryItem.fill(notReceivedReportEntryItem, runResult, originInboundMessage);
        runResult.setResultStatus(ResultStatus.UNFINISHED);
        return notReceivedReportEntryItem;
    }
}
