/*
 * Camel routes that run a shared-resource update as a chain of direct endpoints. The chain
 * registers the process and checks the objects, then runs a pre-synchronization, applies the
 * update, and, when the update reports true, runs a post-synchronization. Each synchronization
 * request carries a "destinationRoute" header naming where processing resumes,
 * "direct:updateSharedResource" or "direct:finishUpdateSharedResourceProcess", plus a stage
 * header. It is then sent to the CTT synchronization filtering route. Every route catches
 * Throwable, logs an errorMessage header and calls finishUpdateSharedResourceProcess, so a failed
 * run still ends the registered process. The last route makes that call in doFinally.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A class that provides a camel route for updating of shared resource
 */
@Component
public class UpdateSharedResourceRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(UpdateSharedResourceRouter.class);

    /**
     * Every bean step is resolved by the registry name "sharedResourceManagementService" and a
     * method name. Because the endpoints are direct, each hand-off runs in the same exchange and
     * thread as its caller.
     */
    @Override
    public void configure() {
        //@formatter:off
        from("direct:updateSharedResourceEntryPoint")
            .routeId("updateSharedResourceEntryPointRoute")
            .doTry()
                .bean(
                    "sharedResourceManagementService",
                    "registerUpdateSharedResourceProcess"
                )
                .bean(
                    "sharedResourceManagementService",
                    "checkObjectsBeforeSharedResourceUpdate"
                )
                .to("direct:startPreSynchronizationBeforeUpdatingResource")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader(
                    "errorMessage",
                    simple("Updating of shared resource ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(
                    LoggingLevel.ERROR,
                    log,
                    "${header.errorMessage}"
                )
                .bean(
                    "sharedResourceManagementService",
                    "finishUpdateSharedResourceProcess"
                )
            .endDoTry();

        // The destination and stage headers are set before the request bean is called, so they are
        // already on the exchange when it runs. The new body is the synchronization request. Its
        // agentId is copied into a header, and the request itself is kept in the
        // "synchronizationRequest" header before it goes to the filtering route.
        from("direct:startPreSynchronizationBeforeUpdatingResource")
            .routeId("startPreSynchronizationBeforeUpdatingResourceRoute")
            .doTry()
                .setHeader(
                    "destinationRoute",
                    simple("direct:updateSharedResource")
                )
                .setHeader(
                    "updateSharedResourceResultStage",
                    constant(UpdateSharedResourceResult.Stage.INITIAL_SYNCHRONIZATION)
                )
                .bean(
                    "sharedResourceManagementService",
                    "createSynchronizationRequestForSharedResourceUpdateProcess"
                )
                .log(
                    LoggingLevel.INFO,
                    log,
                    "Starting synchronization before updating of shared resource ${body}."
                )
                .setHeader(
                    "agentId",
                    simple("${body.agentId}")
                )
                .setHeader(
                    "synchronizationRequest",
                    body()
                )
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader(
                    "errorMessage",
                    simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(
                    LoggingLevel.ERROR,
                    log,
                    "${header.errorMessage}"
                )
                .bean(
                    "sharedResourceManagementService",
                    "finishUpdateSharedResourceProcess"
                )
            .endDoTry();

        // Entered with the synchronization-finished event as the body, which is saved in a header
        // before processSynchronizationResultOfSharedResourceUpdateProcess replaces the body. The
        // requestId and organizationId headers come from that new body. The boolean returned by
        // updateResource picks the branch. True starts post-synchronization. False sets an
        // infoMessage saying the resource was already updated and finishes the process.
        from("direct:updateSharedResource")
            .routeId("updateSharedResourceRoute")
            .doTry()
                .setHeader(
                    "synchronizationFinishedEvent",
                    body()
                )
                .bean(
                    "sharedResourceManagementService",
                    "processSynchronizationResultOfSharedResourceUpdateProcess"
                )
                .setHeader(
                    "requestId",
                    simple("${body.requestId}")
                )
                .setHeader(
                    "organizationId",
                    simple("${body.organizationId}")
                )
                .bean(
                    "sharedResourceManagementService",
                    "updateResource"
                )
                .choice()
                    .when(body())
                        .to("direct:startPostSynchronizationAfterUpdatingResource")
                    .endChoice()
                    .otherwise()
                        .log(
                            LoggingLevel.INFO,
                            log,
                            "Post synchronization after updating of shared resource will not be started because shared resource has been already updated"
                        )
                        .setHeader(
                            "infoMessage",
                            simple("Shared resource didn't update because it has been already updated")
                        )
                        .bean(
                            "sharedResourceManagementService",
                            "finishUpdateSharedResourceProcess"
                        )
                    .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader(
                    "errorMessage",
                    simple("Processing of pre synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(
                    LoggingLevel.ERROR,
                    log,
                    "${header.errorMessage}"
                )
                .bean(
                    "sharedResourceManagementService",
                    "finishUpdateSharedResourceProcess"
                )
            .endDoTry();

        // Same steps as the pre-synchronization route. The differences are the stage,
        // POST_SYNCHRONIZATION, and a destination of the finish route, so the next synchronization
        // result ends the process.
        from("direct:startPostSynchronizationAfterUpdatingResource")
            .routeId("startPostSynchronizationAfterUpdatingResourceRoute")
            .doTry()
                .setHeader(
                    "destinationRoute",
                    simple("direct:finishUpdateSharedResourceProcess")
                )
                .setHeader(
                    "updateSharedResourceResultStage",
                    constant(UpdateSharedResourceResult.Stage.POST_SYNCHRONIZATION)
                )
                .bean(
                    "sharedResourceManagementService",
                    "createSynchronizationRequestForSharedResourceUpdateProcess"
                )
                .log(
                    LoggingLevel.INFO,
                    log,
                    "Starting synchronization after updating of shared resource ${body}."
                )
                .setHeader(
                    "agentId",
                    simple("${body.agentId}")
                )
                .setHeader(
                    "synchronizationRequest",
                    body()
                )
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader(
                    "errorMessage",
                    simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(
                    LoggingLevel.ERROR,
                    log,
                    "${header.errorMessage}"
                )
                .bean(
                    "sharedResourceManagementService",
                    "finishUpdateSharedResourceProcess"
                )
            .endDoTry();

        // Processes the post-synchronization event the same way as the update route. Errors here
        // are only logged; doFinally calls finishUpdateSharedResourceProcess on both success and
        // failure. If the processing bean throws, the requestId and organizationId headers are not
        // set from its result before that call.
        from("direct:finishUpdateSharedResourceProcess")
            .routeId("finishUpdateSharedResourceProcessRoute")
            .doTry()
                .setHeader(
                    "synchronizationFinishedEvent",
                    body()
                )
                .bean(
                    "sharedResourceManagementService",
                    "processSynchronizationResultOfSharedResourceUpdateProcess"
                )
                .setHeader(
                    "requestId",
                    simple("${body.requestId}")
                )
                .setHeader(
                    "organizationId",
                    simple("${body.organizationId}")
                )
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader(
                    "errorMessage",
                    simple("Processing of post synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                )
                .log(
                    LoggingLevel.ERROR,
                    log,
                    "${header.errorMessage}"
                )
            .endDoTry()
            .doFinally()
                .bean(
                    "sharedResourceManagementService",
                    "finishUpdateSharedResourceProcess"
                )
            .endDoTry();
        //@formatter:on
    }

}
