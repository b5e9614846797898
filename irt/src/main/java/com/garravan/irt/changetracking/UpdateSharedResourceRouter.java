/*
 * Runs a shared resource update as a chain of Camel routes. The entry route registers the process
 * and checks the objects. A synchronization is then requested, the resource is updated, and a
 * second synchronization follows, handled by the finish route. The routes pass state to each other
 * only through exchange headers (requestId, organizationId, agentId, destinationRoute, the result
 * stage) and the body. Every route catches any Throwable, logs it in the errorMessage header, and
 * calls finishUpdateSharedResourceProcess, so a failure at any step still closes the registered
 * process.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateSharedResourceRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(UpdateSharedResourceRouter.class);

    @Override
    public void configure() {
        // The process must be registered before the checks run, because the catch block below
        // finishes that process on any failure, including a failed check.
        from("direct:updateSharedResourceEntryPoint")
            .routeId("updateSharedResourceEntryPointRoute")
            .doTry()
                .bean("sharedResourceManagementService", "registerUpdateSharedResourceProcess")
                .bean("sharedResourceManagementService", "checkObjectsBeforeSharedResourceUpdate")
                .to("direct:startPreSynchronizationBeforeUpdatingResource")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Updating of shared resource ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
            .endDoTry();

        // Builds the synchronization request that runs before the update and hands it to the
        // shared synchronization filtering route.
        from("direct:startPreSynchronizationBeforeUpdatingResource")
            .routeId("startPreSynchronizationBeforeUpdatingResourceRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:updateSharedResource"))
                .setHeader("updateSharedResourceResultStage", constant(UpdateSharedResourceResult.Stage.INITIAL_SYNCHRONIZATION))
                .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceUpdateProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization before updating of shared resource ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
            .endDoTry();

        from("direct:updateSharedResource")
            .routeId("updateSharedResourceRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceUpdateProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("sharedResourceManagementService", "updateResource")
                .choice()
                    .when(body())
                        .to("direct:startPostSynchronizationAfterUpdatingResource")
                    .endChoice()
                    .otherwise()
                        .log(LoggingLevel.INFO, log, "Post synchronization after updating of shared resource will not be started" +
                            " because shared resource has been already updated")
                        .setHeader("infoMessage", simple("Shared resource didn't update because it has been already updated"))
                        .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
                    .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of pre synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
            .endDoTry();

        // Same shape as the pre synchronization route, but it sends the result on to the finish
        // route with the POST_SYNCHRONIZATION stage.
        from("direct:startPostSynchronizationAfterUpdatingResource")
            .routeId("startPostSynchronizationAfterUpdatingResourceRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:finishUpdateSharedResourceProcess"))
                .setHeader("updateSharedResourceResultStage", constant(UpdateSharedResourceResult.Stage.POST_SYNCHRONIZATION))
                .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceUpdateProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization after updating of shared resource ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
            .endDoTry();

        // The last step of the chain. Its catch does not finish the process itself, because the
        // doFinally below does that.
        from("direct:finishUpdateSharedResourceProcess")
            .routeId("finishUpdateSharedResourceProcessRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceUpdateProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of post synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("sharedResourceManagementService", "finishUpdateSharedResourceProcess")
            .endDoTry();
    }
}
