/*
 * Exposes the versioned public REST API for agents under /api/v1/agent, and every endpoint carries
 * its own authority check. Search, lookups and configuration tests call the injected internal
 * AgentController, cast the data of its ResponseDto to the expected type and, for agents, convert
 * the result to the public AgentV1 shape. Update and test-result lookup instead call helpers
 * inherited from AbstractAgentController, which receives the services through this constructor.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.AgentController;
import com.garravan.irt.rest.abstract_controllers.AbstractAgentController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentUpdateRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentUpdateResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentsSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.AgentDeletionService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IdpService;
import com.garravan.irt.service.ProConfigurationTester;
import com.garravan.irt.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/agent")
public class AgentControllerV1 extends AbstractAgentController {

    private static final Logger log = LoggerFactory.getLogger(AgentControllerV1.class);

    /**
     * Internal controller that the read and test endpoints forward to, so they reuse its search
     * and lookup logic and only reshape the output.
     */
    private final AgentController agentController;

    public AgentControllerV1(
        AgentService agentService,
        UserService userService,
        AgentDeletionService agentDeletionService,
        ProConfigurationTester proConfigurationTester,
        IdpService idpService,
        AgentController agentController
    ) {
        // The services are handed to the superclass. This class keeps only the delegate controller
        // for the endpoints that forward to it.
        super(agentService, userService, agentDeletionService, proConfigurationTester, idpService);
        this.agentController = agentController;
    }

    /**
     * Requires agent:manage, unlike the other endpoints here, which need only agent:read.
     */
    @Operation(
        summary = "Update agent"
    )
    @PreAuthorize("hasAuthority('agent:manage')")
    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Agent was updated")
    })
    public AgentUpdateResponseV1 updateAgent(
        @RequestBody AgentUpdateRequestV1 agentUpdateRequestV1
    ) {
        log.debug("PUT /api/v1/agent. Request body: {}", agentUpdateRequestV1);
        // The public request is turned into the domain Agent first, so the inherited update works
        // on the domain model rather than the V1 DTO.
        Agent agent = agentUpdateRequestV1.convertToAgent();
        doUpdateAgent(agent);
        // The response carries only the agent id, read from the converted agent after the update
        // call.
        return AgentUpdateResponseV1.create(agent.getId());
    }

    @Operation(
        summary = "Search agents"
    )
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<AgentV1> searchAgents(@RequestBody AgentsSearchRequestV1 agentsRequest) {
        // The V1 search request is passed unchanged to the internal controller's search.
        ResponseDto responseDto = agentController.searchAgents(agentsRequest);
        // The response data is cast to a list of Agent. Each agent is mapped in turn to AgentV1,
        // so the output keeps the order of the internal result, and an empty result gives an empty
        // list.
        List<Agent> agents = (List<Agent>) responseDto.getData();
        List<AgentV1> agentV1List = new ArrayList<>();
        for (Agent agent : agents) {
            agentV1List.add((AgentV1.createFromAgent(agent)));
        }
        return agentV1List;
    }

    @Operation(
        summary = "Get agent by id"
    )
    @PreAuthorize("hasAuthority('agent:read')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public AgentV1 getAgentById(@PathVariable("id") String agentId) {
        ResponseDto responseDto = agentController.getAgentById(agentId);
        // The same unwrap-and-map path as search, for a single agent.
        Agent agent = (Agent) responseDto.getData();
        return AgentV1.createFromAgent(agent);
    }

    @Operation(
        summary = "Get agent by system id"
    )
    @PreAuthorize("hasAuthority('agent:read')")
    @GetMapping(value = "/system-id/{systemId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public AgentV1 getAgentBySystemId(@PathVariable("systemId") String systemId) {
        // Looks the agent up by its system id instead of the agent id. Otherwise it matches
        // getAgentById.
        ResponseDto responseDto = agentController.getAgentBySystemId(systemId);
        Agent agent = (Agent) responseDto.getData();
        return AgentV1.createFromAgent(agent);
    }

    @Operation(
        summary = "Test configuration"
    )
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(value = "/test", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestConfigurationResultV1 testAgents(@RequestBody List<String> agentIds) {
        // The internal controller's data is returned as the public result type with only a cast
        // and no mapping.
        return (TestConfigurationResultV1) agentController.testAgents(agentIds).getData();
    }

    /**
     * Uses POST with the group ids in the request body. The parameter description names them test
     * configuration run ids.
     */
    @Operation(
        summary = "Get test configuration results"
    )
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(value = "/test/results", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestConfigurationResultV1.Test> getTestConfigurationResults(
        @Parameter(description = "Test Configuration Run Id")
        @RequestBody List<String> groupIds
    ) {
        log.debug("POST /api/v1/agent/test/results. Request body: {}", groupIds);
        // Unlike testAgents, the results come from the inherited helper, not from the internal
        // controller.
        return doGetTestConfigurationResults(groupIds);
    }
}
