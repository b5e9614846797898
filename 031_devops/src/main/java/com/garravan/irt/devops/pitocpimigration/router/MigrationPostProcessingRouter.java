/*
 * Defines a Camel route that consumes synchronization-finished events from an in-memory SEDA
 * queue. For each event it runs three methods of the "migrationPostProcessingService" bean in a
 * fixed order.
 */
package com.garravan.irt.devops.pitocpimigration.router;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrationPostProcessingRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MigrationPostProcessingRouter.class);

    @Override
    public void configure() throws Exception {
        // purgeWhenStopping drops events that are still queued when the route stops. The
        // organization id and the whole event are copied into headers before the bean calls,
        // because each bean step may replace the message body.
        from("seda:migrationPostProcessing?purgeWhenStopping=true")
                .routeId("migrationPostProcessingRoute")
                .setHeader("organizationId", simple("${body.synchronizationResult.organizationId}"))
                .setHeader("synchronizationFinishedEvent", body())
                .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
                .bean("migrationPostProcessingService", "postProcessIFlowIntegrationObjectAfterMigration")
                .bean("migrationPostProcessingService", "postProcessSharedResources");
    }
}
