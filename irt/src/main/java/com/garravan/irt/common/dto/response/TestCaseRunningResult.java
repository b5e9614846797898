/*
 * Holds test run ids and preparation warnings; both list getters create an empty list on first
 * call, so they never return null and callers can add entries directly.
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class TestCaseRunningResult {

    private List<String> testRunIds;
    private List<String> testCasePreparationWarnings;

    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    public List<String> getTestCasePreparationWarnings() {
        if (testCasePreparationWarnings == null) {
            testCasePreparationWarnings = new ArrayList<>();
        }
        return testCasePreparationWarnings;
    }
}
