/*
 * REST endpoints under /api/agent list, read, create, update, test and delete agents of the
 * current user's organization. They also calculate cron next runs, download an entity descriptor
 * and list decentral adapter engine names. The shared services come from AbstractAgentController
 * through the super constructor, and this class adds only the configured deployment type. Every
 * handler takes the organization id, and the user name where needed, from UserService, so callers
 * never send them. Handlers that return agents either pass them through
 * Agent.replacePasswordByStub or call a service method whose name ends in StubbedPassword.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CalculateCronExpressionsNextRunRequest;
import com.garravan.irt.common.dto.response.CalculateCronExpressionsNextRunResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.rest.abstract_controllers.AbstractAgentController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentsSearchRequestV1;
import com.garravan.irt.service.AgentDeletionService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IdpService;
import com.garravan.irt.service.ProConfigurationTester;
import com.garravan.irt.service.UserService;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agent")
public class AgentController extends AbstractAgentController {

    /**
     * Value of irt.deployment-type, fixed at construction and sent as the deploymentType custom
     * property by four of the read endpoints.
     */
    private final String deploymentType;

    public AgentController(
            AgentService agentService,
            UserService userService,
            AgentDeletionService agentDeletionService,
            ProConfigurationTester proConfigurationTester,
            IdpService idpService,
            @Value("${irt.deployment-type}") String deploymentType
    ) {
        // The services are handed to the base class, and this class then uses them through
        // inherited fields such as agentService, userService and idpService.
        super(agentService, userService, agentDeletionService, proConfigurationTester, idpService);
        this.deploymentType = deploymentType;
    }

    @PostMapping(
            value = "/search",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAgents(@RequestBody AgentsSearchRequestV1 agentsRequest) {
        log.debug("POST /api/agent/search, Request body: {}", agentsRequest);

        // The organization id is merged into the search criteria by toAgentSearchCriteria, so the
        // body supplies only the filters.
        List<Agent> agents = agentService.searchByCriteria(agentsRequest.toAgentSearchCriteria(userService.retrieveOrganizationId()), false);
        // Applied to the whole list before it is put into the response.
        Agent.replacePasswordByStub(agents);

        return ResponseDto.create()
                .data(agents)
                .customProperty("deploymentType", this.deploymentType)
                .customProperty("ssoDefaultUrl", System.getProperty("irt.sso-url"));
    }

    @GetMapping(
            value = "/get-with-number-of-related-objects",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentsWithNumberOfRelatedObjects() {
        log.debug("GET /api/agent/get-with-number-of-related-objects");

        List<Agent> agents = agentService.getWithNumberOfRelatedObjects(userService.retrieveOrganizationId());
        Agent.replacePasswordByStub(agents);

        return ResponseDto.create()
                .data(agents)
                .customProperty("deploymentType", this.deploymentType);
    }

    @GetMapping(
            value = "/{id}",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentById(@PathVariable("id") String agentId) {
        log.debug("GET /api/agent/{}", agentId);
        return ResponseDto.create()
                .data(agentService.getByIdWithStubbedPassword(agentId, userService.retrieveOrganizationId()))
                .customProperty("deploymentType", this.deploymentType);
    }

    @PostMapping(
            value = "/calculate-cron-expressions-next-run",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateCronExpressionsNextRun(@RequestBody CalculateCronExpressionsNextRunRequest request) {
        log.debug("POST /api/agent/calculate-cron-expressions-next-run. Request body: {}", request);
        CalculateCronExpressionsNextRunResponse response = new CalculateCronExpressionsNextRunResponse();
        // Each of the four expressions is handled on its own: a null or empty one is skipped and
        // its response field is left as constructed. So a request carrying only a polling
        // expression gets back only pollingNextRun.
        if (StringUtils.isNotEmpty(request.getPollingCronExpression())) {
            // The helper's result is stored directly in the matching response field, and the same
            // helper is used for all four expressions.
            response.setPollingNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getPollingCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getSynchronizationCronExpression())) {
            response.setSynchronizationNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getSynchronizationCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getMonitoredMessagesPollingCronExpression())) {
            response.setMonitoredMessagesPollingNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getMonitoredMessagesPollingCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getPartialTestCaseRunningCronExpression())) {
            response.setPartialTestCaseRunningNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getPartialTestCaseRunningCronExpression()));
        }
        return ResponseDto.create()
                .data(response);
    }

    @GetMapping(
            value = "/system-id/{systemId}",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentBySystemId(@PathVariable("systemId") String systemId) {
        log.debug("GET /api/agent/system-id/{}", systemId);
        return ResponseDto.create()
                .data(agentService.getBySystemIdWithStubbedPassword(systemId, userService.retrieveOrganizationId()))
                .customProperty("deploymentType", this.deploymentType);
    }

    @GetMapping(
            value = "/licensed-test-systems",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicensedTestSystemIds() {
        log.debug("GET /api/agent/licensed-test-systems");
        return ResponseDto.create()
                .data(agentService.getLicensedSystems(userService.retrieveOrganizationId(), true, false));
    }

    @PostMapping(
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto saveAgent(@RequestBody Agent agent) {
        log.debug("POST /api/agent Request body: {}", agent);
        // The organization id and the current user name come from UserService. The success message
        // reads the system id from the posted agent, so it shows the request body's value, not
        // anything the service returns.
        agentService.save(agent, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        return ResponseDto.create()
                .message(String.format("Agent %s was successfully created", agent.getSystemId()));
    }

    @PutMapping(
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto updateAgent(@RequestBody Agent agent) {
        log.debug("PUT /api/agent Request body: {}", agent);
        // The update itself is delegated to doUpdateAgent in AbstractAgentController, and only the
        // response message is built here.
        doUpdateAgent(agent);
        return ResponseDto.create()
                .message(String.format("Agent %s was successfully updated", agent.getSystemId()));
    }

    @PostMapping(
            value = "/test",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testAgents(@RequestBody List<String> agentIds) {
        log.debug("POST /api/agent/test Request body: {}", agentIds);
        // Unlike the create, update and delete endpoints, this one has no @Secured roles. The
        // organization id passed along with the ids comes from UserService.
        return ResponseDto.create()
                .data(agentService.testAgentsConfiguration(agentIds, userService.retrieveOrganizationId()));
    }

    @DeleteMapping(
            path = "/{id}",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteAgent(@PathVariable("id") String id) {
        log.debug("DELETE /api/agent/{}", id);
        // Deletion, including related objects, is delegated to AgentDeletionService along with the
        // current user name. The response carries only a message, no data.
        agentDeletionService.deleteWithRelatingObjects(id, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        return ResponseDto.create()
                .message("Agent was successfully deleted");
    }

    @PostMapping(
            value = "/test/results",
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto getTestConfigurationResults(@RequestBody List<String> groupIds) {
        log.debug("GET /api/conf-wizard/test-config/results");
        // doGetTestConfigurationResults is inherited from the base class, and the posted group ids
        // are handed to it.
        return ResponseDto.create()
                .data(doGetTestConfigurationResults(groupIds));
    }

    @PutMapping(path = "/{id}/entity-descriptor", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public @ResponseStatus(HttpStatus.OK)
    void generateEntityDescriptor(@PathVariable("id") String agentId, HttpServletResponse httpServletResponse) throws Exception {
        log.debug("PUT /api/agent/{}/entity-descriptor", agentId);

        byte[] entityDescriptor = idpService.generateEntityDescriptor(
                agentId,
                userService.retrieveOrganizationId(),
                userService.retrieveCurrentUserName()
        );

        // The headers are set before the body is written because they cannot change once the
        // output stream is committed. Content-Disposition makes a browser save the bytes as
        // entity-descriptor.xml.
        httpServletResponse.addHeader("Content-Type", "text/plain;charset=" + "UTF-8");
        httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"entity-descriptor.xml\"");

        // Commons IO writes the whole byte array to the response stream. Any exception from the
        // service or from the write propagates out of the method.
        IOUtils.write(entityDescriptor, httpServletResponse.getOutputStream());
    }

    @GetMapping(
            path = "/{agentId}/configured-decentral-adapter-engine-names",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConfiguredDecentralAdapterEngineNamesForPiAgent(@PathVariable String agentId) {
        log.debug("GET /api/agent/{}/configured-decentral-adapter-engine-names", agentId);
        // For each decentral agent under the given parent, the label is read through
        // getDeserializedAdditionalData and then getDecentralAdapterEngineSettings. Every agent
        // returned must have both set, and the labels keep the order the service returns.
        return ResponseDto.create()
                .data(
                        agentService.getDecentralAgentsForParentAgent(agentId, userService.retrieveOrganizationId(), false)
                                .stream()
                                .map(
                                        agent -> agent.getDeserializedAdditionalData()
                                                .getDecentralAdapterEngineSettings()
                                                .getDecentralAdapterEngineLabel()
                                )
                                .collect(Collectors.toList())
                );
    }
}
