/*
 * Defines the Camel routes for an update of APIProxy Garravan Policies. The direct entry point
 * registers the process and splits the initial synchronization requests into the synchronization
 * filtering route. Synchronization results come back as messages on SEDA queues: the initial
 * results route counts them and updates the policies once the last one is in, then passes any post
 * synchronization requests to another queue. Post synchronization results end the request on a
 * final queue. Each stage copies requestId and organizationId from the body into headers before
 * its bean calls. Every stage calls finishUpdateGarravanPoliciesRequest on failure.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the Camel context picks up these routes; the bean names used in
 * the routes are looked up in the registry at runtime, so renaming those beans breaks the routes.
 */
@Component
public class ApiProxyGarravanPoliciesRouter extends RouteBuilder {

    /**
     * Used as the log category of every log step in the routes, so the DEBUG traces and ERROR
     * messages appear under this class.
     */
    private static final Logger log = LoggerFactory.getLogger(ApiProxyGarravanPoliciesRouter.class);

    /**
     * An update of APIProxy Garravan Policies runs in stages: register the process, run an initial
     * synchronization per request, update the policies once every initial synchronization has
     * finished, optionally run a post synchronization, then finish the request.
     */
    @Override
    public void configure() throws Exception {

        // Every failure in this route ends the update request through
        // finishUpdateGarravanPoliciesRequest, so the process never stays registered after an error
        // here.
        from("direct:apiProxyGarravanPoliciesRouterEntryPoint")
                .routeId("apiProxyGarravanPoliciesRouterEntryPoint")
                .doTry()
                    .bean("apiProxyGarravanPoliciesService", "registerNewApiProxyPoliciesProcess")
                    .bean("apiProxyGarravanPoliciesService", "createInitialSynchronizationRequests")
                    .split(body())
                        .log(LoggingLevel.DEBUG, log, "Starting initial synchronization before updating APIProxy Garravan Policies ${body}.")
                        .setHeader("agentId").simple("${body.agentId}")
                        .setHeader("synchronizationRequest", body())
                        .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Update APIProxy Garravan Policies ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
                .endDoTry()
                .end();

        // Handles one initial synchronization result per message; purgeWhenStopping discards
        // queued results when the route stops. The original event is kept in a header because
        // processSynchronizationResultAfterInitialSynchronization replaces the body with an object
        // holding the related and finished request lists. Only the result that makes both list
        // sizes equal goes on: with 3 related requests, the results finishing the 1st and 2nd are
        // logged and skipped, and the 3rd (3 == 3) triggers the failure check and
        // updateGarravanPolicies. The body that updateGarravanPolicies returns is queued for post
        // synchronization, and that next route reads it as a collection.
        from("seda:updateGarravanPoliciesAfterInitialSynchronization?purgeWhenStopping=true")
                .routeId("updateGarravanPoliciesAfterInitialSynchronizationRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("apiProxyGarravanPoliciesService", "processSynchronizationResultAfterInitialSynchronization")
                    .choice()
                        .when().simple("${body.relatedSynchronizationRequests.size()} == ${body.finishedSynchronizationRequests.size()}")
                            .setHeader("requestId", simple("${body.requestId}"))
                            .setHeader("organizationId", simple("${body.organizationId}"))
                            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                            .bean("apiProxyGarravanPoliciesService", "updateGarravanPolicies")
                            .to("seda:sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary?purgeWhenStopping=true")
                        .endChoice()
                        .otherwise()
                            .log(LoggingLevel.DEBUG, log, "Skipping synchronization result ${header.synchronizationFinishedEvent}, because it is not the last.")
                        .endChoice()
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of initial synchronization result ${body} during APIProxy Garravan Policies update failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
                .endDoTry();

        // The body is the collection of post synchronization requests. If it is non-empty, each
        // request goes to the filtering route by agentId and the request stays open until its
        // result reaches the finish route. If it is empty (size 0), nothing is synchronized and
        // the request is finished here.
        from("seda:sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary?purgeWhenStopping=true")
                .routeId("sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessaryRoute")
                .doTry()
                    .choice()
                        .when().simple("${body.size()} > 0")
                            .split(body())
                                .log(LoggingLevel.DEBUG, log, "Starting post synchronization after updating APIProxy Garravan Policies ${body}.")
                                .setHeader("agentId").simple("${body.agentId}")
                                .setHeader("synchronizationRequest", body())
                                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                            .end()
                        .endChoice()
                        .otherwise()
                            .log(LoggingLevel.DEBUG, log, "Post synchronization after updating APIProxy Garravan Policies will not be started because CttSynchronizationRequest list is empty")
                            .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
                        .endChoice()
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
                .endDoTry();

        // Handles post synchronization results. Unlike the initial results route, it does not
        // compare counts: each message on this queue ends the request. doFinally runs after either
        // the try or the catch block, so finishUpdateGarravanPoliciesRequest is called once per
        // message whether checkIfSynchronizationIsNotFailed passes or throws. The catch only logs
        // the error.
        from("seda:finishUpdateGarravanPoliciesAfterPostSynchronization?purgeWhenStopping=true")
                .routeId("finishUpdateGarravanPoliciesAfterPostSynchronizationRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("apiProxyGarravanPoliciesService", "processSynchronizationResultAfterPostSynchronization")
                    .setHeader("requestId", simple("${body.requestId}"))
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of post synchronization result ${body} during APIProxy Garravan Policies update failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .doFinally()
                    .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
                .end();

    }
}
