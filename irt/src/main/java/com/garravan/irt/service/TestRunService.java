/*
 * Serves an organization's test runs in five ways: searching and paging them; loading one run with
 * its alerts, message-run flags and suggested scenario mappings; deleting runs together with the
 * records that hang off them; editing the comparison or test configuration a run used so that
 * items or run steps are ignored next time; and picking message groups to resend. Reads and writes
 * go through the DAOs and services passed to the constructor, and DAO calls that take a batch-mode
 * flag get false. Deletion clears link rows, message runs, results, message data, recordings,
 * queued send groups and the runs, then their stored blobs. It writes audit entries when the two
 * audit properties are on. Resend selection reads two Hazelcast maps keyed by agent id to drop
 * groups already queued or in flight.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.request.IgnoreItemsRequest;
import com.garravan.irt.common.dto.response.GetTestRunsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.scenariomapping.ParsedScenarioMappingDto;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PossibleScenarioMapping;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.supporttool.AlertService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class TestRunService {

    private static final Logger log = LoggerFactory.getLogger(TestRunService.class);

    private final AgentDao agentDao;

    private final IntegrationObjectDao integrationObjectDao;

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final RecordingRequestDao recordingRequestDao;

    private final MessageDataDao messageDataDao;

    private final TestRunResultDao testRunResultDao;

    private final TestRunDao testRunDao;

    private final ComparisonSettingsDao comparisonSettingsDao;

    private final MessageRunDao messageRunDao;

    private final RecordingRequestService recordingRequestService;
    
    private final IntegrationObjectService integrationObjectService;

    private final UserService userService;

    private final AuditService auditService;

    private final ScenarioMappingService scenarioMappingService;

    private final AlertService alertService;

    private final PartialTestCaseRunningService partialTestCaseRunningService;

    /**
     * Source of the distributed maps testMessageGroupDataQueue and
     * currentlyProcessedSendMessageDataQueue read by filterTestMessageGroupDataList; each map is
     * looked up by name on every call rather than held in a field.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * When true, delete writes one DELETED audit entry linking every removed test run result;
     * bound from a property that defaults to false.
     */
    private final boolean enableAuditForTestRunResultsDeletion;

    /**
     * When true, delete writes one DELETED audit entry linking every removed test run; also false
     * when the property is absent.
     */
    private final boolean enableAuditForTestRunsDeletion;

    /**
     * Spring injects every collaborator; the two audit flags come from properties under irt.audit
     * and fall back to false, so auditing of deletions stays off unless configured.
     */
    public TestRunService(
        AgentDao agentDao,
        IntegrationObjectDao integrationObjectDao,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RecordingRequestDao recordingRequestDao,
        MessageDataDao messageDataDao,
        TestRunResultDao testRunResultDao,
        TestRunDao testRunDao,
        ComparisonSettingsDao comparisonSettingsDao,
        MessageRunDao messageRunDao,
        RecordingRequestService recordingRequestService,
        IntegrationObjectService integrationObjectService,
        UserService userService,
        AuditService auditService,
        ScenarioMappingService scenarioMappingService,
        AlertService alertService,
        PartialTestCaseRunningService partialTestCaseRunningService,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.audit.enable-audit-for-test-run-results-deletion:false}") boolean enableAuditForTestRunResultsDeletion,
        @Value("${irt.audit.enable-audit-for-test-runs-deletion:false}") boolean enableAuditForTestRunsDeletion
    ) {
        this.agentDao = agentDao;
        this.integrationObjectDao = integrationObjectDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDataDao = messageDataDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.messageRunDao = messageRunDao;
        this.recordingRequestService = recordingRequestService;
        this.integrationObjectService = integrationObjectService;
        this.userService = userService;
        this.auditService = auditService;
        this.scenarioMappingService = scenarioMappingService;
        this.alertService = alertService;
        this.partialTestCaseRunningService = partialTestCaseRunningService;
        this.hazelcastInstance = hazelcastInstance;
        this.enableAuditForTestRunResultsDeletion = enableAuditForTestRunResultsDeletion;
        this.enableAuditForTestRunsDeletion = enableAuditForTestRunsDeletion;
    }

    /**
     * Runs the DAO search after widening a date range to whole days. The criteria object is
     * changed in place, so the caller sees the widened dates afterwards. If only one of the two
     * dates is set, neither is touched and both go to the DAO as given.
     */
    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria) {
        log.debug("searchByCriteria(TestRunSearchCriteria testRunSearchCriteria): {}", testRunSearchCriteria);
        Date startDate = testRunSearchCriteria.getStartDate();
        Date endDate = testRunSearchCriteria.getEndDate();
        if (startDate != null && endDate != null) {
            // Example: a start of 14:22:05.300 becomes 00:00:00.000 and an end of 09:10 becomes
            // 23:59:59.999 on its own calendar day, so runs at any time on the end day are
            // included.
            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);

            testRunSearchCriteria.setStartDate(startDate);
            testRunSearchCriteria.setEndDate(endDate);
        }
        return testRunDao.searchByCriteria(testRunSearchCriteria, false);
    }

    /**
     * Returns one page of runs plus the total count for the same filter. Sort columns are
     * validated and parameters wrapped before any query, and the dates are widened to whole days
     * as in searchByCriteria.
     */
    public GetTestRunsByFilterResponse getTestRunsByFilter(TestRunFilter testRunFilter) {
        log.debug("#getTestRunsByFilter(TestRunFilter testRunFilter): {}", testRunFilter);
        boolean batchMode = false;

        testRunFilter.validateSortEntitiesColumnNames();
        testRunFilter.wrapParams();

        Date startDate = testRunFilter.getStartDate();
        Date endDate = testRunFilter.getEndDate();

        if (startDate != null && endDate != null) {
            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);

            testRunFilter.setStartDate(startDate);
            testRunFilter.setEndDate(endDate);
        }

        // Both queries use the one mutated filter, so the count describes the same set the page is
        // cut from; changing the filter between the two calls would break that.
        List<TestRun> testRuns = testRunDao.selectByFilter(testRunFilter, batchMode);
        int totalCountOfTestRuns = testRunDao.getCountOfTestRunsByFilter(testRunFilter, batchMode);
        return new GetTestRunsByFilterResponse(totalCountOfTestRuns, testRuns);
    }

    /**
     * Loads a run without its results and decorates it for display. It attaches the test system
     * agent with its password replaced by a stub, suggested scenario mappings for PRO runs that
     * had unexpected messages, the run's alerts, and three flags derived from its message runs. A
     * missing run raises ApplicationException before any of this.
     */
    public TestRun getByIdWithoutResults(String testRunId, String organizationId) {
        log.debug("#getByIdWithoutResults(String testRunId, String organizationId): {}, {}", testRunId, organizationId);
        boolean batchMode = false;
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Test Run with id %s wasn't found!", testRunId));
        }
        // The agent id comes from the run's deserialized additional data, and the agent lookup is
        // scoped to the same organization.
        testRun.setTestSystem(agentDao.getByIdAndOrganizationId(testRun.getDeserializedAdditionalData().getTestSystemAgentId(), organizationId));
        // The stub replaces the password on the agent object that stays attached to the returned
        // run.
        Agent.replacePasswordByStub(testRun.getTestSystem());

        // Suggestion is best effort: any exception is logged as a warning and the run is still
        // returned, just without suggestions.
        try {
            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform()) && testRun.getUnexpectedMessagesCount() > 0) {
                suggestPossibleScenarioMappings(testRunId, organizationId, testRun);
            }
        } catch (Exception ex) {
            log.warn("Cannot suggest possible scenario mappings: ", ex);
        }

        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setTestRunId(testRunId);

        List<Alert> alerts = alertService.searchAlerts(alertSearchCriteria, organizationId, batchMode);
        testRun.setAlerts(alerts);

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);

        // Each flag is true if at least one message run of this run has that status or is an
        // aggregation; with no message runs all three are false.
        boolean hasMessageRunsHavingSentWithErrorStatus = messageRuns.stream().anyMatch(messageRun -> RunStatus.SENT_WITH_ERROR.equals(messageRun.getRunStatus()));
        boolean hasMessageRunsHavingMessageFailedStatus = messageRuns.stream().anyMatch(messageRun -> RunStatus.MESSAGE_FAILED.equals(messageRun.getRunStatus()));
        boolean hasMessageRunsWithAggregation = messageRuns.stream().anyMatch(MessageRun::isAggregation);

        testRun.setHasMessageRunsHavingSentWithErrorStatus(hasMessageRunsHavingSentWithErrorStatus);
        testRun.setHasMessageRunsHavingMessageFailedStatus(hasMessageRunsHavingMessageFailedStatus);
        testRun.setHasMessageRunsWithAggregation(hasMessageRunsWithAggregation);
        return testRun;
    }

    /**
     * Returns a date with the time of day set field by field while keeping the calendar day.
     * DateUtils returns a new Date at each step, so the argument is not changed. The fields are
     * set in the JVM default time zone.
     */
    private Date initDate(Date date, int hours, int minutes, int seconds, int milliseconds) {
        date = DateUtils.setHours(date, hours);
        date = DateUtils.setMinutes(date, minutes);
        date = DateUtils.setSeconds(date, seconds);
        date = DateUtils.setMilliseconds(date, milliseconds);
        return date;
    }

    /**
     * Builds candidate scenario mappings for a run and stores them on it. Each result becomes a
     * key partyID|componentID|name|namespace, with blank party, name and namespace written as
     * empty text. Keys of results expected but never received (NOT_RECEIVED and UNFINISHED) form
     * the agent-system side. Keys of results received but not expected (RECEIVED and UNEXPECTED)
     * form the test-system side. Every agent key is then paired with every test key.
     */
    private void suggestPossibleScenarioMappings(String testRunId, String organizationId, TestRun testRun) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        Set<String> possibleAgentSystemMappings = new HashSet<>();
        Set<String> possibleTestSystemMappings = new HashSet<>();
        for (TestRunResult testRunResult : testRunResults) {
            Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
            // Example: a result from a blank party, component C1, interface Order and a blank
            // namespace gives the key |C1|Order|. The sets keep one copy of a key shared by
            // several results.
            if (RunStatus.NOT_RECEIVED.equals(testRunResult.getRunStatus())
                && ResultStatus.UNFINISHED.equals(testRunResult.getResultStatus())) {
                possibleAgentSystemMappings.add(
                    String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                    )
                );
            } else if (RunStatus.RECEIVED.equals(testRunResult.getRunStatus())
                && ResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
                possibleTestSystemMappings.add(
                    String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                    )
                );
            }
        }

        // The organization's mapping configuration, or null when it has none; with null every pair
        // of differing keys is offered.
        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, false);
        String agentSystemId = testRun.getAgentSystemId();
        String testSystemId = testRun.getTestSystemId();

        // Example: 2 agent keys and 3 test keys give up to 6 pairs. From these, any pair whose two
        // keys are equal is removed, and so is any pair whose agent key already resolves to a
        // mapping for this agent and test system.
        Set<PossibleScenarioMapping> possibleScenarioMappings = new HashSet<>();
        for (String possibleAgentSystemScenarioMapping : possibleAgentSystemMappings) {
            for (String possibleTestSystemScenarioMapping : possibleTestSystemMappings) {
                PossibleScenarioMapping possibleScenarioMapping = new PossibleScenarioMapping(
                    possibleAgentSystemScenarioMapping, possibleTestSystemScenarioMapping
                );
                // Skips a pair whose agent key and test key are the same text.
                if (possibleTestSystemScenarioMapping.equals(possibleAgentSystemScenarioMapping)) {
                    continue;
                }
                if (scenarioMapping != null) {
                    // Looks up an existing mapping for the agent key between this run's agent
                    // system and test system; a pair is only kept when the lookup yields no
                    // mapping.
                    ParsedScenarioMappingDto parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(agentSystemId, possibleAgentSystemScenarioMapping, testSystemId);
                    if (parsedScenarioMappingDto == null) {
                        if (possibleTestSystemScenarioMapping.endsWith("||")) {
                            parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(
                                agentSystemId, possibleAgentSystemScenarioMapping.substring(0, possibleAgentSystemScenarioMapping.length() - 2), testSystemId
                            );
                            if (parsedScenarioMappingDto == null) {
                                possibleScenarioMappings.add(possibleScenarioMapping);
                            }
                        } else {
                            possibleScenarioMappings.add(possibleScenarioMapping);
                        }
                    }
                } else {
                    possibleScenarioMappings.add(possibleScenarioMapping);
                }
            }
        }
        // Replaces any suggestions the run held; an empty set is stored when either side produced
        // no keys.
        testRun.setPossibleScenarioMappings(possibleScenarioMappings);
    }

    /**
     * Plain lookup through the DAO overload without a batch flag. Unlike getByIdWithoutResults it
     * attaches nothing else. It throws ApplicationException when the run is absent.
     */
    public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find Test Run by id %s", testRunId));
        }
        return testRun;
    }

    /**
     * Deletes the given runs of the organization and everything delete removes with them. Spring's
     * Assert rejects a null or empty list with IllegalArgumentException before any query. Ids not
     * found in the organization are ignored, since only runs returned by the search are passed on.
     */
    @Transactional
    public void deleteByIds(List<String> testRunIds, String organizationId) {
        log.debug("#deleteByIds(List<String> testRunIds, String organizationId): {}, {}", testRunIds, organizationId);
        Assert.notEmpty(testRunIds, "Test Run Ids must be not empty!");
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        delete(testRuns, organizationId);
    }

    /**
     * Same as deleteByIds, but selects every run of the organization that belongs to any of the
     * given test cases.
     */
    @Transactional
    public void deleteByTestCaseIds(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteByTestCaseIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        Assert.notEmpty(testCaseIds, "Test Case Ids must be not empty!");
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        delete(testRuns, organizationId);
    }

    /**
     * Removes runs and their dependent data in one transaction, and returns at once for a null or
     * empty list. Link rows between message runs and results are cleared before either side is
     * deleted. Results go before their message data. Recordings are stopped and queued send groups
     * cleared before the runs are removed. Blob entries for excel reports, payloads and compare
     * results are deleted last.
     */
    @Transactional
    public void delete(List<TestRun> testRuns, String organizationId) {
        log.debug("#delete(List<TestRun> testRuns, String organizationId): {}", organizationId);

        boolean batchMode = false;
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }

        List<String> testRunIds = Utils.getValuesList(testRuns, TestRun::getId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);

        // Collects every blob to remove: each run's excel report id, then each result's payload
        // and compare result where set.
        List<String> blobStoreEntryIds = Utils.getValuesList(testRuns, TestRun::getExcelReportId);

        testRunResults.forEach(testRunResult -> {
            if (testRunResult.getPayloadId() != null) {
                blobStoreEntryIds.add(testRunResult.getPayloadId());
            }
            if (testRunResult.getCompareResultId() != null) {
                blobStoreEntryIds.add(testRunResult.getCompareResultId());
            }
        });

        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId)
            .testRunIds(testRunIds)
            .build();
        List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode), AbstractEntity::getId);
        // Both link deletions run, one keyed by message run id and one by result id, so links are
        // removed whichever side they are reached from.
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, batchMode);

        List<String> testRunResultIds = Utils.getValuesList(testRunResults, AbstractEntity::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, batchMode);

        messageRunDao.deleteByIds(messageRunIds, batchMode);

        // Results, their message data and the result audit entry are only handled when the runs
        // had results.
        if (!testRunResultIds.isEmpty()) {
            testRunResultDao.deleteByIds(testRunResultIds, batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(testRunResults, TestRunResult::getMessageDataId), batchMode);

            // The audit user is the current user name, or SYSTEM when none is returned.
            String currentUserName = userService.retrieveCurrentUserName(false);
            if (currentUserName == null) {
                currentUserName = "SYSTEM";
            }

            // A failure while building or saving the audit entry is logged and not rethrown, so
            // the deletion itself goes on.
            if (enableAuditForTestRunResultsDeletion) {
                try {
                    // Example: three results give one entry with the text Test Run Results were
                    // deleted and three result links; a single result gives Test Run Result was
                    // deleted.
                    AuditEntry testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                        currentUserName,
                        EventName.DELETED,
                        testRunResults.size() > 1 ? "Test Run Results were deleted" : "Test Run Result was deleted",
                        organizationId
                    );

                    testRunResults.forEach(testRunResult -> AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult));

                    auditService.saveInTheSameTransaction(testRunResultAuditEntry);
                } catch (Exception ex) {
                    log.error("Couldn't write audit entry for test run deletion: " + ex.getMessage(), ex);
                }
            }
        }

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        // Recording requests tied to the runs are stopped through the recording service rather
        // than deleted here.
        recordingRequestService.stopRecording(recordingRequestIds, organizationId);

        // Asks the partial running service to clean its test message group queue of these runs
        // before the runs are deleted.
        partialTestCaseRunningService.cleanTestMessageGroupDataQueueByTestRuns(testRuns, organizationId);

        testRunDao.deleteByIds(testRunIds, false);

        // Skips the blob call when nothing was collected.
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, batchMode);
        }

        // Run audit mirrors the result audit. It writes one DELETED entry with a link per run and
        // chooses the singular or plural text by run count; a failure is only logged.
        if (enableAuditForTestRunsDeletion) {
            String currentUserName = userService.retrieveCurrentUserName(false);
            if (currentUserName == null) {
                currentUserName = "SYSTEM";
            }
            try {
                AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                    currentUserName,
                    EventName.DELETED,
                    testRuns.size() > 1 ? "Test Runs were deleted" : "Test Run was deleted",
                    organizationId
                );

                testRuns.forEach(testRun -> AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun));

                auditService.saveInTheSameTransaction(testRunAuditEntry);
            } catch (Exception ex) {
                log.error("Couldn't write test run deletion audit entry log: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Adds ignore expressions for items and message properties to the configuration the run was
     * compared with. If the run recorded a comparison settings id, that settings record is edited.
     * Otherwise the test configuration of the run's test integration object is edited, and it is
     * created if the object has none. A missing run is reported directly. Any failure inside the
     * editing, including a missing integration object, is rethrown as an ApplicationException
     * whose text starts with Error occurred while adding ignore expression.
     */
    @Transactional
    public void addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId) {
        log.debug("#addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId): {}, {}", ignoreItemsRequest, organizationId);

        boolean batchMode = false;

        ignoreItemsRequest.validate();

        TestRun testRun = testRunDao.getByIdAndOrganizationId(ignoreItemsRequest.getTestRunId(), organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Test run with id %s wasn't found!", ignoreItemsRequest.getTestRunId()));
        }

        try {
            if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {
                ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(
                    testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(),
                    organizationId,
                    batchMode
                );

                // The expressions are added to the deserialized view, which is serialized back
                // before the DAO update writes the record.
                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(),
                    ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );
                comparisonSettingsData.serializeAdditionalData();
                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            } else {
                // The test object is loaded with its object data initialised, and the first match
                // is used.
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
                integrationObjectSearchCriteria.setInitObjectData(true);

                List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
                if (CollectionUtils.isEmpty(integrationObjects)) {
                    throw new ApplicationException("Test Integration object with id " + testRun.getTestObjectId() + " wasn't found!");
                }

                IntegrationObject testIntegrationObject = integrationObjects.get(0);

                ExternalConfigurationStoreEntry testConfigurationEntry = null;
                IntegrationObject.TestConfiguration testConfiguration = null;

                // An existing configuration is read from its store entry by deserializing the
                // entry's UTF-8 payload. Without one, a new INT_OBJECT_TEST_CONFIG entry and an
                // empty configuration are prepared.
                if (testIntegrationObject.getTestConfigurationId() != null) {
                    testConfigurationEntry = externalConfigurationStoreEntryDao.getById(testIntegrationObject.getTestConfigurationId(), batchMode);
                    testConfiguration = IntegrationObject.deserializeTestConfiguration(new String(testConfigurationEntry.getPayload(), StandardCharsets.UTF_8));
                } else {
                    testConfigurationEntry = new ExternalConfigurationStoreEntry();
                    testConfigurationEntry.setOrganizationId(organizationId);
                    testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);

                    testConfiguration = new IntegrationObject.TestConfiguration();
                }

                // The expressions are added through a temporary ComparisonSettingsData: the
                // configuration is copied into it, the expressions are added there, and the result
                // is copied back. The temporary object itself is never saved.
                ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();
                testConfiguration.copyToComparisonSettings(comparisonSettingsData);
                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(),
                    ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );
                testConfiguration.copyFromComparisonSettings(comparisonSettingsData);

                if (testIntegrationObject.getTestConfigurationId() != null) {
                    // Payload size is the UTF-8 byte length, not the character count; for example
                    // é counts as 2 bytes.
                    testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

                    externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
                } else {
                    testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

                    // The new entry's id is set on the integration object before the entry is
                    // inserted and the object updated, both within this transaction.
                    testIntegrationObject.setTestConfigurationId(testConfigurationEntry.getId());

                    externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
                    integrationObjectDao.update(testIntegrationObject, batchMode);
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while adding ignore expression: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Excludes the given run steps in the configuration the run was compared with. That is its
     * comparison settings when the run recorded an id, otherwise the test configuration of the
     * test object named in the run's additional data. A missing run raises ApplicationException;
     * unlike addToIgnoreList, errors from the helpers are not rewrapped.
     */
    @Transactional
    public void addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId) {
        log.debug("#addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId): {}, {}, {}", testRunId, stepsToIgnore, organizationId);

        boolean batchMode = false;

        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException("Test run with id " + testRunId + " wasn't found!");
        }

        if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {
            addStepsToIgnoreForComparisonSettingsData(
                stepsToIgnore,
                testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(),
                organizationId,
                batchMode
            );
        } else {
            addStepsToIgnoreForTestConfiguration(stepsToIgnore, testRun.getDeserializedAdditionalData().getTestObjectId(), organizationId, batchMode);
        }
    }

    /**
     * Returns the result with its payload blob attached, the blob looked up in the result's own
     * organization. Null is returned when no result has the id and also when the result exists but
     * has no payload id.
     */
    public TestRunResult getTestRunResultWithPayloadById(String id) {
        log.debug("#getTestRunResultWithPayloadById(String id): {}", id);

        boolean batchMode = false;

        TestRunResult testRunResult = testRunResultDao.getById(id, batchMode);
        if (testRunResult != null && testRunResult.getPayloadId() != null) {
            testRunResult.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), batchMode));
            return testRunResult;
        }

        return null;
    }

    /**
     * Organization-scoped variant: the result is looked up by id and organization, then its
     * payload blob by id alone. Null comes back in the same two cases as in
     * getTestRunResultWithPayloadById.
     */
    public TestRunResult getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);

        boolean batchMode = false;

        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (testRunResult != null && testRunResult.getPayloadId() != null) {
            testRunResult.setPayloadEntry(blobStoreEntryDao.getById(testRunResult.getPayloadId(), batchMode));
            return testRunResult;
        }

        return null;
    }

    /**
     * Selects the message groups of the given runs that still need sending for one agent. Camel
     * binds organizationId and agentId from message headers and the run ids from the body. A group
     * is kept only if a NOT_SENT message run exists for its test run id and message group id pair.
     * It is then dropped if the agent already has it queued or in progress.
     */
    public List<TestMessageGroupData> getTestMessageGroupDataListForResendMessages(
        @Header("organizationId") String organizationId,
        @Header("agentId") String agentId,
        List<String> testRunIds
    ) {
        log.debug("#getAgentsToTestMessageGroupDataListMap(String organizationId, List<String> testRunIds): {}, {}", organizationId, testRunIds);

        boolean batchMode = false;
        List<TestMessageGroupData> testMessageGroupDataList = testRunDao.selectMessagesForRegressionTestRunning(testRunIds, batchMode);

        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId)
            .runStatus(RunStatus.NOT_SENT)
            .testRunIds(new ArrayList<>(testRunIds))
            .build();

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
        // Example: NOT_SENT message runs for (R1, G1) and (R1, G3) keep only those two pairs from
        // a selection of (R1, G1), (R1, G2) and (R1, G3).
        Set<TestMessageGroupData> notSendTestMessageGroupDataList = Utils.getValuesSet(
            messageRuns, messageRun -> new TestMessageGroupData(messageRun.getTestRunId(), messageRun.getMessageGroupId())
        );
        // Filters the list in place, keeping the entries found in the NOT_SENT set; matching uses
        // TestMessageGroupData equality.
        org.apache.commons.collections.CollectionUtils.filter(testMessageGroupDataList, notSendTestMessageGroupDataList::contains);
        filterTestMessageGroupDataList(testMessageGroupDataList, agentId);
        return testMessageGroupDataList;
    }

    /**
     * Removes in place every pair the agent already has, either in the shared queue of groups
     * awaiting sending or among the send data being processed. Each map is accessed by agent id
     * through HazelcastUtils with a 5-minute limit, and the two message strings describe a lock
     * timeout and an interruption.
     */
    private void filterTestMessageGroupDataList(List<TestMessageGroupData> newTestMessageGroupDataList, String agentId) {
        log.debug("#filterTestMessageGroupDataList(List<TestMessageGroupData> testMessageGroupDataList, String agentId): {}, {}", CollectionUtils.size(newTestMessageGroupDataList), agentId);

        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            testMessageGroupDataQueue,
            agentId,
            (queuedObject, synchronizedMap) -> {
                List<TestMessageGroupData> testMessageGroupDataList = queuedObject;
                // A null value means the agent has nothing queued, so the list is left as it is.
                if (testMessageGroupDataList != null) {
                    CollectionUtils.filter(newTestMessageGroupDataList, testMessageGroupData -> !testMessageGroupDataList.contains(testMessageGroupData));
                }
            },
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.", agentId)
        );
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            currentlyProcessedSendMessageDataQueue,
            agentId,
            (currentlyProcessedObject, synchronizedMap) -> {
                // Send data in progress carries a test run id and group id, so it is reduced to
                // the same pair type before comparing.
                List<SendMessageData> currentlyProcessedSendMessageDataList = currentlyProcessedObject;
                if (currentlyProcessedSendMessageDataList != null) {
                    Set<TestMessageGroupData> currentlyProcessedTestMessageGroupDataList = Utils.getValuesSet(
                        currentlyProcessedSendMessageDataList,
                        sendMessageData -> new TestMessageGroupData(sendMessageData.getTestRunId(), sendMessageData.getGroupId())
                    );
                    // Example: in-flight send data for (R1, G1) removes (R1, G1) from the list but
                    // leaves (R1, G3).
                    CollectionUtils.filter(
                        newTestMessageGroupDataList,
                        testMessageGroupData -> !currentlyProcessedTestMessageGroupDataList.contains(testMessageGroupData)
                    );
                }
            },
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.", agentId)
        );
    }

    /**
     * Makes the settings exclude the given steps. If they already use EXCLUDE_RUN_STEPS without
     * the only-finishing option, the steps are added to the existing filter. Otherwise the
     * strategy is switched to exclusion, only-finishing is turned off, and the filter is replaced
     * by just these steps.
     */
    private void addStepsToIgnoreForComparisonSettingsData(List<String> stepsToIgnore, String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(usedComparisonSettingsId, organizationId, batchMode);
        // Example: exclusion with filter {A} and steps [B] gives {A, B}. Any other strategy with
        // filter {X} and steps [B] gives an exclusion filter of {B}, dropping X.
        if (comparisonSettingsData.getDeserializedAdditionalData().isUseOnlyFinishingRunSteps()
            || !RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(comparisonSettingsData.getDeserializedAdditionalData().getRunStepsSelectionStrategy())) {
            comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(new HashSet<>(stepsToIgnore));
        } else {
            comparisonSettingsData.getDeserializedAdditionalData().getRunStepsFilter().addAll(stepsToIgnore);
        }
        // Edits were made on the deserialized view, so they are serialized back before the update.
        comparisonSettingsData.serializeAdditionalData();
        comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
    }

    /**
     * Loads settings by id within the organization and turns a missing record into
     * ApplicationException, so callers never receive null.
     */
    private ComparisonSettingsData getComparisonSettingsData(String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = comparisonSettingsDao.selectComparisonSettingsDataById(usedComparisonSettingsId, organizationId, batchMode);
        if (comparisonSettingsData == null) {
            throw new ApplicationException(String.format("Comparison configuration with id %s wasn't found!", usedComparisonSettingsId));
        }
        return comparisonSettingsData;
    }

    /**
     * Applies the same exclusion rule as for comparison settings, but to the test object's test
     * configuration. The object is loaded with its test configuration initialised, and the first
     * match is used. An existing configuration is edited and written back into its store entry.
     * Without one, a new INT_OBJECT_TEST_CONFIG entry holding only these excluded steps is created
     * and linked to the object; the entry is inserted and the object updated.
     */
    private void addStepsToIgnoreForTestConfiguration(List<String> stepsToIgnore, String testObjectId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        integrationObjectSearchCriteria.setInitTestConfiguration(true);

        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " wasn't found!");
        }

        IntegrationObject integrationObject = integrationObjects.get(0);

        if (integrationObject.getTestConfigurationId() != null) {
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getTestConfigurationId(), batchMode);
            // The configuration edited is the one initialised on the object by the search, while
            // the store entry read above only receives the new payload.
            IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();

            if (testConfiguration.isUseOnlyFinishingRunSteps()
                || !RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(testConfiguration.getRunStepsSelectionStrategy())) {
                updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);
            } else {
                testConfiguration.getRunStepsFilter().addAll(stepsToIgnore);
            }

            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
        } else {
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(organizationId);
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);

            IntegrationObject.TestConfiguration testConfiguration = new IntegrationObject.TestConfiguration();

            // A new configuration always starts in exclusion mode with exactly these steps.
            updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());

            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Puts a configuration into exclusion mode with a fresh HashSet of the steps, so duplicates in
     * the list collapse and any earlier filter is discarded.
     */
    private void updateTestConfigurationWithExcludingRunSteps(IntegrationObject.TestConfiguration testConfiguration, List<String> stepsToIgnore) {
        testConfiguration.setUseOnlyFinishingRunSteps(false);
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(new HashSet<>(stepsToIgnore));
    }
}
