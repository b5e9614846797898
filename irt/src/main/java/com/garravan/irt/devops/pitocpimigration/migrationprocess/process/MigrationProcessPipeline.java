/*
 * Wires migration processes into Camel routes. Each seda route runs named service beans on the
 * exchange in order. The check routes then go straight to the finish route. The two migration
 * routes instead hand a synchronization request to a core synchronization route. The
 * post-processing route, fed by its own seda queue, finishes processes through the same finish
 * route. Any exception inside a route's try block is caught, the route id is stored in the
 * failedRoute header, and the exchange goes to the direct failure route, which builds errorMessage
 * and calls the finalizer.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MigrationProcessPipeline extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MigrationProcessPipeline.class);

    /**
     * Seda endpoints are in-memory queues handled asynchronously. With purgeWhenStopping=true,
     * messages still queued when a route stops are discarded, so those processes are not
     * finalized.
     */
    public static final String MIGRATION_CHECK_ROUTE = "seda:migrationCheck?purgeWhenStopping=true";
    public static final String MIGRATION_ROUTE = "seda:migrateFromPiToCpi?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_CHECK_ROUTE = "seda:operationMappingMigrationCheck?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_ROUTE = "seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true";
    /**
     * Direct runs the failure route in the same thread on the failing exchange, so the caught
     * exception is still available to the simple expressions there.
     */
    public static final String FINISH_MIGRATION_WITH_FAILURE_ROUTE = "direct:finishMigrationProcessAfterFailure";
    public static final String FINISH_MIGRATION_ROUTE = "seda:finishMigrationProcess?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {
        // The check bean's result becomes the body, and the finish route then finalizes the check
        // process.
        from(MIGRATION_CHECK_ROUTE)
            .routeId("migrationCheckRoute")
            .doTry()
                .bean("migrationService", "checkAndPrepareDataForMigration")
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

        // After upload the process is not finalized here. It stays unfinished, and keeps blocking
        // new migrations of the same iFlow and agent, until post-processing or a failure finishes
        // it. The post-processing bean's result must expose agentId, and the whole body is also
        // kept as the synchronizationRequest header.
        from(MIGRATION_ROUTE)
            .routeId("migrateFromPiToCpiRoute")
            .doTry()
                .bean("migrationService", "buildIFlow")
                .bean("migrationService", "uploadIFlow")
                .bean("migrationService", "saveMigrationSettings")
                .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForMigrationProcessContext")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

        from(OPERATION_MAPPING_MIGRATION_CHECK_ROUTE)
            .routeId("operationMappingMigrationCheckRoute")
            .doTry()
                .bean("operationMappingMigrationService", "checkAndPrepareDataForMigration")
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

        // Same chain as the plain migration route, but without the settings-saving step.
        from(OPERATION_MAPPING_MIGRATION_ROUTE)
            .routeId("migrateOperationMappingFromPiToCpiRoute")
            .doTry()
            .bean("operationMappingMigrationService", "buildIFlow")
            .bean("operationMappingMigrationService", "uploadIFlow")
            .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForOperationMappingMigrationProcessContext")
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("failedRoute", simple("${routeId}"))
            .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

        // Both headers are set before doTry, so they lie outside the catch block. The processId
        // header is set from the fetched data because the finalizer reads that header to find the
        // context.
        from("seda:migrationPostProcessing?purgeWhenStopping=true")
            .routeId("migrationPostProcessingRoute")
            .setHeader("organizationId", simple("${body.synchronizationResult.organizationId}"))
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
                .setHeader("processId", simple("${body.processId}"))
                .bean("migrationPostProcessingService", "postProcessIFlowIntegrationObjectAfterMigration")
                .bean("migrationPostProcessingService", "postProcessSharedResources")
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

        // If the finalizer throws here, the failure route calls it once more, now with an
        // errorMessage header.
        from(FINISH_MIGRATION_ROUTE)
            .routeId("finishMigrationProcessRoute")
            .doTry()
                .bean("migrationProcessFinalizer", "finishMigrationProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .end();

         // The error text names the failing route and holds the exception message and stack trace;
         // the finalizer derives the stage from it. This route has no try block of its own.
         from(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
            .routeId("finishMigrationProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("migrationProcessFinalizer", "finishMigrationProcessIfRegistered");
    }
}
