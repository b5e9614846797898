/*
 * Implements the polling API on Apache Camel. Each public method builds a context, puts it in a
 * header and sends the whole list to a direct endpoint; configure defines the two routes behind
 * those endpoints. Each route splits the list, runs the items on the "piMessagesPollingPool"
 * executor and calls piMessagePollingService once per item. It then merges each item's result with
 * an aggregation strategy. A failure in one item is logged at WARN and is caught inside the split,
 * so the other items still run.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.pro.integration.util.PollingHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.LoggingLevel;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class PiMessagesPollingPipeline extends RouteBuilder implements PiMessagesPollingPipelineApi {

    private static final Logger log = LoggerFactory.getLogger(PiMessagesPollingPipeline.class);

    /**
     * Endpoint URIs sent to by the public methods; they must match the from(...) calls in
     * configure.
     */
    static final String PI_TEST_MESSAGES_POLLING_ENTRY_POINT = "direct:pollPiTestMessages";
    static final String PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT = "direct:pollPiMessagesForRecordingRequests";

    static final String PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER = "piTestMessagesPollingContext";
    static final String PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER = "piRecordingRequestPollingContext";

    /**
     * Set on each split item to that item's original body, because the bean call then replaces the
     * body with its result. The aggregation strategy uses it to tell which item a result belongs
     * to.
     */
    static final String MESSAGE_RUN_HEADER = "messageRun";
    static final String ROOT_AFD_HEADER = "rootAfd";

    private final PiTestMessagesPollingAggregationStrategy piTestMessagesPollingAggregationStrategy;
    private final PiPollingForRecordingRequestsAggregationStrategy piPollingForRecordingRequestsAggregationStrategy;
    private final ProducerTemplate producerTemplate;

    public PiMessagesPollingPipeline(
            final PiTestMessagesPollingAggregationStrategy piTestMessagesPollingAggregationStrategy,
            final PiPollingForRecordingRequestsAggregationStrategy piPollingForRecordingRequestsAggregationStrategy,
            final ProducerTemplate producerTemplate
    ) {
        this.piTestMessagesPollingAggregationStrategy = piTestMessagesPollingAggregationStrategy;
        this.piPollingForRecordingRequestsAggregationStrategy = piPollingForRecordingRequestsAggregationStrategy;
        this.producerTemplate = producerTemplate;
    }

    @Override
    public void pollPiTestMessages(
            List<MessageRun> messageRuns,
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            List<TestRunPollingRequest> testRunPollingRequests,
            PollingHttpClient pollingHttpClient
    ) {

        log.debug(
                "Starting polling of {} PI regression test message groups",
                messageRuns.size()
        );

        Map<String, Object> headers = new HashMap<>();
        headers.put(
                PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER,
                new PiTestMessagesPollingContext(
                        agent,
                        integrationObjectPollingRequest,
                        testRunPollingRequests,
                        pollingHttpClient
                )
        );

        // requestBodyAndHeaders is a synchronous request, so this returns after the route has
        // finished. The reply is discarded; callers see results only through the objects that the
        // service and the aggregation strategies update.
        producerTemplate.requestBodyAndHeaders(PI_TEST_MESSAGES_POLLING_ENTRY_POINT, messageRuns, headers);

    }

    @Override
    public void pollPiMessagesForRecordings(
            List<String> rootMessageIds,
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
            PollingHttpClient pollingHttpClient
    ) {

        log.debug(
                "Starting polling of {} root message ids",
                rootMessageIds.size()
        );

        Map<String, Object> headers = new HashMap<>();
        headers.put(
                PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER,
                new PiRecordingRequestPollingContext(
                        agent,
                        integrationObjectPollingRequest,
                        recordingRequestPollingRequests,
                        pollingHttpClient
                )
        );

        // Same synchronous call for recordings; results come back through the recording requests
        // and the integration object polling request in the context.
        producerTemplate.requestBodyAndHeaders(PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT, rootMessageIds, headers);

    }

    @Override
    public void configure() {

        // split(body()) turns the list into one exchange per element. executorService looks up a
        // pool by the name "piMessagesPollingPool", so a pool with that name must exist. Every
        // item's exchange is passed to the test aggregation strategy.
        from(PI_TEST_MESSAGES_POLLING_ENTRY_POINT)
                .routeId("piTestMessagesPollingRoute")

                .split(body())
                .executorService("piMessagesPollingPool")
                .aggregationStrategy(this.piTestMessagesPollingAggregationStrategy)

                .doTry()
                .setHeader(MESSAGE_RUN_HEADER, simple("${body}"))
                .bean("piMessagePollingService", "pollTestMessageGroup")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(
                        LoggingLevel.WARN,
                        log,
                        "Polling of test message group failed. Cause: ${exception.message}. Stacktrace:\\n ${exception.stacktrace}\""
                )
                .end()

                .end();

        // Recording route: the same split, pool and per-item try/catch, but each body is a root
        // message id, stored in the ROOT_AFD header before the bean call.
        from(PI_MESSAGES_POLLING_FOR_RECORDING_REQUESTS_ENTRY_POINT)
                .routeId("pollPiMessagesForRecordingRequestsRoute")

                .split(body())
                .executorService("piMessagesPollingPool")
                .aggregationStrategy(this.piPollingForRecordingRequestsAggregationStrategy)

                .doTry()
                .setHeader(ROOT_AFD_HEADER, simple("${body}"))
                .bean("piMessagePollingService", "pollMessageGroupForRecordingRequest")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(
                        LoggingLevel.WARN,
                        log,
                        "Polling of message group failed for recording request. Cause: ${exception.message}. Stacktrace:\\n ${exception.stacktrace}\""
                )
                .end()

                .end();
    }
}
