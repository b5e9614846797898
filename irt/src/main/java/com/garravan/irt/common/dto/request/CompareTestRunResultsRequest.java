/*
 * Selects test run results by test run, test case and test suite run ids, with two package-private
 * flags for skipping compared results.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CompareTestRunResultsRequest {
    private List<String> testRunIds;
    private List<String> testCaseIds;
    private List<String> testSuiteRunIds;
    boolean skipOnlySuccessfullyComparedResults;
    boolean skipAlreadyComparedResults;
}
