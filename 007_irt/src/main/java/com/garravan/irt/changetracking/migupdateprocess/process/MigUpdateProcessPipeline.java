/*
 * Defines the Camel routes that carry a MIG update from the end of its initial synchronization,
 * through the target-system update and post-synchronization, to finalization. The first route is
 * reached through the DESTINATION header set by
 * MigUpdateProcessSynchronizationService.startInitialSynchronization, and the finish route through
 * the one set by createPostSynchronizationRequest. Failures at either stage are caught as
 * Throwable, tagged with failedRoute, and sent to a direct failure route that logs and finalizes.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class MigUpdateProcessPipeline extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MigUpdateProcessPipeline.class);

    @Override
    public void configure() {
        // Order matters here. initializeCommonHeadersAfterInitialSynchronization must run first
        // because it sets the requestId and agentId headers that createPostSynchronizationRequest
        // reads after the update. setBody(method(...)) makes the returned request the body before
        // it is copied into the synchronizationRequest header.
        from("seda:executeEnableAllElements?purgeWhenStopping=true")
                .routeId("executeActivationOfAllElementsRoute")
                .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("migUpdateProcessSynchronizationService", "initializeCommonHeadersAfterInitialSynchronization")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("targetSystemUpdateService", "performMigUpdateToTargetSystem")
                .setBody(method("migUpdateProcessSynchronizationService", "createPostSynchronizationRequest"))
                .log(LoggingLevel.INFO, log, "Mig update completed. Starting post-synchronization")
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Mig update process failed  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishMigUpdateProcessAfterUnexpectedFailure")
                .end();

        // Runs synchronously through direct, so the exception caught by the calling route is still
        // available to the simple expressions here.
        from("direct:finishMigUpdateProcessAfterUnexpectedFailure")
                .routeId("finishMigUpdateProcessAfterUnexpectedFailureRoute")
                .setHeader("errorMessage", simple("""
                        Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:
                         ${exception.stacktrace}"""))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("migUpdateProcessFinalizer", "finishMigUpdateProcessIfRegistered");

        // Receives the post-synchronization event. requestId is set from the event before the
        // failure check, so the catch branch can include it in its error message.
        from("seda:finishMigUpdate?purgeWhenStopping=true")
                .routeId("finishMigUpdateRoute")
                .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .setHeader("requestId").method("migUpdateProcessSynchronizationService", "extractRequestId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("migUpdateProcessFinalizer", "finishMigUpdateProcessIfRegistered")
                .endDoTry()
                .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("""
                        Finishing mig update process ${header.requestId}. Cause: ${exception.message}. Stacktrace:
                         ${exception.stacktrace}"""))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishMigUpdateProcessAfterUnexpectedFailure")
                .end();
    }

    public MigUpdateProcessPipeline() {
    }
}
