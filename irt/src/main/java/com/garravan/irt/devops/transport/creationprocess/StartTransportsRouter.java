/*
 * Wires the batch transport creation through Camel routes. A direct entry route registers the
 * batch and queues it on a SEDA route. That route splits the batch into child creation requests,
 * or finishes at once when there are none. A third SEDA route takes each finished child result,
 * records it, and runs the finish step only when the finished count reaches the listed count. Each
 * step that can fail sets an errorMessage header and calls the rollback.
 */
package com.garravan.irt.devops.transport.creationprocess;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartTransportsRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(StartTransportsRouter.class);

    @Override
    public void configure() throws Exception {
        // Registration runs before the hand-off, so the map entry and the child ids exist before
        // the queued route or a rollback reads them.
        from("direct:startTransportsEntryPoint")
            .routeId("startTransportsEntryPoint")

            .doTry()
                .bean("startTransportsProcessor", "registerNewStartTransportsProcess")
                .to("seda:startTransportsRoute")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Exception during Start Transports operation: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Exception during Start Transports operation: ${header.errorMessage}. Stacktrace:\n ${exception.stacktrace}")
                .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
            .endDoTry();

        // purgeWhenStopping drops queued messages when the route stops, so pending batches are not
        // processed after a restart.
        from("seda:startTransportsRoute?purgeWhenStopping=true")
            .routeId("startTransportsRoute")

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

        // Each message is a finished child's CreateTransportResult. After the bean call, the body
        // is the parent's StartTransportsResult.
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
