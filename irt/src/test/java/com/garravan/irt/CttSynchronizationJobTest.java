package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;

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
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J29: synchronisation of CPI objects into tracked objects, run from just behind the licence check
 * of TrackedObjectSynchronizationRouter: the request is registered as the filtering and join routes
 * do, then the steps after the check run with the headers that route sets, against the cloud
 * stand-in; then search and clear.
 */
@SuppressWarnings("unchecked")
class CttSynchronizationJobTest extends JobTestBase {

    private static final String SERVICE = "bean:trackedObjectsSynchronizationService?method=";

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;

    @Test
    void j29SynchronizesPackagesAndIFlowsThenSearchesAndClears() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J29");
        CloudStandInSupport.deployIFlow("J29Package", "J29_Orders", "/j29/orders");
        CloudStandInSupport.deployIFlow("J29Package", "J29_Invoices", "/j29/invoices");
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(java.util.UUID.randomUUID().toString());
        request.setTrackedObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Set.of("J29Package"), TrackedObjectType.PACKAGE);
        filter.setTrackedObjectNames(Set.of("J29_Orders", "J29_Invoices"), TrackedObjectType.CPI_IFLOW);
        request.setTrackedObjectsSynchronizationFilter(filter);

        String synchronizationId = synchronizeBehindTheLicenceCheck(agent, request);

        String token = signIn();
        Map<String, Object> result = (Map<String, Object>) call(HttpMethod.GET, "/api/ctt/agent/" + agent.getId() + "/sync/" + synchronizationId, token, null).get("data");
        assertThat(result).containsEntry("synchronizationFailed", false);
        String search = call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString();
        assertThat(search).contains("name=J29Package").contains("name=J29_Orders").contains("name=J29_Invoices");

        call(HttpMethod.DELETE, "/api/ctt/agent/" + agent.getId() + "/clear", token, null);
        assertThat(call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString()).doesNotContain("J29_Orders");
    }

    /**
     * Registers the request as CTT_SYNCHRONIZATION_FILTERING_ROUTE and CTT_JOIN_SYNCHRONIZATION_ROUTE
     * do, then runs what CTT_SYNCHRONIZATION_ROUTE runs after the licence check (CPI agent without
     * Git); gives back the synchronisation id.
     */
    String synchronizeBehindTheLicenceCheck(Agent agent, CttSynchronizationRequest request) {
        CttSynchronizationResult result = synchronizationService.joinSynchronizations(agent, synchronizationService.initCttSynchronizationResult(agent, request));
        assertThat(result.getStage().name()).isEqualTo("READY_TO_START");
        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);
        headers.put("synchronizationId", result.getSynchronizationResultId());
        headers.put("synchronizedRegistries", synchronizationService.setRegistryTypesHeader(request));
        headers.put("updatedAgentObjectTypeToLastChangeDateEntries", result.getUpdatedAgentObjectTypeToLastChangeDateEntries());
        headers.put("trackedObjectsSynchronizationFilter", result.getTrackedObjectsSynchronizationFilter());
        headers.put("initialTrackedObjectSynchronizationFilter", result.getTrackedObjectsSynchronizationFilter().copy());
        headers.put("needToSynchronizePackages", synchronizationService.checkIfItNeedsToSynchronizePackages(result.getSynchronizedObjectTypes()));
        headers.put("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", result.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
        headers.put("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", result.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
        headers.put("skipSynchronizationOfProTransports", result.isSkipSynchronizationOfProTransports());
        headers.put("checkMetadataOfAllExistentObjects", result.isCheckMetadataOfAllExistentObjects());
        headers.put("dontUpdateCpiIFlowDistributionConfigurationAutomatically", result.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        headers.put("packageNameToCpiArtifacts", new HashMap<>());
        headers.put("artifactReferencesThatShouldBeSynchronized", new HashSet<>());
        Map<TrackedObjectType, Set<String>> alreadySynchronized = new ConcurrentHashMap<>();
        alreadySynchronized.put(TrackedObjectType.PACKAGE, new HashSet<>());
        TrackedObjectType.getCpiExternalResourcesTypes().forEach(type -> alreadySynchronized.put(type, new HashSet<>()));
        headers.put("objectTypeToAlreadySynchronizedObjectNames", alreadySynchronized);
        headers.put("linkedTransportTrackedObjectIds", new HashSet<>());
        headers.put("integrationRuntimeArtifacts", synchronizationService.loadIntegrationRuntimeArtifactsForCpiAgent(agent, synchronizationService.setRegistryTypesHeader(request)));

        Exchange exchange = new DefaultExchange(camelContext);
        exchange.getIn().setHeaders(headers);
        exchange.getIn().setBody(synchronizationService.getObjectTypesForMainSynchronizationAlgorithm(result, agent));
        ProducerTemplate template = camelContext.createProducerTemplate();
        for (String step : List.of("direct:commonCttObjectsSynchronizationRoute", "direct:synchronizeAdditionalObjectsIfNeeded",
            SERVICE + "checkNotSynchronizedSharedResources", SERVICE + "buildLinksBetweenTrackedObjects", SERVICE + "linksChildObjectsWithPayloads",
            "bean:cpiEndpointSynchronizationService?method=synchronizeCpiEndpoints", SERVICE + "synchronizeIntegrationObjects",
            SERVICE + "checkAndUpdateDistributionConfigurations", SERVICE + "completeSynchronization")) {
            template.send(step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        return result.getSynchronizationResultId();
    }
}
