/*
 * Distributes temporary messages and compares test run results for each organization that received
 * any, optionally on a schedule. distributeTempMessages returns a map whose keys become the
 * organizationId header and whose values are lists. For each non-empty entry, a jobRunId is built
 * from the organization id and the fireTime header to the minute. A Hazelcast-backed idempotent
 * consumer lets a jobRunId not already stored through to compareTestRunResults.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TempMessageRouter extends RouteBuilder {

    /**
     * Comes from irt.testing.enable-scheduled-temp-message-download, which defaults to true. When
     * it is false only the scheduler route is left out, and the test-run-results route can still
     * be reached through its channel.
     */
    private final boolean enableScheduledTempMessageDownload;
    private final HazelcastInstance hazelcastInstance;

    public TempMessageRouter(
        @Value("${irt.testing.enable-scheduled-temp-message-download:true}") boolean enableScheduledTempMessageDownload,
        HazelcastInstance hazelcastInstance
    ) {
        this.enableScheduledTempMessageDownload = enableScheduledTempMessageDownload;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {
        IdempotentRepository tempMessageIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "tempMessageIdempotentRepository");
        // Minute precision means triggers in the same minute for the same organization give the
        // same jobRunId. For example, organization 42 gives "42-" followed by yyyyMMddHHmm.
        FastDateFormat jobRunIdDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
        if (enableScheduledTempMessageDownload) {
            from(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.order)
                .to(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel);
        }

        // The choice skips entries with empty lists. The fireTime header must hold a value
        // FastDateFormat can format. An admitted jobRunId waits 50 ms and is then compared with
        // the entry's list as body.
        from(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.order)
            .log(LoggingLevel.INFO, log, "Distributing temp messages to test run results")
            .bean("tempMessagesService", "distributeTempMessages")
            .split(simple("${body.entrySet}"))
                .choice().when(simple("${body.value.size()} > 0"))
                    .setHeader("organizationId", simple("${body.key}"))
                    .process(exchange ->
                        exchange.getIn().setHeader(
                            "jobRunId",
                            String.format("%s-%s", exchange.getIn().getHeader("organizationId"), jobRunIdDateFormat.format(exchange.getIn().getHeader("fireTime")))
                        )
                    )
                    .setBody(simple("${body.value}"))
                    .log(LoggingLevel.DEBUG, log, "Comparing test run results: ${body}, jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(simple("${header.jobRunId}"), tempMessageIdempotentRepository)
                        .delay(50)
                        .bean("testingResultsComparisonService", "compareTestRunResults")
                    .end()
                .endChoice()
                .end()
            .end();
    }
}
