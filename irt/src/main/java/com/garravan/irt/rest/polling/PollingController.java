/*
 * Exposes REST endpoints under /api/polling that start message polling, report its progress and
 * cancel it, always scoped to the caller's organization. Global polling requests live in the
 * Hazelcast map "globalPollingRequests", keyed by polling request id, while their
 * per-integration-object parts are resolved through IntegrationObjectPollingCache from the ids
 * held by each agent request. pollMessages expands test run and testing template run ids into
 * recording request ids, registers a global request through WsPollingService and hands unfinished
 * ones to a Camel route. The read endpoints load a request via getGlobalPollingRequest, which
 * aggregates running agents and summarizes results, and then mergeGlobalPollingRequestIfNecessary
 * copies results from covering requests into entities skipped as duplicates. Cancellation marks
 * the chosen level NEED_TO_CANCEL and writes the global request back into the shared map.
 */
package com.garravan.irt.rest.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.request.CancelPollingRequestRequest;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.pro.dto.prodcomponent.CheckMessagesRequest;
import com.garravan.irt.rest.BaseController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.polling.dto.PollingRequestsTransformer;
import com.garravan.irt.rest.polling.dto.PollingResultsFilter;
import com.garravan.irt.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;
import com.garravan.irt.service.polling.WsPollingService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/polling")
@Slf4j
@AllArgsConstructor
public class PollingController extends BaseController {

    /**
     * All collaborators are final and injected through the Lombok-generated all-arguments
     * constructor, so the controller itself keeps no per-request state between calls.
     */
    private final RecordingRequestService recordingRequestService;
    private final TestRunService testRunService;
    private final WsPollingService wsPollingService;
    private final PollingRequestsTransformer pollingRequestsTransformer;
    private final UserService userService;
    private final ProducerTemplate producerTemplate;
    /**
     * Source of the shared "globalPollingRequests" map, which is looked up by name wherever it is
     * needed rather than held in a field.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Resolves integration object polling request ids stored on agent requests into their objects,
     * and finds those objects by integration object id for the filter and active-request
     * endpoints.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Starts polling for the given entities and returns UI data for the resulting global request,
     * merged with covering requests when some of its entities are already being polled elsewhere.
     */
    @PostMapping(value = "/poll-messages", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        log.info("POST /api/polling/poll-messages, Request body: {}", request);
        String organizationId = userService.retrieveOrganizationId();

        // Test run ids and template run ids are turned into recording request ids before
        // registration. Example: testRunIds [T1] and templateRunIds [P1] whose baseline run is T2
        // give baselineTestRunIds [T1, T2], and the ids of the recording requests of T1 and T2 are
        // appended to the request.
        if (CollectionUtils.isNotEmpty(request.getTestRunIds()) || CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
            List<String> baselineTestRunIds = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(request.getTestRunIds())) {
                baselineTestRunIds.addAll(request.getTestRunIds());
            }

            if (CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
                // The criteria constructor carries the organization id, so only test runs of the
                // caller's organization are found.
                TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(request.getTestingTemplateRunIds()));
                // Only BASELINE test runs of the template runs are taken; other test case types
                // under the same template run do not contribute recording requests.
                testRunSearchCriteria.setTestCaseType(TestCaseType.BASELINE);
                List<TestRun> testRuns = testRunService.searchByCriteria(testRunSearchCriteria);
                baselineTestRunIds.addAll(Utils.getValuesList(testRuns, AbstractEntity::getId));
            }

            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setTestRunIds(baselineTestRunIds);
            // Found ids are appended to the request's own recording request collection, which is
            // later copied into the CheckMessagesRequest together with the unchanged test run and
            // template run ids.
            request.getRecordingRequestIds()
                .addAll(
                    Utils.getValuesList(recordingRequestService.searchByCriteria(recordingRequestSearchCriteria), AbstractEntity::getId)
                );
        }

        // The check runs after expansion, but expansion only happens when test run or template run
        // ids are present, so the error is thrown only when all three collections arrived empty.
        if (
            CollectionUtils.isEmpty(request.getRecordingRequestIds()) &&
                CollectionUtils.isEmpty(request.getTestRunIds()) &&
                CollectionUtils.isEmpty(request.getTestingTemplateRunIds())
        ) {
            throw new ApplicationException("At least one collection in the request must be not empty.");
        }

        // Each collection is copied into a new list before being handed on; the ignore-cache flag
        // from the request and the THROW_AN_ERROR strategy for skipped global request registration
        // are passed through unchanged.
        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
            new ArrayList(request.getRecordingRequestIds()),
            new ArrayList(request.getTestRunIds()),
            new ArrayList(request.getTestingTemplateRunIds()), request.isIgnoreMessagesCache(),
            CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.THROW_AN_ERROR
        );
        // Registration is done with the organization and current user name, and the returned
        // request may already be finished.
        GlobalPollingRequest globalPollingRequest = wsPollingService.createAndRegisterGlobalPollingRequest(checkMessagesRequest, organizationId, userService.retrieveCurrentUserName());
        // Only an unfinished request is sent to the global polling route, with its id in the
        // "globalPollingRequestId" header; a finished one is answered directly without starting a
        // route.
        if (!globalPollingRequest.isFinished()) {
            producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel, globalPollingRequest, "globalPollingRequestId", globalPollingRequest.getPollingRequestId());
        }

        // When other global requests cover some of its entities, the request is re-read from the
        // map so running agents are aggregated and results summarized, then merged so skipped
        // entities show the covering results; otherwise the registered object is transformed as
        // returned.
        if (CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            GlobalPollingRequest mergedGlobalPollingRequest = getGlobalPollingRequest(globalPollingRequest.getPollingRequestId(), organizationId);
            mergeGlobalPollingRequestIfNecessary(mergedGlobalPollingRequest);
            return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(mergedGlobalPollingRequest));
        } else {
            return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
        }
    }

    /**
     * Lists the organization's global polling requests as UI data, either all of them or only
     * those owning entity requests for one integration object that pass the filter.
     */
    @PostMapping(value = "/results", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getGlobalPollingResultsByFilter(@RequestBody PollingResultsFilter filter) {
        log.info("POST /api/polling/results, filter: {}", filter);
        String organizationId = userService.retrieveOrganizationId();
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        List<GlobalPollingRequestUIDataV1> filteredGlobalPollingRequests;

        // Without an integration object id, every global request in the map that belongs to the
        // organization is returned, and the entity id lists and skip flags of the filter are not
        // consulted.
        if (filter.getIntegrationObjectId() == null) {
            filteredGlobalPollingRequests = globalPollingRequestsMap.values().stream()
                .filter(it -> it.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        } else {
            // Validation is applied only in this branch, before the filter's other fields are
            // used.
            filter.validate();

            filteredGlobalPollingRequests = integrationObjectPollingCache
                .findByIntegrationObjectId(filter.getIntegrationObjectId())
                .stream()
                .flatMap(it -> Stream.concat(it.getRecordingRequestPollingRequests().stream(), it.getTestRunPollingRequests().stream()))
                .filter(it -> {
                    if (it.getEntityType() == EntityType.RECORDING_REQUEST) {
                        return !filter.isSkipRecordingRequestPollingResults() && (
                                CollectionUtils.isEmpty(filter.getRecordingRequestIds()) ||
                                    filter.getRecordingRequestIds().contains(it.asRecording().getRecordingRequest().getId())
                        );
                    } else {
                        return true;
                    }
                })
                .filter(it -> {
                    if (it.getEntityType() == EntityType.TEST_RUN) {
                        return !filter.isSkipTestRunPollingResults() && (
                                CollectionUtils.isEmpty(filter.getTestRunIds()) ||
                                  filter.getTestRunIds().contains(it.asTestRun().getTestRun().getId())
                        );
                    } else {
                        return true;
                    }
                })
                .map(AbstractEntityPollingRequest::getOwnerGlobalPoolingRequestId)
                .distinct()
                .map(globalPollingRequestsMap::get)
                .filter(Objects::nonNull)
                .filter(it -> it.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        }

        return ResponseDto.create().data(filteredGlobalPollingRequests);
    }

    /**
     * Returns the full UI data of one global request of the caller's organization after refreshing
     * agent results and merging covering requests.
     */
    @GetMapping(value = "/result/{pollingRequestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        log.info("GET /api/polling/result/{}", pollingRequestId);

        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);

        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
    }

    /**
     * Same as getPollingResult, but the UI data is prepared through the given filter.
     */
    @PostMapping(value = "/result/{pollingRequestId}/filter", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFilteredPollingResult(@PathVariable("pollingRequestId") String pollingRequestId, @RequestBody PollingResultsFilter filter) {
        log.info("POST /api/polling/result/{}/filter, filter: {}", pollingRequestId, filter);

        // A filter is validated and used only when it names an integration object; any other
        // filter, including a null body or one that sets only entity ids or skip flags, is
        // replaced by an empty PollingResultsFilter.
        if (filter != null &&  filter.getIntegrationObjectId() != null) {
            filter.validate();
        } else {
            filter = new PollingResultsFilter();
        }

        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);

        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest, filter));
    }

    /**
     * Returns the owning global request id of an unfinished polling request for the integration
     * object, or null as data when there is none.
     */
    @GetMapping(value = "/active", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getActivePollingRequestId(@RequestParam String integrationObjectId) {
        log.info("GET /api/polling/active?integrationObjectId={}", integrationObjectId);

        if (integrationObjectId == null) {
            throw new IllegalArgumentException("Parameter integrationObjectId must be defined!");
        }

        String globalPollingRequestId = integrationObjectPollingCache
            .findByIntegrationObjectId(integrationObjectId)
            .stream()
            .filter(it -> !it.isFinished())
            .findFirst()
            .map(IntegrationObjectPollingRequest::getOwnerGlobalPoolingRequestId)
            .orElse(null);

        return ResponseDto.create().data(globalPollingRequestId);
    }

    /**
     * Returns the message entry polling requests of one test run or recording request within a
     * global request, or throws ApplicationException when the entity is not part of it.
     */
    @GetMapping(value = "/result/{pollingRequestId}/{testRunOrRecordingRequestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageEntryPollingRequests(@PathVariable("pollingRequestId") String pollingRequestId, @PathVariable("testRunOrRecordingRequestId") String testRunOrRecordingRequestId) {
        log.info("GET /api/polling/result/{}/{}", pollingRequestId, testRunOrRecordingRequestId);

        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userService.retrieveOrganizationId());
        // Merging happens before the search, so an entity skipped as a duplicate returns the
        // entries copied from its covering request.
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);

        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                // Each integration object polling request id held by an agent is resolved through
                // the cache and its result used directly.
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                // Within each integration object, test runs are checked before recording requests,
                // so an id matching both returns the test run's entries.
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (testRunPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(testRunPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (recordingRequestPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(recordingRequestPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
            }
        }
        throw new ApplicationException(String.format("Can't find message entry polling request for owner entity with id %s. Global polling request id: %s", testRunOrRecordingRequestId, pollingRequestId));
    }

    /**
     * Marks a whole global request, or one agent, integration object, recording request or test
     * run inside it, as NEED_TO_CANCEL.
     */
    @PostMapping(value = "/cancel-polling-request", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelPollingRequest(@RequestBody CancelPollingRequestRequest cancelPollingRequestRequest) {
        log.debug("POST /api/polling/cancel-polling-request. Body: {}", cancelPollingRequestRequest);
        String organizationId = userService.retrieveOrganizationId();
        String pollingRequestId = cancelPollingRequestRequest.getPollingRequestId();
        String entityId = cancelPollingRequestRequest.getEntityId();
        EntityType entityType = cancelPollingRequestRequest.getEntityType();
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);
        // A missing request and one belonging to another organization produce the same not-found
        // message.
        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(String.format("Polling result %s wasn't found!", pollingRequestId));
        } else if (globalPollingRequest.isFinished()) {
            throw new ApplicationException(String.format(
                "Cannot cancel request by the following parameters: pollingRequestId = %s, entityId = %s, entityType = %s",
                pollingRequestId,
                entityId,
                entityType
            ));
        } else if (entityType == null) {
            wsPollingService.setStatusToGlobalPollingRequest(globalPollingRequest, WsPollingStatus.NEED_TO_CANCEL);
            wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
            return ResponseDto.create().message("Whole polling request will be canceled");
        } else {
            // Otherwise the request tree is searched for the first entity of the given type and
            // id; only that one is marked, the map is updated, and the method returns immediately.
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                // For AGENT the search compares agent ids and never descends into integration
                // object requests.
                if (EntityType.AGENT.equals(entityType)) {
                    if (agentPollingRequest.getAgent().getId().equals(entityId)) {
                        wsPollingService.setStatusToAgentPollingRequest(agentPollingRequest, WsPollingStatus.NEED_TO_CANCEL);
                        wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                        return ResponseDto.create().message("Agent polling request will be canceled");
                    }
                } else {
                    for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                        if (EntityType.INTEGRATION_OBJECT.equals(entityType)) {
                            if (integrationObjectPollingRequest.getIntegrationObject().getId().equals(entityId)) {
                                wsPollingService.setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, WsPollingStatus.NEED_TO_CANCEL);
                                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                return ResponseDto.create().message("Integration object polling request will be canceled");
                            }
                        } else if (EntityType.RECORDING_REQUEST.equals(entityType)) {
                            for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                                if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(entityId)) {
                                    // The owning integration object request is passed with the
                                    // entity request so the status setter can work with both.
                                    wsPollingService.setStatusToAbstractEntityPollingRequest(recordingRequestPollingRequest, WsPollingStatus.NEED_TO_CANCEL, integrationObjectPollingRequest);
                                    wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                    return ResponseDto.create().message("Recording request polling request will be canceled");
                                }
                            }
                        } else if (EntityType.TEST_RUN.equals(entityType)) {
                            for (TestRunPollingRequest testRunPollingRequest: integrationObjectPollingRequest.getTestRunPollingRequests()) {
                                if (testRunPollingRequest.getTestRun().getId().equals(entityId)) {
                                    wsPollingService.setStatusToAbstractEntityPollingRequest(testRunPollingRequest, WsPollingStatus.NEED_TO_CANCEL, integrationObjectPollingRequest);
                                    wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                    return ResponseDto.create().message("Test run polling request will be canceled");
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no entity of the given type and id is found under any agent, including
            // when entityType is none of the four handled values.
            throw new ApplicationException(String.format(
                "Cannot cancel request by the following parameters: pollingRequestId = %s, entityId = %s, entityType = %s",
                pollingRequestId,
                entityId,
                entityType
            ));
        }
    }

    /**
     * Loads a global request for an organization, throwing the not-found ApplicationException when
     * it is absent or belongs to another organization, then refreshes its results. Also used for
     * covering requests, so those are refreshed the same way.
     */
    private GlobalPollingRequest getGlobalPollingRequest(String pollingRequestId, String organizationId) {
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);

        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(String.format("Polling result %s wasn't found!", pollingRequestId));
        }

        // Aggregation is skipped for a finished global request and for finished agents; only
        // running agents collect new results.
        if (!globalPollingRequest.isFinished()) {
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (agentPollingRequest.isFinished()) {
                    continue;
                }
                wsPollingService.aggregateResultsForAgentPollingRequest(agentPollingRequest);
            }
        }

        // Summarizing runs whether or not the request is finished.
        wsPollingService.summarizePollingResults(globalPollingRequest);

        return globalPollingRequest;
    }

    // Skipped entity requests that are already covered by other global requests take over their results
    private void mergeGlobalPollingRequestIfNecessary(GlobalPollingRequest mainGlobalPollingRequest) {
        // Without covering request ids there is nothing to merge and the request is left
        // unchanged.
        if (CollectionUtils.isEmpty(mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            return;
        }

        // Covering requests are loaded with the main request's organization, so a covering id
        // missing from the map, or owned by another organization, throws the not-found
        // ApplicationException.
        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        for (String pollingRequestId : mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds()) {
            GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, mainGlobalPollingRequest.getOrganizationId());
            globalPollingRequests.add(globalPollingRequest);
        }

        // Entity requests of all covering requests are indexed by entity id; when the same entity
        // appears in several covering requests, the one seen last in covering id order wins.
        Map<String, TestRunPollingRequest> testRunPollingRequestMap = new HashMap<>();
        Map<String, RecordingRequestPollingRequest> recordingRequestPollingRequestMap = new HashMap<>();
        for (GlobalPollingRequest globalPollingRequest : globalPollingRequests) {
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                    IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                    for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                        testRunPollingRequestMap.put(testRunPollingRequest.getEntityId(), testRunPollingRequest);
                    }
                    for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                        recordingRequestPollingRequestMap.put(recordingRequestPollingRequest.getEntityId(), recordingRequestPollingRequest);
                    }
                }
            }
        }

        // Only SKIPPED entries with a covering match are changed. Example: main request has test
        // run T1 SKIPPED and covering G2 polls T1 with 3 of 5 messages polled; T1 becomes
        // SKIPPED_AS_DUPLICATE with counts 3 and 5 and G2's message entries.
        for (AgentPollingRequest agentPollingRequest : mainGlobalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (WsPollingStatus.SKIPPED.equals(testRunPollingRequest.getStatus())) {
                        if (testRunPollingRequestMap.containsKey(testRunPollingRequest.getEntityId())) {
                            // Entries in any other status, or SKIPPED without a match in the
                            // covering requests, are left untouched.
                            testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
                            mergeAbstractEntityPollingRequest(testRunPollingRequest, testRunPollingRequestMap.get(testRunPollingRequest.getEntityId()));
                        }
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (WsPollingStatus.SKIPPED.equals(recordingRequestPollingRequest.getStatus())) {
                        if (recordingRequestPollingRequestMap.containsKey(recordingRequestPollingRequest.getEntityId())) {
                            recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
                            mergeAbstractEntityPollingRequest(recordingRequestPollingRequest, recordingRequestPollingRequestMap.get(recordingRequestPollingRequest.getEntityId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes a skipped entity request show the covering request's polled and required counts,
     * statistics and message entries.
     */
    private void mergeAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest,
                                                   AbstractEntityPollingRequest coveringAbstractEntityPollingRequest) {
        abstractEntityPollingRequest.setCountOfPolledMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfPolledMessagesOrGroups());
        abstractEntityPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfRequiredForPollingMessagesOrGroups());
        abstractEntityPollingRequest.setPollingStatistics(coveringAbstractEntityPollingRequest.getPollingStatistics());
        // The map is cleared before refilling so it ends up holding exactly the covering request's
        // entries, with no leftovers from the skipped request.
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().clear();
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().putAll(coveringAbstractEntityPollingRequest.getMessageEntryPollingRequestMap());
    }
}
