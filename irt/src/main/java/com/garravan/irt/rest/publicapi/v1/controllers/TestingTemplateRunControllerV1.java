/*
 * Exposes the public V1 endpoints for test suite runs by handing each request to the internal
 * TestingTemplateRunController and shaping its result for the caller. Spring Security checks the
 * 'test-suite-run:read' authority before each handler runs. The lookup and search handlers take
 * the data payload out of the returned ResponseDto, cast it to the domain type and convert it to
 * V1 DTOs through the shared MapStruct instance. The report handler returns the delegate's bytes
 * unchanged. Apart from the injected delegate, the class keeps no state.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.rest.TestingTemplateRunController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunsSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/testing-template-run")
public class TestingTemplateRunControllerV1 {

    /**
     * Only the last-result handler writes to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TestingTemplateRunControllerV1.class);

    /**
     * Does the real lookup, search and report work; this class only adapts what goes in and what
     * comes out.
     */
    private final TestingTemplateRunController testingTemplateRunController;

    @Operation(summary = "Get last test suite run by test suite id")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @GetMapping(value = "/{id}/last-result", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestingTemplateRunV1 getLastTestingTemplateRunByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        // Logs the requested id at info level on every call; the search handler does not log.
        log.info("#getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId): {}", testingTemplateId);
        ResponseDto responseDto = testingTemplateRunController.getLastTestingTemplateRunByTestingTemplateId(testingTemplateId);
        // The cast assumes the delegate stores a TestingTemplateRun as data; any other payload
        // type fails here with a ClassCastException before mapping.
        TestingTemplateRun testingTemplateRun = (TestingTemplateRun) responseDto.getData();
        return TestingTemplateRunStructMapperV1.INSTANCE.testingTemplateRunToTestingTemplateRunV1(testingTemplateRun);
    }

    @Operation(summary = "Search test suite runs")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestingTemplateRunV1> searchTestingTemplateRuns(@RequestBody TestingTemplateRunsSearchRequestV1 testingTemplateRunsSearchRequestV1) {
        ResponseDto responseDto = testingTemplateRunController.searchTestingTemplateRuns(testingTemplateRunsSearchRequestV1);
        // Unchecked cast: the element type is not verified here, so an element of the wrong type
        // would only fail once the mapper reads it.
        List<TestingTemplateRun> testingTemplateRuns = (List<TestingTemplateRun>) responseDto.getData();
        // Converts each domain run into a TestingTemplateRunV1 and returns the result as a new
        // list in the JSON body.
        return TestingTemplateRunStructMapperV1.INSTANCE.testingTemplateRunListToTestingTemplateRunV1List(testingTemplateRuns);
    }

    @Operation(summary = "Download test suite run report")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @GetMapping(value = "/report/{testingTemplateRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(
        @Parameter(description = "This token should be taken from /api/v1/testing-template-run/{testRunId}/generate-token and it will be valid for only one request")
        @PathVariable("testingTemplateRunId") String testingTemplateRunId,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        // Passes the id and the live servlet response to the delegate, and sends the returned
        // array as the application/octet-stream body.
        return testingTemplateRunController.getTestingTemplateRunReport(testingTemplateRunId, httpServletResponse);
    }

    /**
     * Constructor injection; Spring supplies the single delegate bean.
     */
    public TestingTemplateRunControllerV1(final TestingTemplateRunController testingTemplateRunController) {
        this.testingTemplateRunController = testingTemplateRunController;
    }
}
