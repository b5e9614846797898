/*
 * Collects six progress queries from ProgressInformationService into one map keyed by test run id,
 * holding one TestRunStatistics for each run that appears in at least one query. Each pass either
 * takes the run's existing entry or creates an empty one, sets a single flag or count, and puts
 * the entry back. A run reported by several queries therefore builds up all its flags and counts
 * in one shared entry. Fields that no query set keep the value createEmptyEntry gave them.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.service.ProgressInformationService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RuntimeStatisticsService implements RuntimeStatisticsServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(RuntimeStatisticsService.class);

    private final ProgressInformationService progressInformationService;

    @Override
    public Map<String, TestRunStatistics> getTestRunStatistics(String organizationId) {
        log.debug("#getTestRunStatistics(String organizationId): {}", organizationId);

        // A HashMap, so the returned map has no defined key order.
        Map<String, TestRunStatistics> testRunStatisticsMap = new HashMap<>();

        for (String testRunId : progressInformationService.getTestRunIdsBeingPolledRightNow(organizationId)) {
            // getOrDefault evaluates its default argument first, so an empty entry is created on
            // every iteration and simply dropped when the run already has one.
            TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                testRunId,
                TestRunStatistics.createEmptyEntry(testRunId)
            );
            testRunStatistics.setPollingInProgress(true);
            // The put matters for a new entry; for an existing one it stores the same object
            // again.
            testRunStatisticsMap.put(testRunId, testRunStatistics);
        }

        // Each of these queries returns a map of test run id to count. For example, run r1 is
        // polled and has 3 messages scheduled, so r1 ends up in one entry with polling in progress
        // set to true and a scheduled count of 3.
        progressInformationService.getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(organizationId)
            .forEach((testRunId, messagesCount) -> {
                TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                    testRunId,
                    TestRunStatistics.createEmptyEntry(testRunId)
                );
                testRunStatistics.setCountOfMessagesScheduledForSending(messagesCount);
                testRunStatisticsMap.put(testRunId, testRunStatistics);
            });

        progressInformationService.getTestRunIdsWhichHaveMessagesCurrentlyInSendingWithMessagesCount(organizationId)
            .forEach((testRunId, messagesCount) -> {
                TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                    testRunId,
                    TestRunStatistics.createEmptyEntry(testRunId)
                );
                testRunStatistics.setCountOfMessagesSendingInProgress(messagesCount);
                testRunStatisticsMap.put(testRunId, testRunStatistics);
            });

        progressInformationService.getTestRunIdWhichHaveResultsScheduledForComparisonWithResultsCount(organizationId)
            .forEach((testRunId, testRunResultsCount) -> {
                TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                    testRunId,
                    TestRunStatistics.createEmptyEntry(testRunId)
                );
                testRunStatistics.setCountOfResultsScheduledForComparison(testRunResultsCount);
                testRunStatisticsMap.put(testRunId, testRunStatistics);
            });

        // As with the other count queries, a run missing from this map keeps its default value for
        // this count.
        progressInformationService.getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparisonWithResultsCount(organizationId)
            .forEach((testRunId, testRunResultsCount) -> {
                TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                    testRunId,
                    TestRunStatistics.createEmptyEntry(testRunId)
                );
                testRunStatistics.setCountOfResultsWithComparisonInProgress(testRunResultsCount);
                testRunStatisticsMap.put(testRunId, testRunStatistics);
            });

        // These two report-generation queries return plain id lists, so they only set boolean
        // flags.
        for (String testRunId : progressInformationService.getTestRunIdsWhichAreScheduledForReportGeneration(organizationId)) {
            TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                testRunId,
                TestRunStatistics.createEmptyEntry(testRunId)
            );
            testRunStatistics.setScheduledForReportGeneration(true);
            testRunStatisticsMap.put(testRunId, testRunStatistics);
        }

        for (String testRunId : progressInformationService.getTestRunIdsWhichCurrentlyInProgressWithReportGeneration(organizationId)) {
            TestRunStatistics testRunStatistics = testRunStatisticsMap.getOrDefault(
                testRunId,
                TestRunStatistics.createEmptyEntry(testRunId)
            );
            testRunStatistics.setReportGenerationInProgress(true);
            testRunStatisticsMap.put(testRunId, testRunStatistics);
        }

        // The map is empty when none of the six queries returns a test run.
        return testRunStatisticsMap;
    }

    public RuntimeStatisticsService(final ProgressInformationService progressInformationService) {
        this.progressInformationService = progressInformationService;
    }

}
