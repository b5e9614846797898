/*
 * Serializable holder of a testing-template run's id, flags summarising its test runs' states, and
 * its own report state.
 */
package com.garravan.irt.common.model.stats;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@AllArgsConstructor
public class TestingTemplateRunStatistics implements Serializable {

    private String testingTemplateRunId;
    private boolean hasTestRunsWithPollingInProgress;
    private boolean hasTestRunsScheduledForReportGeneration;
    private boolean hasTestRunsWithReportGenerationInProgress;
    /**
     * These two flags describe the template run itself, not its test runs.
     */
    private boolean scheduledForReportGeneration;
    private boolean reportGenerationInProgress;

}
