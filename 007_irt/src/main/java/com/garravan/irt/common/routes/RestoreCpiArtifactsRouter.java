/*
 * Runs a restore of packages and then artifacts for one request, placed between a synchronization
 * pass before it and another after it. A request enters at direct:restoreArtifactsEntryPoint,
 * where it is registered and checked. It then goes to the pre-synchronization route, which sends a
 * synchronization request to the shared filtering channel with direct:restoreArtifacts in the
 * destinationRoute header. direct:restoreArtifacts fans packages and then artifacts out on the
 * restoreCpiArtifactPool, each guarded by a key in one Hazelcast-backed idempotent repository that
 * the per-item routes clear. Post-synchronization follows the same way, and each catch or the
 * final route ends in finishRestoreArtifactsProcess.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Every business step is called by bean name, so cpiArtifactsRestoringService and
 * trackedObjectsSynchronizationService must exist under exactly those names.
 */
@Component
@RequiredArgsConstructor
public class RestoreCpiArtifactsRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(RestoreCpiArtifactsRouter.class);

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {
        // One instance is shared by every route below: the splits add keys and the per-item routes
        // remove them through lambdas closing over this variable. Entries live in the Hazelcast
        // map restoreArtifactsIdempotentRepository, so cluster members sharing the instance see
        // the same keys.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "restoreArtifactsIdempotentRepository");

        // A Throwable from registering, checking or handing off to pre-synchronization is logged
        // with the requestId header and closes the process through finishRestoreArtifactsProcess.
        from("direct:restoreArtifactsEntryPoint")
            .routeId("restoreArtifactsEntryPointRoute")
            .doTry()
                .bean("cpiArtifactsRestoringService", "registerCpiRestoreArtifactsProcess")
                .bean("cpiArtifactsRestoringService", "checkObjectsBeforeArtifactsRestore")
                .to("direct:startPreSynchronizationBeforeRestoringArtifacts")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Restoring of artifacts ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();

        // destinationRoute and the INITIAL_SYNCHRONIZATION stage are set before the request is
        // built so they travel on the exchange into the filtering channel; agentId and
        // synchronizationRequest are taken from the request the bean call leaves in the body.
        from("direct:startPreSynchronizationBeforeRestoringArtifacts")
            .routeId("startPreSynchronizationBeforeRestoringArtifactsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:restoreArtifacts"))
                .setHeader("restoreArtifactsResultStage", constant(RestoreArtifactsResult.Stage.INITIAL_SYNCHRONIZATION))
                .bean("cpiArtifactsRestoringService", "createSynchronizationRequestForArtifactsRestoreProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization before restoring of artifacts ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();

        // requestId, organizationId and agent must be set before the splits because the per-item
        // routes and key expressions read them. With executorServiceRef, Camel splits in parallel,
        // and each split completes before the next step. A key joins item and agent, e.g. package
        // PKG_A and agent 7 give PKG_A|7, so the same item for another agent gets its own key; the
        // 50 ms delay runs only for a key not yet held.
        from("direct:restoreArtifacts")
            .routeId("restoreArtifactsRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiArtifactsRestoringService", "processSynchronizationResultOfArtifactsRestoreProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .setHeader("agent", method("cpiArtifactsRestoringService", "getAgent"))
                .bean("cpiArtifactsRestoringService", "preparePackageForRestore")
                .split(body()).executorServiceRef("restoreCpiArtifactPool")
                    .setHeader("restorePackageId", simple("${body.technicalName}|${header[agent].id}"))
                    .idempotentConsumer(simple("${header[restorePackageId]}"), repository)
                        .log(LoggingLevel.DEBUG, log, "Adding package technical name ${body.technicalName} to the queue for restoring packages.")
                        .delay(50)
                        .end()
                    .to("direct:restorePackage")
                .end()
            .end()
            .bean("cpiArtifactsRestoringService", "prepareArtifactsForRestore")
            .split(body()).executorServiceRef("restoreCpiArtifactPool")
                .setHeader("restoreArtifactId", simple("${body.id}|${header[agent].id}"))
                .idempotentConsumer(simple("${header[restoreArtifactId]}"), repository)
                    .log(LoggingLevel.DEBUG, log, "Adding artifact id ${body.id} to the queue for restoring artifacts.")
                    .delay(50)
                    .end()
                .to("direct:restoreArtifact")
                .end()
            .end()
            .to("direct:startPostSynchronizationAfterRestoringArtifacts")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of restoring artifacts ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();


        // doFinally removes restorePackageId whether restorePackage succeeds or throws, so a later
        // restore of the same package for the same agent is not seen as a duplicate; there is no
        // doCatch, so a failure is not handled in this route.
        from("direct:restorePackage")
            .routeId("restorePackageRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore package : ${body.technicalName} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restorePackage")
                .log(LoggingLevel.DEBUG, log, "Restore package task finished for ${body.technicalName} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing package entry ${body.technicalName} from idempotent repository.")
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("restorePackageId")))
            .end();

        // Artifact counterpart of direct:restorePackage: the finally step frees restoreArtifactId
        // after restoreArtifact returns or fails.
        from("direct:restoreArtifact")
            .routeId("restoreArtifactRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore artifact : ${body.id} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restoreArtifact")
                .log(LoggingLevel.DEBUG, log, "Restore artifact task finished for ${body.id} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing artifact entry ${body.id} from idempotent repository.")
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("restoreArtifactId")))
            .end();

        // Same steps as pre-synchronization, but destinationRoute names
        // direct:finishRestoreArtifactsProcess and the stage is POST_SYNCHRONIZATION.
        from("direct:startPostSynchronizationAfterRestoringArtifacts")
            .routeId("startPostSynchronizationAfterRestoringArtifactsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:finishRestoreArtifactsProcess"))
                .setHeader("restoreArtifactsResultStage", constant(RestoreArtifactsResult.Stage.POST_SYNCHRONIZATION))
                .bean("cpiArtifactsRestoringService", "createSynchronizationRequestForArtifactsRestoreProcess")
                .log(LoggingLevel.INFO, log, "Starting synchronization after restoring Artifacts ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();

        // finishRestoreArtifactsProcess sits in doFinally, not the catch, so it runs once on
        // success and on failure; the catch only logs, and a second call there would finish the
        // process twice on failure.
        from("direct:finishRestoreArtifactsProcess")
            .routeId("finishRestoreArtifactsProcessRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiArtifactsRestoringService", "processSynchronizationResultOfArtifactsRestoreProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of updating cpi artifact distribution configuration ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();

    }

}
