/*
 * Chains two Apache Camel routes. The preparing route consumes from its source channel, calls
 * prepareTicketReport on the ticketReportService bean, and forwards the exchange to the generation
 * route, which calls buildTicketReport on the same bean. Channels, route ids and startup order all
 * come from Constants.CoreRoutes.
 */
package com.garravan.irt.devops.ticket.router;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class TicketReportGenerationRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // Sending to the generation route's source channel is what links the two steps, so
        // buildTicketReport receives the exchange as prepareTicketReport left it.
        from(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting process for ticket report preparing.")
            .bean("ticketReportService", "prepareTicketReport")
            .to(Constants.CoreRoutes.TICKET_REPORT_GENERATION_ROUTE.sourceChannel)
        .end();

        from(Constants.CoreRoutes.TICKET_REPORT_GENERATION_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TICKET_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TICKET_REPORT_GENERATION_ROUTE.order)
            .log(LoggingLevel.DEBUG, "Starting process for ticket report generation.")
            .bean("ticketReportService", "buildTicketReport")
            .log(LoggingLevel.DEBUG, log, "Ticket excel report has been generated.");
    }
}
