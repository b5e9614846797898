/*
 * Serves the API for recording requests: fetch one, search, create, stop, recalculate order
 * numbers and refresh step names. Creation and stopping delegate to doCreateRecordingRequests and
 * doStopRecordingRequests of AbstractRecordingRequestController, which also holds the
 * recordingRequestService and userService used by every method. The organization is always taken
 * from the current user, never from a request. All write endpoints except refresh-step-names are
 * limited to the admin, operator and manager roles.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.rest.abstract_controllers.AbstractRecordingRequestController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestsSearchRequestV1;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.CpiStepNamesService;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/recording-request")
public class RecordingRequestController extends AbstractRecordingRequestController {

    private final AgentService agentService;
    private final CpiStepNamesService cpiStepNamesService;

    /**
     * Read once from configuration at construction, false when the property is absent, and only
     * echoed in search responses.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public RecordingRequestController(
        RecordingRequestService recordingRequestService,
        UserService userService,
        AgentService agentService,
        CpiStepNamesService cpiStepNamesService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers
    ) {
        // The superclass keeps the recording request service and user service, which the methods
        // below reach as inherited fields.
        super(recordingRequestService, userService);
        this.agentService = agentService;
        this.cpiStepNamesService = cpiStepNamesService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingById(
        @PathVariable("id") String id
    ) {
        log.debug("GET /api/recording-request/{}", id);
        String organizationId = userService.retrieveOrganizationId();
        RecordingRequest recordingRequest = recordingRequestService.getRecordingRequestByIdAndOrganizationId(id, organizationId);
        // Stays null, and is sent as null, unless the recording request's agent object carries a
        // ProObjectDataId.
        ProMessagesRetrievingWay resolvedMessagesRetrievingWay = null;
        IntegrationObject agentIntegrationObject = recordingRequest.getAgentObject();
        if (agentIntegrationObject.getProObjectDataId() != null) {
            // The agent is loaded only in that case, since the resolver takes both the agent and
            // its integration object.
            Agent agent = agentService.getById(agentIntegrationObject.getAgentId(), organizationId, false);
            resolvedMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, agentIntegrationObject);
        }
        // The enum goes out as its constant name, so the client receives a plain string or null.
        return ResponseDto.create()
            .data(recordingRequest)
            .customProperty("resolvedMessagesRetrievingWay", resolvedMessagesRetrievingWay != null ? resolvedMessagesRetrievingWay.name() : null);
    }

    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchRecordings(
        @RequestBody RecordingRequestsSearchRequestV1 recordingRequestsRequest
    ) {
        log.debug("POST /api/recording-request/search Request Body: {}", recordingRequestsRequest);
        // The caller's organization is built into the search criteria together with the filters
        // from the body.
        return ResponseDto.create()
            .data(recordingRequestService.searchByCriteria(
                recordingRequestsRequest.toRecordingRequestSearchCriteria(userService.retrieveOrganizationId())
            ))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createRecordingRequests(
        @RequestBody RecordingRequestCreationRequestV1 recordingRequestCreationRequest
    ) {
        log.debug("POST /api/recording-request. Request body: {}", recordingRequestCreationRequest);
        // Validation, persistence and the response content come from the inherited
        // doCreateRecordingRequests; this method only wraps its result with a success message.
        RecordingRequestCreationResponseV1 recordingRequestCreationResponseV1 = doCreateRecordingRequests(
            recordingRequestCreationRequest
        );
        return ResponseDto.create()
            .data(recordingRequestCreationResponseV1)
            .message("Recording requests were successfully created");
    }

    @DeleteMapping(value = "/stop", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto stopRecordingRequests(
        @RequestBody List<String> recordingRequestIds
    ) {
        log.debug("DELETE /api/recording-request/stop Request body: {}", recordingRequestIds);
        // Stopping is done entirely by the inherited doStopRecordingRequests with the ids as
        // received.
        doStopRecordingRequests(recordingRequestIds);
        return ResponseDto.create().message("Recording was deleted!");
    }

    @PostMapping(value = "/calculate-order-numbers", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateOrderNumbers(
        @RequestBody List<String> recordingRequestIds
    ) {
        log.debug("POST /api/recording-request/calculate-order-numbers, Request body: {}", recordingRequestIds);
        // A null body and an empty list both fail here, before any recording request is touched.
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            throw new IllegalArgumentException("Recording request ids are empty");
        }
        List<String> errors = new ArrayList<>();
        // Each id is handled on its own: a failure is recorded and the loop continues, and this
        // method does not undo earlier successes even when the call ends with an error.
        for (String recordingRequestId : recordingRequestIds) {
            try {
                // The organization is looked up again on each pass; a duplicated id is processed,
                // and counted, once per occurrence.
                recordingRequestService.calculateOrderNumbers(recordingRequestId, userService.retrieveOrganizationId());
            } catch (Exception ex) {
                // ExceptionUtils.getMessage gives the short exception class name followed by the
                // message, so each error line names its exception type.
                errors.add(ExceptionUtils.getMessage(ex));
            }
        }
        if (!errors.isEmpty()) {
            // With 5 ids of which 2 fail, the message reads "failed for 2 recording requests. 3
            // were updated successfully" followed by the two error lines, one per line.
            throw new ApplicationException(String.format(
                "Calculation of order number failed for %d recording requests. %d were updated successfully. Errors:\n%s",
                errors.size(),
                recordingRequestIds.size() - errors.size(),
                StringUtils.join(errors, "\n")
            ));
        }
        // Reached only when every id succeeded.
        return ResponseDto.create().message("Order numbers were calculated for chosen recording requests");
    }

    @PostMapping(value = "/refresh-step-names", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto refreshStepNames(
        @RequestBody List<String> recordingRequestIds
    ) {
        log.debug("POST /api/recording-request/refresh-step-names, Request body: {}", recordingRequestIds);
        // Same guard as calculate-order-numbers: null or empty bodies are rejected before the
        // service is called.
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            throw new IllegalArgumentException("Recording request ids are empty");
        }

        // Unlike order number calculation, the whole list goes to the service in one call, and no
        // per-id errors are collected here.
        cpiStepNamesService.refreshStepNamesForRecordingRequests(
            recordingRequestIds,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().message("Step names were successfully refreshed for chosen recording requests");
    }

}
