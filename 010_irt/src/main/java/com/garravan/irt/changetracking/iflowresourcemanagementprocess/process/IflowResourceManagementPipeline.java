/*
 * Camel routes that carry a rename process from hand-off to completion. A process reaches the
 * rename route either from the starter or after initial synchronization, through a seda queue
 * whose bean fetches the process. The rename route performs the rename, prepares a
 * post-synchronization request and sends it to the shared synchronization filtering route. A later
 * post-synchronization event arrives on another queue, is checked for failure and forwarded to the
 * finish route, which closes the process through the finalizer. Routes that catch an exception
 * record their route id in a failedRoute header and hand the exchange to a failure route.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class IflowResourceManagementPipeline extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementPipeline.class);

    /**
     * Both seda queues decouple the sender from processing, and purgeWhenStopping=true drops
     * queued messages when the route stops.
     */
    public static final String IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:renameIFlowResourceRoute?purgeWhenStopping=true";
    /**
     * A direct endpoint, so failure handling runs synchronously in the thread of the route that
     * caught the exception.
     */
    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE = "direct:finishIFlowResourceManagementProcessAfterUnexpectedFailure";
    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:finishIFlowResourceManagementProcess?purgeWhenStopping=true";

    @Override
    public void configure() {
        from("seda:startIFlowResourceManagementAfterInitialSynchronization")
            .routeId("startIFlowResourceManagementAfterInitialSynchronization")
            .doTry()
                .bean("iflowResourceManagementSynchronizationService", "retrieveRenameIFlowResourceProcessAfterInitialSynchronization")
                .setHeader("requestId", simple("${body.requestId}"))
                .to(IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "IFlowResourceManagement process failed after initial synchronization.  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();

        from(IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .routeId("renameIFlowResourceRoute")
            .doTry()
                .setHeader("organizationId", simple("${body.organizationId}"))
                .setHeader("requestId", simple("${body.requestId}"))
                .bean("iflowResourceManagementService", "renameIFlowResource")
                .bean("iflowResourceManagementSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "IFlowResourceManagement process failed.  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();

        from("seda:finishIFlowResourceManagementAfterPostSynchronization")
            .routeId("finishIFlowResourceManagementAfterPostSynchronizationRouter")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .setHeader("requestId").method("iflowResourceManagementSynchronizationService", "fetchRequestId")
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to("direct:finishTransportProcessesAfterUnexpectedFailure")
            .end();

        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .routeId("finishIFlowResourceManagementProcessAfterUnexpectedFailureRouter")
                .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered");

        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .routeId("finishIFlowResourceManagementProcessRoute")
            .doTry()
                .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "IFlowResourceManagement process completed")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Finishing RenameIFlowResourceProcess ${header.requestId}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();
    }
}
