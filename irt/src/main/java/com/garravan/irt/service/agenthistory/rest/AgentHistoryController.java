/*
 * Exposes one read-only HTTP GET endpoint that returns the version history of a single agent. The
 * handler takes the agent id from the URL path, asks the user facade for the current organization
 * id, and passes both, with batch mode off, to the tracking service. The service result is wrapped
 * as the data of a fresh ResponseDto.
 */
package com.garravan.irt.service.agenthistory.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agenthistory.BuildVersionsTrackingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/agent-version-history")
public class AgentHistoryController {

    private static final Logger log = LoggerFactory.getLogger(AgentHistoryController.class);

    private final BuildVersionsTrackingService buildVersionsTrackingService;
    private final UserServiceFacade userServiceFacade;

    @GetMapping(value = "/agent/{id}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentById(@PathVariable("id") String agentId) {
        log.debug("GET /api/agent-version-history/agent/{}", agentId);
        // Batch mode is fixed to false on this request path and is passed as the third argument to
        // the service.
        boolean batchMode = false;
        // The organization id comes from the user facade, not from the request, so the URL only
        // supplies the agent id.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        return ResponseDto.create()
            .data(buildVersionsTrackingService.retrieveAgentVersionInfoHistory(agentId, organizationId, batchMode));
    }

    /**
     * Both collaborators arrive through constructor injection and are held in final fields.
     */
    public AgentHistoryController(
        BuildVersionsTrackingService buildVersionsTrackingService,
        UserServiceFacade userServiceFacade
    ) {
        this.buildVersionsTrackingService = buildVersionsTrackingService;
        this.userServiceFacade = userServiceFacade;
    }
}
