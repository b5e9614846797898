/*
 * Updates target iFlows from distribution configurations through Camel routes. The entry route
 * registers and checks the process. It then queues either a pre synchronization or the iFlow
 * update directly, depending on the needInitialSynchronization header. The update splits the
 * prepared configurations and processes each on a thread pool, then requests a post
 * synchronization. The finish route runs a second split that updates each configuration model and
 * always ends by calling finishUpdateTargetIFlowsProcess. Both splits share one Hazelcast
 * idempotent repository keyed by configuration id. This stops the same configuration from being
 * handled twice at once, and its key is removed again when that configuration's route completes.
 */
package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UpdateTargetIFlowsFromDistributionConfigurationRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(UpdateTargetIFlowsFromDistributionConfigurationRouter.class);

    /**
     * Injected through the Lombok-generated constructor. It backs the idempotent repository, so
     * duplicate detection is shared by every member of the same Hazelcast cluster.
     */
    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {
        // A single repository instance is created per configure call and captured by the lambdas
        // below. The add in idempotentConsumer and the remove in doFinally work on the same store.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "updateTargetIFlowsIdempotentRepository");
        // The process is registered first, so the catch can always finish it. The check bean runs
        // before the choice that reads needInitialSynchronization.
        from("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint")
            .routeId("updateTargetIFlowsFromDistributionConfigurationEntryPointRoute")
            .doTry()
                .bean("cpiIFlowDistributionConfigManagementService", "registerUpdateTargetIFlowsFromDistributionConfigurationProcess")
                .bean("cpiIFlowDistributionConfigManagementService", "checkObjectsBeforeIFlowsUpdate")
                .choice()
                    .when(simple("${header.needInitialSynchronization}"))
                        .to("seda:startPreSynchronizationBeforeUpdatingTargetIFlows")
                    .otherwise()
                        .to("seda:updateTargetIFlows")
                    .endChoice()
                .end() 
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Updating of target iFlows ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // purgeWhenStopping drops exchanges still queued when the route stops, so a pending update
        // is discarded rather than run after a restart.
        from("seda:startPreSynchronizationBeforeUpdatingTargetIFlows?purgeWhenStopping=true")
            .routeId("startPreSynchronizationBeforeUpdatingTargetIFlowsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:processSynchronizationResult"))
                .setHeader("updateTargetIFlowsResultStage", constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.INITIAL_SYNCHRONIZATION))
                .bean("cpiIFlowDistributionConfigManagementService", "createSynchronizationRequestForTargetIFlowsUpdateProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization before updating of target iFlows ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Turns the pre synchronization event into requestId and organizationId headers and
        // verifies the synchronization before queueing the update.
        from("direct:processSynchronizationResult")
            .routeId("processSynchronizationResultRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiIFlowDistributionConfigManagementService", "processSynchronizationResultOfTargetIFlowsUpdateProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to("seda:updateTargetIFlows")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of updating target iFlows ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Main update phase. It prepares the configurations, handles each one, and only after the
        // whole split completes requests the post synchronization.
        from("seda:updateTargetIFlows?purgeWhenStopping=true")
            .routeId("updateTargetIFlowsRoute")
            .doTry()
                .setHeader("updateTargetIFlowsResultStage", constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_TARGET_IFLOWS))
                .setHeader("agent", method("cpiIFlowDistributionConfigManagementService", "getAgent"))
                .bean("cpiIFlowDistributionConfigManagementService", "prepareDistributionConfigurationsForUpdate")
                .split(body())
                    .executorService("updateCpiIFlowDistributionConfigurationPool")
                    .streaming()
                    .setHeader("cpiIFlowDistributionConfigurationId", simple("${body.cpiIFlowDistributionConfigurationId}"))
                    .idempotentConsumer(simple("${header[cpiIFlowDistributionConfigurationId]}"), repository)
                        .log(LoggingLevel.DEBUG, log, "Adding cpi iFlow distribution configuration ${header[cpiIFlowDistributionConfigurationId]} to the queue for updating target iFlows.")
                        .delay(50)
                        .end()
                        .to("direct:updateTargetIFlowsForDistributionConfiguration")
                    .end()
                .end() 
                .to("direct:startPostSynchronizationAfterUpdatingTargetIFlows")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of updating target iFlows ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Updates or adds the target iFlows for one configuration, identified by the
        // cpiIFlowDistributionConfigurationId header set in the split.
        from("direct:updateTargetIFlowsForDistributionConfiguration")
            .routeId("updateTargetIFlowsForDistributionConfigurationRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Update target iFlows for distribution configuration" +
                        " : ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})")
                .bean("cpiIFlowDistributionConfigManagementService", "updateOrAddTargetIFlows")
                .log(LoggingLevel.DEBUG, log, "Update target iFlows task finished for distribution configuration" +
                    " ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing cpi iFlow distribution configuration entry" +
                        " ${header[cpiIFlowDistributionConfigurationId]} from idempotent repository.")
                .process(exchange -> repository.remove(
                        (String) exchange.getIn().getHeader("cpiIFlowDistributionConfigurationId"))
                )
            .end();

        // Requests the post synchronization with the POST_SYNCHRONIZATION stage, and sends the
        // result to the finish route.
        from("direct:startPostSynchronizationAfterUpdatingTargetIFlows")
            .routeId("startPostSynchronizationAfterUpdatingTargetIFlowsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:finishUpdateTargetIFlowsProcess"))
                .setHeader("updateTargetIFlowsResultStage", constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.POST_SYNCHRONIZATION))
                .bean("cpiIFlowDistributionConfigManagementService", "createSynchronizationRequestForTargetIFlowsUpdateProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization after updating of target iFlows ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Verifies the post synchronization, then updates the distribution configuration model for
        // each configuration, and finishes the process in doFinally on success or error.
        from("direct:finishUpdateTargetIFlowsProcess")
            .routeId("finishUpdateTargetIFlowsProcessRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiIFlowDistributionConfigManagementService", "processSynchronizationResultOfTargetIFlowsUpdateProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .setHeader("updateTargetIFlowsResultStage", constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_DISTRIBUTION_CONFIGURATION_MODEL))
                .setHeader("agent", method("cpiIFlowDistributionConfigManagementService", "getAgent"))
                .bean("cpiIFlowDistributionConfigManagementService", "prepareDistributionConfigurationsForUpdate")
                .split(body())
                    .executorService("updateCpiIFlowDistributionConfigurationPool")
                    .streaming()
                    .setHeader("cpiIFlowDistributionConfigurationId", simple("${body.cpiIFlowDistributionConfigurationId}"))
                    .idempotentConsumer(simple("${header[cpiIFlowDistributionConfigurationId]}"), repository)
                        .log(LoggingLevel.DEBUG, log, "Adding cpi iFlow distribution configuration ${header[cpiIFlowDistributionConfigurationId]} to the queue for updating target iFlows.")
                        .delay(50)
                        .end()
                        .to("direct:updateCpiIFlowDistributionConfigurationModel")
                    .end()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of updating cpi iFlow distribution configuration ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Updates the model of one configuration. Like the iFlow update route, it releases the
        // idempotent key whatever the outcome.
        from("direct:updateCpiIFlowDistributionConfigurationModel")
            .routeId("updateCpiIFlowDistributionConfigurationModelRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Update cpi iFlow distribution configuration model:" +
                        " ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})")
                .bean("cpiIFlowDistributionConfigManagementService", "updateCpiIFlowDistributionConfigurationModel")
                .log(LoggingLevel.DEBUG, log, "Update model task finished for distribution configuration" +
                    " ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing cpi iFlow distribution configuration entry" +
                        " ${header[cpiIFlowDistributionConfigurationId]} from idempotent repository.")
                .process(exchange -> repository.remove(
                        (String) exchange.getIn().getHeader("cpiIFlowDistributionConfigurationId"))
                )
            .end();
    }
}
