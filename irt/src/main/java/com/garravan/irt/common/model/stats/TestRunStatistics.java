/*
 * Holds one test run's polling flag, sending and comparison counters and report-generation flags,
 * and attaches them to TestRun objects. Runs without an entry in the map get an all-zero one.
 */
package com.garravan.irt.common.model.stats;

import com.garravan.irt.common.model.TestRun;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@AllArgsConstructor
public class TestRunStatistics implements Serializable {

    private String testRunId;
    private boolean pollingInProgress;
    private int countOfMessagesSendingInProgress;
    private int countOfMessagesScheduledForSending;
    private int countOfResultsWithComparisonInProgress;
    private int countOfResultsScheduledForComparison;
    private boolean scheduledForReportGeneration;
    private boolean reportGenerationInProgress;


    /**
     * All counters zero and all flags false, keyed by the given id.
     */
    public static TestRunStatistics createEmptyEntry(String testRunId) {
        return new TestRunStatistics(testRunId, false, 0, 0, 0, 0, false, false);
    }

    public static void enrichTestRunsWithStatistics(List<TestRun> testRuns, Map<String, TestRunStatistics> testRunStatisticsMap) {
        // A null or empty list returns early without reading the map.
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        for (TestRun testRun : testRuns) {
            // A run whose id is not a map key gets a fresh zero entry carrying that id, so every
            // run ends up with statistics.
            testRun.setRuntimeStatistics(
                testRunStatisticsMap.getOrDefault(testRun.getId(), createEmptyEntry(testRun.getId()))
            );
        }
    }

}
