/*
 * Backs script editing and testing. It parses Groovy source into function descriptions, runs
 * Groovy scripts or XSLT mappings, creates, updates and deploys scripts, and builds, compares and
 * stores test data taken from existing messages. Most handlers resolve the organization through
 * UserService and pass it to GroovyIdeService. Parsing and the script-test-case endpoints use no
 * organization id. Running, creating, updating, deploying and saving test cases need IRTAdmin,
 * IRTOperator or IRTManager. Deleting a test case needs IRTAdmin or IRTManager, and the other
 * endpoints carry no role annotation.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptType;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.ide.GroovyFunctionsParser;
import com.garravan.irt.service.ide.GroovyIdeService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

import static com.garravan.irt.rest.dto.ResponseDto.create;

@RestController
@RequestMapping("/api/groovy-ide")
public class GroovyIdeController {

    private static final Logger log = LoggerFactory.getLogger(GroovyIdeController.class);

    private final GroovyIdeService groovyIdeService;
    private final UserService userService;

    @PostMapping(path = "/parse",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.TEXT_PLAIN_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto parseGroovyScript(@RequestBody String script) {
        // Parsing is a static call on GroovyFunctionsParser and touches neither service nor
        // organization. The raw text/plain body is the whole script.
        List<GroovyFunction> groovyFunctions = GroovyFunctionsParser.parseGroovyFunctions(script);
        return create()
                .data(groovyFunctions);
    }

    @PostMapping(path = "/run",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto runGroovyScript(@RequestBody ScriptTestingRequest scriptTestingRequest) throws Exception {
        log.debug("POST /api/groovy-ide/run. Request body: {}", scriptTestingRequest);
        // The variable is typed Object because each branch passes on whatever its service method
        // returns, and that value becomes the data unchanged.
        Object response;
        // GROOVY.equals puts the constant first, so a null script type does not throw. Any type
        // other than GROOVY, null included, takes the XSLT branch; for example, a request with
        // scriptType null is run through runXsltMapping.
        if (ScriptType.GROOVY.equals(scriptTestingRequest.getScriptType())) {
            response = groovyIdeService.runGroovyScript(scriptTestingRequest, userService.retrieveOrganizationId());
        } else {
            // Only the XSLT path also receives the current user name.
            response = groovyIdeService.runXsltMapping(scriptTestingRequest, userService.retrieveOrganizationId(),
                    userService.retrieveCurrentUserName());
        }
        return create()
                .data(response);
    }

    @PostMapping(path = "/create",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createScript(@RequestBody ScriptCreateRequest scriptCreateRequest) {
        log.debug("POST /api/groovy-ide/create. Request body: {}", scriptCreateRequest);
        // Nothing from creation is returned; the client gets only a confirmation message.
        groovyIdeService.createNewScript(scriptCreateRequest, userService.retrieveOrganizationId());
        return create()
                .message("Script was created successfully");
    }

    @PutMapping(path = "/update",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto updateScript(@RequestBody ScriptUpdateRequest scriptUpdateRequest) {
        log.debug("PUT /api/groovy-ide/update. Request body: {}", scriptUpdateRequest);
        // The update is handed to uploadIFlow with the request and organization. The fixed message
        // is returned once that call returns.
        groovyIdeService.uploadIFlow(scriptUpdateRequest, userService.retrieveOrganizationId());
        return create()
            .message("Script was updated successfully");
    }

    @PostMapping(path = "/deploy-script-executor/{agentId}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto deployScriptExecutorIFlow(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/groovy-ide/deploy-script-executor/{}", agentId);
        // The agent id from the path and the organization are passed on. The reply text says
        // deployment is under way and is returned as soon as deployScriptExecutorIFlow returns.
        groovyIdeService.deployScriptExecutorIFlow(agentId, userService.retrieveOrganizationId());

        return create()
                .message("ScriptExecutor IFlow was created and now it's getting deployed");
    }

    @PostMapping(path = "/search-messages-related-to-script",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMessagesRelatedToScript(
        @RequestBody SearchMessagesRelatedToScriptRequest searchMessagesRelatedToScriptRequest) {
        log.debug("POST /api/groovy-ide/search-messages-related-to-script. Request body: {}",
            searchMessagesRelatedToScriptRequest);
        // The search criteria come entirely from the body, and the organization is added here. The
        // matching messages are returned as the data list.
        List<Message> messages = groovyIdeService.searchMessagesRelatedToScript(searchMessagesRelatedToScriptRequest,
            userService.retrieveOrganizationId());
        return create().data(messages);
    }

    @PostMapping(path = "/build-groovy-script-testing-data/{messageId}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildScriptTestingData(@PathVariable("messageId") String messageId) {
        log.debug("POST /api/groovy-ide/build-groovy-script-testing-data/{}", messageId);
        // This POST has no body: the path message id and the organization are all the service gets
        // to assemble the testing data.
        ScriptTestingData scriptTestingData =
                groovyIdeService.buildScriptTestingData(messageId, userService.retrieveOrganizationId());
        return create()
                .data(scriptTestingData);
    }

    @PostMapping(
            path = "/compare-results/{messageId}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareResults(
            @PathVariable("messageId") String messageId,
            @RequestBody ScriptTestingData scriptTestingData
    ) {
        log.debug("POST /api/groovy-ide/compare-results/{}. Request body: {}", messageId, scriptTestingData);
        // Compares the posted testing data with the message named in the path, within the caller's
        // organization. The body has the same type that build-groovy-script-testing-data returns,
        // so data obtained there can be posted back here.
        ComparisonResult comparisonResult =
                groovyIdeService.compareResults(
                        messageId, scriptTestingData, userService.retrieveOrganizationId()
                );
        return create()
                .data(comparisonResult);
    }

    @GetMapping(path = "/script-test-case/{trackedObjectGroupId}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScriptTestCases(@PathVariable("trackedObjectGroupId") String trackedObjectGroupId) {
        log.debug("GET /api/groovy-ide/script-test-case/{}", trackedObjectGroupId);
        // Test cases are looked up by the tracked object group id alone, without the organization.
        return create()
            .data(groovyIdeService.getScriptTestCases(trackedObjectGroupId));
    }

    @PostMapping(path = "/script-test-case/save",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto saveScriptTestCase(@RequestBody SaveScriptTestCaseRequest request) {
        log.debug("POST /api/groovy-ide/script-test-case/save. Body: {}", request);
        // The saved test case is returned as data, and the message uses the name from the request
        // rather than from the saved object.
        ScriptTestCase scriptTestCase = groovyIdeService.saveScriptTestCase(request);
        return create()
            .data(scriptTestCase)
            .message(String.format("Script Test Case '%s' was saved", request.getName()));
    }

    /**
     * Deleting is narrower than saving: IRTOperator may save a test case but not delete one.
     */
    @DeleteMapping(path = "/script-test-case/delete/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteScriptTestCase(@PathVariable("id") String id) {
        log.debug("DELETE /api/groovy-ide/script-test-case/delete/{}", id);
        groovyIdeService.deleteScriptTestCase(id);
        return create()
            .message("Script Test Case was deleted");
    }

    @PostMapping(
        path = "/script-test-case/compare/{scriptTestCaseId}",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareScriptTestCaseResults(
        @PathVariable("scriptTestCaseId") String scriptTestCaseId,
        @RequestBody ScriptTestCaseRunResult scriptTestCaseRunResult
    ) {
        log.debug("POST /api/groovy-ide/script-test-case/compare/{}. Body: {}", scriptTestCaseId, scriptTestCaseRunResult);
        // Calls the two-argument compareResults overload, which takes the test case id and the run
        // result and, unlike compare-results above, no organization.
        ComparisonResult comparisonResult =
            groovyIdeService.compareResults(
                scriptTestCaseId, scriptTestCaseRunResult
            );
        return create()
            .data(comparisonResult);
    }

    /**
     * Constructor injection of both services; the final fields are set once here.
     */
    public GroovyIdeController(final GroovyIdeService groovyIdeService, final UserService userService) {
        this.groovyIdeService = groovyIdeService;
        this.userService = userService;
    }

}
