/*
 * Defines the Camel routes that drive a rename-resource process. These are an entry route after
 * initial synchronization, the rename step followed by a post-synchronization request, a check of
 * that synchronization's outcome, and two finishing routes for success and failure. Every route
 * except the failure route catches exceptions, records its id in the failedRoute header and hands
 * off to the failure route, which has the finalizer mark the process FAILED. The requestId header
 * set along the way is how the finalizer finds the process.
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
     * Queued SEDA endpoint; purgeWhenStopping drops any messages still queued when the route
     * stops.
     */
    public static final String IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:renameIFlowResourceRoute?purgeWhenStopping=true";

    /**
     * A direct endpoint, so failure handling runs synchronously in the route that caught the
     * exception.
     */
    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE = "direct:finishIFlowResourceManagementProcessAfterUnexpectedFailure";

    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:finishIFlowResourceManagementProcess?purgeWhenStopping=true";

    @Override
    public void configure() {

        // Used once initial synchronization is done. The synchronization service returns the
        // process as the body, and its requestId is copied into a header before the rename route
        // is queued.
        from("seda:startIFlowResourceManagementAfterInitialSynchronization")
            .routeId("startIFlowResourceManagementAfterInitialSynchronization")
            .doTry()
            .bean("iflowResourceManagementSynchronizationService", "retrieveRenameIFlowResourceProcessAfterInitialSynchronization")
            .setHeader("requestId", simple("${body.requestId}"))
            .to(IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
            .log(
                LoggingLevel.ERROR,
                log,
                "IFlowResourceManagement process failed after initial synchronization.  Error: ${exception.message}"
            )
            .setHeader("failedRoute", simple("${routeId}"))
            .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();

        // The body here is the process. Both headers are set before any bean runs, so a failed
        // rename can still be finished by request id.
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
            .log(
                LoggingLevel.ERROR,
                log,
                "IFlowResourceManagement process failed.  Error: ${exception.message}"
            )
            .setHeader("failedRoute", simple("${routeId}"))
            .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();

        // Receives the event that ends post-synchronization. A failed synchronization throws in
        // the check and goes to the failure route; otherwise the request id is fetched and the
        // success finish is queued.
        from("seda:finishIFlowResourceManagementAfterPostSynchronization")
            .routeId("finishIFlowResourceManagementAfterPostSynchronizationRouter")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .setHeader("requestId")
            .method("iflowResourceManagementSynchronizationService", "fetchRequestId")
            .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("failedRoute", simple("${routeId}"))
            .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();

        // Builds errorMessage from the failing route id and the exception, so the finalizer sees a
        // non-blank message and marks the process FAILED.
        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .routeId("finishIFlowResourceManagementProcessAfterUnexpectedFailureRouter")
            .setHeader(
                "errorMessage",
                simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
            )
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered");

        // This path sets no errorMessage header, so the finalizer marks the process COMPLETED. If
        // finishing itself throws, the failure route is tried instead.
        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE)
            .routeId("finishIFlowResourceManagementProcessRoute")
            .doTry()
            .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered")
            .log(LoggingLevel.INFO, log, "IFlowResourceManagement process completed")
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader(
                "errorMessage",
                simple("Finishing RenameIFlowResourceProcess ${header.requestId}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
            )
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .setHeader("failedRoute", simple("${routeId}"))
            .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
            .end();
    }

}
