/*
 * Provides metric search and lookup of metric specs for one agent. Each endpoint gets the caller's
 * organization id from UserService, delegates to MetricService with it, and wraps the result in
 * ResponseDto; the controller holds only the two injected services and keeps no other state.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.monitoring.MetricService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_UTF8_VALUE;

@RestController
@RequestMapping("/api/metric")
public class MetricController {

    private static final Logger log = LoggerFactory.getLogger(MetricController.class);

    private final MetricService metricService;
    private final UserService userService;

    @PostMapping(path = "/search", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMetrics(@RequestBody MetricSearchRequest metricSearchRequest) {
        log.debug("POST /api/metric/search. Request body: {}", metricSearchRequest);
        MetricSearchResponse metricSearchResponse = metricService.searchMetrics(
            metricSearchRequest,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(metricSearchResponse);
    }

    /**
     * The agent id is read from the path and the organization id from UserService, so specs are
     * requested for that agent within the caller's organization only.
     */
    @GetMapping(path = "/metric-spec/{agentId}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMetricSpecsByAgentId(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/metric/metric-specs/{}", agentId);
        List<MetricSpec> metricSpecs = metricService.getMetricSpecsByAgentId(
            agentId,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(metricSpecs);
    }

    /**
     * Both services come through constructor injection and are kept in final fields.
     */
    public MetricController(final MetricService metricService, final UserService userService) {
        this.metricService = metricService;
        this.userService = userService;
    }
}
