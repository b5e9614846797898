/*
 * Exposes the version 1 public endpoints for testing templates under /api/v1/testing-template,
 * which the API presents to clients as test suites. The endpoints run templates, search them and
 * list the test cases of one template. Each handler checks a test-suite authority and then
 * delegates to the injected internal TestingTemplateController. The handler casts the ResponseDto
 * payload to the expected type and converts it with a StructMapper, reusing the test case mapper
 * from the test case API so that test cases keep the same V1 shape across both controllers.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.rest.TestingTemplateController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseWithFilledAdditionalPropertiesV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestingTemplateStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestingTemplateV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestingTemplatesSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/v1/testing-template")
public class TestingTemplateControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateControllerV1.class);

    /**
     * This is the only dependency of the class, and all three handlers route through it.
     */
    private final TestingTemplateController testingTemplateController;

    @Operation(summary = "Run test suites")
    @PreAuthorize("hasAuthority('test-suite:run')")
    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test suites were run"))
    public RunTestingTemplatesResponseV1 runTestingTemplates(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTestingTemplatesRequestV1 runTestingTemplatesRequest
    ) {
        // The V1 run request is passed unchanged to the internal controller together with the
        // polling flag.
        ResponseDto responseDto = testingTemplateController.runTestingTemplates(
            disableAutomaticPolling,
            runTestingTemplatesRequest
        );
        // The run result is expected to be a list of id strings, and the cast fails with a
        // ClassCastException if the delegate stores any other payload type.
        List<String> testingTemplateRunIds = (List<String>) responseDto.getData();
        return new RunTestingTemplatesResponseV1(testingTemplateRunIds);
    }

    @Operation(summary = "Search test suites")
    @PreAuthorize("hasAuthority('test-suite:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestingTemplateV1> searchTestingTemplates(@RequestBody TestingTemplatesSearchRequestV1 testingTemplatesRequest) {
        ResponseDto responseDto = testingTemplateController.searchTestingTemplates(testingTemplatesRequest);
        // The cast assumes a list of TestingTemplate, which the mapper converts in a single call.
        List<TestingTemplate> testingTemplates = (List<TestingTemplate>) responseDto.getData();
        List<TestingTemplateV1> testingTemplateV1List =
            TestingTemplateStructMapperV1.INSTANCE.testingTemplateListToTestingTemplateV1List(testingTemplates);
        return testingTemplateV1List;
    }

    @Operation(summary = "Get test cases by testSuiteId")
    @PreAuthorize("hasAuthority('test-suite:read')")
    @GetMapping(value = "/{id}/test-cases", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> getTestCasesByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        // The id in the path is forwarded as given to the internal controller.
        ResponseDto responseDto = testingTemplateController.getTestCasesByTestingTemplateId(testingTemplateId);
        List<TestCase> testCases = (List<TestCase>) responseDto.getData();
        List<TestCaseWithFilledAdditionalPropertiesV1> testCaseWithFilledAdditionalPropertiesV1List =
            TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
        return testCaseWithFilledAdditionalPropertiesV1List;
    }

    /**
     * Spring injects the internal controller through this constructor, and every handler in the
     * class uses it.
     */
    public TestingTemplateControllerV1(final TestingTemplateController testingTemplateController) {
        this.testingTemplateController = testingTemplateController;
    }
}
