/*
 * Defines the Camel routes that create a transport or append entries to an existing one. Both
 * paths feed one queued worker route, and creation is retried after a required synchronization.
 * Both direct entry points register the process on the transportService bean and then put the
 * exchange on seda:createOrUpdateTransport, where the actual work runs. A synchronization failure
 * sends out synchronization requests instead of finishing. Exchanges that arrive on
 * seda:performTransportCreationAgainAfterSynchronization go back into the same worker queue. Every
 * other outcome ends in completeTransportUpdate.
 */
package com.garravan.irt.devops.transport.router;

import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.exception.SynchronizationRequiredBeforeProTransportCreationException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreateOrUpdateTransportRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(CreateOrUpdateTransportRouter.class);

    @Override
    public void configure() {
        // Registration runs in the caller's exchange before anything is queued, so an exception
        // thrown here never reaches the worker route or its catch blocks.
        from("direct:createTransportEntryPoint").routeId("createTransportEntryPoint")
            .bean("transportService", "registerNewTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        // Same flow as the creation entry point, except that it registers an append to an existing
        // transport; both end on the same worker queue.
        from("direct:syncCtsTransportEntriesEntryPoint").routeId("syncCtsTransportEntriesEntryPoint")
            .bean("transportService", "registerAppendToExistentTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        // The three bean calls run in order, and an exception skips the rest. Camel tests the
        // catch clauses top to bottom and uses the first whose type matches, so the Exception
        // clause only sees what the three specific types do not cover. Every branch except the
        // synchronization one calls completeTransportUpdate, and only the catch-all adds the stack
        // trace to errorMessage. In the synchronization branch, the split sends each request
        // returned by createSynchronizationRequests, with its agentId as a header, to the
        // synchronization filtering route one at a time. purgeWhenStopping drops queued messages
        // when the route stops.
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

        // The incoming event is kept in a header before processSynchronizationResult replaces the
        // body, and requestId and organizationId are then read from the body it leaves. The
        // exchange is queued to the worker route again only if every step succeeds. Any exception,
        // including one from checkIfSynchronizationIsNotFailed, closes the update through
        // completeTransportUpdate instead.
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
