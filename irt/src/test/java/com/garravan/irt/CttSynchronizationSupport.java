/*
 * Replays in one thread what the synchronisation routes do for a CPI agent once past their licence
 * check. It creates and joins a synchronisation result, then fills the exchange headers those
 * routes would set. One exchange is then sent through an ordered chain of direct routes and
 * service bean methods. Every step shares that exchange, so headers set up front and bodies left
 * by one step feed the next. The method asserts after each step that no exception was recorded.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.support.DefaultExchange;

/** A change-tracking synchronisation run from just behind the licence check of TrackedObjectSynchronizationRouter. */
public final class CttSynchronizationSupport {

    /**
     * Endpoint prefix for the service bean; each step appends its method name.
     */
    private static final String SERVICE = "bean:trackedObjectsSynchronizationService?method=";

    /**
     * Not instantiable; only the static method is used.
     */
    private CttSynchronizationSupport() {
    }

    /**
     * Registers the request as CTT_SYNCHRONIZATION_FILTERING_ROUTE and CTT_JOIN_SYNCHRONIZATION_ROUTE
     * do, then runs what CTT_SYNCHRONIZATION_ROUTE runs after the licence check (CPI agent, with its
     * Git repository when it has Git integration); gives back the synchronisation id.
     */
    public static String synchronize(TrackedObjectsSynchronizationService synchronizationService, CamelContext camelContext, Agent agent,
                              CttSynchronizationRequest request) {
        // initCttSynchronizationResult builds the result from the request and hands it to
        // joinSynchronizations. It must come out READY_TO_START, otherwise the test stops before
        // any header is built or any step runs.
        CttSynchronizationResult result = synchronizationService.joinSynchronizations(agent, synchronizationService.initCttSynchronizationResult(agent, request));
        assertThat(result.getStage().name()).isEqualTo("READY_TO_START");
        // Headers the filtering, join and synchronisation routes would otherwise set; the steps
        // below read them by these names.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);
        headers.put("synchronizationId", result.getSynchronizationResultId());
        // setRegistryTypesHeader is called a second time with the same request further down, to
        // load the integration runtime artifacts.
        headers.put("synchronizedRegistries", synchronizationService.setRegistryTypesHeader(request));
        headers.put("updatedAgentObjectTypeToLastChangeDateEntries", result.getUpdatedAgentObjectTypeToLastChangeDateEntries());
        headers.put("trackedObjectsSynchronizationFilter", result.getTrackedObjectsSynchronizationFilter());
        headers.put("initialTrackedObjectSynchronizationFilter", synchronizationService.getCopyOfFilterIfItsNeeded(result.getTrackedObjectsSynchronizationFilter()));
        headers.put("needToSynchronizePackages", synchronizationService.checkIfItNeedsToSynchronizePackages(result.getSynchronizedObjectTypes()));
        headers.put("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", result.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
        headers.put("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", result.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
        headers.put("skipSynchronizationOfProTransports", result.isSkipSynchronizationOfProTransports());
        headers.put("checkMetadataOfAllExistentObjects", result.isCheckMetadataOfAllExistentObjects());
        headers.put("dontUpdateCpiIFlowDistributionConfigurationAutomatically", result.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        // Empty mutable collections that the steps fill while they run.
        headers.put("packageNameToCpiArtifacts", new HashMap<>());
        headers.put("artifactReferencesThatShouldBeSynchronized", new HashSet<>());
        // PACKAGE and each CPI external resource type start with an empty name set, so a step can
        // add to its type's set without creating it. A ConcurrentHashMap allows writes from
        // several threads.
        Map<TrackedObjectType, Set<String>> alreadySynchronized = new ConcurrentHashMap<>();
        alreadySynchronized.put(TrackedObjectType.PACKAGE, new HashSet<>());
        TrackedObjectType.getCpiExternalResourcesTypes().forEach(type -> alreadySynchronized.put(type, new HashSet<>()));
        headers.put("objectTypeToAlreadySynchronizedObjectNames", alreadySynchronized);
        headers.put("linkedTransportTrackedObjectIds", new HashSet<>());
        headers.put("integrationRuntimeArtifacts", synchronizationService.loadIntegrationRuntimeArtifactsForCpiAgent(agent, synchronizationService.setRegistryTypesHeader(request)));
        headers.put("git", synchronizationService.initializeGitRepositoryIfNecessary(result.getSynchronizationResultId(), agent));

        Exchange exchange = new DefaultExchange(camelContext);
        exchange.getIn().setHeaders(headers);
        // The body starts as the object types for the main synchronisation algorithm; later steps
        // may replace it, while the headers stay on the same exchange.
        exchange.getIn().setBody(synchronizationService.getObjectTypesForMainSynchronizationAlgorithm(result, agent));
        ProducerTemplate template = camelContext.createProducerTemplate();
        // Objects are synchronised first. settings-irt.gradle is then updated before
        // pushChangesToGit, so the push carries it. Checks, links, endpoints, integration objects
        // and distribution configurations follow, with completeSynchronization last.
        for (String step : List.of("direct:commonCttObjectsSynchronizationRoute", "direct:synchronizeAdditionalObjectsIfNeeded",
            SERVICE + "updateSettingsIrtGradleFileInGitRepository", SERVICE + "pushChangesToGit",
            SERVICE + "checkNotSynchronizedSharedResources", SERVICE + "checkNotSynchronizedTransportItems", SERVICE + "buildLinksBetweenTrackedObjects", SERVICE + "linksChildObjectsWithPayloads",
            "bean:cpiEndpointSynchronizationService?method=synchronizeCpiEndpoints", SERVICE + "synchronizeIntegrationObjects",
            SERVICE + "checkAndUpdateDistributionConfigurations", SERVICE + "completeSynchronization")) {
            // send does not throw on failure but stores it on the exchange, so each step is
            // checked and labelled with its URI.
            template.send(step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        return result.getSynchronizationResultId();
    }
}
