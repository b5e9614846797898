/*
 * Defines three Camel routes that drive tagging after it is queued. The main route loads the
 * process, continues only when the synchronization service allows it, performs tagging and queues
 * the finishing step. The finishing route calls TaggingProcessFinalizer with the exchange headers.
 * Any throwable in either route sets a failedRoute header and goes to a failure route, which
 * builds an errorMessage header so the finalizer marks the process FAILED.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class TaggingProcessPipeline extends RouteBuilder {

    @Override
    public void configure() {
        // purgeWhenStopping makes SEDA drop messages still queued when the route stops.
        from("seda:executeTaggingObjects?purgeWhenStopping=true")
            .routeId("executeTaggingElementsRoute")
            .doTry()
                .bean("taggingProcessSynchronizationService", "retrieveTaggingProcessThatHasAllRequiredInitialSynchronizationsCompleted")
                .filter().method("taggingProcessSynchronizationService", "shouldContinueTaggingProcessToPerformTagging")
                    .bean("taggingProcessSynchronizationService", "initializeCommonHeadersAndUpdateStageIfInitialSyncCompletedSuccessfully")
                    .bean("taggingService", "performTaggingOfObjects")
                    .log(LoggingLevel.INFO, log, "Tagging process completed")
                    .to("seda:finishTagging?purgeWhenStopping=true")
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Tagging process failed  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTaggingProcessAfterUnexpectedFailure")
            .end();


        // The finalizer reads the requestId, taggingRuleIds and organizationId headers, which must
        // still be on the exchange; the non-blank errorMessage makes it choose FAILED.
        from("direct:finishTaggingProcessAfterUnexpectedFailure")
            .routeId("finishTaggingProcessAfterUnexpectedFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("taggingProcessFinalizer", "finishTaggingProcessIfRegistered");

        // If finishing itself throws, the failure route calls the finalizer again, this time with
        // an error message, so the process ends as FAILED.
        from("seda:finishTagging?purgeWhenStopping=true")
            .routeId("finishTaggingRoute")
            .doTry()
                .bean("taggingProcessFinalizer", "finishTaggingProcessIfRegistered")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Finishing mig update process ${header.requestId}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTaggingProcessAfterUnexpectedFailure")
            .end();
    }
}
