/*
 * Queues test run results for comparison and runs the comparisons with bounded concurrency. Two
 * entry routes accept either a single result id or a list of run-id/result-id pairs. They drop any
 * result id already in the shared Hazelcast idempotent repository and push the rest onto a
 * hazelcast-seda queue. The queue's consumer runs processComparison, which retries a result that
 * is not ready yet. It always removes the id from the repository afterwards, so the same result
 * can be queued again.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.TestRunResultIsNotReadyForComparisonException;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MessageComparisonRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MessageComparisonRouter.class);

    /**
     * Number of queue consumers comparing at once; defaults to 5 when the property is absent.
     */
    private final int messageComparisonConcurrentConsumersLimit;
    private final HazelcastInstance hazelcastInstance;

    public MessageComparisonRouter(@Value("${irt.testing.message-comparison-concurrent-consumers-limit:5}") int messageComparisonConcurrentConsumersLimit, HazelcastInstance hazelcastInstance) {
        this.messageComparisonConcurrentConsumersLimit = messageComparisonConcurrentConsumersLimit;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {
        // Shared by both entry routes and the consumer, so a result id queued through either path
        // blocks duplicates until its comparison ends.
        HazelcastIdempotentRepository idempotentRepository = new HazelcastIdempotentRepository(
                hazelcastInstance,
                "testRunResultComparisonIdempotentRepository"
        );

        // transferExchange=true sends the headers across the queue along with the body, which
        // keeps testRunResultId available for the removal in the consumer's finally block.
        from("direct:testing/comparison/distributionForSingleTestRunResult")
                .routeId("testing/comparison/distributionForSingleTestRunResultRoute")
                .setHeader("testRunResultId", simple("${body}"))
                .idempotentConsumer(simple("${header.testRunResultId}"), idempotentRepository)
                .log(LoggingLevel.DEBUG, log, "Test run result ${header.testRunResultId} was added to the queue for comparison")
                .delay(50)
                .setBody(simple("${header.testRunResultId}"))
                .to("hazelcast-seda:testing/compareTestingResult?transferExchange=true")
        .end();

        // Each element must expose left and right, read as the test run id and the result id; only
        // the result id is used as the dedup key and sent on as the body.
        from("seda:testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairs")
                .routeId("testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairsRoute")
                .split(body())
                    .setHeader("testRunId", simple("${body.left}"))
                    .setHeader("testRunResultId", simple("${body.right}"))
                    .idempotentConsumer(simple("${header.testRunResultId}"), idempotentRepository)
                    .log(LoggingLevel.DEBUG, log, "Test run result ${header.testRunResultId} was added to the queue for comparison")
                    .delay(50)
                    .setBody(simple("${header.testRunResultId}"))
                    .to("hazelcast-seda:testing/compareTestingResult?transferExchange=true")
                .end()
        .end();

        // A failure inside the try still reaches doFinally, which removes the key; without that
        // removal the id would stay stored and every later request for that result would be
        // dropped.
        fromF("hazelcast-seda:testing/compareTestingResult?concurrentConsumers=%d&transferExchange=true", messageComparisonConcurrentConsumersLimit)
                .routeId("testing/compareTestingResultRoute")
                .doTry()
                    .log(LoggingLevel.DEBUG, log, "Processing comparison for test run result: ${body}")
                    .to("direct:testing/comparison/processComparison")
                .endDoTry()
                .doFinally()
                    .log(LoggingLevel.DEBUG, log, "Removing test run result entry ${header.testRunResultId} from idempotent repository.")
                    .process(exchange -> idempotentRepository.remove((String) exchange.getIn().getHeader("testRunResultId")))
        .end();

        // TestRunResultIsNotReadyForComparisonException triggers up to five redeliveries of the
        // bean call, waiting 500, 1000, 1500, 2000 and 2500 ms, 7.5 s in all. If the call still
        // fails, handled(true) swallows the exception, so the consumer's try ends without error.
        // Other exceptions are not covered by this clause.
        from("direct:testing/comparison/processComparison")
                .routeId("testing/comparison/processComparisonRoute")
                .onException(TestRunResultIsNotReadyForComparisonException.class)
                .maximumRedeliveries(5)
                .delayPattern("1:500;2:1000;3:1500;4:2000;5:2500")
                .handled(true)
            .end()
            .bean("testingResultsComparisonService", "compareTestRunResult")
        ;
    }
}
