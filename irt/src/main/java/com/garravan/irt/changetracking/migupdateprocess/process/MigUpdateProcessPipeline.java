/*
 * Defines three Camel routes that drive a MIG update process after its initial synchronization.
 * The execution route, fed from a SEDA queue, calls the synchronization and target-system beans in
 * order, then sends a post-synchronization request to the synchronization filtering route; any
 * throwable goes to the failure route instead. The finish route, fed from a second SEDA queue,
 * resolves the requestId header and calls the finalizer, which completes the process unless an
 * errorMessage header is present. The failure route builds that errorMessage header, which makes
 * the finalizer mark the process FAILED.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class MigUpdateProcessPipeline extends RouteBuilder {

    /**
     * purgeWhenStopping=true drops messages still queued on the SEDA endpoints when a route stops.
     * Each catch block sets failedRoute itself, so the shared failure route can name which of the
     * two routes failed.
     */
    @Override
    public void configure() {
        // MIG update execution route, followed by post-synchronization
        from("seda:executeEnableAllElements?purgeWhenStopping=true")
            .routeId("executeActivationOfAllElementsRoute")
            .doTry()
                .bean("migUpdateProcessSynchronizationService", "initializeCommonHeadersIfInitialSyncCompletedSuccessfully")
                .bean("targetSystemUpdateService", "performMigUpdateToTargetSystem")
                .setBody(method("migUpdateProcessSynchronizationService", "createPostSynchronizationRequest"))
                .log(LoggingLevel.INFO, log, "Mig update completed. Starting post-synchronization")
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Mig update process failed" + "  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishMigUpdateProcessAfterUnexpectedFailure")
        .end();

        // finalization via unexpected failure
        from("direct:finishMigUpdateProcessAfterUnexpectedFailure")
            .routeId("finishMigUpdateProcessAfterUnexpectedFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("migUpdateProcessFinalizer", "finishMigUpdateProcessIfRegistered");

        // finishes the process once post-synchronization has completed
        from("seda:finishMigUpdate?purgeWhenStopping=true")
            .routeId("finishMigUpdateRoute")
            .doTry()
                .setHeader("requestId").method("migUpdateProcessSynchronizationService", "extractRequestIdIfPostSyncCompletedSuccessfully")
                .bean("migUpdateProcessFinalizer", "finishMigUpdateProcessIfRegistered")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Finishing mig update process ${header.requestId}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishMigUpdateProcessAfterUnexpectedFailure")
        .end();
    }

}
