/*
 * Runs an update of API proxy policies as a chain of Camel routes wrapped around two
 * synchronization passes. The direct entry route registers the process, builds an initial
 * synchronization request and sends it to the core synchronization filtering route. A seda route
 * then takes a synchronization result, checks that it did not fail and calls
 * updateGarravanPolicies. The returned list goes to a second seda route that starts one post
 * synchronization per element, or finishes the request at once when the list is empty. A third
 * seda route handles a post synchronization result. Every route catches any Throwable, logs an
 * errorMessage header and calls finishUpdateGarravanPoliciesRequest.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Camel route definitions only: all work is done by the Spring beans named in the bean calls, and
 * state moves between steps through the exchange body and headers.
 */
@Component
public class ApiProxyGarravanPoliciesRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(ApiProxyGarravanPoliciesRouter.class);

    @Override
    public void configure() throws Exception {
        // The two service calls run in order: the first registers the process, and the second
        // replaces the body with the synchronization request. The agentId and
        // synchronizationRequest headers are read from that new body before it is sent to the
        // filtering route. If anything here fails, the catch block ends the request with its
        // requestId in the log message.
        from("direct:apiProxyGarravanPoliciesRouterEntryPoint").routeId("apiProxyGarravanPoliciesRouterEntryPoint")
            .doTry()
                .bean("apiProxyGarravanPoliciesService", "registerNewApiProxyPoliciesProcess")
                .bean("apiProxyGarravanPoliciesService", "createInitialSynchronizationRequest")
                .log(LoggingLevel.DEBUG, log, "Starting initial synchronization before updating APIProxy Garravan Policies ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Update APIProxy Garravan Policies ${header.requestId} failed. Cause: ${exception.message}. " +
                    "Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
            .endDoTry()
        .end();

        // purgeWhenStopping drops queued results when the route stops. The incoming event is
        // copied into a header first because
        // processSynchronizationResultAfterInitialSynchronization replaces the body. requestId and
        // organizationId are then taken from the new body, before the failure check and the policy
        // update.
        from("seda:updateGarravanPoliciesAfterInitialSynchronization?purgeWhenStopping=true")
            .routeId("updateGarravanPoliciesAfterInitialSynchronizationRoute")
            .doTry()
            .setHeader("synchronizationFinishedEvent", body())
            .bean("apiProxyGarravanPoliciesService", "processSynchronizationResultAfterInitialSynchronization")
            .setHeader("requestId", simple("${body.requestId}"))
            .setHeader("organizationId", simple("${body.organizationId}"))
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .bean("apiProxyGarravanPoliciesService", "updateGarravanPolicies")
            .to("seda:sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary?purgeWhenStopping=true")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of initial synchronization result ${body} during " +
                    "APIProxy Garravan Policies update failed. Cause: ${exception.message}. " +
                    "Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
            .endDoTry();

        // The body is expected to be the collection returned by updateGarravanPolicies. When it
        // has elements, split handles each one separately, and each request gets its own agentId
        // header. When it is empty, no synchronization is sent, so the request is finished here.
        from("seda:sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary?purgeWhenStopping=true")
            .routeId("sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessaryRoute")
            .doTry()
            .choice()
                .when(simple("${body.size()} > 0"))
                    .split(body())
                    .log(LoggingLevel.DEBUG, log, "Starting post synchronization after updating APIProxy Garravan Policies ${body}.")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .end()
            .endChoice()
            .otherwise()
                .log(LoggingLevel.DEBUG, log, "Post synchronization after updating APIProxy Garravan Policies will not be started because " +
                    "CttSynchronizationRequest list is empty")
                .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
            .endChoice()
            .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("sendRequestForPostSynchronizationAfterUpdatingGarravanPoliciesIfNecessary " +
                    "${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
            .endDoTry();

        // Unlike the other routes, finishUpdateGarravanPoliciesRequest sits in doFinally, so it
        // runs once whether the result check passes or throws. This makes this route the normal
        // end of the whole update.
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
                .setHeader("errorMessage", simple("Processing of post synchronization result ${body} during " +
                    "APIProxy Garravan Policies update failed. Cause: ${exception.message}. " +
                    "Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .doFinally()
                .bean("apiProxyGarravanPoliciesService", "finishUpdateGarravanPoliciesRequest")
            .end();
    }

}
