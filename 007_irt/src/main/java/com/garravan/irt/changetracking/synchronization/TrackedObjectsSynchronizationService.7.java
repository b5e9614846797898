package com.garravan.irt.changetracking.synchronization;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.service.AgentService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TrackedObjectsSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsSynchronizationService.class);

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final ProIntegrationObjectsSynchronizationService proIntegrationObjectsSynchronizationService;
    private final CpiIntegrationObjectsSynchronizationService cpiIntegrationObjectsSynchronizationService;
    private final AgentService agentService;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Folds per-type result items into the overall synchronization result and recomputes its
     * download and processing statistics from every item it now holds.
     */
    public void mergeSynchronizationResultItemToSynchronizationResult(CttSynchronizationResult cttSynchronizationResult, TrackedObjectType objectType, List<CttSynchronizationResultItem> resultItems) {
        // Items are keyed by their own type title, so a later item for the same type replaces the
        // earlier one; the objectType parameter is not used for the key.
        for (CttSynchronizationResultItem resultItem : resultItems) {
            cttSynchronizationResult.getObjectsInfo().put(resultItem.getObjectType().getTitle(), resultItem);
        }

        // All aggregates are reset and rebuilt from every stored item, not only the new ones. This
        // lets an item replaced under the same title be counted once, not added on top of its
        // earlier values.
        cttSynchronizationResult.setDownloadCount(0);
        cttSynchronizationResult.setMaxDownloadTime(0);
        cttSynchronizationResult.setTotalDownloadTime(0);
        cttSynchronizationResult.setAverageDownloadTime(0);
        cttSynchronizationResult.setDownloadedDataSize(0);

        cttSynchronizationResult.setTotalProcessedObjects(0);
        cttSynchronizationResult.setMaxObjectProcessingTime(0);
        cttSynchronizationResult.setAverageObjectProcessingTime(0);

        for (CttSynchronizationResultItem synchronizationResultItem : cttSynchronizationResult.getObjectsInfo().values()) {
            // Failed items stay in objectsInfo but add nothing to any count, size or time
            // aggregate.
            if (!synchronizationResultItem.isSynchronizationFailed()) {

                // Items with no download time add nothing to the download statistics. This keeps a
                // zero download count out of the division below.
                if (synchronizationResultItem.getTotalDownloadTime() > 0) {
                    cttSynchronizationResult.setDownloadCount(cttSynchronizationResult.getDownloadCount() + synchronizationResultItem.getDownloadCount());
                    cttSynchronizationResult.setDownloadedDataSize(cttSynchronizationResult.getDownloadedDataSize() + synchronizationResultItem.getDownloadedDataSize());
                    cttSynchronizationResult.setTotalDownloadTime(cttSynchronizationResult.getTotalDownloadTime() + synchronizationResultItem.getTotalDownloadTime());
                    // Running average: recomputed after each item, so once the loop ends it equals
                    // total download time over total download count, e.g. 300 + 500 over 2 + 3
                    // downloads gives 160.
                    cttSynchronizationResult.setAverageDownloadTime(cttSynchronizationResult.getTotalDownloadTime() / cttSynchronizationResult.getDownloadCount());
                    if (synchronizationResultItem.getMaxDownloadTime() > cttSynchronizationResult.getMaxDownloadTime()) {
                        cttSynchronizationResult.setMaxDownloadTime(synchronizationResultItem.getMaxDownloadTime());
                    }
                }

                cttSynchronizationResult.setTotalProcessedObjects(cttSynchronizationResult.getTotalProcessedObjects() + synchronizationResultItem.getTotalProcessedObjects());
                if (cttSynchronizationResult.getTotalProcessedObjects() > 0) {
                    // The average covers wall time since the whole synchronization started, not
                    // the summed per-object times. E.g. 6,000,000 ns elapsed over 3 objects gives
                    // 2,000,000 ns each. Its value depends on when this merge runs.
                    cttSynchronizationResult.setAverageObjectProcessingTime((System.nanoTime() - cttSynchronizationResult.getStartTime()) / cttSynchronizationResult.getTotalProcessedObjects());
                }
                if (synchronizationResultItem.getMaxObjectProcessingTime() > cttSynchronizationResult.getMaxObjectProcessingTime()) {
                    cttSynchronizationResult.setMaxObjectProcessingTime(synchronizationResultItem.getMaxObjectProcessingTime());
                }
            }
        }
    }

    /**
     * Error handler for one object type. It reads the exception stored on the exchange under
     * EXCEPTION_CAUGHT and records the failure on the shared result under the synchronization
     * lock, waiting up to 5 minutes.
     */
    public void processFailedSynchronizationByObjectType(
            @Header("synchronizationId") String synchronizationId,
            @Header("objectType") TrackedObjectType objectType,
            Exchange exchange
    ) {
        log.debug("#processFailedSynchronizationByObjectType(String synchronizationId, TrackedObjectType objectType, Exchange exchange): {}, {}, {}", synchronizationId, objectType, exchange);
        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of %s objects failed: %s", synchronizationId, objectType.getTitle(), thrownException.getMessage()), thrownException);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> failSynchronizationByObjectType(objectType, thrownException, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization of %s objects. Time elapsed.", synchronizationId, objectType.getTitle()),
                String.format("Interrupted exception occurred while processing failed synchronization %s of %s objects", synchronizationId, objectType.getTitle()));
    }

    /**
     * Records the failure of a single object as a result entry with zero processing time, filed
     * under the synchronization id and object type. The shared synchronization result is not
     * changed here.
     */
    public void processFailedSynchronizationSapObject(
            @Header("synchronizationId") String synchronizationId,
            @Header("proObject") ESRepositoryObject proObject,
            @Header("agent") Agent agent,
            Exchange exchange) {
        log.debug("#processFailedSynchronizationSapObject(String synchronizationId, ESRepositoryObject proObject, Agent agent, Exchange exchange): {}, {}, {}, {}", synchronizationId, proObject, agent, exchange);

        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of sap object with name %s of type %s failed: %s", synchronizationId, proObject.getName(), proObject.getObjectType(), thrownException.getMessage()), thrownException);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                null,
                null,
                proObject.getName(),
                proObject.getObjectType(),
                null,
                true,
                false,
                true,
                ExceptionUtils.getRootCauseMessage(thrownException));
        cttObjectSynchronizationResult.setProcessingTime(0L);

        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        // A MultiMap keeps every failed object under the same key rather than overwriting earlier
        // ones.
        cttObjectSynchronizationResultsMap.put(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, proObject.getObjectType()), cttObjectSynchronizationResult);
    }

    /**
     * Marks the whole synchronization as failed using the exception caught on the exchange, under
     * the same 5-minute lock as the per-type handler.
     */
    public void processFailedSynchronization(@Header("synchronizationId") String synchronizationId, Exchange exchange) {
        log.debug("#processFailedSynchronization(String synchronizationId, Exchange exchange): {}, {}", synchronizationId, exchange);

        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s failed. Cause: %s.", synchronizationId, thrownException.getMessage()), thrownException);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> failSynchronization(thrownException, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization. Time elapsed.", synchronizationId),
                String.format("Interrupted exception occurred while processing failed synchronization %s", synchronizationId));
    }

    /**
     * Ends a synchronization for an agent. The order matters: the result is finalized under the
     * lock first, so the event and the routes below read the completed result. The agent's entry
     * is then removed before the waiting queue is checked.
     */
    public void completeSynchronization(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#completeSynchronization: synchronizationId={}, agent={}", synchronizationId, agent);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> completeSynchronizationResult(agent, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while completing synchronization. Time elapsed. Agent: %s", synchronizationId, agent),
                String.format("Interrupted exception occurred while while completing synchronization %s. Agent: %s", synchronizationId, agent));

        IMap<String, String> cttAgentSynchronizationsMap = hazelcastInstance.getMap("cttAgentSynchronizations");
        // Clearing the agent's active synchronization comes before the waiting queue is handled.
        cttAgentSynchronizationsMap.remove(agent.getId());

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // The result is read again after the locked update, so the event sees the completed state
        // rather than an earlier local copy.
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        applicationEventPublisher.publishEvent(new SynchronizationFinishedEvent(synchronizationId, synchronizationResult));

        // Each destination route receives one separate event per header map, and each event
        // carries only its own headers.
        for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : synchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
            String destinationRouteId = destinationRouteEntry.getKey();
            for (Map<String, Object> eventHeaders : destinationRouteEntry.getValue()) {
                try {
                    SynchronizationFinishedEvent synchronizationFinishedEvent = new SynchronizationFinishedEvent(synchronizationId, synchronizationResult);
                    synchronizationFinishedEvent.getEventHeaders().putAll(eventHeaders);
                    log.debug("Sending SynchronizationFinishedEvent to destination {}, eventHeaders: {}", SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), eventHeaders);
                    producerTemplate.sendBodyAndHeaders(destinationRouteId, synchronizationFinishedEvent, null);
                } catch (Exception ex) {
                    log.error(String.format("Cannot send SynchronizationFinishedEvent to destination %s: ", SynchronizationFinishedEvent.EventHeader.DESTINATION.name()), ex);
                }
            }
        }

        IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
        // Queued synchronizations for this agent are handled while the agent's waiting-queue entry
        // is locked, for up to 5 minutes.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                cttSynchronizationWaitingQueue,
                agent.getId(),
                (cttSynchronizationResultsInWaitingQueue, synchronizedMap) -> completeWaitingSynchronizations(agent, cttSynchronizationResultsInWaitingQueue, synchronizedMap),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent %s while getting synchronization from the waiting queue. Time elapsed.", agent.getSystemId()),
                "Interrupted exception occurred while getting synchronization from the waiting queue.");
    }

    /**
     * Hands back a copy so that later steps can change the filter without touching the caller's
     * instance. Null input gives null.
     */
    public TrackedObjectsSynchronizationFilter getCopyOfFilterIfItsNeeded(
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        return trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null;
    }

    /**
     * Synchronizes integration objects for the agent's platform. API Management and API Hub agents
     * need no work here, and any other platform value throws.
     */
    public void synchronizeIntegrationObjects(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent,
            @Header("initialTrackedObjectSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
            @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {

                List<String> artifactTechnicalNames = new ArrayList<>();
                List<String> packageTechnicalNames = new ArrayList<>();
                // CPI sync runs only when iFlows are among the synchronized types; otherwise the
                // method returns before looking at the filter.
                if (!synchronizationResult.getSynchronizedObjectTypes().contains(TrackedObjectType.CPI_IFLOW)) {
                    return;
                }

                // With no filter, both name lists stay empty when passed to syncWithAgent.
                if (trackedObjectsSynchronizationFilter != null) {
                    // Skipping either packages or iFlows skips all CPI integration object sync,
                    // because both name lists are passed together.
                    if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE) || trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.CPI_IFLOW)) {
                        log.debug("CPI integration objects synchronization will be skipped: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectsSynchronizationFilter);
                        return;
                    } else {
                        artifactTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.CPI_IFLOW));
                        packageTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE));
                    }
                }
                cpiIntegrationObjectsSynchronizationService.syncWithAgent(agent, artifactTechnicalNames, packageTechnicalNames, integrationRuntimeArtifacts, packageNameToCpiArtifacts);
                break;
            }
            case PRO: {
                // PRO objects are synchronized only when the Integration Directory registry is
                // part of this synchronization.
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("synchronizeIntegrationObjects: nothing to do for api management objects");
                break;
            }
            case API_HUB: {
                log.debug("synchronizeIntegrationObjects: nothing to do for api hub objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

    /**
     * Only PRO agents are enriched. The decentral engines are set on the agent only when the
     * lookup finds at least one, so an empty result leaves the agent's existing value in place.
     */
    public void enrichAgentModelWithDecentralAdapterEnginesIfNeeds(
            @Header("agent") Agent agent
    ) {
        log.debug("#enrichAgentModelWithDecentralAdapterEnginesIfNeeds(Agent agent): {}", agent);

        if (!agent.getPlatform().equals(Platform.PRO)) {
            return;
        }
        List<Agent> decentralAgentsForParentAgent = agentService.getDecentralAgentsForParentAgent(agent.getId(), agent.getOrganizationId(), true);
        if (CollectionUtils.isNotEmpty(decentralAgentsForParentAgent)) {
            agent.setRelatedProDecentralAdapterEngines(decentralAgentsForParentAgent);
        }
    }

    /**
     * Fills additional parameters only for PRO agents that synchronize the Integration Directory.
     * The other known platforms do nothing here, and an unknown platform throws.
     */
    public void fillIntegrationObjectsAdditionalParameters(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent
    ) {
        log.debug("#fillIntegrationObjectsAdditionalParameters(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for hcp objects");
                break;
            }
            case PRO: {
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.fillIntegrationObjectsAdditionalParameters(agent, synchronizationResult);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api management objects");
                break;
            }
            case API_HUB: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api hub objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

    /**
     * Agreement linking runs only for PRO agents that synchronize the Integration Directory. This
     * switch has no API_HUB case, so an API Hub agent reaches the default branch and throws.
     */
    public void agreementsLinking(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {
                log.debug("agreementsLinking: nothing to do for hcp objects");
                break;
            }
            case PRO: {
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.agreementsLinking(agent);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("agreementsLinking: nothing to do for api management objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

}
