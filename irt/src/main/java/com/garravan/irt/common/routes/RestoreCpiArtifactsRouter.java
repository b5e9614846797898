/*
 * Runs a CPI artifact restore as a chain of Camel direct routes. The entry route registers and
 * checks the request, then a pre-synchronization request goes to the synchronization filtering
 * route. direct:restoreArtifacts takes the synchronization result, restores packages and then
 * artifacts on the restoreCpiArtifactPool executor, and starts a post-synchronization request that
 * ends in direct:finishRestoreArtifactsProcess. Each stage wraps its work in doTry, and on any
 * Throwable it logs an errorMessage header and calls finishRestoreArtifactsProcess, so a failure
 * at any stage closes the process. One Hazelcast-backed idempotent repository holds the keys of
 * packages and artifacts being restored, so the same item for the same agent is not started twice
 * at once.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.AllArgsConstructor;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class RestoreCpiArtifactsRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(RestoreCpiArtifactsRouter.class);

    /**
     * Hazelcast cluster instance that backs the idempotent repository, injected through the
     * Lombok-generated constructor.
     */
    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {
        // The repository is identified by its name, so every router using this Hazelcast cluster
        // sees the same keys. Keys are added by the idempotent consumers in restoreArtifactsRoute
        // and removed in the doFinally blocks of the package and artifact routes.
        IdempotentRepository restoreArtifactsIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "restoreArtifactsIdempotentRepository");
        // Registers the process, checks the objects to restore, then hands off to
        // pre-synchronization in that order. The error message reads the requestId header, which
        // this route does not set, so the caller must supply it for the log line to name the
        // request.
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

        // Sets destinationRoute to direct:restoreArtifacts and the stage to
        // INITIAL_SYNCHRONIZATION before createSynchronizationRequestForArtifactsRestoreProcess is
        // called, so both headers are present when the bean runs. The returned request must expose
        // agentId, which is copied into a header along with the whole request before it is sent to
        // the synchronization filtering route.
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

        // Keeps the incoming synchronization finished event in a header, turns it into a result,
        // and copies that result's requestId and organizationId into headers for later beans and
        // log lines. checkIfSynchronizationIsNotFailed runs before any restore step, so an
        // exception from it reaches the catch block before anything is restored. Packages are
        // split first, keyed as technicalName|agentId (for example "PkgA|7"). A second element
        // with a stored key is dropped, and each admitted element waits 50 ms before going to
        // direct:restorePackage. Artifacts follow with id|agentId keys, and post-synchronization
        // starts only after both splits return.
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
                .split(body())
                .executorService("restoreCpiArtifactPool")
                    .setHeader("restorePackageId", simple("${body.technicalName}|${header[agent].id}"))
                    .idempotentConsumer(simple("${header[restorePackageId]}"), restoreArtifactsIdempotentRepository)
                        .log(LoggingLevel.DEBUG, log, "Adding package technical name ${body.technicalName} to the queue for restoring packages.")
                        .delay(50)
                        .end()
                        .to("direct:restorePackage")
                    .end()
                .end()
                .bean("cpiArtifactsRestoringService", "prepareArtifactsForRestore")
                .split(body())
                .executorService("restoreCpiArtifactPool")
                    .setHeader("restoreArtifactId", simple("${body.id}|${header[agent].id}"))
                    .idempotentConsumer(simple("${header[restoreArtifactId]}"), restoreArtifactsIdempotentRepository)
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

        // Calls restorePackage and, in doFinally, removes the package key whether the restore
        // succeeds or throws, so a later restore can admit the same package for the same agent
        // again. There is no catch here, so an exception still goes back to the split that called
        // this route.
        from("direct:restorePackage")
            .routeId("restorePackageRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore package : ${body.technicalName} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restorePackage")
                .log(LoggingLevel.DEBUG, log, "Restore package task finished for ${body.technicalName} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing package entry ${body.technicalName} from idempotent repository.")
                .process(exchange -> restoreArtifactsIdempotentRepository.remove(
                    (String) exchange.getIn().getHeader("restorePackageId"))
                )
            .end();

        // Works like restorePackageRoute, but calls restoreArtifact and frees the
        // restoreArtifactId key in doFinally whatever the outcome.
        from("direct:restoreArtifact")
            .routeId("restoreArtifactRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore artifact : ${body.id} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restoreArtifact")
                .log(LoggingLevel.DEBUG, log, "Restore artifact task finished for ${body.id} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing artifact entry ${body.id} from idempotent repository.")
                .process(exchange -> restoreArtifactsIdempotentRepository.remove(
                    (String) exchange.getIn().getHeader("restoreArtifactId"))
                )
            .end();

        // Mirrors the pre-synchronization route, but points destinationRoute at
        // direct:finishRestoreArtifactsProcess and sets the stage to POST_SYNCHRONIZATION before
        // the request is built.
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

        // Final stage. Its catch only logs, and finishRestoreArtifactsProcess runs in doFinally,
        // so it is called once whether the result processing and failure check succeed or throw.
        from("direct:finishRestoreArtifactsProcess")
            .routeId("finishRestoreArtifactsProcessRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiArtifactsRestoringService", "processSynchronizationResultOfArtifactsRestoreProcess")
                .setHeader("requestId", simple("${body.requestId}"))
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
