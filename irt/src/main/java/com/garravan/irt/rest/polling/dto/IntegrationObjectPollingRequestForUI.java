/*
 * Carries one integration object's polling state to the UI. The parent constructor takes the
 * common status fields. This class adds nested recording-request and test-run polling entries,
 * skipped message entries, counters, agent and aggregator flags, and advice entries. Callers fill
 * it through the generated builder, and only getters exist afterwards. For JSON, the progress log
 * list is replaced by one newline-joined string under the same property name.
 */
package com.garravan.irt.rest.polling.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.wspolling.AdviceEntity;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.IntegrationObject;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Getter
public class IntegrationObjectPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private IntegrationObject integrationObject;
    private List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests;
    private List<TestRunPollingRequestForUI> testRunPollingRequests;
    private List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests;
    private int totalCountOfTestRunResults;
    private int countOfProcessedRootMessageEntries;
    private int countOfSkippedRootMessageEntries;
    private boolean useNewPollingStrategyForProRegressionTestRuns;
    private String urlOfAgentToConnect;
    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private boolean hasGroupsWhichWereTestedWithoutAggregator;
    private List<AdviceEntity> adviceEntityList;
    /**
     * Keeps the raw list out of JSON, so getProgressLogsAsString alone supplies the "progressLogs"
     * property.
     */
    @JsonIgnore
    private List<String> progressLogs;
    private String integrationObjectPollingRequestId;


    /**
     * Lombok derives the builder from this constructor, so every builder property maps to one
     * parameter. Ints and booleans left unset on the builder arrive as 0 and false.
     */
    @Builder
    public IntegrationObjectPollingRequestForUI(WsPollingStatus status, boolean ignoreMessagesCache, String reason, boolean finished,
                                                String errorMessage, String entityType, String entityId, String ownerGlobalPoolingRequestId,
                                                IntegrationObject integrationObject, List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests,
                                                List<TestRunPollingRequestForUI> testRunPollingRequests, List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests,
                                                int totalCountOfTestRunResults, int countOfProcessedRootMessageEntries, int countOfSkippedRootMessageEntries,
                                                boolean useNewPollingStrategyForProRegressionTestRuns, String urlOfAgentToConnect,
                                                boolean hasGroupsWhichNeedsToBeTestedWithAggregator, boolean hasGroupsWhichWereTestedWithoutAggregator,
                                                List<AdviceEntity> adviceEntityList, List<String> progressLogs,
                                                String integrationObjectPollingRequestId) {
        // The first seven parameters belong to the shared polling status and go to the superclass
        // before the fields of this class are set.
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        // Lists are stored by reference, so later changes by the caller show up in this object.
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.integrationObject = integrationObject;
        this.recordingRequestPollingRequests = recordingRequestPollingRequests;
        this.testRunPollingRequests = testRunPollingRequests;
        this.skippedMessageEntryPollingRequests = skippedMessageEntryPollingRequests;
        this.totalCountOfTestRunResults = totalCountOfTestRunResults;
        this.countOfProcessedRootMessageEntries = countOfProcessedRootMessageEntries;
        this.countOfSkippedRootMessageEntries = countOfSkippedRootMessageEntries;
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
        this.urlOfAgentToConnect = urlOfAgentToConnect;
        this.hasGroupsWhichNeedsToBeTestedWithAggregator = hasGroupsWhichNeedsToBeTestedWithAggregator;
        this.hasGroupsWhichWereTestedWithoutAggregator = hasGroupsWhichWereTestedWithoutAggregator;
        this.adviceEntityList = adviceEntityList;
        this.progressLogs = progressLogs;
        this.integrationObjectPollingRequestId = integrationObjectPollingRequestId;
    }

    /**
     * Uses the field's property name, so clients see progress logs as text rather than an array.
     */
    @JsonProperty("progressLogs")
    public String getProgressLogsAsString() {
        // A null list gives a null property, while an empty list falls through to join and yields
        // an empty string.
        if (progressLogs == null) {
            return null;
        }
        // Joins the entries with newlines, for example ["started", "done"] becomes
        // "started\ndone".
        return StringUtils.join(progressLogs, "\n");
    }
}
