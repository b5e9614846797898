/*
 * Exposes the version 1 public search endpoint for test run results under /api/v1/test-run-result,
 * guarded by the test-run:read authority. The handler passes the V1 search request to the injected
 * internal TestRunResultController, casts the ResponseDto payload to a list of TestRunResult and
 * maps that list to V1 DTOs.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.rest.TestRunResultController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testrunresult.TestRunResultStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrunresult.TestRunResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/v1/test-run-result")
public class TestRunResultControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(TestRunResultControllerV1.class);

    private final TestRunResultController testRunResultController;

    @Operation(summary = "Search test run results")
    @PreAuthorize("hasAuthority('test-run:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestRunResultV1> searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 testRunResultsSearchRequestV1) {
        // The V1 request object is accepted directly by the internal controller, so the two must
        // stay compatible.
        ResponseDto responseDto = testRunResultController.searchTestRunResults(testRunResultsSearchRequestV1);
        List<TestRunResult> testRunResults = (List<TestRunResult>) responseDto.getData();

        // The mapper converts the whole list in a single call, and the unchecked cast above means
        // a payload of the wrong element type may surface only during this mapping.
        return TestRunResultStructMapperV1.INSTANCE.testRunResultListToTestRunResultV1List(testRunResults);
    }

    /**
     * The constructor stores the internal controller used by the search handler, and Spring
     * supplies it by constructor injection.
     */
    public TestRunResultControllerV1(
        final TestRunResultController testRunResultController
    ) {
        this.testRunResultController = testRunResultController;
    }
}
