/*
 * Defines three Camel routes that carry a PI scenario preparation request through initial
 * synchronization, scenario update and post synchronization. The first route builds the result
 * entry, the agent model and the initial synchronization requests, then sends each request on to
 * the CTT synchronization filtering route. Synchronization results come back on a SEDA queue with
 * five concurrent consumers, and only the result that completes the set of related requests starts
 * the update route. The update route handles each result item by its request type, then activates
 * the changelist if needed and sends post synchronization requests. Each route calls
 * finishScenariosPreparation when it fails, and the update route also calls it in its finally
 * block.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that Camel can find it and add these routes to its context.
 */
@Component
public class PiScenarioPreparationRouter extends RouteBuilder {

    /**
     * Logger passed to every .log step, so route messages are logged under this class's category.
     */
    private static final Logger log = LoggerFactory.getLogger(PiScenarioPreparationRouter.class);

    /**
     * In the first route, an empty list of initial synchronization requests ends preparation at
     * once; otherwise each request is sent with agentId and synchronizationRequest headers. In the
     * second route, each result is recorded, then the related request count is compared with the
     * finished count. For example, with three related requests the first two results are skipped,
     * and the third, where 3 == 3, sets requestId and organizationId, checks synchronization
     * status and runs the update. In the update route, items are processed in parallel on
     * piScenarioPreparationPool, and an item-level catch calls doCatchScenariosUpdateFailure. Post
     * synchronization requests are sent with batchMode set to false.
     */
    @Override
    public void configure() throws Exception {
        // Prepares the scenario and sends the initial synchronization requests
        from("direct:piScenarioPreparationRoute").routeId("piScenarioPreparationRoute")
            .doTry()
                .bean("piScenarioPreparationService", "createScenarioPreparationResultEntry")
                .bean("piScenarioPreparationService", "initializeAgentModel")
                .bean("piScenarioPreparationService", "createInitialSynchronizationRequests")
                .choice()
                    .when(simple("${body.size()} == 0"))
                        .bean("piScenarioPreparationService", "finishScenariosPreparation")
                    .endChoice()
                    .otherwise()
                    .split(body())
                        .log(LoggingLevel.DEBUG, log, "Starting synchronization ${body}.")
                        .setHeader("agentId", simple("${body.agentId}"))
                        .setHeader("synchronizationRequest", body())
                        .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .end()
                .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Scenario preparation request ${header.requestId} failed. Cause: ${exception.message}. " +
                    "Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("piScenarioPreparationService", "finishScenariosPreparation")
            .endDoTry()
            .doFinally()
            .end();

        // Collects the initial synchronization results; the scenario update starts once the last related request has finished
        from("seda:piScenarioPreparationAfterInitialSynchronization?purgeWhenStopping=true&concurrentConsumers=5")
            .routeId("piScenarioPreparationAfterInitialSynchronizationRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("piScenarioPreparationService", "processSynchronizationResult")
                .choice()
                    .when(simple("${body.relatedSynchronizationRequests.size()} == ${body.finishedSynchronizationRequests.size()}"))
                        .setHeader("requestId", simple("${body.requestId}"))
                        .setHeader("organizationId", simple("${body.organizationId}"))
                        .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                        .to("direct:piScenarioUpdateRoute")
                    .endChoice()
                    .otherwise()
                        .log(LoggingLevel.DEBUG, log, "Skipping synchronization result ${header.synchronizationFinishedEvent}, because it is not the last.")
                    .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of synchronization result ${body} failed."
                    + " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("piScenarioPreparationService", "finishScenariosPreparation")
            .endDoTry();

        // Processes each scenario update item by its request type, then sends the post synchronization requests
        from("direct:piScenarioUpdateRoute").routeId("piScenarioUpdateRoute")
            .doTry()
                .bean("piScenarioPreparationService", "initSourceIntegrationObjectModel")
                .bean("piScenarioPreparationService", "enrichRequestsWithIntegrationObjectModel")
                .bean("piScenarioPreparationService", "setScenarioUpdateStageAndReturnResultEntry")
                .split(simple("${body.resultItems}")).executorService("piScenarioPreparationPool")
                    .doTry()
                        .log(LoggingLevel.DEBUG, log, "Processing ScenarioUpdateResultItem: ${body}")
                        .choice()
                            .when(simple("${body.requestEntry.type} == 'AddProModuleRequest'"))
                                .bean("addPiModuleService", "addModule")
                                .bean("piModuleManagementService", "updateChangedChannelsAndResultEntry")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'RemoveProModuleRequest'"))
                                .bean("removePiModuleService", "removeModule")
                                .bean("piModuleManagementService", "updateChangedChannelsAndResultEntry")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'UpdateLoggingConfigurationRequest'"))
                                .bean("updateLoggingConfigurationService", "updateLoggingConfiguration")
                                .bean("updateLoggingConfigurationService", "updateChangedIntegrationScenarioAndResultEntry")
                            .endChoice()
                        .end()
                        .log(LoggingLevel.DEBUG, log, "ScenarioUpdateResultItem ${body} was successfully processed.")
                    .endDoTry()
                    .doCatch(Throwable.class)
                        .log(LoggingLevel.ERROR, log, "ScenarioUpdateResultItem for integration object ${body.requestEntry.integrationObjectId} "
                            + "(request id: ${header.requestId}) failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}")
                    .bean("piScenarioPreparationService", "doCatchScenariosUpdateFailure")
                .end()
            .end()
            .bean("piScenarioPreparationService", "activateChangelistIfNeeds")
            .bean("piScenarioPreparationService", "createPostSynchronizationRequests")
            .split(body())
                .log(LoggingLevel.DEBUG, log, "Starting post synchronization ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("batchMode", simple("false"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .end()
            .log(LoggingLevel.DEBUG, log, "PI scenario update ${header.requestId} finished.")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("PI scenario update ${header.requestId} failed."
                    + " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("piScenarioPreparationService", "finishScenariosPreparation")
            .end();

    }

}
