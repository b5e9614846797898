/*
 * Exposes one GET endpoint that returns run metadata for a CPI message processing log, reached
 * through an agent chosen by its system id. The handler finds the agent itself through AgentDao,
 * builds a request context for that agent with RequestContextCreationService, and calls
 * MessageProcessingLogClient directly, with no service layer in between.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.rest.dto.ResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cpi-message-group")
public class CpiMessageGroupBrowserController {

    private static final Logger log = LoggerFactory.getLogger(CpiMessageGroupBrowserController.class);

    private final UserServiceFacade userServiceFacade;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;


    @GetMapping(value = "/{agentSystemId}/{messageProcessingLogId}/runs", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRuns(@PathVariable String agentSystemId, @PathVariable String messageProcessingLogId) {
        log.info("/POST /api/cpi-message-group/{}/{}/runs", agentSystemId, messageProcessingLogId);

        // The agent lookup is always made with batch mode off.
        boolean batchMode = false;
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, userServiceFacade.retrieveOrganizationId(), batchMode);
        // If no agent matches this system id and organization, the request ends with
        // IllegalArgumentException before any client call is made.
        if (agent == null) {
            throw new IllegalArgumentException("Couldn't find agent by system id " + agentSystemId);
        }
        // The request context is built from the agent that was found, then passed with the log id
        // from the path to the client. The client's result is returned as data unchanged.
        return ResponseDto.create().data(
            messageProcessingLogClient.getRunsMetadata(requestContextCreationService.createRequestContext(agent), messageProcessingLogId)
        );
    }

    public CpiMessageGroupBrowserController(final UserServiceFacade userServiceFacade,
                                            final AgentDao agentDao,
                                            final RequestContextCreationService requestContextCreationService,
                                            final MessageProcessingLogClient messageProcessingLogClient) {
        this.userServiceFacade = userServiceFacade;
        this.agentDao = agentDao;
        this.requestContextCreationService = requestContextCreationService;
        this.messageProcessingLogClient = messageProcessingLogClient;
    }
}
