/*
 * Defines the Camel routes that carry a security content management process from its queued start
 * to its final stage. The main route runs the submit or delete step and hands a synchronization
 * request to the core filtering route. The finished event returns on a second queue, and from
 * there the process is sent on to finalization. Any exception is sent to a direct failure route,
 * which sets an error message so the finalizer marks the process FAILED.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class SecurityContentManagementPipeline extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementPipeline.class);

    /**
     * purgeWhenStopping makes the seda endpoint discard messages still queued when the route
     * stops.
     */
    public static final String SECURITY_CONTENT_MANAGEMENT_ROUTE = "seda:securityContentManagement?purgeWhenStopping=true";
    public static final String FINISH_SECURITY_CONTENT_MANAGEMENT_WITH_FAILURE_ROUTE = "direct:finishSecurityContentManagementProcessAfterUnexpectedFailure";
    public static final String FINISH_SECURITY_CONTENT_MANAGEMENT_ROUTE = "seda:finishSecurityContentManagementProcess?purgeWhenStopping=true";

    @Override
    public void configure() {
        // The incoming body is the process. CREATE and UPDATE share the submit step, DELETE runs
        // the delete step, and any other operation skips both. After
        // preparePostSynchronizationRequest the body becomes the CttSynchronizationRequest it
        // returns, which is why agentId is read from the body and the whole body is copied into
        // the synchronizationRequest header.
        from(SECURITY_CONTENT_MANAGEMENT_ROUTE)
                .routeId("securityContentManagementRoute")
                .doTry()
                .choice()
                .when(simple("${body.securityContentManagementProcessRequest.operation} == 'CREATE' || ${body.securityContentManagementProcessRequest.operation} == 'UPDATE'")).bean("securityContentManagementService", "submitSecurityContentObject")
                .endChoice()
                .when(simple("${body.securityContentManagementProcessRequest.operation} == 'DELETE'")).bean("securityContentManagementService", "deleteSecurityContentObject")
                .endChoice()
                .end()
                .bean("securityContentManagementSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "SecurityContentManagementProcess process failed.  Error: ${exception.message}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_SECURITY_CONTENT_MANAGEMENT_WITH_FAILURE_ROUTE)
                .end();

        // This endpoint must equal DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION, which is written
        // into the synchronization request as its destination. The event is kept in a header
        // before the body is replaced, because fetchRequestId reads it from there. Only CREATE and
        // UPDATE update the credential object, while DELETE goes straight to finalization.
        from("seda:finishSecurityContentManagementAfterPostSynchronization")
                .routeId("finishSecurityContentManagementAfterPostSynchronizationRoute")
                .setHeader("synchronizationFinishedEvent", body())
                .doTry()
                .setHeader("requestId").method("securityContentManagementSynchronizationService", "fetchRequestId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("securityContentManagementSynchronizationService", "getSecurityContentManagementProcess")
                .choice()
                .when(simple("${body.securityContentManagementProcessRequest.operation} == 'CREATE' || ${body.securityContentManagementProcessRequest.operation} == 'UPDATE'"))
                .bean("securityContentManagementService", "updateSecurityContentCredentialObject")
                .endChoice()
                .end()
                .to(FINISH_SECURITY_CONTENT_MANAGEMENT_ROUTE)
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_SECURITY_CONTENT_MANAGEMENT_WITH_FAILURE_ROUTE)
                .end();

        // The finalizer sets FAILED because of the non-blank errorMessage header built here, which
        // replaces any errorMessage set earlier.
        from(FINISH_SECURITY_CONTENT_MANAGEMENT_WITH_FAILURE_ROUTE)
                .routeId("finishSecurityContentManagementProcessAfterUnexpectedFailureRoute")
                .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("securityContentManagementFinalizer", "finishSecurityContentManagementProcessIfRegistered");

        // No errorMessage header is normally present here, so the finalizer marks the process
        // COMPLETED. If finalizing throws, the failure route calls the finalizer again, this time
        // with an error message.
        from(FINISH_SECURITY_CONTENT_MANAGEMENT_ROUTE)
                .routeId("finishSecurityContentManagementProcessRoute")
                .doTry()
                .bean("securityContentManagementFinalizer", "finishSecurityContentManagementProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "SecurityContentManagementProcess completed")
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Finishing SecurityContentManagementProcess ${header.requestId}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_SECURITY_CONTENT_MANAGEMENT_WITH_FAILURE_ROUTE)
                .end();
    }
}
