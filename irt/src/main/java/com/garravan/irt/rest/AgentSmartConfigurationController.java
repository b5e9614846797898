/*
 * Step-by-step agent setup endpoints under /api/agent-smart-configuration create an agent from
 * minimal data. They then attach public API, iFlow message API or web API access and build a
 * sample composite landscape. Each step delegates to AgentSmartConfigurationService with the
 * current organization and, for some steps, the user's email. The public and web API steps run a
 * check with CpiConfigurationTester. If it does not succeed, they clear the REST template wrappers
 * and CSRF tokens held for the agent and throw. Every endpoint is limited by @Secured to the
 * IRTAdmin and IRTAgentManager roles.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.AgentSmartConfigurationService;
import com.garravan.irt.service.CpiConfigurationTester;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agent-smart-configuration")
@AllArgsConstructor
public class AgentSmartConfigurationController {

    /**
     * The fields are set by the Lombok constructor. restTemplateService is used only to clean up
     * after a failed access check.
     */
    private final AgentSmartConfigurationService agentSmartConfigurationService;
    private final CpiConfigurationTester cpiConfigurationTester;
    private final RestTemplateService restTemplateService;
    private final UserService userService;


    @PostMapping(
            path = "/create",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createAgent(@RequestBody CreateAgentWithMinimalConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/create. Request body: {}", request);
        // The current user's email, not the user name, is passed to the service here.
        Agent agent = agentSmartConfigurationService.createAgent(request, userService.retrieveOrganizationId(), userService.retrieveCurrentUserEmail());
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message(String.format("Agent %s is successfully created", agent.getSystemId()));
    }

    @PostMapping(
            path = "/public-api-configuration",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configurePublicApiAccess(@RequestBody PublicApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/public-api-configuration. Request body: {}", request);
        Agent agent = agentSmartConfigurationService.configurePublicApi(request, userService.retrieveOrganizationId());

        // A fresh Test entry is handed to the tester, and the outcome is read back from its status
        // and error message afterwards.
        TestConfigurationResultV1.Test testEntry = new TestConfigurationResultV1.Test();
        cpiConfigurationTester.testPublicApiAccess(testEntry, agent.getSystemId(), agent);

        // SUCCESS is the receiver of equals, so a status left null counts as a failure and takes
        // the cleanup path.
        if (!TestConfigurationResultV1.Status.SUCCESS.equals(testEntry.getStatus())) {
            // Cleanup runs before the throw, so the REST template wrappers and CSRF tokens for
            // this agent are not left behind when the check fails. The ApplicationException then
            // carries the tester's error message to the caller.
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            throw new ApplicationException(testEntry.getErrorMsg());
        }
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message("Public API connection is successfully checked");
    }

    @PostMapping(
            path = "/iflow-messages-api-configuration",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureIflowMessagesApiAccess(@RequestBody IflowMessageApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/iflow-messages-api-configuration. Request body: {}", request);
        // Unlike the public and web API steps, no access check runs here, so there is no cleanup
        // path. The response message tells the user the API is checked later, during test runs.
        Agent agent = agentSmartConfigurationService.configureIflowMessagesApi(request, userService.retrieveOrganizationId());
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message("IFlow Message API is configured. You will be able to check it yourself during running tests.");
    }

    @PostMapping(
            path = "/web-api-configuration",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureWebApiAccess(@RequestBody WebApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/web-api-configuration. Request body: {}", request);
        // This follows the same flow as configurePublicApiAccess, except that the service also
        // receives the current user's email and the tester checks web API access.
        Agent agent = agentSmartConfigurationService.configureWebApi(request, userService.retrieveOrganizationId(), userService.retrieveCurrentUserEmail());
        TestConfigurationResultV1.Test testEntry = new TestConfigurationResultV1.Test();
        cpiConfigurationTester.testWebApiAccess(testEntry, agent.getSystemId(), agent);

        if (!TestConfigurationResultV1.Status.SUCCESS.equals(testEntry.getStatus())) {
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            throw new ApplicationException(testEntry.getErrorMsg());
        }
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message("Web API connection is successfully checked");
    }

    @PostMapping(
            path = "/{agentId}/sample-composite-landscape",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createSampleCompositeLandscape(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/agent-smart-configuration/{}/sample-composite-landscape", agentId);
        // Only the landscape name is used, in the success message, and the landscape itself is not
        // returned as data.
        CompositeLandscape compositeLandscape = agentSmartConfigurationService.createSampleCompositeLandscape(agentId, userService.retrieveOrganizationId(), userService.retrieveCurrentUserEmail());
        return ResponseDto.create()
                .message(String.format("Composite Landscape %s is successfully created", compositeLandscape.getName()));
    }
}
