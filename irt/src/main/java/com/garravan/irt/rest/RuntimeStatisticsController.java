/*
 * Serves one GET endpoint that returns live progress statistics for the test runs of the caller's
 * organization, keyed by test run id; RuntimeStatisticsService does all the collecting.
 */
package com.garravan.irt.rest;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/runtime-statistics")
public class RuntimeStatisticsController {

    private static final Logger log = LoggerFactory.getLogger(RuntimeStatisticsController.class);

    private final RuntimeStatisticsService runtimeStatisticsService;
    private final UserService userService;

    @GetMapping(value = "/test-runs", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsRuntimeStatistics() {
        log.debug("GET /api/runtime-statistics/test-runs");

        // The organization comes from the current user, not from the request, since this endpoint
        // takes no parameters.
        String organizationId = userService.retrieveOrganizationId();
        // The data is a map of test run id to statistics, and it is empty when the organization
        // has no runs in any stage.
        return ResponseDto.create().data(runtimeStatisticsService.getTestRunStatistics(organizationId));
    }

    /**
     * Both dependencies arrive through this constructor.
     */
    public RuntimeStatisticsController(
        final RuntimeStatisticsService runtimeStatisticsService,
        final UserService userService
    ) {
        this.runtimeStatisticsService = runtimeStatisticsService;
        this.userService = userService;
    }

}
