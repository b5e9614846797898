/*
 * Schedules CPI iFlow status updates for each organization. The first route fetches the active
 * organization ids, splits them and builds a job run key from each id and the fireTime header
 * formatted to the minute. A Hazelcast idempotent repository admits each organization at most once
 * per key, and after 50 ms it is queued on the second route. The second route calls
 * cpiIflowStatusUpdateService.updateStatusesToTraceLevel with the organization id still in the
 * body and in the organizationId header.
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
public class CpiIflowStatusUpdatingRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    private static final Logger log = LoggerFactory.getLogger(CpiIflowStatusUpdatingRouter.class);

    @Override
    public void configure() throws Exception {
        // Keys live in Hazelcast and are not removed here, so a repeated firing in the same minute
        // skips organizations already admitted.
        HazelcastIdempotentRepository idempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "cpiIflowStatusUpdatingIdempotentRepository");
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        from(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting scheduled process for cpi iflow status updating.")
                .bean("organizationDao", "getActiveOrganizationIds")
                .split(body())
                    .setHeader("organizationId", simple("${body}"))
                    .process(exchange ->
                            exchange.getIn().setHeader("jobRunId", String.format("%s-%s", exchange.getIn().getHeader("organizationId"), dateFormat.format(exchange.getIn().getHeader("fireTime"))))
                    )
                    .idempotentConsumer(simple("${header.jobRunId}"), idempotentRepository)
                    .log(LoggingLevel.DEBUG, log, "Adding organization ${header.organizationId} to the queue for cpi iFlow status updating.")
                    .delay(50)
                    .to(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.sourceChannel)
                .end()
        .end();


        // The body arriving here is still the single organization id left by the split in the
        // scheduler route.
        from(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Cpi iflow status updating for organization: ${header.organizationId}.")
                .bean("cpiIflowStatusUpdateService", "updateStatusesToTraceLevel")
                .log(LoggingLevel.DEBUG, log, "Cpi iflow status updating task finished for organization: ${header.organizationId}.");
    }

    public CpiIflowStatusUpdatingRouter(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
