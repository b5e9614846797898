/*
 * Serves the public V1 change-tracking synchronization endpoints for a single agent, whose id
 * comes from the URL path. sync-iflows turns the integration flow ids in the body into
 * TrackedObject entities for the caller's organization, then starts a synchronization through
 * TrackedObjectControllerWithAgent. sync maps a V1 request body to the internal request and starts
 * an agent synchronization, and the result endpoint reads the state of a synchronization by id.
 * sync-iflows answers with a synchronizationResultId and a stage, and the result endpoint answers
 * with the same two keys plus a finished flag. Every handler requires the 'ctt:sync' authority.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.rest.TrackedObjectControllerWithAgent;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.SyncIFlowsRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.TrackedObjectsSynchronizationRequestStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.TrackedObjectsSynchronizationRequestV1;
import com.garravan.irt.service.UserService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/ctt/agent/{agentId}")
public class TrackedObjectControllerWithAgentV1 {

    /**
     * Used only by the debug line in syncIFlows.
     */
    private static final Logger log = LoggerFactory.getLogger(TrackedObjectControllerWithAgentV1.class);

    /**
     * Receives all three handlers' calls and owns the synchronization work itself.
     */
    private final TrackedObjectControllerWithAgent trackedObjectControllerWithAgent;
    /**
     * Resolves the flow ids from the request into TrackedObject entities before the sync-iflows
     * synchronization starts.
     */
    private final CpiObjectService cpiObjectService;
    /**
     * Supplies the current user's organization id, which scopes the tracked object lookup.
     */
    private final UserService userService;

    @Operation(summary = "Synchronize specified IFlows on CPI agent")
    @PreAuthorize("hasAuthority('ctt:sync')")
    @PostMapping(path = "/sync-iflows", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> syncIFlows(@PathVariable("agentId") String agentId, @RequestBody SyncIFlowsRequestV1 syncIFlowsRequestV1) {
        // Prints the whole request body through its toString, and only when debug logging is
        // enabled.
        log.debug("POST /api/v1/ctt/agent/{}/sync-iflows. Body: {}", agentId, syncIFlowsRequestV1);
        // The lookup gets a one-element registry list holding only CLOUD_INTEGRATION, the ids from
        // the body and the current organization id. What it returns is the list passed on to the
        // synchronization call.
        List<TrackedObject> trackedObjects = cpiObjectService.getTrackedObjectsByIds(
            agentId,
            Collections.singletonList(RegistryType.CLOUD_INTEGRATION),
            syncIFlowsRequestV1.getIflowIds(),
            userService.retrieveOrganizationId()
        );
        // Starts the synchronization with the resolved objects rather than the raw ids from the
        // request.
        ResponseDto responseDto = trackedObjectControllerWithAgent.synchronizeByCpiObjectNames(agentId, trackedObjects, false);
        // Assumes the delegate's data is a CttSynchronizationResult; any other type throws
        // ClassCastException here.
        CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) responseDto.getData();
        // The response is a plain map rather than a DTO, so the JSON holds just these two keys and
        // every other field of the result is left out.
        Map<String, Object> response = new HashMap<>();
        response.put("synchronizationResultId", cttSynchronizationResult.getSynchronizationResultId());
        response.put("stage", cttSynchronizationResult.getStage());
        return response;
    }

    @Operation(summary = "Get synchronization result")
    @PreAuthorize("hasAuthority('ctt:sync')")
    @GetMapping(value = "/sync/{synchronizationId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> getSynchronizationResult(@PathVariable("agentId") String agentId, @PathVariable("synchronizationId") String synchronizationId) {
        ResponseDto responseDto = trackedObjectControllerWithAgent.getSynchronizationResult(agentId, synchronizationId);
        CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) responseDto.getData();
        // Same two keys as sync-iflows, plus synchronizationFinished, which a caller can check to
        // decide whether to ask again.
        Map<String, Object> response = new HashMap<>();
        response.put("synchronizationResultId", cttSynchronizationResult.getSynchronizationResultId());
        response.put("stage", cttSynchronizationResult.getStage());
        response.put("synchronizationFinished", cttSynchronizationResult.isSynchronizationFinished());
        return response;
    }

    @Operation(summary = "Synchronize agent")
    @PreAuthorize("hasAuthority('ctt:sync')")
    @PostMapping(value = "/sync", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public Object synchronizeWithAgent(
        @PathVariable("agentId") String agentId,
        @RequestBody TrackedObjectsSynchronizationRequestV1 trackedObjectsSynchronizationRequestV1
    ) {
        // MapStruct converts the V1 body into the internal synchronization request before the
        // call.
        ResponseDto responseDto = trackedObjectControllerWithAgent.synchronizeWithAgent(
            agentId,
            TrackedObjectsSynchronizationRequestStructMapperV1.INSTANCE.trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(trackedObjectsSynchronizationRequestV1)
        );
        // Returns the raw data payload as Object, so the JSON shape is whatever the delegate
        // stored, unlike the two map-building handlers.
        return responseDto.getData();
    }

    /**
     * Constructor injection of the three collaborators; the class holds no other state.
     */
    public TrackedObjectControllerWithAgentV1(
        final TrackedObjectControllerWithAgent trackedObjectControllerWithAgent,
        final CpiObjectService cpiObjectService,
        final UserService userService
    ) {
        this.trackedObjectControllerWithAgent = trackedObjectControllerWithAgent;
        this.cpiObjectService = cpiObjectService;
        this.userService = userService;
    }
}
