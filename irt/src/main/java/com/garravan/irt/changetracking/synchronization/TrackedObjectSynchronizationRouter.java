/*
 * Builds the Camel routes that run one tracked-object synchronization for an agent, from the start
 * request to the finished result. The filtering route loads the agent and prepares the result. The
 * join route asks the service whether the run may start and, if so, wire-taps a copy of the
 * exchange to the main route. The main route checks the license, runs the per-object-type
 * sub-routes, then goes through linking, integration-object and platform-specific stages,
 * recording each stage before its work. Sub-routes split object types and objects over thread
 * pools, and all run state travels in exchange headers, including fresh collections from the
 * private initializers below.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CTT_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.INTEGRATION_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.LINKING_CTT_OBJECTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.PRO_AGREEMENTS_LINKING;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.SYNCHRONIZATION_FINISHED;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_CPI_ENDPOINTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_DISTRIBUTION_CONFIGURATION;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiExternalResourcesTypes;

/**
 * Registered as a Spring bean; the quoted bean names used in the routes, such as
 * trackedObjectsSynchronizationService, refer to other beans in the same registry.
 */
@Component
public class TrackedObjectSynchronizationRouter extends RouteBuilder {

    /**
     * Static logger handed to every log step, so route messages are written under this class's
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(TrackedObjectSynchronizationRouter.class);

    /**
     * Camel calls this to build all route definitions. The three core routes take their endpoint,
     * id and startup order from the shared route constants. The helper routes use direct
     * endpoints, which run synchronously on the caller's thread with the caller's exchange, so
     * header changes made there are seen by the caller afterwards.
     */
    @Override
    public void configure() throws Exception {
        // Entry route. The body is set to the agentId header so that getById receives the id
        // through bean binding, and the loaded agent is kept in the agent header that later steps
        // read for platform, systemId and organizationId. The registry-types header and the
        // synchronization result are prepared here, and the join route receives whatever body
        // initCttSynchronizationResult leaves.
        from(CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_FILTERING_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_FILTERING_ROUTE.order)
                .setBody()
                .header("agentId")
                .setHeader("agent").method("agentService", "getById")
                .setHeader("synchronizedRegistries").method("trackedObjectsSynchronizationService", "setRegistryTypesHeader")
                .bean("trackedObjectsSynchronizationService", "initCttSynchronizationResult")
                .to(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel);

        // joinSynchronizations decides whether this run starts. Only when its resulting body has
        // stage READY_TO_START are the synchronization id and the changed last-change-date entries
        // copied into headers and the exchange wire-tapped to the main route. The wire tap
        // processes a copy on another thread, so this route returns without waiting for the
        // synchronization. For any other stage, nothing further happens here.
        from(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_JOIN_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_JOIN_SYNCHRONIZATION_ROUTE.order)
                .bean("trackedObjectsSynchronizationService", "joinSynchronizations")
                .choice()
                .when(simple("${body.stage} == 'READY_TO_START'"))
                .setHeader("synchronizationId", simple("${body.synchronizationResultId}"))
                .setHeader("updatedAgentObjectTypeToLastChangeDateEntries", simple("${body.updatedAgentObjectTypeToLastChangeDateEntries}"))
                .wireTap(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .endChoice()
                .end();

        // License lookup and validation come first; if validation throws, nothing else runs before
        // doCatch. Option flags are copied from the body into headers before
        // getObjectTypesForMainSynchronizationAlgorithm replaces the body with the object types.
        // On-demand SAP agents use proCttSapAndLinkedObjectsSynchronizationRoute; others get fresh
        // collection headers and the common sub-route. Either sub-route runs twice, around
        // addAdditionalObjectTypes. Before each stage's work, its constant is put in the header
        // and passed to setSynchronizationStage. CPI endpoints and distribution configuration run
        // only for CPI, and agreement linking only for PRO. A Throwable goes to
        // processFailedSynchronization. doFinally calls completeSynchronization in both outcomes
        // and sets SYNCHRONIZATION_FINISHED.
        from(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_ROUTE.order)
                .doTry()
                .setHeader("productLicense").method("licensePersistenceService", "getProductLicense(${header.agent.organizationId})")
                .bean("licenseService", "validateLicenseAndThrowExceptionIfNotValid(${header.productLicense})")
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .bean("trackedObjectsSynchronizationService", "tryToUpdateAgentWithRelevantAdditionalProperties")
                .endChoice()
                .end()
                .setHeader("trackedObjectsSynchronizationFilter", simple("${body.trackedObjectsSynchronizationFilter}"))
                .setHeader("initialTrackedObjectSynchronizationFilter").method("trackedObjectsSynchronizationService", "getCopyOfFilterIfItsNeeded")
                .setHeader("needToSynchronizePackages").method("trackedObjectsSynchronizationService", "checkIfItNeedsToSynchronizePackages(${body.synchronizedObjectTypes})")
                .setHeader("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects",
                        simple("${body.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}"))
                .setHeader("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects",
                        simple("${body.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects}"))
                .setHeader("skipSynchronizationOfProTransports", simple("${body.skipSynchronizationOfProTransports}"))
                .setHeader("checkMetadataOfAllExistentObjects", simple("${body.checkMetadataOfAllExistentObjects}"))
                .setHeader("synchronizeUsedSapRepositoryObjectsOnDemand",
                                simple("${header.agent.deserializedAdditionalData.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .setHeader("synchronizeUsedSapRepositoryObjects", simple("${body.synchronizeUsedSapRepositoryObjects}"))
                .setHeader("synchronizeAllDependentSapObjectsRecursively", simple("${body.synchronizeAllDependentSapObjectsRecursively}"))
                .setHeader("dontUpdateCpiIFlowDistributionConfigurationAutomatically",
                        simple("${body.dontUpdateCpiIFlowDistributionConfigurationAutomatically}"))
                .setHeader("synchronizeOnlyIntegrationDirectoryObjects", simple("${body.synchronizeOnlyIntegrationDirectoryObjects}"))
                .bean("trackedObjectsSynchronizationService", "getObjectTypesForMainSynchronizationAlgorithm")
                .bean("trackedObjectsSynchronizationService", "clearObjectTypeLastChangeDateMapIfNecessary")
                .setHeader("git").method("trackedObjectsSynchronizationService", "initializeGitRepositoryIfNecessary")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${body} object types for agent ${header.agent.systemId}")
                .setHeader("synchronizationStage").constant(CTT_OBJECTS_SYNCHRONIZATION)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .choice()
                .when(simple("${header.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .bean("trackedObjectsSynchronizationService", "addAdditionalObjectTypes")
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .otherwise()
                .setHeader("packageNameToCpiArtifacts", TrackedObjectSynchronizationRouter.this::initPackageNameToCpiArtifacts)
                .setHeader("artifactReferencesThatShouldBeSynchronized",
                        TrackedObjectSynchronizationRouter.this::initArtifactReferencesThatShouldBeSynchronized)
                .setHeader("objectTypeToAlreadySynchronizedObjectNames",
                        TrackedObjectSynchronizationRouter.this::initObjectTypeToAlreadySynchronizedObjectNamesMap)
                .setHeader("integrationRuntimeArtifacts").method("trackedObjectsSynchronizationService", "loadIntegrationRuntimeArtifactsForCpiAgent")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .bean("trackedObjectsSynchronizationService", "addAdditionalObjectTypes")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end()
                .to("direct:synchronizeAdditionalObjectsIfNeeded")
                .bean("trackedObjectsSynchronizationService", "initObjectNameLinksBetweenChannelsAndSystems")
                .bean("trackedObjectsSynchronizationService", "updateSettingsIrtGradleFileInGitRepository")
                .bean("trackedObjectsSynchronizationService", "pushChangesToGit")
                .bean("trackedObjectsSynchronizationService", "enrichSyncResult")
                .setHeader("synchronizationStage").constant(CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "checkNotSynchronizedSharedResources")
                .setHeader("synchronizationStage").constant(CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "checkNotSynchronizedTransportItems")
                .setHeader("synchronizationStage").constant(LINKING_CTT_OBJECTS)
                .setHeader("linkedTransportTrackedObjectIds", TrackedObjectSynchronizationRouter.this::initLinkedTransportTrackedObjectIds)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "buildLinksBetweenTrackedObjects")
                .bean("trackedObjectsSynchronizationService", "linksChildObjectsWithPayloads")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage").constant(UPDATING_CPI_ENDPOINTS)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("cpiEndpointSynchronizationService", "synchronizeCpiEndpoints")
                .endChoice()
                .end()
                .setHeader("synchronizationStage").constant(INTEGRATION_OBJECTS_SYNCHRONIZATION)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "synchronizeIntegrationObjects")
                .bean("trackedObjectsSynchronizationService", "enrichAgentModelWithDecentralAdapterEnginesIfNeeds")
                .bean("trackedObjectsSynchronizationService", "fillIntegrationObjectsAdditionalParameters")
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .setHeader("synchronizationStage").constant(PRO_AGREEMENTS_LINKING)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "agreementsLinking")
                .endChoice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage").constant(UPDATING_DISTRIBUTION_CONFIGURATION)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsSynchronizationService", "checkAndUpdateDistributionConfigurations")
                .endChoice()
                .end()
                .bean("trackedObjectsSynchronizationService", "checkImportForIfNewlySynchronizedFileTransportsIfNeeds")
                .log(LoggingLevel.INFO, log, "Synchronization of ${body} object types for agent ${header.agent.id} completed.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Synchronization of ${body} object types for agent ${header.agent.systemId} failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronization")
                .doFinally()
                .bean("trackedObjectsSynchronizationService", "completeSynchronization")
                .setHeader("synchronizationStage").constant(SYNCHRONIZATION_FINISHED)
                .end();

        // Synchronizes the object types in the body. For CPI or API_HUB with
        // needToSynchronizePackages set, the route first calls itself with PACKAGE or API_PACKAGE
        // alone, clearing the flag so the nested call cannot recurse again, and then restores the
        // saved type list. Packages are therefore done before other types start. Types run in
        // parallel on cttSyncObjectTypesPool, each in its own try, so a failing type is recorded
        // by processFailedSynchronizationByObjectType while the others continue. Objects run in
        // parallel on cttSyncObjectsPool, each with a fresh reference set, and the merged set
        // becomes the body for updateArtifactReferencesThatShouldBeSynchronizedHeader. An empty
        // prepared list skips the object split.
        from("direct:commonCttObjectsSynchronizationRoute")
                .routeId("commonCttObjectsSynchronizationRoute")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI' && ${header.needToSynchronizePackages}"))
                .setHeader("needToSynchronizePackages").constant(false)
                .setHeader("cpiObjectTypes").body()
                .setBody().constant(PACKAGE)
                .to("direct:commonCttObjectsSynchronizationRoute")
                .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .when(simple("${header.agent.platform} == 'API_HUB' && ${header.needToSynchronizePackages}"))
                .setHeader("needToSynchronizePackages").constant(false)
                .setHeader("cpiObjectTypes").body()
                .setBody().constant(API_PACKAGE)
                .to("direct:commonCttObjectsSynchronizationRoute")
                .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .end()
                .split(body())
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType").body()
                .setHeader("registry").method(TrackedObjectType.class, "getRegistryTypeByObjectType")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} objects. Registry: ${header.registry.title}.")
                .setHeader("objectTypeSynchronizationContext").method(ObjectTypeSynchronizationContext.class,
                        "createForType(${header.objectType},${header.agent},"
                                + "${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},"
                                + "${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                .to("direct:prepareObjectsForSync")
                .choice()
                .when(simple("${header.objectType} == 'PACKAGE'"))
                .bean("cpiTrackedObjectTypeSynchronizationService", "getAllArtifactsFromPackages")
                .endChoice()
                .end()
                .choice()
                .when(simple("${body.size} > 0"))
                .log(LoggingLevel.INFO, log, "${body.size} ${header.objectType} objects were prepared for synchronization.")
                .split(body())
                .executorService("cttSyncObjectsPool")
                .aggregationStrategy(new AggregationStrategyOfExternalResourceReferences())
                .setHeader("currentArtifactReferencesThatShouldBeSynchronized",
                        TrackedObjectSynchronizationRouter.this::initArtifactReferencesThatShouldBeSynchronized)
                .bean("trackedObjectsSynchronizationService", "syncObjectVersion")
                .setBody(simple("${header.currentArtifactReferencesThatShouldBeSynchronized}"))
                .end()
                .endChoice()
                .end()
                .bean("trackedObjectsSynchronizationService", "updateArtifactReferencesThatShouldBeSynchronizedHeader")
                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                .log(LoggingLevel.INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end();

        // Runs one more common-route pass for the types returned by
        // getObjectTypesWithShouldBeSynchronizedAdditionally. needToSynchronizePackages is
        // recomputed first because the earlier common-route pass may have set it to false on this
        // same exchange. An empty type list ends the route with no further calls.
        from("direct:synchronizeAdditionalObjectsIfNeeded")
                .routeId("synchronizeAdditionalObjectsIfNeeded")
                .bean("trackedObjectsSynchronizationService", "getObjectTypesWithShouldBeSynchronizedAdditionally")
                .choice()
                .when(simple("${body.size} > 0"))
                .setHeader("needToSynchronizePackages").method("trackedObjectsSynchronizationService", "isItNeededToSynchronizePackages")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end();

        // First, each type is prepared by prepareNonSapObjectsForSync and its objects are synced
        // in parallel, with failures recorded per type. If synchronizeUsedSapRepositoryObjects is
        // set, the type list is saved in objectTypes and SAP objects are fetched in rounds. Each
        // object is synced in its own try, taking objectType and registry from the object itself,
        // and the rounds repeat until getSapObjectsForSynchronization returns an empty collection.
        // The saved list is then restored. Without that branch the body is still the type list,
        // because a split without an aggregation strategy keeps the original body. Last, each
        // type's results are aggregated, finished and merged, after both the non-SAP and SAP
        // objects have run.
        from("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .routeId("proCttSapAndLinkedObjectsSynchronizationRoute")
                .split(body())
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType").body()
                .setHeader("registry").method(TrackedObjectType.class, "getRegistryTypeByObjectType")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} non sap objects. Registry: ${header.registry.title}.")
                .setHeader("objectTypeSynchronizationContext").method(ObjectTypeSynchronizationContext.class,
                        "createForType(${header.objectType},${header.agent},"
                                + "${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},"
                                + "${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                .bean("trackedObjectsSynchronizationService", "prepareNonSapObjectsForSync")
                .choice()
                .when(simple("${body.size} > 0"))
                .log(LoggingLevel.INFO, log, "${body.size} ${header.objectType} non sap objects were prepared for synchronization.")
                .split(body())
                .executorService("cttSyncObjectsPool")
                .bean("trackedObjectsSynchronizationService", "syncObjectVersion")
                .end()
                .endChoice()
                .end()
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} non sap objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end()

                .choice()
                .when(simple("${header.synchronizeUsedSapRepositoryObjects}"))
                .setHeader("objectTypes").body()
                .setHeader("registry").constant(RegistryType.REPOSITORY)
                .log(LoggingLevel.INFO, log, "Starting synchronization sap objects. Registry: ${header.registry.title}.")
                .setHeader("swcIdsMapping").method("trackedObjectsSynchronizationService", "querySoftwareVersionComponentsMap")
                .setHeader("childIdAndSwcIdToParentObject").method("trackedObjectsSynchronizationService", "buildChildIdAndSwcIdToParentObject")
                .bean("trackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                .loopDoWhile(simple("${body.size} > 0"))
                .log(LoggingLevel.INFO, log, "${body.size} sap objects were found for synchronization.")
                .split(body())
                .executorService("cttSyncObjectsPool")
                .doTry()
                .setHeader("proObject").body()
                .setHeader("objectType").simple("${body.objectType}")
                .setHeader("registry").simple("${body.registryType}")
                .setHeader("objectTypeSynchronizationContext").method(ObjectTypeSynchronizationContext.class,
                        "createForType(${header.objectType},${header.agent},"
                                + "${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},"
                                + "${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} sap object. Registry: ${header.registry.title}.")
                .bean("trackedObjectsSynchronizationService", "prepareSapObjectForSync")
                .bean("trackedObjectsSynchronizationService", "syncObjectVersion")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} sap object failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationSapObject")
                .end()
                .end()
                .bean("trackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                .end()

                .setBody(simple("${header.objectTypes}"))
                .endChoice()
                .end()

                .split(body())
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType").body()
                .setHeader("registry").method(TrackedObjectType.class, "getRegistryTypeByObjectType")
                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                .log(LoggingLevel.INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end();

        // Keeps prepareObjectsForSync in its own route so a route-scoped onException can apply to
        // it. That handler is configured for up to two redeliveries 2000 ms apart, three attempts
        // in total, as the log text states, before the error is logged. The exception is not
        // marked handled.
        from("direct:prepareObjectsForSync")
                .routeId("prepareObjectsForSyncRoute")
                .onException(Exception.class)
                .maximumRedeliveries(2)
                .redeliveryDelay(2000)
                .log(LoggingLevel.ERROR, log, "Couldn't process prepareObjectsForSync after 3 attempts")
                .end()
                .bean("trackedObjectsSynchronizationService", "prepareObjectsForSync");
    }

    /**
     * Header supplier, evaluated per exchange, so each run's linking stage starts with its own
     * empty id set rather than one shared across runs.
     */
    private Set<String> initLinkedTransportTrackedObjectIds() {
        return new HashSet<>();
    }

    /**
     * Used for the run-wide artifactReferencesThatShouldBeSynchronized header and again for each
     * object sub-exchange. In the per-object case, the returned set becomes that object's split
     * body after syncObjectVersion, and the aggregation strategy below then unions these sets.
     */
    private Set<ArtifactReference> initArtifactReferencesThatShouldBeSynchronized() {
        return new HashSet<>();
    }

    /**
     * Empty package-name-to-artifacts map, set as a header only on the common-route branch of the
     * main route.
     */
    private Map<String, List<CpiArtifact>> initPackageNameToCpiArtifacts() {
        return new HashMap<>();
    }

    /**
     * Builds the objectTypeToAlreadySynchronizedObjectNames map. PACKAGE and every type from
     * getCpiExternalResourcesTypes already have an empty name set, so lookups for those types find
     * a set instead of null; any other type has no entry.
     */
    private Map<TrackedObjectType, Set<String>> initObjectTypeToAlreadySynchronizedObjectNamesMap() {
        // A ConcurrentHashMap, because the header holding it reaches the object-type splits that
        // run in parallel on cttSyncObjectTypesPool.
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap = new ConcurrentHashMap<>();
        // PACKAGE is seeded explicitly. If the external-resource types also contain it, the loop
        // just replaces the entry with another empty set.
        objectTypeToAlreadySynchronizedObjectNamesMap.put(PACKAGE, new HashSet<>());
        for (TrackedObjectType objectType : getCpiExternalResourcesTypes()) {
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
        return objectTypeToAlreadySynchronizedObjectNamesMap;
    }

    /**
     * Merges the artifact reference sets returned by each split exchange into the first one.
     */
    private static class AggregationStrategyOfExternalResourceReferences implements AggregationStrategy {

        /**
         * The splitter calls this once for each finished object sub-exchange, and oldExchange is
         * null on the first call. Each sub-exchange body is the set copied from its
         * currentArtifactReferencesThatShouldBeSynchronized header, and the accumulated set ends
         * up as the split's resulting body.
         */
        public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
            // The first result becomes the accumulator, so its set is the one that grows.
            if (oldExchange == null) {
                return newExchange;
            }
            // Unions the new set into the accumulated one. For example, {a} followed by {b, c}
            // gives {a, b, c}, and a reference present in both is kept only once because both
            // bodies are sets.
            oldExchange.getIn().getBody(Set.class)
                    .addAll(
                            newExchange.getIn().getBody(Set.class));
            // Returning the old exchange keeps a single accumulator across all calls, and the new
            // exchange's set is not kept after its elements are copied.
            return oldExchange;
        }
    }
}
