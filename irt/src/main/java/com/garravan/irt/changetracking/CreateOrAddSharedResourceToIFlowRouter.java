/*
 * Defines the Camel routes that carry a request to create a shared resource for an iFlow, or to
 * add an existing one to it, through synchronization and linking. The entry route registers the
 * process and runs the create or add checks. A pre-synchronization request then goes to the
 * synchronization filtering route, with a header naming the route that handles its result. That
 * handler creates or adds the resource, then either starts a post-synchronization round, whose
 * result handler links afterwards, or links straight away. Every route catches any Throwable, logs
 * it and calls finishCreateOrAddSharedResourceToIFlowProcess; the linking route also calls it on
 * success.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean steps look up their targets by name, so sharedResourceManagementService and
 * trackedObjectsSynchronizationService must be registered under exactly those names.
 */
@Component
public class CreateOrAddSharedResourceToIFlowRouter extends RouteBuilder {

    /**
     * Passed to each log step so that route output appears under this class's logger.
     */
    private static final Logger log = LoggerFactory.getLogger(CreateOrAddSharedResourceToIFlowRouter.class);

    /**
     * The six routes are joined only by their direct: endpoint names, so renaming one means
     * changing its from, every to that targets it and the destinationRoute header that names it.
     */
    @Override
    public void configure() {
        // The choice reads createNewResource from the body returned by
        // registerSharedResourceCreationOrAdditionProcess, so that call must come first. The
        // choice is closed with end so both branches continue to the pre-synchronization route.
        from("direct:createOrAddSharedResourceToIFlowEntryPoint").routeId("createOrAddSharedResourceToIFlowEntryPointRoute")
                .doTry()
                    .bean("sharedResourceManagementService", "registerSharedResourceCreationOrAdditionProcess")
                    .choice()
                        .when(simple("${body.createNewResource}"))
                            .bean("sharedResourceManagementService", "checkObjectsBeforeSharedResourceCreation")
                        .otherwise()
                            .bean("sharedResourceManagementService", "checkObjectsBeforeSharedResourceAddition")
                    .endChoice()
                    .end()
                    .to("direct:startPreSynchronizationBeforeSharedResourceCreationOrAddition")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Creation/Addition of shared resource for iFlow ${header.requestId} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // destinationRoute points at createResourceForIFlow and the stage is
        // INITIAL_SYNCHRONIZATION; both are set before the request bean runs. agentId and
        // synchronizationRequest are copied into headers from the built request, so they survive
        // later changes to the body.
        from("direct:startPreSynchronizationBeforeSharedResourceCreationOrAddition").routeId("startPreSynchronizationBeforeSharedResourceCreationOrAdditionRoute")
                .doTry()
                    .setHeader("destinationRoute", simple("direct:createResourceForIFlow"))
                    .setHeader("createOrAddSharedResourceToIFlowResult", constant(CreateOrAddSharedResourceToIFlowResult.Stage.INITIAL_SYNCHRONIZATION.name()))
                    .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceCreationOrAdditionProcess")
                    .log(LoggingLevel.INFO, log, "Starting synchronization before creation/addition of shared resource for iFlow ${body}.")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // The incoming body is saved as synchronizationFinishedEvent before the processing bean
        // replaces it. If checkIfSynchronizationIsNotFailed throws, createOrAddResource is never
        // called. A Boolean true from createOrAddResource starts a post-synchronization round, and
        // false goes straight to linking.
        from("direct:createResourceForIFlow").routeId("createResourceForIFlowRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceCreationOrAdditionProcess")
                    .setHeader("requestId", simple("${body.requestId}"))
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                    .bean("sharedResourceManagementService", "createOrAddResource")
                    .choice()
                        .when(body())
                            .to("direct:startPostSynchronization")
                        .endChoice()
                        .otherwise()
                            .to("direct:linkSharedResourceWithResource")
                        .endChoice()
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of pre synchronization result ${body} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // The same request bean builds this request as in the pre-synchronization route; only the
        // stage and destinationRoute headers differ.
        from("direct:startPostSynchronization").routeId("startPostSynchronizationRoute")
                .doTry()
                    .setHeader("destinationRoute", simple("direct:processSynchronizationResultAfterPostSynchronization"))
                    .setHeader("createOrAddSharedResourceToIFlowResult", constant(CreateOrAddSharedResourceToIFlowResult.Stage.POST_SYNCHRONIZATION.name()))
                    .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceCreationOrAdditionProcess")
                    .log(LoggingLevel.INFO, log, "Starting synchronization after creation of new resource for iFlow ${body}.")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // Handles the result the same way as createResourceForIFlow, but with no create or add
        // step: once the status check passes, the exchange always goes to linking.
        from("direct:processSynchronizationResultAfterPostSynchronization").routeId("processSynchronizationResultAfterPostSynchronizationRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceCreationOrAdditionProcess")
                    .setHeader("requestId", simple("${body.requestId}"))
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                    .to("direct:linkSharedResourceWithResource")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Processing of post synchronization result ${body} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // The three steps share one try block, so a failure skips the later steps. Finishing sits
        // in doFinally, so it runs once on success and once on failure. The catch handles the
        // exception here, so it does not reach the calling route's catch, and finish is not called
        // a second time.
        from("direct:linkSharedResourceWithResource").routeId("linkSharedResourceWithResourceRoute")
                .doTry()
                    .bean("sharedResourceManagementService", "prepareResourcesForLinking")
                    .bean("sharedResourceManagementService", "linkSharedObjectAndTargetResource")
                    .bean("sharedResourceManagementService", "synchronizeSharedResourceIfNecessary")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Creation/Addition of shared resource for iFlow ${header.requestId} failed. Cause: ${exception.message}. " +
                            "Stacktrace:\n ${exception.stacktrace}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .doFinally()
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

    }

}
