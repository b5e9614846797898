/*
 * REST endpoints under /api/monitoring/integration-object-monitor for listing, creating, updating
 * and deleting integration object monitors, and for adding modules to them. Every handler resolves
 * the caller's organization id through UserServiceFacade and passes it to
 * IntegrationObjectMonitorService, so each operation is scoped to that organization. Responses are
 * built with ResponseDto, which carries data for the reads and a fixed message for the writes. The
 * list response also reports whether the caller holds the admin role.
 */
package com.garravan.irt.monitoring.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.monitoring.dto.request.CreateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.dto.request.UpdateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.service.IntegrationObjectMonitorService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/monitoring/integration-object-monitor")
public class IntegrationObjectMonitorController {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectMonitorController.class);

    private final IntegrationObjectMonitorService integrationObjectMonitorService;
    private final UserServiceFacade userServiceFacade;

    @GetMapping(
            value = "/{agentId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectMonitors(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/monitoring/integration-object-monitor/{}", agentId);
        // The agent id comes from the path, and the organization comes from the current user
        // rather than from the request.
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorService.getIntegrationObjectMonitors(
                agentId,
                userServiceFacade.retrieveOrganizationId()
        );
        // The canDeleteObject flag is computed for each request from the caller's authorities: it
        // is true only when ROLE_IRTAdmin is granted. A client can use it to decide whether to
        // offer deletion.
        return ResponseDto.create()
                          .data(integrationObjectMonitors)
                          .customProperty(
                                  "canDeleteObject",
                                  AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                          );
    }

    @PostMapping(
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createIntegrationObjectMonitor(
            @RequestBody CreateIntegrationObjectMonitorRequest createIntegrationObjectMonitorRequest
    ) {
        log.debug("POST /api/monitoring/integration-object-monitor. Request body: {}", createIntegrationObjectMonitorRequest);
        // The request body is passed to the service as it is, together with the organization id.
        // Once the service returns, the response carries only a success message, with no data.
        integrationObjectMonitorService.createIntegrationObjectMonitor(createIntegrationObjectMonitorRequest, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully created");
    }

    @PutMapping(
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateIntegrationObjectMonitor(
            @RequestBody UpdateIntegrationObjectMonitorRequest updateIntegrationObjectMonitorRequest
    ) {
        log.debug("PUT /api/monitoring/integration-object-monitor. Request body: {}", updateIntegrationObjectMonitorRequest);
        // This works like creation, but takes the update request type. Which monitor gets changed
        // is decided from the request body, because this path has no id.
        integrationObjectMonitorService.updateIntegrationObjectMonitor(updateIntegrationObjectMonitorRequest, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully updated");
    }

    @DeleteMapping(
            path = "/{id}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteIntegrationObjectMonitor(@PathVariable("id") String id) {
        log.debug("DELETE /api/monitoring/integration-object-monitor/{}", id);
        // The id comes from the path and is scoped by the caller's organization, so the service
        // receives both values.
        integrationObjectMonitorService.deleteIntegrationObjectMonitor(id, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully deleted");
    }

    @PostMapping(
            value = "/add-modules",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addModules(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/integration-object-monitor/add-modules. Request body: {}", integrationObjectMonitorIds);
        // The service returns a request id rather than a result, and that id is sent back as the
        // response data so the client can refer to this request later.
        String requestId = integrationObjectMonitorService.addModulesAndReturnRequestId(integrationObjectMonitorIds, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().data(requestId);
    }

    /**
     * Spring calls this constructor to inject both collaborators, and the final fields hold them
     * for the lifetime of the controller.
     */
    public IntegrationObjectMonitorController(final IntegrationObjectMonitorService integrationObjectMonitorService, final UserServiceFacade userServiceFacade) {
        this.integrationObjectMonitorService = integrationObjectMonitorService;
        this.userServiceFacade = userServiceFacade;
    }
}
