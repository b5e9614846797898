/*
 * Serves the v1 recording-request API at /api/v1/recording-request. Creating and stopping go
 * through doCreateRecordingRequests and doStopRecordingRequests, inherited from
 * AbstractRecordingRequestController, which receives RecordingRequestService and UserService
 * through the super call. Search is forwarded to the internal RecordingRequestController, and the
 * RecordingRequest list it returns is mapped to RecordingRequestV1 DTOs. Search requires
 * 'recording:read', while create and stop require 'recording:manage'.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.rest.RecordingRequestController;
import com.garravan.irt.rest.abstract_controllers.AbstractRecordingRequestController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestsSearchRequestV1;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/recording-request")
public class RecordingRequestControllerV1 extends AbstractRecordingRequestController {

    private static final Logger log = LoggerFactory.getLogger(RecordingRequestControllerV1.class);

    /**
     * Used only by the search endpoint; create and stop go through the inherited helpers instead.
     */
    private final RecordingRequestController recordingRequestController;

    public RecordingRequestControllerV1(
        RecordingRequestService recordingRequestService,
        UserService userService,
        RecordingRequestController recordingRequestController
    ) {
        // Passes the two services up to AbstractRecordingRequestController; this class keeps no
        // field of its own for them.
        super(recordingRequestService, userService);
        this.recordingRequestController = recordingRequestController;
    }

    @Operation(summary = "Search recording requests")
    @PreAuthorize("hasAuthority('recording:read')")
    @PostMapping(value = "/search", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public List<RecordingRequestV1> searchRecordings(@RequestBody RecordingRequestsSearchRequestV1 recordingRequestsRequest) {
        // The V1 search request is handed as it is to the internal controller.
        ResponseDto responseDto = recordingRequestController.searchRecordings(recordingRequestsRequest);
        // The payload of ResponseDto is untyped, so this cast to a list of RecordingRequest is
        // unchecked.
        List<RecordingRequest> recordingRequests = (List<RecordingRequest>) responseDto.getData();
        // The shared mapper instance turns each internal RecordingRequest into the public
        // RecordingRequestV1 shape.
        return RecordingRequestStructMapperV1.INSTANCE.recordingRequestListToRecordingRequestV1List(recordingRequests);
    }

    @Operation(summary = "Create recording requests")
    @PreAuthorize("hasAuthority('recording:manage')")
    @PostMapping(produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value =
        @ApiResponse(
            responseCode = "200",
            description = "Recording requests were successfully created"
        )
    )
    public RecordingRequestCreationResponseV1 createRecordingRequests(@RequestBody RecordingRequestCreationRequestV1 recordingRequestCreationRequest) {
        // Logs the whole request body at debug level through its toString before delegating.
        log.debug("POST /api/v1/recording-request. Request body: {}", recordingRequestCreationRequest);
        return doCreateRecordingRequests(recordingRequestCreationRequest);
    }


    @Operation(summary = "Stop recording requests")
    @PreAuthorize("hasAuthority('recording:manage')")
    @DeleteMapping(value = "/stop", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value =
        @ApiResponse(
            responseCode = "200",
            description = "Recording request was stopped"
        )
    )
    public void stopRecordingRequests(@RequestBody List<String> recordingRequestIds) {
        log.debug("DELETE /api/v1/recording-request/stop. Request body: {}", recordingRequestIds);
        // Returns nothing, so when the helper completes without throwing, the client gets status
        // 200, as set by @ResponseStatus, with an empty body.
        doStopRecordingRequests(recordingRequestIds);
    }
}
