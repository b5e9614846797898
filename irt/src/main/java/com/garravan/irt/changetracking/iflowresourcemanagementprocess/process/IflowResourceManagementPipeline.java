/*
 * Defines Apache Camel routes that carry an iFlow resource rename process from the end of an
 * initial synchronization, through the rename and a follow-up synchronization request, to
 * finalization. Headers such as requestId, organizationId, agentId and synchronizationRequest are
 * set along the way for later beans and routes to read. Each stage except the failure route wraps
 * its work in doTry, stores its route id in the failedRoute header on any exception and hands the
 * exchange to one shared failure route. SEDA queues decouple the stages.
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
     * purgeWhenStopping=true drops messages still queued on this SEDA endpoint when it stops, so a
     * rename that is waiting at shutdown is not processed.
     */
    public static final String IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:renameIFlowResourceRoute?purgeWhenStopping=true";
    /**
     * A direct endpoint, so failure handling runs on the thread of the route that caught the
     * exception.
     */
    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE = "direct:finishIFlowResourceManagementProcessAfterUnexpectedFailure";
    public static final String FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE = "seda:finishIFlowResourceManagementProcess?purgeWhenStopping=true";

    @Override
    public void configure() {
        // The incoming body is kept in the synchronizationFinishedEvent header before the bean
        // call replaces it. The body the bean returns must expose requestId. The rename is queued
        // only if checkIfSynchronizationIsNotFailed does not throw; if it throws, the exchange
        // goes to the failure route.
        from("seda:startIFlowResourceManagementAfterInitialSynchronization")
                .routeId("startIFlowResourceManagementAfterInitialSynchronization").doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("iflowResourceManagementSynchronizationService", "retrieveRenameIFlowResourceProcessAfterInitialSynchronization")
                .setHeader("requestId", simple("${body.requestId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(IFLOW_RESOURCE_MANAGEMENT_ROUTE).endDoTry()
                .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "IFlowResourceManagement process failed after initial synchronization.  " +
                        "Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE).end();

        // organizationId and requestId are read from the body before the two bean calls replace
        // it. The prepared post-synchronization request is then both the body and the
        // synchronizationRequest header when it is sent to the filtering route.
        from(IFLOW_RESOURCE_MANAGEMENT_ROUTE)
                .routeId("renameIFlowResourceRoute").doTry()
                .setHeader("organizationId", simple("${body.organizationId}"))
                .setHeader("requestId", simple("${body.requestId}"))
                .bean("iflowResourceManagementService", "renameIFlowResource")
                .bean("iflowResourceManagementSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel).endDoTry()
                .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "IFlowResourceManagement process failed.  " +
                        "Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE).end();

        // The event header is set outside doTry, so it is already present if the failure route
        // runs. This catch block only sets failedRoute; it does not log.
        from("seda:finishIFlowResourceManagementAfterPostSynchronization")
                .routeId("finishIFlowResourceManagementAfterPostSynchronizationRouter")
                .setHeader("synchronizationFinishedEvent", body())
                .doTry()
                .setHeader("requestId").method("iflowResourceManagementSynchronizationService", "fetchRequestId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE).endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE).end();

        // The error message combines the failedRoute header with the exception message and stack
        // trace. This route has no doTry, so an exception from the finalizer is not caught by any
        // of these routes.
        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE)
                .routeId("finishIFlowResourceManagementProcessAfterUnexpectedFailureRouter")
                .setHeader("errorMessage", simple("""
                        Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:
                         ${exception.stacktrace}"""))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered");

        // If the finalizer throws here, the exchange goes to the failure route, which calls the
        // same finalizer method again.
        from(FINISH_IFLOW_RESOURCE_MANAGEMENT_ROUTE)
                .routeId("finishIFlowResourceManagementProcessRoute").doTry()
                .bean("iflowResourceManagementFinalizer", "finishRenameIFlowResourceProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "IFlowResourceManagement process completed").endDoTry()
                .doCatch(Exception.class)
                .setHeader("errorMessage", simple("""
                        Finishing RenameIFlowResourceProcess ${header.requestId}. Cause: ${exception.message}. Stacktrace:
                         ${exception.stacktrace}"""))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_IFLOW_RESOURCE_MANAGEMENT_WITH_FAILURE_ROUTE).end();
    }

    public IflowResourceManagementPipeline() {
    }
}
