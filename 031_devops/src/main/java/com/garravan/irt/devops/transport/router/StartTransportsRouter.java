/*
 * Runs a Start Transports operation as Camel routes around the startTransportsProcessor bean. The
 * entry route registers the process and queues the exchange. The queued route either splits the
 * initial request into one message per create-transport request for the createTransportEntryPoint
 * route, or finishes at once when there are none. A third queue takes transport-creation-finished
 * events and finishes only after the last related creation. Each step that can fail sets an
 * errorMessage header, logs it with the stack trace and calls rollbackTransportsAndTickets.
 */
package com.garravan.irt.devops.transport.router;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartTransportsRouter extends RouteBuilder {

    /**
     * Passed to every log step, so route messages are written under this class's logger rather
     * than one named after the route.
     */
    private static final Logger log = LoggerFactory.getLogger(StartTransportsRouter.class);

    @Override
    public void configure() throws Exception {
        // Registration runs before the hand-off to the queue, so the later routes get the body
        // that registration leaves; an exception from either step is caught here and rolls back
        // transports and tickets.
        from("direct:startTransportsEntryPoint").routeId("startTransportsEntryPoint")
            .doTry()
                .bean("startTransportsProcessor", "registerNewStartTransportsProcess")
                .to("seda:startTransportsRoute")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Exception during Start Transports operation: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Exception during Start Transports operation: ${header.errorMessage}. Stacktrace:\n ${exception.stacktrace}")
                .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
            .endDoTry();

        // purgeWhenStopping drops messages still queued when the route stops. Inside the split the
        // body is one create request, so the requestId header is set per request; in the otherwise
        // branch it comes from the operation body itself.
        from("seda:startTransportsRoute?purgeWhenStopping=true").routeId("startTransportsRoute")
            .choice()
                .when(simple("${body.initialRequest.createTransportRequests.size()} > 0"))
                    .doTry()
                        .split(simple("${body.initialRequest.createTransportRequests}"))
                            .log(LoggingLevel.INFO, log, "Sending CreateTransportRequest: ${body}.")
                            .setHeader("requestId", simple("${body.requestId}"))
                            .to("direct:createTransportEntryPoint")
                        .end()
                    .endDoTry()
                    .doCatch(Exception.class)
                        .setHeader("errorMessage", simple("Exception during Start Transports operation: ${exception.message}"))
                        .log(LoggingLevel.ERROR, log, "Exception during Start Transports operation: ${header.errorMessage}. Stacktrace:\n ${exception.stacktrace}")
                        .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
                    .endDoTry()
                .endChoice()
                .otherwise()
                    .doTry()
                        .setHeader("requestId", simple("${body.requestId}"))
                        .bean("startTransportsProcessor", "finishStartTransportsOperation")
                    .endDoTry()
                    .doCatch(Exception.class)
                        .setHeader("errorMessage", simple("Exception during Start Transports operation: ${exception.message}"))
                        .log(LoggingLevel.ERROR, log, "Exception during Start Transports operation: ${header.errorMessage}. Stacktrace:\n ${exception.stacktrace}")
                        .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
                    .endDoTry()
                .endChoice()
            .end();

        // The processor bean runs first for each event, and the choice then compares the sizes of
        // the related and finished request-id lists on the body it leaves. With three related and
        // two finished, the event is only logged; the event that makes it three of three finishes
        // the operation.
        from("seda:finishStartTransportsOperationAfterTransportsCreation?purgeWhenStopping=true")
            .routeId("finishStartTransportsOperationAfterTransportsCreationRoute")
            .bean("startTransportsProcessor", "processTransportCreationFinishedEvent")
            .choice()
                .when(simple("${body.relatedTransportCreationRequestIds.size()} == ${body.finishedTransportCreationRequestIds.size()}"))
                    .doTry()
                        .setHeader("requestId", simple("${body.requestId}"))
                        .bean("startTransportsProcessor", "finishStartTransportsOperation")
                    .endDoTry()
                    .doCatch(Exception.class)
                        .setHeader("errorMessage", simple("Exception during Start Transports operation: ${exception.message}"))
                        .log(LoggingLevel.ERROR, log, "Exception during Start Transports operation: ${header.errorMessage}. Stacktrace:\n ${exception.stacktrace}")
                        .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
                    .endDoTry()
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.INFO, log, "Skipping CreateTransportResult ${body.requestId}, because it is not the last.")
                .endChoice()
            .end();
    }

}
