/*
 * Result of running a ticket: a testing template run id plus test case preparation warnings.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
public class TicketRunningResult {

    @Getter
    private String testingTemplateRunId;
    private List<String> testCasePreparationWarnings;

    /**
     * Replaces a null list with an empty one, so callers get a list to add to even if none or null
     * was set.
     */
    public List<String> getTestCasePreparationWarnings() {
        if (testCasePreparationWarnings == null) {
            testCasePreparationWarnings = new ArrayList<>();
        }
        return testCasePreparationWarnings;
    }
}
