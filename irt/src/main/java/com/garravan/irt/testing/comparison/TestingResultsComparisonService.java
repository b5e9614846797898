/*
 * Selects test run results that need comparison, queues them for asynchronous processing, and
 * compares each result's received message against its expected outbound message.
 * findAndPrepareTestingResultsForComparison gathers test runs from a request and refreshes each
 * run's stored test configuration from its integration object and any matching comparison
 * settings. It then returns pairs of test run id and result id. compareTestRunResults sends those
 * pairs to a Camel seda endpoint, and compareTestRunResult loads one result and runs
 * processComparison, which compares message properties and payloads through compareResult and the
 * diff helper. The status, a compressed comparison blob and an audit entry are then persisted, and
 * the comparison reads back the configuration that the first step wrote into the run's additional
 * data.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.TestRunResultIsNotReadyForComparisonException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.request.CompareTestRunResultsRequest;
import com.garravan.irt.common.dto.testing.MessagesComparisonResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.ComparisonSettingsService;
import com.garravan.irt.service.IntegrationObjectService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class TestingResultsComparisonService {

    private static final Logger log = LoggerFactory.getLogger(TestingResultsComparisonService.class);

    /**
     * File types treated as EDI; only for these does compareResult pass the functional group and
     * message correlation keys into the comparison parameters.
     */
    private static final Set<FileType> EDI_TYPES = Collections.unmodifiableSet(EnumSet.of(FileType.EDIFACT, FileType.X12, FileType.TRADACOMS));

    /**
     * Key of a virtual property added to both property maps when receiver integration is
     * validated, so the receiver's status is diffed like any other message property.
     */
    private static final String MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY = "http://garravan.com/testing/virtual-property|MessageStatus";

    /**
     * Payload differ; compareResult hands it both payloads, the chosen file type, ignore items,
     * parameters and identification rules, and reads back a DiffReport.
     */
    private final DiffHelper diffHelper;

    private final MessageDao messageDao;

    private final TestRunDao testRunDao;

    private final TestRunResultDao testRunResultDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TestCaseDao testCaseDao;

    private final BlobStoreService blobStoreService;

    private final ComparisonSettingsService comparisonSettingsService;

    private final AuditService auditService;

    private final IntegrationObjectService integrationObjectService;

    /**
     * Produces the list of property difference strings that compareResult files under either
     * dynamic configuration differences or message properties differences.
     */
    private final MessagePropertiesComparisonService messagePropertiesComparisonService;

    /**
     * Camel producer used by compareTestRunResults to hand the pairs to the seda distribution
     * endpoint without waiting for them to be processed.
     */
    private final ProducerTemplate producerTemplate;

    @Transactional
    public List<Pair<String, String>> findAndPrepareTestingResultsForComparison(CompareTestRunResultsRequest request, String organizationId) {
        log.debug("#findAndPrepareTestingResultsForComparison(CompareTestRunResultsRequest request, String organizationId): {}, {}", request, organizationId);
        // Passed to every DAO and service call here; it stays false for the whole method.
        boolean batchMode = false;
        if (CollectionUtils.isEmpty(request.getTestCaseIds())
                && CollectionUtils.isEmpty(request.getTestRunIds())
                && CollectionUtils.isEmpty(request.getTestSuiteRunIds())) {
            throw new IllegalArgumentException(
                    "Request must contain at least one of collections configured: "
                            + "testCaseIds, testRunIds, testSuiteRunIds");
        }
        // Runs found through the different id lists are merged into one set before they are
        // processed.
        Set<TestRun> collectedTestRuns = new HashSet<>();
        if (CollectionUtils.isNotEmpty(request.getTestCaseIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestCaseIds(request.getTestCaseIds());
            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        if (CollectionUtils.isNotEmpty(request.getTestSuiteRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestingTemplateRunIds(request.getTestSuiteRunIds());
            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        if (CollectionUtils.isNotEmpty(request.getTestRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            // Ids of runs already collected from test cases or suite runs are removed so they are
            // not searched again. For example, requested run ids [r1, r2] with r1 already
            // collected leave only [r2] in the criteria.
            testRunSearchCriteria.setTestRunIds(ListUtils.subtract(
                    request.getTestRunIds(),
                    Utils.getValuesList(collectedTestRuns, AbstractEntity::getId)
            ));
            collectedTestRuns.addAll(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }

        if (CollectionUtils.isEmpty(collectedTestRuns)) {
            throw new IllegalArgumentException("Test Runs were not found by request " + request);
        }

        // Each distinct test object id is looked up once; the search is made with
        // setInitTestConfiguration(true) because the loop below reads getTestConfiguration() from
        // every object it returns.
        Set<String> testIntegrationObjectIds = Utils.getValuesSet(collectedTestRuns, TestRun::getTestObjectId);

        IntegrationObjectSearchCriteria testIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        testIntegrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(testIntegrationObjectIds));
        testIntegrationObjectSearchCriteria.setInitTestConfiguration(true);

        // Maps integration object id to the object itself, so each run's current test
        // configuration can be found by its test object id.
        Map<String, IntegrationObject> testIntegrationObjectsMap = Utils.buildMapFromList(
                integrationObjectService.searchByCriteria(testIntegrationObjectSearchCriteria, batchMode),
                AbstractEntity::getId,
                IntegrationObject::getSelf
        );

        List<Pair<String, String>> testRunIdToTestRunResultIdPairs = new ArrayList<>();
        for (TestRun testRun : collectedTestRuns) {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            IntegrationObject.TestConfiguration usedTestConfigurationOfTestRun = testRunAdditionalData.getUsedTestConfiguration();
            // The integration object's current configuration supplies the values; when it has
            // none, the default test configuration constant is used instead.
            IntegrationObject.TestConfiguration actualTestConfigurationFromIntegrationObject = testIntegrationObjectsMap.get(testRun.getTestObjectId()).getTestConfiguration();
            if (actualTestConfigurationFromIntegrationObject == null) {
                actualTestConfigurationFromIntegrationObject = IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
            }

            // Overwrites the configuration stored with the run field by field, so the later
            // comparison uses the integration object's present settings rather than the values
            // previously kept on the run.
            usedTestConfigurationOfTestRun.setComparisonStrategyType(actualTestConfigurationFromIntegrationObject.getComparisonStrategyType());
            usedTestConfigurationOfTestRun.setEdiMessageCorrelationKey(actualTestConfigurationFromIntegrationObject.getEdiMessageCorrelationKey());
            usedTestConfigurationOfTestRun.setEdiFunctionalGroupCorrelationKey(actualTestConfigurationFromIntegrationObject.getEdiFunctionalGroupCorrelationKey());
            usedTestConfigurationOfTestRun.setItemIgnoreExpressions(actualTestConfigurationFromIntegrationObject.getItemIgnoreExpressions());
            usedTestConfigurationOfTestRun.setCollectionItemIdentificationRules(actualTestConfigurationFromIntegrationObject.getCollectionItemIdentificationRules());
            usedTestConfigurationOfTestRun.setMessagePropertiesIgnoreExpressions(actualTestConfigurationFromIntegrationObject.getMessagePropertiesIgnoreExpressions());
            usedTestConfigurationOfTestRun.setUseExpectedMessageEncodingDuringComparison(actualTestConfigurationFromIntegrationObject.isUseExpectedMessageEncodingDuringComparison());
            usedTestConfigurationOfTestRun.setUseAlphaNumericOrderNumber(actualTestConfigurationFromIntegrationObject.isUseAlphaNumericOrderNumber());
            usedTestConfigurationOfTestRun.setDontCalculateOrderNumberForSingleEntry(actualTestConfigurationFromIntegrationObject.isDontCalculateOrderNumberForSingleEntry());
            usedTestConfigurationOfTestRun.setIgnoreXmlAttributes(actualTestConfigurationFromIntegrationObject.isIgnoreXmlAttributes());
            usedTestConfigurationOfTestRun.setTrimWhitespacesInXmlBeforeComparison(actualTestConfigurationFromIntegrationObject.isTrimWhitespacesInXmlBeforeComparison());
            usedTestConfigurationOfTestRun.setValidateReceiverIntegration(actualTestConfigurationFromIntegrationObject.isValidateReceiverIntegration());

            // Comparison settings matching the run's message, partner, test case and test object
            // are applied after the integration object's values, so their fields win wherever
            // copyFromComparisonSettings sets them.
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                    testRun.getMessage(),
                    testRun.getPartner(),
                    testRun.getTestCaseId(),
                    testRunAdditionalData.getTestObjectId(),
                    batchMode
            );
            if (comparisonSettings != null) {
                log.debug("comparison settings are found for testObjectId = {}, message = {}, partner = {}, testCaseId = {}",
                        testRunAdditionalData.getTestObjectId(),
                        testRun.getMessage(),
                        testRun.getPartner(),
                        testRun.getTestCaseId());
                usedTestConfigurationOfTestRun.copyFromComparisonSettings(comparisonSettings.getComparisonSettingsData());
                testRunAdditionalData.setUsedComparisonSettingsId(comparisonSettings.getComparisonSettingsData().getId());
                testRunAdditionalData.setUsedComparisonSettingsTitle(comparisonSettings.getComparisonSettingsData().getTitle());
            } else if (testRunAdditionalData.getUsedComparisonSettingsId() != null) {
                testRunAdditionalData.setUsedComparisonSettingsId(null);
                testRunAdditionalData.setUsedComparisonSettingsTitle(null);
            }
            // The changes were made on the deserialized additional data; serializing before the
            // update is what carries them into the stored run.
            testRun.serializeAdditionalData();
            testRunDao.update(testRun, batchMode);

            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));

            // A set, so a result id matched by more than one of the searches below is paired only
            // once.
            Set<String> testRunResultIds = new HashSet<>();
            // Received results that are still UNFINISHED or NOT_COMPARED are always selected; the
            // same criteria object is then changed for each further search.
            testRunResultSearchCriteria.setRunStatus(RunStatus.RECEIVED);
            testRunResultSearchCriteria.setResultStatus(ResultStatus.UNFINISHED);
            testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));

            testRunResultSearchCriteria.setResultStatus(ResultStatus.NOT_COMPARED);
            testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));

            // skipOnlySuccessfullyComparedResults wins over skipAlreadyComparedResults and adds
            // only COMPARED results with ERROR status. Otherwise, unless already compared results
            // are skipped, every COMPARED result is added with the result status filter cleared.
            // With both flags false, a run with one RECEIVED/NOT_COMPARED and one COMPARED/SUCCESS
            // result yields both ids.
            if (request.isSkipOnlySuccessfullyComparedResults()) {
                testRunResultSearchCriteria.setRunStatus(RunStatus.COMPARED);
                testRunResultSearchCriteria.setResultStatus(ResultStatus.ERROR);
                testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));
            } else if (!request.isSkipAlreadyComparedResults()) {
                testRunResultSearchCriteria.setRunStatus(RunStatus.COMPARED);
                testRunResultSearchCriteria.setResultStatus(null);
                testRunResultIds.addAll(testRunResultDao.searchIdsByCriteria(testRunResultSearchCriteria, batchMode));
            }

            // A run with no matching results contributes no pairs, so the returned list may be
            // empty even though runs were found.
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                for (String testRunResultId : testRunResultIds) {
                    testRunIdToTestRunResultIdPairs.add(new ImmutablePair<>(
                            testRun.getId(),
                            testRunResultId
                    ));
                }
            }
        }

        return testRunIdToTestRunResultIdPairs;
    }

    /**
     * Bound by Camel, with the list taken from the message body and the organization id from a
     * header. A null or empty list sends nothing.
     */
    public void compareTestRunResults(
            @Body List<Pair<String, String>> testRunIdToTestRunResultIdPairs,
            @Header("organizationId") String organizationId
    ) {
        log.debug("#compareTestRunResults(List<Pair<String,String>> testRunIdToTestRunResultIdPairs, String organizationId): {} items", CollectionUtils.size(testRunIdToTestRunResultIdPairs));
        log.trace("#compareTestRunResults(List<Pair<String,String>> testRunIdToTestRunResultIdPairs, String organizationId): {}, {}", testRunIdToTestRunResultIdPairs, organizationId);
        if (CollectionUtils.isNotEmpty(testRunIdToTestRunResultIdPairs)) {
            Map<String, Object> headers = new HashMap<>();
            // compareTestRunResult binds a header of this name; false makes a NOT_RECEIVED result
            // return quietly there instead of throwing.
            headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
            headers.put("organizationId", organizationId);

            // hands the pairs over to the asynchronous distribution route
            producerTemplate.sendBodyAndHeaders(
                    "seda:testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairs",
                    ExchangePattern.InOnly,
                    testRunIdToTestRunResultIdPairs,
                    headers
            );
        }
    }

    /**
     * Compares one stored test run result and saves the outcome. A missing result or run ends with
     * a warning. Every exception except TestRunResultIsNotReadyForComparisonException is logged
     * and not rethrown, so callers only see the not-ready case.
     */
    @Transactional
    public void compareTestRunResult(
            String testRunResultId,
            @Header(
                    value = "throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus"
            ) boolean throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus
    ) {
        log.debug("#compareTestRunResult(String testRunResultId, boolean throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus): {}, {}", testRunResultId, throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus);
        boolean batchMode = false;
        try {
            TestRunResult testRunResult = testRunResultDao.getById(testRunResultId, batchMode);
            if (testRunResult == null) {
                log.warn("Test run result with id {} wasn't found.", testRunResultId);
                return;
            }

            // NOT_RECEIVED means there is no actual message to compare yet. The header decides
            // between throwing the not-ready exception, which the catch below rethrows, and
            // returning with only a trace log.
            if (testRunResult.getRunStatus().equals(RunStatus.NOT_RECEIVED)) {
                if (throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus) {
                    throw new TestRunResultIsNotReadyForComparisonException(
                            String.format(
                                    "TestRunResult %s (test run id: %s) has NOT_RECEIVED status and it's not ready for comparison.",
                                    testRunResult.getId(),
                                    testRunResult.getTestRunId()
                            )
                    );
                } else {
                    log.trace("TestRunResult {} (test run id: {}) has NOT_RECEIVED status and can't be compared.", testRunResult.getId(), testRunResult.getTestRunId());
                    return;
                }
            }

            TestRun testRun = testRunDao.getById(testRunResult.getTestRunId(), batchMode);
            if (testRun == null) {
                log.warn("Test run entity with id {} wasn't found.", testRunResult.getTestRunId());
                return;
            }

            // processComparison changes only the in-memory entity; nothing is persisted until the
            // steps below.
            MessagesComparisonResult messagesComparisonResult = processComparison(testRun, testRunResult);
            // A comparison blob is written only after a successful comparison. The first one is
            // inserted and its id is linked to the result, and later ones overwrite the existing
            // blob.
            if (messagesComparisonResult.isComparedSuccessfully()) {
                if (testRunResult.getCompareResultId() == null) {
                    insertComparisonResultEntry(testRunResult, batchMode);
                } else {
                    updateComparisonResultEntry(testRunResult, batchMode);
                }
            }
            // Runs whether or not the comparison succeeded, so a NOT_COMPARED status and
            // comparison error are stored too, and the result is marked as not covered by a
            // report.
            testRunResult.setCoveredByReport(false);
            testRunResultDao.update(testRunResult, batchMode);

            // Each comparison leaves a SYSTEM audit entry that names the resulting status and
            // links to the result, saved in the current transaction.
            AuditEntry testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                    "SYSTEM",
                    EventName.CHANGED,
                    "Test Run Result was changed. Result Status: " + testRunResult.getResultStatus(),
                    testRunResult.getOrganizationId()
            );
            AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
            auditService.saveInTheSameTransaction(testRunResultAuditEntry);
        } catch (TestRunResultIsNotReadyForComparisonException ex) {
            log.warn(ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error(String.format("Error occurred while comparison of testing result %s: %s", testRunResultId, ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Loads the test case and both payloads, runs compareResult, and sets the serialized
     * comparison result, the receiving date and the COMPARED run status. Failures inside the try
     * block are not thrown. A missing expected message or any exception sets NOT_COMPARED and
     * returns an unsuccessful result carrying the error text, and only the exception path also
     * stores the error in the result's additional data.
     */
    public MessagesComparisonResult processComparison(TestRun testRun, TestRunResult testRunResult) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        try {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(testRun.getOrganizationId());
            testCaseSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria);
            // The first test case found for the run's test case id supplies the message and
            // partner values for the report; an empty search makes get(0) throw, which the catch
            // turns into NOT_COMPARED.
            TestCase testCase = testCases.get(0);

            String messageProperty = testCase.getMessage();
            String partnerProperty = testCase.getPartner();

            // The expected message is the outbound message whose id the result records; without it
            // there is nothing to compare against, and the run status is left unchanged.
            Message outboundMessage = messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), testRunResult.getOrganizationId());
            if (outboundMessage == null) {
                String errorMsg = String.format("Outbound message with id %s for testcase %s not found!", testRunResult.getExpectedMessageId(), testRun.getTestCaseId());
                testRunResult.setResultStatus(ResultStatus.NOT_COMPARED);
                log.error(errorMsg);
                return new MessagesComparisonResult(false, errorMsg);
            }
            // Both payload entries are attached decompressed because compareResult reads the
            // payload bytes, file types and encodings from them.
            outboundMessage.setPayloadEntry(blobStoreEntryDao.getDecompressedEntry(outboundMessage.getPayloadId(), testRunResult.getOrganizationId()));
            testRunResult.setPayloadEntry(blobStoreEntryDao.getDecompressedEntry(testRunResult.getPayloadId(), testRunResult.getOrganizationId()));

            // The ignore expressions come from the configuration refreshed by
            // findAndPrepareTestingResultsForComparison and are split on semicolons.
            List<String> itemIgnoreList = splitExpression(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions());
            List<String> messagePropertiesIgnoreList = splitExpression(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions());

            // The final false means the payloads are compared without PayloadEncoder encoding.
            ReceivedReportEntryItem compareResult = compareResult(
                    testRun,
                    messagePropertiesIgnoreList,
                    itemIgnoreList,
                    testRunAdditionalData.getUsedTestConfiguration().getCollectionItemIdentificationRules(),
                    messageProperty,
                    partnerProperty,
                    outboundMessage,
                    testRunResult,
                    false
            );

            // The run status becomes COMPARED only on this path; compareResult has already set the
            // result status to SUCCESS or ERROR.
            testRunResult.setComparisonResult(TestRunResult.serializeCompareResult(compareResult));
            testRunResult.setReceivingDate(new Date());
            testRunResult.setRunStatus(RunStatus.COMPARED);
        } catch (Exception ex) {
            // The text includes the full stack trace for the log, and the same text is returned to
            // the caller.
            String errorMsg = String.format("Error occurred while comparing result:\nTest Run Result Id: %s\nTest Integration Object Title: %s\nActual Message Interface:%s\nError message: %s.\n Stack trace: \n %s", testRunResult.getId(), testRun.getTestObjectTitle(), Message.buildTitleFromAdditionalData(testRunResult.getDeserializedAdditionalData()), ex.getMessage(), ExceptionUtils.getStackTrace(ex));
            log.error(errorMsg);
            testRunResult.setResultStatus(ResultStatus.NOT_COMPARED);
            // Only the short exception message is kept on the entity; it is serialized back so
            // that the caller's later update persists it.
            testRunResult.getDeserializedAdditionalData().setComparisonError(ExceptionUtils.getMessage(ex));
            testRunResult.serializeAdditionalData();

            return new MessagesComparisonResult(false, errorMsg);
        }
        return new MessagesComparisonResult(true, null);
    }

    /**
     * Splits on ';' with String.split, so "a;b" gives [a, b], "a;;b" keeps an empty middle item,
     * and a trailing ';' adds nothing. Null or blank input gives an empty list, and the result is
     * always a new, modifiable ArrayList.
     */
    private List<String> splitExpression(String expressions) {
        return StringUtils.isNotBlank(expressions) ? new ArrayList<>(Arrays.asList(expressions.split(";"))) : new ArrayList<>();
    }

    /**
     * Builds the report item for one result. It compares message properties, picks the payload
     * comparison type, configures ComparisonParameters, runs the diff, and sets SUCCESS or ERROR
     * on both the result and the item. Exceptions propagate to processComparison.
     */
    private ReceivedReportEntryItem compareResult(
            TestRun testRun,
            List<String> messagePropertiesIgnoreList,
            List<String> itemIgnoreList,
            List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
            String messageProperty,
            String partnerProperty,
            Message originOutboundMessage,
            TestRunResult testRunResult,
            boolean encodeData
    ) {
        IntegrationObject.TestConfiguration testConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
        // Common report fields are filled from the result and from the test case's message and
        // partner values before any differences are added.
        ReportEntryItem.fill(receivedReportEntryItem, testRunResult, messageProperty, partnerProperty);

        Map<String, String> expectedMessageProperties = originOutboundMessage.extractMessagePropertiesAsMap();
        Map<String, String> actualMessageProperties = testRunResult.extractMessagePropertiesAsMap();
        // the receiver status is compared as a virtual message property
        if (testConfiguration.isValidateReceiverIntegration()
                && testRun.getDeserializedAdditionalData().getProMessagesRetrievingWay().isSapLogModuleOrPiMessageLog()) {
            expectedMessageProperties.put(MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY, "success");
            actualMessageProperties.put(MESSAGE_STATUS_TESTING_VIRTUAL_PROPERTY,
                    testRunResult.getDeserializedAdditionalData().getAfdStatus());
        }
        List<String> messagePropertiesComparisonResult = messagePropertiesComparisonService.compareMessageProperties(
                expectedMessageProperties,
                actualMessageProperties,
                messagePropertiesIgnoreList
        );
        // Property differences are filed by the expected message's source platform: PRO goes to
        // dynamic configuration differences and any other platform goes to message properties
        // differences. Either list being non-empty later makes the status ERROR.
        if (originOutboundMessage.getDeserializedAdditionalData().getSourceSystemPlatform().equals(Platform.PRO)) {
            receivedReportEntryItem.getDynamicConfigurationDifferences().addAll(messagePropertiesComparisonResult);
        } else {
            receivedReportEntryItem.getMessagePropertiesDifferences().addAll(messagePropertiesComparisonResult);
        }

        byte[] expectedPayload = originOutboundMessage.getPayloadEntry().getPayload();
        byte[] actualPayload = testRunResult.getPayloadEntry().getPayload();

        FileType expectedPayloadFileType = originOutboundMessage.getPayloadEntry().getDeserializedAdditionalData().getFileType();
        FileType actualPayloadFileType = testRunResult.getPayloadEntry().getDeserializedAdditionalData().getFileType();

        // When encoding is requested, only XML and JSON payloads pass through PayloadEncoder, each
        // side judged by its own file type; other types keep their bytes.
        if (encodeData) {
            if (FileType.XML.equals(expectedPayloadFileType)) {
                expectedPayload = PayloadEncoder.encodeXml(expectedPayload);
            } else if (FileType.JSON.equals(expectedPayloadFileType)) {
                expectedPayload = PayloadEncoder.encodeJson(expectedPayload);
            }

            if (FileType.XML.equals(actualPayloadFileType)) {
                actualPayload = PayloadEncoder.encodeXml(actualPayload);
            } else if (FileType.JSON.equals(actualPayloadFileType)) {
                actualPayload = PayloadEncoder.encodeJson(actualPayload);
            }
        }

        // AUTO uses the expected payload's file type and requires the actual type to match,
        // otherwise Spring's Assert throws IllegalArgumentException. An explicit type is mapped to
        // the FileType constant of the same name, so a CompareType without such a constant makes
        // valueOf throw. A type that DocumentHelper finds incompatible with the expected payload
        // raises ApplicationException.
        FileType comparisonStrategyType;
        if (CompareType.AUTO.equals(testConfiguration.getComparisonStrategyType())) {
            comparisonStrategyType = expectedPayloadFileType;
            Assert.isTrue(expectedPayloadFileType.equals(actualPayloadFileType),
                    String.format("Expected payload file type %s doesn't match actual payload file type %s.",
                            expectedPayloadFileType.name(),
                            actualPayloadFileType.name()));
        } else {
            if (!DocumentHelper.areCompatibleForComparing(expectedPayloadFileType, FileType.valueOf(testConfiguration.getComparisonStrategyType().name()))) {
                throw new ApplicationException(
                        String.format(
                                "Defined comparison type %s is not compatible with actual document type %s. Comparison cannot be processed.",
                                testConfiguration.getComparisonStrategyType().name(),
                                expectedPayloadFileType.name()
                        )
                );
            } else {
                comparisonStrategyType = FileType.valueOf(testConfiguration.getComparisonStrategyType().name());
            }
        }

        ComparisonParameters comparisonParameters = new ComparisonParameters();
        // This block setting is applied only for TEXT and BINARY comparisons.
        if (comparisonStrategyType.equals(FileType.TEXT) || comparisonStrategyType.equals(FileType.BINARY)) {
            comparisonParameters.setArrayOfCountsCharsInComparingBlock(new int[]{0, 100});
        }
        // The expected side always uses its own stored encoding; the configuration flag decides
        // whether the actual payload uses that same encoding or its own.
        comparisonParameters.setExpectedMessageEncoding(originOutboundMessage.getPayloadEntry().getEncoding());
        if (testConfiguration.isUseExpectedMessageEncodingDuringComparison()) {
            comparisonParameters.setActualMessageEncoding(comparisonParameters.getExpectedMessageEncoding());
        } else {
            comparisonParameters.setActualMessageEncoding(testRunResult.getPayloadEntry().getEncoding());
        }

        // Correlation keys are set only for EDI comparisons and stay unset for every other type.
        if (EDI_TYPES.contains(comparisonStrategyType)) {
            comparisonParameters.setGroupCorrelationKey(testConfiguration.getEdiFunctionalGroupCorrelationKey());
            comparisonParameters.setMessageCorrelationKey(testConfiguration.getEdiMessageCorrelationKey());
        }

        comparisonParameters.setIgnoreXmlAttributes(testConfiguration.isIgnoreXmlAttributes());
        comparisonParameters.setTrimWhitespacesInXml(testConfiguration.isTrimWhitespacesInXmlBeforeComparison());

        DiffReport diffReport = diffHelper.compareAndBuildReport(
                expectedPayload,
                actualPayload,
                comparisonStrategyType,
                itemIgnoreList,
                comparisonParameters,
                collectionItemIdentificationRules
        );

        // A comparison that reaches this point clears any error stored by an earlier failed
        // attempt.
        testRunResult.getDeserializedAdditionalData().setComparisonError(null);
        testRunResult.serializeAdditionalData();

        // SUCCESS needs all three: no payload diff, no dynamic configuration differences and no
        // message property differences. For example, identical payloads with one differing
        // property give ERROR. The diff report is attached in both cases.
        if (!diffReport.isDiffExists()
                && CollectionUtils.isEmpty(receivedReportEntryItem.getDynamicConfigurationDifferences())
                && CollectionUtils.isEmpty(receivedReportEntryItem.getMessagePropertiesDifferences())) {
            testRunResult.setResultStatus(ResultStatus.SUCCESS);
            receivedReportEntryItem.setDifferences(diffReport);
            receivedReportEntryItem.setStatus(ResultStatus.SUCCESS);
        } else {
            testRunResult.setResultStatus(ResultStatus.ERROR);
            receivedReportEntryItem.setStatus(ResultStatus.ERROR);
            receivedReportEntryItem.setDifferences(diffReport);
        }

        return receivedReportEntryItem;
    }

    /**
     * Creates a new compressed COMPARISON_RESULT blob from the serialized comparison result. The
     * result's compareResultId is taken from the entry before the insert and is persisted when
     * compareTestRunResult updates the result afterwards.
     */
    private void insertComparisonResultEntry(TestRunResult testRunResult, boolean batchMode) throws IOException {
        BlobStoreEntry comparisonResultEntry = new BlobStoreEntry();
        comparisonResultEntry.setOrganizationId(testRunResult.getOrganizationId());
        comparisonResultEntry.setEntryType(BlobStoreEntryType.COMPARISON_RESULT);
        comparisonResultEntry.setPayload(testRunResult.getComparisonResult());
        comparisonResultEntry.compress();
        comparisonResultEntry.setCreationDate(new Date());
        testRunResult.setCompareResultId(comparisonResultEntry.getId());

        blobStoreEntryDao.insert(comparisonResultEntry, batchMode);
    }

    /**
     * Overwrites the existing comparison blob with the new serialized result, loading the blob by
     * the stored id and organization and replacing its payload with uncompressed bytes.
     */
    private void updateComparisonResultEntry(TestRunResult testRunResult, boolean batchMode) throws IOException {
        BlobStoreEntry comparisonResultEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getCompareResultId(), testRunResult.getOrganizationId(), batchMode);
        comparisonResultEntry.setPayload(testRunResult.getComparisonResult());
        // The fresh payload is not compressed, so the flag is reset to match before compress() is
        // called again.
        comparisonResultEntry.setCompressed(false);
        comparisonResultEntry.compress();

        blobStoreEntryDao.update(comparisonResultEntry, batchMode);
    }

    /**
     * Every collaborator is passed through this single constructor, which Spring uses to inject
     * them into the service.
     */
    public TestingResultsComparisonService(final DiffHelper diffHelper,
                                           final MessageDao messageDao,
                                           final TestRunDao testRunDao,
                                           final TestRunResultDao testRunResultDao,
                                           final BlobStoreEntryDao blobStoreEntryDao,
                                           final TestCaseDao testCaseDao,
                                           final BlobStoreService blobStoreService,
                                           final ComparisonSettingsService comparisonSettingsService,
                                           final AuditService auditService,
                                           final IntegrationObjectService integrationObjectService,
                                           final MessagePropertiesComparisonService messagePropertiesComparisonService,
                                           final ProducerTemplate producerTemplate) {
        this.diffHelper = diffHelper;
        this.messageDao = messageDao;
        this.testRunDao = testRunDao;
        this.testRunResultDao = testRunResultDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.blobStoreService = blobStoreService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.auditService = auditService;
        this.integrationObjectService = integrationObjectService;
        this.messagePropertiesComparisonService = messagePropertiesComparisonService;
        this.producerTemplate = producerTemplate;
    }
}
