/*
 * Runs metric collection once per active organization each time the scheduler channel fires. The
 * first route loads active organizations, splits them into one exchange each, and keeps only the
 * organization id header. It builds a run key from that id and the trigger time, and a
 * cluster-wide idempotent check drops keys already seen before forwarding to the monitoring route.
 * The second route hands each exchange that passes to the collectMetrics bean method.
 */
package com.garravan.irt.common.routes;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.*;

@Component
public class MonitoringRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MonitoringRouter.class);

    private final HazelcastInstance hazelcastInstance;

    public MonitoringRouter(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void configure() throws Exception {
        // Backed by a Hazelcast map under this name, so a jobRunId recorded by one member of the
        // cluster counts as a duplicate on every member sharing it.
        HazelcastIdempotentRepository hazelcastIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "monitoringIdempotentRepository");

        FastDateFormat formatter = FastDateFormat.getInstance("yyyyMMddHHmm");

        from(MONITORING_SCHEDULER_ROUTE.sourceChannel)
            .routeId(MONITORING_SCHEDULER_ROUTE.routeId)
            .startupOrder(MONITORING_SCHEDULER_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting scheduled process for collecting metrics")
            .bean("organizationDao", "getActiveOrganizations")
            .split(body())
                .setHeader("organizationId", simple("${body.id}"))
                .setBody(simple("${null}"))
                .process(exchange -> {
                    // The key is the organization id, a hyphen and the fireTime header formatted
                    // to the minute, so organization 7 gives "7-" followed by twelve digits. Two
                    // firings within the same minute yield the same key, and the idempotent
                    // consumer discards the second.
                    exchange.getIn().setHeader("jobRunId", String.format(
                        "%s-%s",
                        exchange.getIn().getHeader("organizationId"),
                        formatter.format(exchange.getIn().getHeader("fireTime"))
                    ));
                })
                .log(LoggingLevel.DEBUG, "Collecting metrics for organization with id: ${header.organizationId}, jobRunId: ${header.jobRunId}")
                .idempotentConsumer(simple("${header.jobRunId}"), hazelcastIdempotentRepository)
                .delay(50)
                .to(MONITORING_ROUTE.sourceChannel);

        from(MONITORING_ROUTE.sourceChannel)
            .routeId(MONITORING_ROUTE.routeId)
            .startupOrder(MONITORING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Collecting metrics for ${header.organizationId}")
            .bean("monitoringScheduledJob", "collectMetrics");
    }
}
