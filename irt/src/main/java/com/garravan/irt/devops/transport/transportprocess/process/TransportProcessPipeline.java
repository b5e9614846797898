/*
 * Runs transport processes as Apache Camel routes, from the event that ends initial
 * synchronization through execution, optional post-synchronization and finishing. An
 * initial-synchronization event selects the processes whose required synchronizations are all
 * done, updates their object versions and queues them on seda:executeTransportProcesses. That
 * route runs the processes one after another and collects post-synchronization requests in a
 * header list. If the list is not empty, the requests are sent out and the exchange stops;
 * finishing then waits for the post-synchronization event. Otherwise each process is finished at
 * once. Every entry route first stores the involved request ids in the requestIds header, so its
 * catch branch can finish all of them after an unexpected failure.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class TransportProcessPipeline extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessPipeline.class);

    private final TransportProcessSynchronizationService transportProcessSynchronizationService;

    @Override
    public void configure() {

        // requestIds is set before doTry, so the catch branch still knows which processes to
        // finish when the failure comes from the first bean call; purgeWhenStopping drops queued
        // events when the route stops.
        from("seda:performTransportAfterInitialSynchronization?purgeWhenStopping=true")
            .routeId("performTransportAfterInitialSynchronizationRoute")
            .log(LoggingLevel.DEBUG, log, "Received initial synchronization finished event ${body}")
            .setHeader("organizationId", simple("${body.synchronizationResult.organizationId}"))
            .setHeader("synchronizationFinishedEvent", body())
            .setHeader("requestIds").method("transportProcessSynchronizationService", "extractTransportRequestIdsFromSynchronizationEvent")
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("transportProcessSynchronizationService", "extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted")
                .filter(simple("${body.size()} > 0"))
                    .bean("transportProcessSynchronizationService", "updateTrackedObjectVersionsAfterInitialSynchronization")
                    .to("seda:executeTransportProcesses")
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTransportProcessesAfterUnexpectedFailure")
            .end();

        // TransportProcessStarter also feeds this queue directly, with organizationId and
        // batchMode headers, when no initial synchronization is needed.
        from("seda:executeTransportProcesses")
            .routeId("executeTransportProcessesRoute")
            .setHeader("requestIds").method(this, "extractRequestIdFromTransportProcesses")
            .doTry()
                .setHeader("postSynchronizationRequests", this::initPostSynchronizationRequests)
                .setHeader("processedObjectIdsPerTypeMap", this::initProcessedObjectIdsPerTypeMap)
                .bean(this, "orderTransportProcesses")
                .split(body())
                    .doTry()
                        .bean("transportExecutionService", "executeTransport")
                        .bean(this, "collectPostSynchronizationRequests")
                    .endDoTry()
                    .doCatch(Throwable.class)
                        .setHeader("errorMessage", simple("${exception.message}"))
                        .log(LoggingLevel.ERROR, log, "Execution of transport process ${body.requestId} failed."
                            + " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                        .bean("transportProcessFinalizer", "finishTransportProcess")
                    .end()
                .end()
                .bean(this, "filterUnfinishedTransportProcesses")
                .bean("transportProcessSynchronizationService", "aggregatePostSynchronizationRequests")
                .filter(simple("${header.postSynchronizationRequests.size()} > 0"))
                    .split(simple("${header.postSynchronizationRequests}"))
                        .log(LoggingLevel.INFO, log, "Starting post synchronization after transport")
                        .setHeader("agentId", simple("${body.agentId}"))
                        .setHeader("synchronizationRequest", body())
                        .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .end()
                    .stop()
                .end()
                .to("direct:finishTransportProcesses")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTransportProcessesAfterUnexpectedFailure")
            .end();

        // Resumes the processes that stopped for post-synchronization. No size filter is used, so
        // an empty list splits into nothing at the finishing route.
        from("seda:finishTransportAfterPostSynchronization")
            .routeId("finishTransportAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .setHeader("requestIds").method("transportProcessSynchronizationService", "extractTransportRequestIdsFromSynchronizationEvent")
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("transportProcessSynchronizationService", "extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted")
                .to("direct:finishTransportProcesses")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTransportProcessesAfterUnexpectedFailure")
            .end();

        // Puts one message per process on the finishTransport queue, so each process is finalized
        // in its own exchange.
        from("direct:finishTransportProcesses")
            .routeId("finishTransportProcessesRoute")
            .split(body())
                .to("seda:finishTransport?purgeWhenStopping=true")
            .end();

        // If updating items or versions fails, finishTransportProcess still runs with the error
        // text in errorMessage, so the process is closed either way.
        from("seda:finishTransport?purgeWhenStopping=true")
            .routeId("finishTransportRoute")
            .doTry()
                .bean("transportProcessFinalizer", "updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds")
                .bean("transportProcessFinalizer", "finishTransportProcess")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple(
                    "Finishing transport process ${body.requestId}."
                        + " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportProcessFinalizer", "finishTransportProcess")
            .endDoTry();

        // Splits over the requestIds header, not the body, because the body at failure time may be
        // an event, a list or anything in between.
        from("direct:finishTransportProcessesAfterUnexpectedFailure")
            .routeId("finishTransportProcessesAfterUnexpectedFailureRoute")
            .split(simple("${header.requestIds}"))
                .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}."
                    + " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportProcessFinalizer", "finishTransportProcessIfRegistered")
            .end();

    }

    /**
     * Returns one id per process in list order; it fills the requestIds header for the execution
     * route.
     */
    List<String> extractRequestIdFromTransportProcesses(List<TransportProcess> transportProcesses) {
        return transportProcesses.stream()
            .map(transportProcess -> transportProcess.getRequestId())
            .collect(Collectors.toList());
    }

    /**
     * Sorts the list in place by the creation date of each process's transport, oldest first for
     * import and newest first for rollback. Example: transports created on days 1, 2 and 3 run as
     * 1, 2, 3 on import and as 3, 2, 1 on rollback. Only the first element's rollback flag is
     * read. The empty check guards get(0).
     */
    void orderTransportProcesses(@Body List<TransportProcess> transportProcesses) {
        if (transportProcesses.isEmpty()) {
            return;
        }
        Comparator<? super TransportProcess> comparator = Comparator.comparing(transportProcess ->
            transportProcess.getStartTransportProcessRequest().getTransport().getCreationDate()
        );
        if (transportProcesses.get(0).getStartTransportProcessRequest().isRollback()) {
            comparator = comparator.reversed();
        }
        transportProcesses.sort(comparator);
    }

    /**
     * Writes into the shared header list rather than returning a value, because the split discards
     * per-item bodies. Processes that skip post-synchronization add nothing and keep their stage.
     */
    void collectPostSynchronizationRequests(
        @Body TransportProcess transportProcess,
        @Header("postSynchronizationRequests") List<CttSynchronizationRequest> postSynchronizationRequests
    ) {
        if (transportProcess.getStartTransportProcessRequest().isSkipPostSynchronization()) {
            return;
        }
        // The stage is set before syncResult and before the requests are prepared.
        transportProcess.setStage(TransportProcessStage.POST_SYNCHRONIZATION);
        transportProcess.syncResult();
        postSynchronizationRequests.addAll(transportProcessSynchronizationService.preparePostSynchronizationRequests(transportProcess));
        log.debug("postSynchronizationRequests: {}", postSynchronizationRequests);
    }

    /**
     * Returns a new list and leaves the body list unchanged.
     */
    List<TransportProcess> filterUnfinishedTransportProcesses(List<TransportProcess> transportProcesses) {
        return transportProcesses.stream()
            .filter(transportProcess -> !transportProcess.isFinished())
            .collect(Collectors.toList());
    }

    private List<CttSynchronizationRequest> initPostSynchronizationRequests() {
        return new ArrayList<>();
    }

    private Map<TrackedObjectType, Map<String, ObjectTransportContext>> initProcessedObjectIdsPerTypeMap() {
        return new HashMap<>();
    }

    private MutableBoolean initStopFurtherTransportExecutionsHeader() {
        return new MutableBoolean(false);
    }

    private MutableObject<String> initReasonOfFurtherTransportProcessExecutionsTerminationHeader() {
        return new MutableObject<>("");
    }

    public TransportProcessPipeline(final TransportProcessSynchronizationService transportProcessSynchronizationService) {
        this.transportProcessSynchronizationService = transportProcessSynchronizationService;
    }

}
