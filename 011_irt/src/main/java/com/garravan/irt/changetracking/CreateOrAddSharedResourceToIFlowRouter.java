/*
 * Creates a new shared resource for an iFlow, or adds an existing one, around one or two
 * synchronizations, using synchronous direct routes that call the sharedResourceManagementService
 * bean by name. The entry route registers the process, runs the create or add checks and starts a
 * pre synchronization. Each synchronization request carries a destinationRoute header naming the
 * next route in this file, plus a header with its CreateOrAddSharedResourceToIFlowResult stage.
 * After the pre synchronization the resource is created or added, and the returned body decides
 * whether a post synchronization runs before linking. Each catch ends the process, and the linking
 * route also ends it in its finally block.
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
 * Spring registers this as a bean, and configure defines six direct routes chained by endpoint
 * name, so renaming an endpoint means updating every to() call or destinationRoute header that
 * names it.
 */
@Component
public class CreateOrAddSharedResourceToIFlowRouter extends RouteBuilder {

    /**
     * Every log step below passes this logger; INFO lines mark the start of each synchronization,
     * and ERROR lines carry the full stack trace built in the catch blocks.
     */
    private static final Logger log = LoggerFactory.getLogger(CreateOrAddSharedResourceToIFlowRouter.class);

    /**
     * Routes are joined only through direct endpoints, so headers such as requestId,
     * organizationId and destinationRoute set in one route stay on the exchange for the routes it
     * calls.
     */
    @Override
    public void configure()  {

        // The body left by registerSharedResourceCreationOrAdditionProcess must expose
        // createNewResource: true selects the checks before creating a new resource, false the
        // checks before adding an existing one. The pre synchronization runs in the same thread
        // through the direct call, and its errors are handled by that route's own catch. This
        // catch covers registration and the checks, and reads requestId from headers already on
        // the exchange.
        from("direct:createOrAddSharedResourceToIFlowEntryPoint")
                .routeId("createOrAddSharedResourceToIFlowEntryPointRoute")
                .doTry()
                    .bean("sharedResourceManagementService", "registerSharedResourceCreationOrAdditionProcess")
                    .choice()
                        .when().simple("${body.createNewResource}")
                            .bean("sharedResourceManagementService", "checkObjectsBeforeSharedResourceCreation")
                        .otherwise()
                            .bean("sharedResourceManagementService", "checkObjectsBeforeSharedResourceAddition")
                    .endChoice()
                    .end()
                    .to("direct:startPreSynchronizationBeforeSharedResourceCreationOrAddition")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Creation/Addition of shared resource for iFlow ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // destinationRoute and the INITIAL_SYNCHRONIZATION stage are set before
        // createSynchronizationRequestForSharedResourceCreationOrAdditionProcess runs, so both
        // headers are present when that bean builds the request. The built request becomes the
        // body, and its agentId and the request itself are copied to headers before it goes to the
        // CTT synchronization filtering route.
        from("direct:startPreSynchronizationBeforeSharedResourceCreationOrAddition")
                .routeId("startPreSynchronizationBeforeSharedResourceCreationOrAdditionRoute")
                .doTry()
                    .setHeader("destinationRoute", simple("direct:createResourceForIFlow"))
                    .setHeader("createOrAddSharedResourceToIFlowResult", constant(CreateOrAddSharedResourceToIFlowResult.Stage.INITIAL_SYNCHRONIZATION.name()))
                    .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceCreationOrAdditionProcess")
                    .log(LoggingLevel.INFO, log, "Starting synchronization before creation/addition of shared resource for iFlow ${body}.")
                    .setHeader("agentId").simple("${body.agentId}")
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // Expects a synchronization finished event as body. It is kept in the
        // synchronizationFinishedEvent header before the result processing replaces the body with
        // an object exposing requestId and organizationId, which are copied to headers before
        // createOrAddResource runs. A true body from createOrAddResource leads to a post
        // synchronization; otherwise linking starts straight away.
        from("direct:createResourceForIFlow")
                .routeId("createResourceForIFlowRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceCreationOrAdditionProcess")
                    .setHeader("requestId", simple("${body.requestId}"))
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .bean("sharedResourceManagementService", "createOrAddResource")
                    // the body now holds the result of createOrAddResource and decides whether a post synchronization runs
                    .choice()
                        .when().body()
                            .to("direct:startPostSynchronization")
                        .endChoice()
                        .otherwise()
                            .to("direct:linkSharedResourceWithResource")
                        .endChoice()
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Processing of pre synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // Uses the same request-building bean method as the pre synchronization. Only the two
        // headers differ: destinationRoute now names
        // direct:processSynchronizationResultAfterPostSynchronization, and the stage is
        // POST_SYNCHRONIZATION.
        from("direct:startPostSynchronization")
                .routeId("startPostSynchronizationRoute")
                .doTry()
                    .setHeader("destinationRoute", simple("direct:processSynchronizationResultAfterPostSynchronization"))
                    .setHeader("createOrAddSharedResourceToIFlowResult", constant(CreateOrAddSharedResourceToIFlowResult.Stage.POST_SYNCHRONIZATION.name()))
                    .bean("sharedResourceManagementService", "createSynchronizationRequestForSharedResourceCreationOrAdditionProcess")
                    .log(LoggingLevel.INFO, log, "Starting synchronization after creation of new resource for iFlow ${body}.")
                    .setHeader("agentId").simple("${body.agentId}")
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // Handles the post synchronization result with the same processing method as the pre
        // synchronization result and resets requestId and organizationId from it. It then meets
        // the path that skipped post synchronization at the linking route.
        from("direct:processSynchronizationResultAfterPostSynchronization")
                .routeId("processSynchronizationResultAfterPostSynchronizationRoute")
                .doTry()
                    .setHeader("synchronizationFinishedEvent", body())
                    .bean("sharedResourceManagementService", "processSynchronizationResultOfSharedResourceCreationOrAdditionProcess")
                    .setHeader("requestId", simple("${body.requestId}"))
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .to("direct:linkSharedResourceWithResource")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Processing of post synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();

        // Last step on both paths: prepares the resources, links the shared object with the target
        // resource, then synchronizes the shared resource if needed. doFinally ends the process
        // whether these succeed or fail, so the catch only logs. Because this catch handles the
        // error, routes that called this one through direct see no exception and do not run their
        // own finish step as well.
        from("direct:linkSharedResourceWithResource")
                .routeId("linkSharedResourceWithResourceRoute")
                .doTry()
                    .bean("sharedResourceManagementService", "prepareResourcesForLinking")
                    .bean("sharedResourceManagementService", "linkSharedObjectAndTargetResource")
                    .bean("sharedResourceManagementService", "synchronizeSharedResourceIfNecessary")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage").simple("Creation/Addition of shared resource for iFlow ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .doFinally()
                    .bean("sharedResourceManagementService", "finishCreateOrAddSharedResourceToIFlowProcess")
                .endDoTry();
    }
}
