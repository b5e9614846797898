/*
 * Camel routes that run transport creation or update in the background and handle its failures.
 * Two direct entry points register a process and then queue it on one seda queue, so the caller
 * returns once the work is queued. The worker route calls three transportService steps in order.
 * If it needs a synchronization first, it starts one synchronization request for each agent. A
 * separate route puts the work back on the same queue after that synchronization finishes, so
 * creation is retried.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.exception.SynchronizationRequiredBeforeProTransportCreationException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CreateOrUpdateTransportRouter extends RouteBuilder {

    @Override
    public void configure() {
        // Registering the process runs before the seda hand-off, so it happens in the caller's
        // thread and its failures reach the caller.
        from("direct:createTransportEntryPoint")
            .routeId("createTransportEntryPoint")
            .bean("transportService", "registerNewTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        from("direct:syncCtsTransportEntriesEntryPoint")
            .routeId("syncCtsTransportEntriesEntryPoint")
            .bean("transportService", "registerAppendToExistentTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        // purgeWhenStopping drops queued requests when the route stops. Camel uses the first
        // doCatch that matches, so the catch-all Exception must stay last. The synchronization
        // branch does not call completeTransportUpdate, leaving the process open until the retry
        // route brings it back. The other branches record errorMessage and complete the update.
        from("seda:createOrUpdateTransport?purgeWhenStopping=true").routeId("createOrUpdateTransportRoute")
            .doTry()
            .bean("transportService", "createOrUpdateTransport")
            .bean("transportService", "saveTransportConfigurationsForObjectVersionsInTransport")
            .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(SynchronizationRequiredBeforeProTransportCreationException.class)
            .log(LoggingLevel.INFO, log, "SynchronizationRequiredBeforeProTransportCreationException has been thrown. Cause: ${exception.message}.")
            .setHeader("errorMessage", simple("${exception.message}"))
            .bean("transportService", "createSynchronizationRequests")
            .split(body())
            .log(LoggingLevel.INFO, log, "Starting synchronization in order to try to create transport once again: ${body}.")
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .end()
            .endDoTry()
            .doCatch(MissingDependenciesForTransportFunctionalityException.class)
            .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}."))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(TransportCreationValidationException.class)
            .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}."))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("transportService", "completeTransportUpdate")
            .endDoTry();

        // Sets requestId and organizationId from the synchronization event before checking it. If
        // the synchronization failed, the exception path completes the transport update instead of
        // queueing it again.
        from("seda:performTransportCreationAgainAfterSynchronization?purgeWhenStopping=true")
            .routeId("performTransportCreationAgainAfterSynchronizationRoute")
            .doTry()
            .setHeader("synchronizationFinishedEvent", body())
            .bean("transportService", "processSynchronizationResult")
            .setHeader("requestId", simple("${body.requestId}"))
            .setHeader("organizationId", simple("${body.organizationId}"))
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .to("seda:createOrUpdateTransport")
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("transportService", "completeTransportUpdate")
            .endDoTry();
    }
}
