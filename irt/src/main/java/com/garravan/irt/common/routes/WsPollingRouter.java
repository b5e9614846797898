/*
 * Schedules and runs message polling. A Quartz timer and a SEDA queue both produce polling
 * requests, which reach the global polling route unless they are already finished. The global
 * route splits a request by agent and then by each agent's integration object requests. It polls
 * those in parallel on a named thread pool, aggregates and merges results per agent, and finally
 * summarizes the whole request.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.PredicateBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class WsPollingRouter extends RouteBuilder {

    /**
     * The cron expression fires at second 25 of every minute. Each request built from delayed
     * polling entities then passes through the preparation route one after another.
     */
    @Override
    public void configure() {

        //delayed polling
        from("quartz://delayedPolling?cron=25+*+*+*+*+?")
            .routeId("delayedPollingRouterId")
            .bean("wsPollingService", "prepareGlobalPollingRequestsBasedOnDelayedPollingEntities")
            .split(body())
            .to("direct:prepareAutomaticMessagesPollingRequests")
            .end();

        // purgeWhenStopping discards queued starts on shutdown. Each start waits 2 seconds before
        // its request is prepared, and a null request ends the exchange there.
        from("seda:startAutomaticMessagesPolling?purgeWhenStopping=true")
            .routeId("startAutomaticMessagesPollingRoute")
            .delay(2000)
            .bean("wsPollingService", "prepareAutomaticMessagesPollingRequest")
            .choice()
            .when(simple("${body} != null"))
            .to("direct:prepareAutomaticMessagesPollingRequests")
            .endChoice()
            .end();

        // Forwards to the global route only when the request's finished flag is false. The
        // global-request preparation route below applies the same check to the request it builds
        // from its body.
        from("direct:prepareAutomaticMessagesPollingRequests")
            .routeId("prepareAutomaticMessagesPollingRequestsRoute")
            .log(LoggingLevel.INFO, log, "Preparing automatic messages polling: ${body}")
            .choice()
            .when(PredicateBuilder.not(simple("${body.finished}")))
            .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
            .endChoice()
            .otherwise()
            .log(LoggingLevel.INFO, log, "Polling ${body.pollingRequestId} will not be processed, because it's finished.")
            .endChoice()
            .end();

        //global polling
        from(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.order)
            .log(LoggingLevel.INFO, log, "Preparing CheckMessagesRequest: ${body}")
            .bean("wsPollingService", "prepareGlobalPollingRequest")
            .choice()
            .when(PredicateBuilder.not(simple("${body.finished}")))
            .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
            .endChoice()
            .otherwise()
            .log(LoggingLevel.INFO, log, "Polling ${body.pollingRequestId} will not be processed, because it's finished.")
            .endChoice()
            .end();

        // Setting an executor service makes the inner split parallel, so one agent's integration
        // object polls run concurrently while agents are still handled in turn. Neither split has
        // an aggregation strategy, so after the inner split the agent request is the body again
        // for aggregate and merge. After the outer split the global request is the body again for
        // summarizing.
        from(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.order)
            .log(LoggingLevel.INFO, log, "Starting global polling request with id ${header.globalPollingRequestId}")
            .split(simple("${body.agentPollingRequests}"))
            .log(LoggingLevel.INFO, log, "Starting polling request for agent ${body}")
            .split(simple("${body.getIntegrationObjectPollingRequestIds}"))
            .executorService("pollingRequestsPool")
            .log(LoggingLevel.INFO, log, "Starting polling request for integration object ${body}")
            .bean("wsPollingService", "pollingForIntegrationObjects")
            .end()
            .bean("wsPollingService", "aggregateResultsForAgentPollingRequest")
            .bean("wsPollingService", "mergeResultsForAgentPollingRequest")
            .log(LoggingLevel.INFO, log, "Polling request for agent ${body} is finished.")
            .end()
            .log(LoggingLevel.INFO, log, "Summarizing polling results for global polling request ${body.pollingRequestId}.")
            .bean("wsPollingService", "summarizePollingResultsAndUpdateGlobalRequestInTheMap")
            .log(LoggingLevel.INFO, log, "Global polling request ${body.pollingRequestId} is finished.");
    }
}
