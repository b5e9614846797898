/*
 * Exposes two POST endpoints that search message runs, one returning the runs alone and one
 * returning them together with their test run results. Each converts its request DTO into a domain
 * filter bound to the caller's organization id from UserService, passes it to MessageRunService,
 * and wraps the result in ResponseDto. The controller holds only the two injected services.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.response.GetMessageRunsWithTestRunResultsByFilterResponse;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.MessageRunFilterRequest;
import com.garravan.irt.rest.request.MessageRunWithTestRunResultsFilterRequest;
import com.garravan.irt.service.MessageRunService;
import com.garravan.irt.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/message-run")
public class MessageRunController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(MessageRunController.class);

    private final MessageRunService messageRunService;
    private final UserService userService;

    @PostMapping(value = "/filter", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRunsByFilter(@RequestBody MessageRunFilterRequest messageRunFilterRequest) {
        log.debug("POST /api/message-run/filter. Request body: {}", messageRunFilterRequest);
        return ResponseDto.create().data(messageRunService.getMessageRunsByFilter(messageRunFilterRequest.toMessageRunFilter(userService.retrieveOrganizationId())));
    }

    /**
     * Same flow as getMessageRunsByFilter, but with a request type whose conversion builds a
     * filter that also covers test run results.
     */
    @PostMapping(value = "/filter-with-test-run-results", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRunsWithTestRunResultsByFilter(@RequestBody MessageRunWithTestRunResultsFilterRequest request) {
        log.debug("POST /api/message-run/filter-with-test-run-results. Request body: {}", request);
        GetMessageRunsWithTestRunResultsByFilterResponse response =
            messageRunService.getMessageRunsWithTestRunResultsByFilter(request.toMessageRunWithTestRunResultsFilter(userService.retrieveOrganizationId()));
        return ResponseDto.create().data(response);
    }

    /**
     * Both services come through constructor injection and are kept in final fields.
     */
    public MessageRunController(final MessageRunService messageRunService, final UserService userService) {
        this.messageRunService = messageRunService;
        this.userService = userService;
    }
}
