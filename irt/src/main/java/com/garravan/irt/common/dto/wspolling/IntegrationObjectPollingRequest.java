/*
 * Tracks polling for one integration object. It holds the child polling requests for recording
 * requests and test runs, the skipped root message entries, and counters for root entries. The
 * updateIntegrationPollingRequest methods send the outcome for a message entry to the child whose
 * recording request id or test run id equals the owner entity id.
 * getAbstractEntityPollingRequestByOwnerEntityId finds children by the same ids, checking
 * recording requests first. The sent-message map, the advice list and the progress log list are
 * created on the first getter call, so callers should reach them through the getters rather than
 * the fields.
 */
package com.garravan.irt.common.dto.wspolling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.IntegrationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request/Param object when we want to poll message for specific integration object.
 * It contains the collections with another request dtos for recording requests and test runs
 *
 */
public class IntegrationObjectPollingRequest extends AbstractPollingRequest implements Serializable {

    /**
     * Used only for trace-level output when a root-entry counter changes.
     */
    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectPollingRequest.class);

    /**
     * Combined with the integration object id in getIntegrationObjectPollingRequestId to build the
     * composite key used in log output.
     */
    private final String ownerGlobalPoolingRequestId;
    /**
     * Must be non-null: getEntityId, getIntegrationObjectPollingRequestId and toString all call
     * getId on it.
     */
    private final IntegrationObject integrationObject;
    /**
     * Created empty and never replaced. The getter returns this live list, so children are added
     * by mutating it. Lookups scan it in order and stop at the first id match.
     */
    private final List<RecordingRequestPollingRequest> recordingRequestPollingRequests = new ArrayList<>();
    /**
     * Created empty and never replaced. It is scanned in order by the test-run branch of
     * updateIntegrationPollingRequest and by getTestRunPollingRequestByTestRunId.
     */
    private final List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>();
    /**
     * Created empty and exposed live through its getter. This class itself never adds to it.
     */
    private final List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests = new ArrayList<>();

    /**
     * Excluded from JSON, so a deserialized instance starts with null here. The getter then
     * creates a fresh ConcurrentHashMap.
     */
    @JsonIgnore
    private Map<String, TestRunPollingRequest> sentXiMessageIdToTestRunPollingRequestMap;

    /**
     * Changed only through its setter. It is printed by toString.
     */
    private int totalCountOfTestRunResults = 0;

    /**
     * Raised one at a time by incCountOfProcessedRootMessageEntries, or overwritten by its setter.
     */
    private int countOfProcessedRootMessageEntries = 0;

    /**
     * Raised one at a time by incCountOfSkippedRootMessageEntries, or overwritten by its setter.
     */
    private int countOfSkippedRootMessageEntries = 0;

    private boolean useNewPollingStrategyForProRegressionTestRuns;

    /**
     * Has no default and stays null until set. toString prints it as is.
     */
    private Set<String> messageInterfacesWhichShouldBePolled;

    private String urlOfAgentToConnect;

    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private boolean hasGroupsWhichWereTestedWithoutAggregator;

    /**
     * Null until the getter or the setter runs. Setting null makes the next getter call create a
     * new empty list.
     */
    private List<AdviceEntity> adviceEntityList;
    /**
     * Created lazily by its getter in the same way as adviceEntityList.
     */
    private List<String> progressLogs;

    @Override
    public String getEntityType() {
        // Constant type tag returned for every instance. getEntityId supplies the matching id.
        return "INTEGRATION_OBJECT";
    }

    @Override
    public String getEntityId() {
        return integrationObject.getId();
    }

    public String getIntegrationObjectPollingRequestId() {
        // Joins the owner id and the object id with a pipe. For example, owner "g1" and object
        // "io7" give "g1|io7".
        return ownerGlobalPoolingRequestId + "|" + integrationObject.getId();
    }

    public Map<String, TestRunPollingRequest> getSentXiMessageIdToTestRunPollingRequestMap() {
        // Creating the map on first access keeps callers working after deserialization, where the
        // JsonIgnore field is never filled.
        if (sentXiMessageIdToTestRunPollingRequestMap == null) {
            sentXiMessageIdToTestRunPollingRequestMap = new ConcurrentHashMap<>();
        }
        return sentXiMessageIdToTestRunPollingRequestMap;
    }

    public List<AdviceEntity> getAdviceEntityList() {
        if (adviceEntityList == null) {
            adviceEntityList = new ArrayList<>();
        }
        return adviceEntityList;
    }

    public List<String> getProgressLogs() {
        if (progressLogs == null) {
            progressLogs = new ArrayList<>();
        }
        return progressLogs;
    }

    public void incCountOfProcessedRootMessageEntries() {
        // Plain int increment. The trace line logs the new value together with the composite
        // request id.
        countOfProcessedRootMessageEntries++;
        log.trace("countOfProcessedRootMessageEntries for {} has become: {}", getIntegrationObjectPollingRequestId(), countOfProcessedRootMessageEntries);
    }

    public void incCountOfSkippedRootMessageEntries() {
        // Mirrors the processed counter for root entries that were skipped.
        countOfSkippedRootMessageEntries++;
        log.trace("countOfSkippedRootMessageEntries for {} has become: {}", getIntegrationObjectPollingRequestId(), countOfSkippedRootMessageEntries);
    }

    /**
     * Returns the recording request child if one matches, otherwise the test run child, otherwise
     * null. If both kinds share an id, the recording request wins.
     */
    public AbstractEntityPollingRequest getAbstractEntityPollingRequestByOwnerEntityId(final String ownerEntityId) {
        RecordingRequestPollingRequest recordingRequestPollingRequest = getRecordingRequestPollingRequestByRecordingRequestId(ownerEntityId);
        if (recordingRequestPollingRequest != null) {
            return recordingRequestPollingRequest;
        }
        return getTestRunPollingRequestByTestRunId(ownerEntityId);
    }

    public void updateIntegrationPollingRequest(final MessageEntryPollingRequest messageEntryPollingRequest,
                                                 final String ownerEntityId,
                                                 final ReceivedMessage.Type processingType,
                                                 final MessagePollingResult messagePollingResult,
                                                 final MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        // Only RECORDED_MESSAGE and BASELINE_TESTCASE_TESTING_RESULT go to recording requests.
        // Every other type goes to test runs, including null, because equals(null) is false.
        boolean isRecordingRequest = ReceivedMessage.Type.RECORDED_MESSAGE.equals(processingType)
            || ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT.equals(processingType);
        updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, isRecordingRequest, messagePollingResult, messageEntryPollingRequestStatus);
    }

    public void updateIntegrationPollingRequest(final MessageEntryPollingRequest messageEntryPollingRequest,
                                                 final String ownerEntityId,
                                                 final boolean isRecordingRequest,
                                                 final MessagePollingResult messagePollingResult,
                                                 final MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        // Test run branch. If no child's test run id equals ownerEntityId, nothing is updated and
        // nothing is reported.
        if (!isRecordingRequest) {
            for (TestRunPollingRequest testRunPollingRequest : getTestRunPollingRequests()) {
                if (testRunPollingRequest.getTestRun().getId().equals(ownerEntityId)) {
                    // A test run's polled count rises only for a non-null result with status
                    // SUCCESSFUL that is not flagged as an unexpected test run result. A null
                    // result, as sent by
                    // MessageEntryPollingRequest.updateMessageEntryPollingRequests, never raises
                    // it.
                    if (messagePollingResult != null && MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())
                        && !messagePollingResult.isUnexpectedTestRunResult()) {
                        testRunPollingRequest.incCountOfPolledMessagesOrGroups();
                    }
                    // The child always receives the entry and the new entry status. The polling
                    // status is null when no result was given.
                    testRunPollingRequest.updatePollingRequestEntities(
                        messageEntryPollingRequest, messagePollingResult != null ? messagePollingResult.getStatus() : null, messageEntryPollingRequestStatus
                    );
                    // Stops at the first matching test run, so a second child with the same id is
                    // never updated.
                    break;
                }
            }
        } else {
            // Recording request branch. Unlike test runs, it keeps no polled-message count here
            // and only forwards the entities update.
            for (RecordingRequestPollingRequest recordingRequestPollingRequest : getRecordingRequestPollingRequests()) {
                if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(ownerEntityId)) {
                    recordingRequestPollingRequest.updatePollingRequestEntities(
                        messageEntryPollingRequest, messagePollingResult != null ? messagePollingResult.getStatus() : null, messageEntryPollingRequestStatus
                    );
                    // Only the first recording request with the matching id is updated.
                    break;
                }
            }
        }
    }

    /**
     * Linear scan in list order. Returns null when no recording request has this id.
     */
    private RecordingRequestPollingRequest getRecordingRequestPollingRequestByRecordingRequestId(final String recordingRequestId) {
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(recordingRequestId)) {
                return recordingRequestPollingRequest;
            }
        }
        return null;
    }

    /**
     * Linear scan in list order. Returns null when no test run has this id.
     */
    private TestRunPollingRequest getTestRunPollingRequestByTestRunId(final String testRunId) {
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (testRunPollingRequest.getTestRun().getId().equals(testRunId)) {
                return testRunPollingRequest;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the child lists only as sizes. CollectionUtils.size gives 0 for a null list. The
        // output also includes the fields inherited from the base class.
        return "IntegrationObjectPollingRequest{" +
                "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
                ", integrationObject.id=" + integrationObject.getId() +
                ", recordingRequestPollingRequests: " + CollectionUtils.size(recordingRequestPollingRequests) + " entries" +
                ", testRunPollingRequests: " + CollectionUtils.size(testRunPollingRequests) + " entries" +
                ", countOfProcessedRootMessageEntries=" + countOfProcessedRootMessageEntries +
                ", countOfSkippedRootMessageEntries=" + countOfSkippedRootMessageEntries +
                ", totalCountOfTestRunResults=" + totalCountOfTestRunResults +
                ", useNewPollingStrategyForProRegressionTestRuns=" + useNewPollingStrategyForProRegressionTestRuns +
                ", messageInterfacesWhichShouldBePolled=" + messageInterfacesWhichShouldBePolled +
                ", hasGroupsWhichNeedsToBeTestedWithAggregator=" + hasGroupsWhichNeedsToBeTestedWithAggregator +
                ", hasGroupsWhichWereTestedWithoutAggregator=" + hasGroupsWhichWereTestedWithoutAggregator +
                ", ignoreMessagesCache=" + ignoreMessagesCache +
                ", status=" + status +
                ", reason='" + reason + '\'' +
                ", finished=" + finished +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    /**
     * Sets only the two final fields. Flags start false, counters start at 0, and the lazily built
     * collections start null.
     */
    public IntegrationObjectPollingRequest(final String ownerGlobalPoolingRequestId, final IntegrationObject integrationObject) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.integrationObject = integrationObject;
    }
    public String getOwnerGlobalPoolingRequestId() {
        return this.ownerGlobalPoolingRequestId;
    }

    public IntegrationObject getIntegrationObject() {
        return this.integrationObject;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers are seen by the
     * lookups and updates.
     */
    public List<RecordingRequestPollingRequest> getRecordingRequestPollingRequests() {
        return this.recordingRequestPollingRequests;
    }

    /**
     * Live list, the same one scanned by updateIntegrationPollingRequest.
     */
    public List<TestRunPollingRequest> getTestRunPollingRequests() {
        return this.testRunPollingRequests;
    }

    public List<MessageEntryPollingRequest> getSkippedMessageEntryPollingRequests() {
        return this.skippedMessageEntryPollingRequests;
    }

    public int getTotalCountOfTestRunResults() {
        return this.totalCountOfTestRunResults;
    }

    public int getCountOfProcessedRootMessageEntries() {
        return this.countOfProcessedRootMessageEntries;
    }

    public int getCountOfSkippedRootMessageEntries() {
        return this.countOfSkippedRootMessageEntries;
    }

    public boolean isUseNewPollingStrategyForProRegressionTestRuns() {
        return this.useNewPollingStrategyForProRegressionTestRuns;
    }

    public Set<String> getMessageInterfacesWhichShouldBePolled() {
        return this.messageInterfacesWhichShouldBePolled;
    }

    public String getUrlOfAgentToConnect() {
        return this.urlOfAgentToConnect;
    }

    public boolean isHasGroupsWhichNeedsToBeTestedWithAggregator() {
        return this.hasGroupsWhichNeedsToBeTestedWithAggregator;
    }

    public boolean isHasGroupsWhichWereTestedWithoutAggregator() {
        return this.hasGroupsWhichWereTestedWithoutAggregator;
    }

    /**
     * JsonIgnore here as well as on the field, so the map is neither read from nor written to
     * JSON.
     */
    @JsonIgnore
    public void setSentXiMessageIdToTestRunPollingRequestMap(final Map<String, TestRunPollingRequest> sentXiMessageIdToTestRunPollingRequestMap) {
        this.sentXiMessageIdToTestRunPollingRequestMap = sentXiMessageIdToTestRunPollingRequestMap;
    }

    /**
     * Overwrites the total directly. No method in this class derives it.
     */
    public void setTotalCountOfTestRunResults(final int totalCountOfTestRunResults) {
        this.totalCountOfTestRunResults = totalCountOfTestRunResults;
    }

    /**
     * Replaces the counter outright, bypassing the trace logging done by the inc method.
     */
    public void setCountOfProcessedRootMessageEntries(final int countOfProcessedRootMessageEntries) {
        this.countOfProcessedRootMessageEntries = countOfProcessedRootMessageEntries;
    }

    public void setCountOfSkippedRootMessageEntries(final int countOfSkippedRootMessageEntries) {
        this.countOfSkippedRootMessageEntries = countOfSkippedRootMessageEntries;
    }

    public void setUseNewPollingStrategyForProRegressionTestRuns(final boolean useNewPollingStrategyForProRegressionTestRuns) {
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
    }

    public void setMessageInterfacesWhichShouldBePolled(final Set<String> messageInterfacesWhichShouldBePolled) {
        this.messageInterfacesWhichShouldBePolled = messageInterfacesWhichShouldBePolled;
    }

    public void setUrlOfAgentToConnect(final String urlOfAgentToConnect) {
        this.urlOfAgentToConnect = urlOfAgentToConnect;
    }

    public void setHasGroupsWhichNeedsToBeTestedWithAggregator(final boolean hasGroupsWhichNeedsToBeTestedWithAggregator) {
        this.hasGroupsWhichNeedsToBeTestedWithAggregator = hasGroupsWhichNeedsToBeTestedWithAggregator;
    }

    public void setHasGroupsWhichWereTestedWithoutAggregator(final boolean hasGroupsWhichWereTestedWithoutAggregator) {
        this.hasGroupsWhichWereTestedWithoutAggregator = hasGroupsWhichWereTestedWithoutAggregator;
    }

    /**
     * Passing null is allowed: the next getAdviceEntityList call makes a new empty list.
     */
    public void setAdviceEntityList(final List<AdviceEntity> adviceEntityList) {
        this.adviceEntityList = adviceEntityList;
    }

    /**
     * Passing null is allowed: getProgressLogs will then create a new empty list.
     */
    public void setProgressLogs(final List<String> progressLogs) {
        this.progressLogs = progressLogs;
    }
}
