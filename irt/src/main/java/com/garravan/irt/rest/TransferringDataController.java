/*
 * Exposes /api/transfer-data endpoints that list and import test cases and testing templates from
 * an older test system. That system is identified by a system id, which is resolved to an Agent
 * within the caller's organization. Listing calls TransferringService directly. Importing sends
 * the selected ids as the message body to a Camel route, with the agent, the current user and a
 * fresh group id as headers, and returns that group id. Every handler rejects an unknown system id
 * with an ApplicationException before any service or route is called.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.pro.integration.transferring.ws.TestCaseData;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplateData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.TransferringService;
import com.garravan.irt.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/transfer-data")
public class TransferringDataController {

    private static final Logger log = LoggerFactory.getLogger(TransferringDataController.class);

    private final TransferringService transferringService;
    private final AgentMapper agentMapper;
    private final ProducerTemplate producerTemplate;
    private final UserService userService;

    public TransferringDataController(final TransferringService transferringService,
                                      final AgentMapper agentMapper,
                                      final ProducerTemplate producerTemplate,
                                      final UserService userService) {
        this.transferringService = transferringService;
        this.agentMapper = agentMapper;
        this.producerTemplate = producerTemplate;
        this.userService = userService;
    }

    /**
     * Passes the resolved Agent itself, together with the organization id, to the service, and
     * returns the test case list as data.
     */
    @GetMapping(value = "/{systemId}/testcases", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    public ResponseDto getAllTestCases(@PathVariable("systemId") String systemId) {
        log.debug("GET /api/transfer-data/{}/testcases/", systemId);
        String organizationId = userService.retrieveOrganizationId();
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        // A missing agent becomes an ApplicationException that names the id, so a system id S1
        // gives the message "System S1 not found".
        if (agent == null) {
            throw new ApplicationException("System " + systemId + " not found");
        }
        List<TestCaseData> testCases = transferringService.getAllTestCases(agent, organizationId);
        log.debug("GET /api/transfer-data/{}/testcases successfully finished", systemId);
        return ResponseDto.create().data(testCases);
    }

    /**
     * Starts an import of the selected test cases through the import route. The response data is
     * the generated group id, which is the same value sent in the groupId header.
     */
    @PostMapping(value = "/{systemId}/testcases", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    public ResponseDto importTestCasesFromOldSystem(@PathVariable("systemId") String systemId, @RequestBody List<String> testCaseIds) {
        log.debug("POST /api/transfer-data/{}/testcases: {}", systemId, testCaseIds);
        // The current user is cast to User, so a principal of another type fails here with
        // ClassCastException before the agent lookup.
        User user = (User) userService.retrieveCurrentUser();
        String organizationId = userService.retrieveOrganizationId();
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        if (agent == null) {
            throw new ApplicationException("System " + systemId + " not found");
        }

        Map<String, Object> headers = new HashMap<>();
        headers.put("oldTestSystem", agent);
        headers.put("currentUser", user);
        // A random UUID is drawn on each call, so two imports of the same ids still get distinct
        // group ids.
        String groupId = UUID.randomUUID().toString();

        headers.put("groupId", groupId);
        // The route's source channel comes from the shared route constants, and the id list
        // becomes the Camel message body.
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE.sourceChannel, testCaseIds, headers
        );
        log.debug("POST /api/transfer-data/{}/testcases successfully redirected to camel: {}", systemId, testCaseIds);
        return ResponseDto.create().data(groupId).message("Import of Test Cases was started.");
    }

    /**
     * Unlike the test case listing, this passes only the connection properties extracted from the
     * agent to the service, not the agent or the organization id.
     */
    @GetMapping(value = "/{systemId}/testing-templates", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllTestingTemplates(@PathVariable("systemId") String systemId) {
        log.debug("GET /api/transfer-data/{}/testing-templates/", systemId);
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, userService.retrieveOrganizationId());
        if (agent == null) {
            throw new ApplicationException("System " + systemId + " not found");
        }
        List<TestingTemplateData> testingTemplates = transferringService.getAllTestingTemplates(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));
        log.debug("GET /api/transfer-data/{}/testing-templates successfully finished", systemId);
        return ResponseDto.create().data(testingTemplates);
    }

    /**
     * Follows the same flow as the test case import but sends template ids to the template import
     * route. The response text calls these Test Suites.
     */
    @PostMapping(value = "/{systemId}/testing-templates", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    public ResponseDto importTestingTemplatesFromOldSystem(@PathVariable("systemId") String systemId, @RequestBody List<String> testingTemplateIds) {
        log.debug("GET /api/transfer-data/{}/testing-templates: {}", systemId, testingTemplateIds);
        User user = (User) userService.retrieveCurrentUser();
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, userService.retrieveOrganizationId());
        if (agent == null) {
            throw new ApplicationException("System " + systemId + " not found");
        }
        Map<String, Object> headers = new HashMap<>();
        headers.put("oldTestSystem", agent);
        headers.put("currentUser", user);
        String groupId = UUID.randomUUID().toString();

        headers.put("groupId", groupId);
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE.sourceChannel,
            testingTemplateIds,
            headers
        );
        log.debug("POST /api/transfer-data/{}/testing-templates successfully redirected to camel {}: ", systemId, testingTemplateIds);
        return ResponseDto.create().data(groupId).message("Import of Test Suites was started.");
    }

}
