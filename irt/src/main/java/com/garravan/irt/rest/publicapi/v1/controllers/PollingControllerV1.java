/*
 * Publishes a versioned REST facade over the internal PollingController under /api/v1/polling.
 * Each handler calls the matching PollingController method, pulls the payload out of the returned
 * ResponseDto and reshapes it into a V1 DTO. The poll endpoint and the single-result lookup
 * convert a GlobalPollingRequestForUI through
 * GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest. The list endpoint passes its data
 * through unchanged, and cancellation keeps only the response message. Every endpoint requires the
 * 'polling:manage' authority.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.dto.request.CancelPollingRequestRequest;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.polling.PollingController;
import com.garravan.irt.rest.polling.dto.GlobalPollingRequestForUI;
import com.garravan.irt.rest.polling.dto.PollingResultsFilter;
import com.garravan.irt.rest.publicapi.v1.dto.polling.CancelPollingRequestResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/polling")
public class PollingControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(PollingControllerV1.class);

    /**
     * The only collaborator: this class only unwraps ResponseDto results and converts them,
     * leaving the polling work itself to this controller.
     */
    private final PollingController pollingController;

    @Operation(summary = "Poll messages")
    @PreAuthorize("hasAuthority('polling:manage')")
    @PostMapping(value = "/poll-messages", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public GlobalPollingRequestUIDataV1 pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        ResponseDto responseDto = pollingController.pollMessages(request);
        // getData is untyped, so this cast fixes the contract; if pollMessages returned any other
        // payload type, this line would throw ClassCastException.
        GlobalPollingRequestForUI globalPollingRequestForUI = (GlobalPollingRequestForUI) responseDto.getData();
        return GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest(globalPollingRequestForUI);
    }

    @Operation(summary = "Get polling request results")
    @PreAuthorize("hasAuthority('polling:manage')")
    @GetMapping(value = "/result", produces = "application/json")
    public List<GlobalPollingRequestUIDataV1> getGlobalPollingRequestUIDataList() {
        // A freshly constructed PollingResultsFilter is passed without setting any field, so this
        // endpoint adds no filtering of its own, and what is matched depends on that filter's
        // defaults and the internal controller.
        ResponseDto responseDto = pollingController.getGlobalPollingResultsByFilter(new PollingResultsFilter());
        List<GlobalPollingRequestUIDataV1> globalPollingRequestUIDataV1List =
            (List<GlobalPollingRequestUIDataV1>) responseDto.getData();
        return globalPollingRequestUIDataV1List;
    }

    @Operation(summary = "Get polling request by id")
    @PreAuthorize("hasAuthority('polling:manage')")
    @GetMapping(value = "/result/{pollingRequestId}", produces = "application/json")
    public GlobalPollingRequestUIDataV1 getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        // The path id is passed through as given and then unwrapped, cast and converted in the
        // same way as in pollMessages.
        ResponseDto responseDto = pollingController.getPollingResult(pollingRequestId);
        GlobalPollingRequestForUI globalPollingRequestForUI = (GlobalPollingRequestForUI) responseDto.getData();
        return GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest(globalPollingRequestForUI);
    }

    @Operation(summary = "Cancel polling request")
    @PreAuthorize("hasAuthority('polling:manage')")
    @PostMapping(value = "/cancel-polling-request", produces = "application/json")
    public CancelPollingRequestResponseV1 cancelPollingRequest(@RequestBody CancelPollingRequestRequest cancelPollingRequestRequest) {
        ResponseDto responseDto = pollingController.cancelPollingRequest(cancelPollingRequestRequest);
        // Only the message text of the ResponseDto reaches the client; its data part is dropped.
        return new CancelPollingRequestResponseV1(responseDto.getMessage());
    }

    /**
     * Sole constructor, through which Spring injects the internal controller.
     */
    public PollingControllerV1(PollingController pollingController) {
        this.pollingController = pollingController;
    }
}
