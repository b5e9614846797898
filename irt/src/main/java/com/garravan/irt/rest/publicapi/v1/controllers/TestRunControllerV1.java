/*
 * Exposes the version 1 public endpoints for searching test runs and downloading a test run report
 * under /api/v1/test-run. Both handlers check the test-run:read authority and then delegate to the
 * internal TestRunController, which is injected through the constructor. Search results are
 * unwrapped from the ResponseDto and mapped to V1 DTOs.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.rest.TestRunController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@RestController
@RequestMapping("/api/v1/test-run")
public class TestRunControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(TestRunControllerV1.class);

    private final TestRunController testRunController;

    @Operation(summary = "Search test runs")
    @PreAuthorize("hasAuthority('test-run:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestRunV1> searchTestRuns(@RequestBody TestRunsSearchRequestV1 testRunsRequest) {
        ResponseDto responseDto = testRunController.searchTestRuns(testRunsRequest);
        // The cast assumes the internal search puts a list of TestRun in the response data, and a
        // different payload type fails here with a ClassCastException.
        List<TestRun> testRuns = (List<TestRun>) responseDto.getData();
        return TestRunStructMapperV1.INSTANCE.testRunListToTestRunV1List(testRuns);
    }

    @Operation(summary = "Download test run report by token")
    @PreAuthorize("hasAuthority('test-run:read')")
    @GetMapping(value = "/report/{testRunId}/download", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(OK)
    public byte[] getTestRunReport(
        @Parameter(
            description = "This token should be taken from /api/v1/test-run/report/{testRunId}/generate-token " +
                "and it will be valid for only one request"
        )
        @PathVariable("testRunId") String testRunId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // The path value and the servlet response are both handed to the internal controller, and
        // the byte array it returns becomes the application/octet-stream body. Any exception from
        // it propagates because the method declares throws Exception.
        return testRunController.getTestRunReport(testRunId, httpServletResponse);
    }

    /**
     * Spring injects the internal controller through this constructor, and both handlers depend on
     * that field.
     */
    public TestRunControllerV1(
        final TestRunController testRunController
    ) {
        this.testRunController = testRunController;
    }
}
