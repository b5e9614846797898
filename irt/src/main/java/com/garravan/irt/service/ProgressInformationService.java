/*
 * Reports, for one organization, which test runs and testing template runs are still somewhere in
 * the regression testing pipeline: being polled, waiting for or in message sending, result
 * comparison, and report generation. Waiting work is read from Hazelcast queues whose entries are
 * DefaultExchangeHolder objects, which are rebuilt into Camel exchanges. Work in progress is read
 * from Camel's inflight repository for a named route. Both sources are filtered on the
 * organizationId header and reduced either to a set of testRunId headers or to a count of entries
 * per testRunId. Polling state comes from the shared polling cache, and the code only reads the
 * queues and the cache without removing anything.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.spi.InflightRepository;
import org.apache.camel.support.DefaultExchange;
import org.apache.camel.support.DefaultExchangeHolder;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProgressInformationService {

    private static final Logger log = LoggerFactory.getLogger(ProgressInformationService.class);

    /**
     * Shared source of polling requests; each one holds a list of test run polling requests.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Gives access to the distributed queues holding exchanges that wait for sending, comparison
     * and report generation.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Used both to browse exchanges currently inside a route and to build the exchanges that
     * queued holders are unmarshalled into.
     */
    private final CamelContext camelContext;

    public ProgressInformationService(IntegrationObjectPollingCache integrationObjectPollingCache,
                                      HazelcastInstance hazelcastInstance,
                                      CamelContext camelContext) {
        this.hazelcastInstance = hazelcastInstance;
        this.camelContext = camelContext;
        this.integrationObjectPollingCache = integrationObjectPollingCache;
    }

    /**
     * Returns the entity ids of unfinished test run polling requests in this organization. A test
     * run is only considered when its enclosing integration object request is also unfinished.
     * organizationId must not be null, because equals is called on it; a test run whose
     * organization id is null simply does not match.
     */
    public Set<String> getTestRunIdsBeingPolledRightNow(String organizationId) {
        Set<String> testRunIdsBeingPolledRightNow = new HashSet<>();
        for (IntegrationObjectPollingRequest integrationObjectPollingRequest : integrationObjectPollingCache.values()) {
            if (integrationObjectPollingRequest.isFinished()) {
                continue;
            }
            // The loop walks a copy of the list the request returns, not that list itself.
            List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getTestRunPollingRequests());
            for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
                if (!testRunPollingRequest.isFinished() && organizationId.equals(testRunPollingRequest.getTestRun().getOrganizationId())) {
                    // The set drops duplicates, so an id found under several integration object
                    // requests is listed once.
                    testRunIdsBeingPolledRightNow.add(testRunPollingRequest.getEntityId());
                }
            }
        }
        return testRunIdsBeingPolledRightNow;
    }

    /**
     * Narrows the given template run ids to those with at least one unfinished test run being
     * polled in this organization. It uses the same skip rules as
     * getTestRunIdsBeingPolledRightNow, so the result is always a subset of the input.
     */
    public Set<String> filterTestingTemplateRunIdsWhichHaveTestRunsBeingPolledRightNow(Set<String> testingTemplateRunIds, String organizationId) {
        // Null or empty input returns a new empty set without reading the cache.
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return new HashSet<>();
        }
        Set<String> testingTemplateRunIdsBeingPolledRightNow = new HashSet<>();
        for (IntegrationObjectPollingRequest integrationObjectPollingRequest : integrationObjectPollingCache.values()) {
            if (integrationObjectPollingRequest.isFinished()) {
                continue;
            }
            List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getTestRunPollingRequests());
            for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
                // All three conditions must hold; the contains check keeps ids outside the
                // requested set out of the result.
                if (
                        !testRunPollingRequest.isFinished()
                                && organizationId.equals(testRunPollingRequest.getTestRun().getOrganizationId())
                                && testingTemplateRunIds.contains(testRunPollingRequest.getTestRun().getTestingTemplateRunId())
                ) {
                    testingTemplateRunIdsBeingPolledRightNow.add(testRunPollingRequest.getTestRun().getTestingTemplateRunId());
                }
            }
        }
        return testingTemplateRunIdsBeingPolledRightNow;
    }

    /**
     * Counts the exchanges waiting in the sending queue per testRunId header. Example: queued
     * entries for runs r1, r1 and r2 in this organization give {r1=2, r2=1}. An entry without the
     * header is counted under a null key, which HashMap allows.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(String organizationId) {
        // Streaming the queue reads its entries without taking them off it. The three-argument
        // collect lets each parallel worker fill its own HashMap, which the combiner then merges,
        // so no map is written by two threads.
        return hazelcastInstance
                .<DefaultExchangeHolder>getQueue("testing/sendRegressionTestMessage")
                .parallelStream()
                .map(createFunctionToMapExchangeHolderToExchange())
                .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
                .collect(
                        HashMap::new,
                        createAccumulatorForCollectingResultsStatisticFromExchange(),
                        createCombinerForCollectingResultsStatistics()
                );
    }

    /**
     * Counts, per testRunId, the exchanges currently inside the sending route for this
     * organization; the scheduled variant reads the queue instead.
     */
    public Map<String, Integer> getTestRunIdsWhichHaveMessagesCurrentlyInSendingWithMessagesCount(String organizationId) {
        // Inflight entries wrap live exchanges, so their headers are read directly, with no
        // unmarshalling step.
        return camelContext
                .getInflightRepository()
                .browse("testing/sendRegressionTestMessageRoute")
                .parallelStream()
                .filter(inflightExchange -> organizationId.equals(inflightExchange.getExchange().getIn().getHeader("organizationId")))
                .collect(
                        HashMap::new,
                        createAccumulatorForCollectingResultsStatisticFromInflightExchange(),
                        createCombinerForCollectingResultsStatistics()
                );
    }

    /**
     * Union of the key sets of the two sending counts; a test run that is both queued and in
     * flight appears once.
     */
    public Set<String> getTestRunIdsWhichHaveMessagesScheduledForSendingOrCurrentlyInSending(String organizationId) {
        Set<String> testRunIds = new HashSet<>();
        testRunIds.addAll(getTestRunIdsWhichHaveMessagesScheduledForSendingWithMessagesCount(organizationId).keySet());
        testRunIds.addAll(getTestRunIdsWhichHaveMessagesCurrentlyInSendingWithMessagesCount(organizationId).keySet());
        return testRunIds;
    }


    /**
     * Reads the same queue as the counting variant below, reduced to distinct testRunId headers
     * instead of counts.
     */
    public Set<String> getTestRunIdsWhichHaveResultsScheduledForComparison(String organizationId) {
        return hazelcastInstance
                .<DefaultExchangeHolder>getQueue("testing/compareTestingResult")
                .parallelStream()
                .map(createFunctionToMapExchangeHolderToExchange())
                .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
                .map(exchange -> (String) exchange.getIn().getHeader("testRunId"))
                .collect(Collectors.toSet());
    }

    /**
     * Per-testRunId count of queued comparison entries; for example, three queued results for r1
     * and one for r2 give {r1=3, r2=1}.
     */
    public Map<String, Integer> getTestRunIdWhichHaveResultsScheduledForComparisonWithResultsCount(String organizationId) {
        return hazelcastInstance
                .<DefaultExchangeHolder>getQueue("testing/compareTestingResult")
                .parallelStream()
                .map(createFunctionToMapExchangeHolderToExchange())
                .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
                .collect(
                        HashMap::new,
                        createAccumulatorForCollectingResultsStatisticFromExchange(),
                        createCombinerForCollectingResultsStatistics()
                );
    }

    /**
     * Distinct testRunId headers of exchanges currently in the comparison route for this
     * organization.
     */
    public Set<String> getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparison(String organizationId) {
        return camelContext
                .getInflightRepository()
                .browse("testing/compareTestingResultRoute")
                .parallelStream()
                .filter(inflightExchange -> organizationId.equals(inflightExchange.getExchange().getIn().getHeader("organizationId")))
                .map(inflightExchange -> (String) inflightExchange.getExchange().getIn().getHeader("testRunId"))
                .collect(Collectors.toSet());
    }


    public Map<String, Integer> getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparisonWithResultsCount(String organizationId) {
        return camelContext
                .getInflightRepository()
                .browse("testing/compareTestingResultRoute")
                .parallelStream()
                .filter(inflightExchange -> organizationId.equals(inflightExchange.getExchange().getIn().getHeader("organizationId")))
                .collect(
                        HashMap::new,
                        createAccumulatorForCollectingResultsStatisticFromInflightExchange(),
                        createCombinerForCollectingResultsStatistics()
                );
    }

    /**
     * Union of queued and in-flight comparison test run ids; an id present in both is kept once.
     */
    public Set<String> getTestRunIdsWhichHaveResultsScheduledForComparisonOrCurrentlyInProgressWithComparison(String organizationId) {
        Set<String> testRunIds = new HashSet<>();
        testRunIds.addAll(getTestRunIdsWhichHaveResultsScheduledForComparison(organizationId));
        testRunIds.addAll(getTestRunIdsWhichHaveResultsCurrentlyInProgressWithComparison(organizationId));
        return testRunIds;
    }

    public Set<String> getTestRunIdsWhichAreScheduledForReportGeneration(String organizationId) {
        return hazelcastInstance
                .<DefaultExchangeHolder>getQueue("testing/testRunsPreparedForReportGeneration")
                .parallelStream()
                .map(createFunctionToMapExchangeHolderToExchange())
                .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId")))
                .map(exchange -> (String) exchange.getIn().getHeader("testRunId"))
                .collect(Collectors.toSet());
    }

    public Set<String> getTestRunIdsWhichCurrentlyInProgressWithReportGeneration(String organizationId) {
        return camelContext
                .getInflightRepository()
                .browse("testing/testCaseReportGenerationRoute")
                .parallelStream()
                .filter(inflightExchange -> organizationId.equals(inflightExchange.getExchange().getIn().getHeader("organizationId")))
                .map(inflightExchange -> (String) inflightExchange.getExchange().getIn().getHeader("testRunId"))
                .collect(Collectors.toSet());
    }

    /**
     * Union of queued and in-flight report generation test run ids.
     */
    public Set<String> getTestRunIdsWhichAreScheduledForReportGenerationOrCurrentlyInProgressWithIt(String organizationId) {
        Set<String> testRunIds = new HashSet<>();
        testRunIds.addAll(getTestRunIdsWhichAreScheduledForReportGeneration(organizationId));
        testRunIds.addAll(getTestRunIdsWhichCurrentlyInProgressWithReportGeneration(organizationId));
        return testRunIds;
    }

    /**
     * Collects testingTemplateRunId headers from both queued and in-flight report generation
     * exchanges of this organization. Exchanges without that header are filtered out, so the
     * result holds no null.
     */
    public Set<String> getTestingTemplateRunIdsWhichHaveTestRunsScheduledForReportGenerationOrCurrentlyInProgressWithReportGeneration(String organizationId) {
        Set<String> testingTemplateRunIds = new HashSet<>();

        // Queued side: holders are rebuilt into exchanges before their headers can be read.
        testingTemplateRunIds.addAll(
                hazelcastInstance
                        .<DefaultExchangeHolder>getQueue("testing/testRunsPreparedForReportGeneration")
                        .parallelStream()
                        .map(createFunctionToMapExchangeHolderToExchange())
                        .filter(exchange -> organizationId.equals(exchange.getIn().getHeader("organizationId"))
                                && exchange.getIn().getHeader("testingTemplateRunId") != null)
                        .map(exchange -> (String) exchange.getIn().getHeader("testingTemplateRunId"))
                        .collect(Collectors.toSet())
        );

        // In-flight side: the same filter applied to exchanges inside the report generation route.
        testingTemplateRunIds.addAll(
                camelContext
                        .getInflightRepository()
                        .browse("testing/testCaseReportGenerationRoute")
                        .parallelStream()
                        .filter(inflightExchange -> organizationId.equals(inflightExchange.getExchange().getIn().getHeader("organizationId"))
                                && inflightExchange.getExchange().getIn().getHeader("testingTemplateRunId") != null)
                        .map(inflightExchange -> (String) inflightExchange.getExchange().getIn().getHeader("testingTemplateRunId"))
                        .collect(Collectors.toSet())
        );

        return testingTemplateRunIds;
    }

    /**
     * Rebuilds a Camel exchange from each queued holder by unmarshalling it into a fresh
     * DefaultExchange bound to this context. The parameter is typed as Object so the same function
     * fits every queue stream; an entry that is not a DefaultExchangeHolder fails with
     * ClassCastException.
     */
    private Function<? super Object, ? extends Exchange> createFunctionToMapExchangeHolderToExchange() {
        return exchangeHolderObj -> {
            DefaultExchangeHolder exchangeHolder = (DefaultExchangeHolder) exchangeHolderObj;
            Exchange exchange = new DefaultExchange(camelContext);
            DefaultExchangeHolder.unmarshal(exchange, exchangeHolder);
            return exchange;
        };
    }

    /**
     * Accumulator for the counting collects: adds one to the count stored under the exchange's
     * testRunId header, starting from 0 for a new id.
     */
    private BiConsumer<HashMap<String, Integer>, ? super Exchange> createAccumulatorForCollectingResultsStatisticFromExchange() {
        return (testRunIdToCountOfTestingResultsMap, exchange) -> {
            String testRunId = (String) exchange.getIn().getHeader("testRunId");
            Integer testRunResultsCount = testRunIdToCountOfTestingResultsMap.getOrDefault(testRunId, 0);
            testRunIdToCountOfTestingResultsMap.put(testRunId, testRunResultsCount + 1);
        };
    }

    /**
     * Same counting rule as above, reading the header from the exchange wrapped by an inflight
     * entry.
     */
    private BiConsumer<HashMap<String, Integer>, ? super InflightRepository.InflightExchange> createAccumulatorForCollectingResultsStatisticFromInflightExchange() {
        return (testRunIdToCountOfTestingResultsMap, inflightExchange) -> {
            String testRunId = (String) inflightExchange.getExchange().getIn().getHeader("testRunId");
            Integer testRunResultsCount = testRunIdToCountOfTestingResultsMap.getOrDefault(testRunId, 0);
            testRunIdToCountOfTestingResultsMap.put(testRunId, testRunResultsCount + 1);
        };
    }

    /**
     * Merges one parallel worker's map into another by summing counts per test run id; part1 is
     * updated and kept. Example: part1 {r1=2} and part2 {r1=1, r2=3} leave part1 as {r1=3, r2=3}.
     */
    private BiConsumer<HashMap<String, Integer>, HashMap<String, Integer>> createCombinerForCollectingResultsStatistics() {
        return (part1, part2) -> part2.forEach((testRunId, testRunResultsCountFromPart2) -> {
            Integer testRunResultsCountFromPart1 = part1.getOrDefault(testRunId, 0);
            part1.put(testRunId, testRunResultsCountFromPart1 + testRunResultsCountFromPart2);
        });
    }
}
