/*
 * Schedules metrics cleaning for each active organization. The first route fetches the active
 * organizations and keeps only each one's id, in the organizationId header. It builds a
 * minute-stamped job run key from that id and the fireTime header and, after 50 ms, forwards each
 * organization once per key to the second route. The second route calls
 * metricsCleanerJob.cleanMetrics with an empty body, so the organization is known only from the
 * organizationId header.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MetricsCleanerRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MetricsCleanerRouter.class);

    private final HazelcastInstance hazelcastInstance;

    public MetricsCleanerRouter(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {
        // Keys are not removed in these routes, so a repeated firing in the same minute is skipped
        // for each organization already admitted.
        HazelcastIdempotentRepository idempotentRepository = new HazelcastIdempotentRepository(
                hazelcastInstance, "metricsCleanerIdempotentRepository");
        // Minute precision: for organization 5 the key is '5-' followed by twelve digits ending in
        // hour and minute, so two firings within one minute share a key.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        // Each organization object must expose an id. The debug log sits before the idempotent
        // check, so it appears for every organization even when the key is already stored and
        // nothing is forwarded. That log call passes no logger, so it uses the route's default one
        // rather than the field.
        from(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting scheduled process for cleaning metrics")
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                    .setHeader("organizationId", simple("${body.id}"))
                    .setBody(simple("${null}"))
                    .process(exchange ->
                            exchange.getIn().setHeader("jobRunId", String.format("%s-%s", exchange.getIn().getHeader("organizationId"), dateFormat.format(exchange.getIn().getHeader("fireTime"))))
                    )
                    .log(LoggingLevel.DEBUG, "Cleaning metrics for organization with id: ${header.organizationId}, jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(simple("${header.jobRunId}"), idempotentRepository)
                    .delay(50)
                    .to(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
                .end()
        .end();

        // The body is null here, set during the split, so the organizationId header is the only
        // organization reference that cleanMetrics gets.
        from(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Cleaning old metrics for organization ${header.organizationId}")
                .bean("metricsCleanerJob", "cleanMetrics");
    }
}
