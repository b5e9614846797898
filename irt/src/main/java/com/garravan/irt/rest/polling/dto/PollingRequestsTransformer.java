/*
 * Turns the polling request state into UI objects, starting from a global request, passing through
 * each agent request, then each integration object request, and ending with its recording request
 * and test run children. Each agent request holds only integration object request ids. The
 * injected IntegrationObjectPollingCache resolves these ids to requests, and the integration
 * object overload maps each resolved request. The same PollingResultsFilter goes down into every
 * nested call. The filter decides which recording request and test run children are kept. Every
 * source list is copied into a new list before it is streamed.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class PollingRequestsTransformer {

    /**
     * Maps an integration object polling request id to its request. When the lookup returns null
     * for an id, that id is silently left out of the agent's UI list.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Uses a new PollingResultsFilter whose fields are all unset. Its integrationObjectId is null,
     * so the result has filtered=false. Its id lists are empty and both skip flags are false, so
     * every recording request and test run child is kept.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest) {
        return prepareDataForUI(globalPollingRequest, new PollingResultsFilter());
    }

    /**
     * Here the filter's integrationObjectId only sets the filtered flag, as the negation of
     * isEmpty(). It does not choose which agent or integration object requests appear. Only the
     * skip flags and id lists prune nested children.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest, PollingResultsFilter pollingResultsFilter) {
        // Agent requests are mapped in source order. Each agent's data is read from getAgent() and
        // its deserialized additional data. Its integration object ids are resolved one by one in
        // the cache. For example, ids [a, b] with only a cached yield a single nested entry.
        // buildOverview() is evaluated now, at mapping time, so the overview reflects the global
        // request as it is during this call.
        return GlobalPollingRequestForUI.builder()
            .status(globalPollingRequest.getStatus())
            .ignoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache())
            .reason(globalPollingRequest.getReason())
            .finished(globalPollingRequest.isFinished())
            .errorMessage(globalPollingRequest.getErrorMessage())
            .pollingRequestId(globalPollingRequest.getPollingRequestId())
            .organizationId(globalPollingRequest.getOrganizationId())
            .username(globalPollingRequest.getUsername())
            .agentPollingRequests(copy(globalPollingRequest.getAgentPollingRequests()).stream()
                .map(agentPollingRequest ->
                    AgentPollingRequestForUI.builder()
                        .status(agentPollingRequest.getStatus())
                        .ignoreMessagesCache(agentPollingRequest.isIgnoreMessagesCache())
                        .reason(agentPollingRequest.getReason())
                        .finished(agentPollingRequest.isFinished())
                        .errorMessage(agentPollingRequest.getErrorMessage())
                        .entityType(agentPollingRequest.getEntityType())
                        .entityId(agentPollingRequest.getEntityId())
                        .ownerGlobalPoolingRequestId(agentPollingRequest.getOwnerGlobalPoolingRequestId())
                        .agent(
                            AgentDataForUI.builder()
                                .id(agentPollingRequest.getAgent().getId())
                                .systemId(agentPollingRequest.getAgent().getSystemId())
                                .platform(agentPollingRequest.getAgent().getPlatform())
                                .urlRemovingDefaultPortIfNecessary(agentPollingRequest.getAgent().getUrlRemovingDefaultPortIfNecessary())
                                .openMessagesViaDispatcher(agentPollingRequest.getAgent().getDeserializedAdditionalData().isOpenMessagesViaDispatcher())
                                .itspacesPrefix(agentPollingRequest.getAgent().getItspacesPrefix())
                                .build()
                        ).integrationObjectPollingRequests(
                            copy(agentPollingRequest.getIntegrationObjectPollingRequestIds()).stream()
                                .map(integrationObjectPollingCache::get)
                                .filter(Objects::nonNull)
                                .map(integrationObjectPollingRequest -> prepareDataForUI(integrationObjectPollingRequest, pollingResultsFilter))
                                .collect(Collectors.toList())
                        ).useNewPollingStrategyForProRegressionTestRuns(agentPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns())
                        .build()
                ).collect(Collectors.toList())
            )
            .startTime(globalPollingRequest.getStartTime())
            .endTime(globalPollingRequest.getEndTime())
            .duration(globalPollingRequest.getDuration())
            .timePassed(globalPollingRequest.getTimePassed())
            .filtered(!pollingResultsFilter.isEmpty())
            .overview(globalPollingRequest.buildOverview())
            .build();
    }

    /**
     * A recording request child is kept only if skipRecordingRequestPollingResults is false and
     * either recordingRequestIds is empty or contains its recording request id. Test runs follow
     * the same rule with their own flag and list. For example, recordingRequestIds ["r1"] keeps
     * only the r1 child and drops every other recording request. At the same time,
     * skipTestRunPollingResults true gives an empty test run list whatever testRunIds holds.
     */
    public IntegrationObjectPollingRequestForUI prepareDataForUI(IntegrationObjectPollingRequest integrationObjectPollingRequest, PollingResultsFilter pollingResultsFilter) {
        // Scalar fields and lists such as adviceEntityList, progressLogs and
        // skippedMessageEntryPollingRequests are passed through unchanged. The recording request
        // and test run children are rebuilt as new UI objects. In each child, entityType becomes
        // its toString() form, and the linked entity is reduced to a GeneralShortInfo made of its
        // id and entity title.
        return IntegrationObjectPollingRequestForUI.builder()
            .status(integrationObjectPollingRequest.getStatus())
            .ignoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache())
            .reason(integrationObjectPollingRequest.getReason())
            .finished(integrationObjectPollingRequest.isFinished())
            .errorMessage(integrationObjectPollingRequest.getErrorMessage())
            .entityType(integrationObjectPollingRequest.getEntityType())
            .entityId(integrationObjectPollingRequest.getEntityId())
            .ownerGlobalPoolingRequestId(integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId())
            .integrationObject(integrationObjectPollingRequest.getIntegrationObject())
            .adviceEntityList(integrationObjectPollingRequest.getAdviceEntityList())
            .progressLogs(integrationObjectPollingRequest.getProgressLogs())
            .recordingRequestPollingRequests(
                copy(integrationObjectPollingRequest.getRecordingRequestPollingRequests()).stream()
                .filter(recordingRequestPollingRequest -> !pollingResultsFilter.isSkipRecordingRequestPollingResults()
                    && (pollingResultsFilter.getRecordingRequestIds().isEmpty() || pollingResultsFilter.getRecordingRequestIds().contains(recordingRequestPollingRequest.getRecordingRequest().getId())))
                .map(recordingRequestPollingRequest ->
                    RecordingRequestPollingRequestForUI.builder()
                        .status(recordingRequestPollingRequest.getStatus())
                        .ignoreMessagesCache(recordingRequestPollingRequest.isIgnoreMessagesCache())
                        .reason(recordingRequestPollingRequest.getReason())
                        .finished(recordingRequestPollingRequest.isFinished())
                        .errorMessage(recordingRequestPollingRequest.getErrorMessage())
                        .entityType(recordingRequestPollingRequest.getEntityType().toString())
                        .entityId(recordingRequestPollingRequest.getEntityId())
                        .ownerGlobalPoolingRequestId(recordingRequestPollingRequest.getOwnerGlobalPoolingRequestId())
                        .entityCreationDate(recordingRequestPollingRequest.getEntityCreationDate())
                        .countOfRequiredForPollingMessagesOrGroups(recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups())
                        .countOfPolledMessagesOrGroups(recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups())
                        .messageEntryPollingRequestsSize(recordingRequestPollingRequest.getMessageEntryPollingRequestsSize())
                        .pollingStatistics(recordingRequestPollingRequest.getPollingStatistics())
                        .notFoundRunStepIds(recordingRequestPollingRequest.getNotFoundRunStepIds())
                        .recordingRequest(new GeneralShortInfo(recordingRequestPollingRequest.getRecordingRequest().getId(), recordingRequestPollingRequest.getRecordingRequest().getEntityTitle()))
                        .build()
                ).collect(Collectors.toList())
            )
            .testRunPollingRequests(
                copy(integrationObjectPollingRequest.getTestRunPollingRequests()).stream()
                    .filter(recordingRequestPollingRequest -> !pollingResultsFilter.isSkipTestRunPollingResults()
                        && (pollingResultsFilter.getTestRunIds().isEmpty() || pollingResultsFilter.getTestRunIds().contains(recordingRequestPollingRequest.getTestRun().getId())))
                    .map(testRunPollingRequest ->
                        TestRunPollingRequestForUI.builder()
                            .status(testRunPollingRequest.getStatus())
                            .ignoreMessagesCache(testRunPollingRequest.isIgnoreMessagesCache())
                            .reason(testRunPollingRequest.getReason())
                            .finished(testRunPollingRequest.isFinished())
                            .errorMessage(testRunPollingRequest.getErrorMessage())
                            .entityType(testRunPollingRequest.getEntityType().toString())
                            .entityId(testRunPollingRequest.getEntityId())
                            .ownerGlobalPoolingRequestId(testRunPollingRequest.getOwnerGlobalPoolingRequestId())
                            .entityCreationDate(testRunPollingRequest.getEntityCreationDate())
                            .countOfRequiredForPollingMessagesOrGroups(testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups())
                            .countOfPolledMessagesOrGroups(testRunPollingRequest.getCountOfPolledMessagesOrGroups())
                            .messageEntryPollingRequestsSize(testRunPollingRequest.getMessageEntryPollingRequestsSize())
                            .pollingStatistics(testRunPollingRequest.getPollingStatistics())
                            .notFoundRunStepIds(testRunPollingRequest.getNotFoundRunStepIds())
                            .testRun(new GeneralShortInfo(testRunPollingRequest.getTestRun().getId(), testRunPollingRequest.getTestRun().getEntityTitle()))
                            .build()
                    ).collect(Collectors.toList())
            )
            .skippedMessageEntryPollingRequests(integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests())
            .totalCountOfTestRunResults(integrationObjectPollingRequest.getTotalCountOfTestRunResults())
            .countOfProcessedRootMessageEntries(integrationObjectPollingRequest.getCountOfProcessedRootMessageEntries())
            .countOfSkippedRootMessageEntries(integrationObjectPollingRequest.getCountOfSkippedRootMessageEntries())
            .useNewPollingStrategyForProRegressionTestRuns(integrationObjectPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns())
            .urlOfAgentToConnect(integrationObjectPollingRequest.getUrlOfAgentToConnect())
            .hasGroupsWhichNeedsToBeTestedWithAggregator(integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator())
            .hasGroupsWhichWereTestedWithoutAggregator(integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator())
            .integrationObjectPollingRequestId(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId())
            .build();
    }

    /**
     * Makes a shallow snapshot in a new ArrayList, so the streams iterate over a separate list and
     * not the source. The ArrayList copy constructor throws NullPointerException on a null
     * argument, so every list passed here must be non-null.
     */
    private <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }

}
