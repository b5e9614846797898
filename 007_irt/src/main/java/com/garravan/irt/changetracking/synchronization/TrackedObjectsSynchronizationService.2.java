package com.garravan.irt.changetracking.synchronization;
import com.garravan.irt.changetracking.synchronization.git.ApiManagementGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.git.CpiGitRepositoryManagementService;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.GitIntegrationService;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds and coordinates one CTT synchronization per agent. The methods are Camel bean steps that
 * read the agent and request from message headers. Running, joined and waiting synchronizations
 * are shared across nodes through the Hazelcast maps "cttAgentSynchronizations",
 * "cttAgentSynchronizationResults" and "cttSynchronizationWaitingQueue".
 */
@Service
@Slf4j
public class TrackedObjectsSynchronizationService {

    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final GitIntegrationService gitIntegrationService;
    private final AgentService agentService;
    private final AgentMapper agentMapper;
    private final HazelcastInstance hazelcastInstance;

    private final Boolean gitSuppressErrorsDuringSynchronization;

    private final boolean skipSynchronizationOfProTransportsGlobally;

    /**
     * Turns a request into the initial result. It rejects Decentral Adapter Engine agents and
     * virtual agents before any filtering happens. The set of object types is expanded so that
     * every requested child type also pulls in the parent types it needs.
     */
    public CttSynchronizationResult initCttSynchronizationResult(@Header("agent") Agent agent, @Header("synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest) {
        log.debug("initCttSynchronizationResult(Agent agent,  CttSynchronizationRequest cttSynchronizationRequest): {}", cttSynchronizationRequest);

        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(String.format("Synchronization is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId()));
        }

        if (agent.isVirtual()) {
            throw new ApplicationException(String.format("Couldn't start synchronization for agent %s, because it's virtual!", agent.getSystemId()));
        }

        CttSynchronizationRequest filteredRequest = filterAndCheckIfEmptySynchronizationRequest(agent, cttSynchronizationRequest);
        // A LinkedHashSet keeps the insertion order, so the dependent parent types come after the
        // registry types and the order of the set stays predictable.
        Set<TrackedObjectType> trackedObjectTypesToSynchronize = new LinkedHashSet<>();
        // For PRO with the "integration directory only" flag, the filtered registry types are
        // ignored and only the Integration Directory types are added. The explicitly requested
        // types in the loop below are still added.
        if (agent.getPlatform().equals(Platform.PRO) && cttSynchronizationRequest.isSynchronizeOnlyIntegrationDirectoryObjects()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(RegistryType.INTEGRATION_DIRECTORY));
        } else {
            filteredRequest.getRegistryTypes().forEach(
                    registryType -> trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(registryType))
            );
        }

        // Child types cannot be synchronized without their parent. For example, a SCRIPT request
        // adds CPI_IFLOW and PACKAGE but not SCRIPT itself, and the resource step below adds the
        // CPI resource types back.
        for (TrackedObjectType trackedObjectType : filteredRequest.getTrackedObjectTypes()) {
            switch (trackedObjectType) {
                // Necessary package synchronization using CPI_IFLOW, VALUE_MAPPING, FILE_DOCUMENT and URL_DOCUMENT
                case CPI_IFLOW:
                case VALUE_MAPPING:
                case FILE_DOCUMENT:
                case URL_DOCUMENT:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                // Necessary IFlow synchronization using MAPPING, SCRIPT, ARCHIVE, SCHEMA and CPI IFLOW CONFIGURATION
                case MAPPING:
                case SCRIPT:
                case ARCHIVE:
                case SCHEMA:
                case CPI_IFLOW_CONFIGURATION:
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.CPI_IFLOW);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                // Necessary API Proxy synchronization using API Management object types
                case API_DOCUMENTATION:
                case API_FILE_RESOURCE:
                case API_POLICY:
                case API_PROXY_ENDPOINT:
                case API_RESOURCE:
                case API_TARGET_ENDPOINT:
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PROXY);
                    break;
                // Necessary Api synchronization using API HUB object types
                case REST_API:
                case ODATA_API:
                case ODATAV4_API:
                case SOAP_API:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PACKAGE);
                    break;
                default:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
            }
        }

        // If any CPI object that owns resources is present, all CPI resource types are added.
        if (!SetUtils.intersection(TrackedObjectType.getCpiObjectWithResourcesTypes(), trackedObjectTypesToSynchronize).isEmpty()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getCpiResourceTypes());
        }
        // An iflow configuration is only meaningful together with CPI_IFLOW. It can be present
        // without it through registry types, so it is dropped here.
        if (!trackedObjectTypesToSynchronize.contains(TrackedObjectType.CPI_IFLOW)) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        }

        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PROXY)) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        }

        // Any API hub synchronization replaces the request filter with a new, empty
        // ApiHubTrackedObjectsSynchronizationFilter.
        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PACKAGE)) {
            filteredRequest.setTrackedObjectsSynchronizationFilter(new ApiHubTrackedObjectsSynchronizationFilter());
        }

        // The global setting and the per-request flag both remove the transport types. They run
        // after all the additions above, so no earlier step can add the transports back.
        if (skipSynchronizationOfProTransportsGlobally || filteredRequest.isSkipSynchronizationOfProTransport()) {
            TrackedObjectType.getTransportObjectTypes().forEach(trackedObjectTypesToSynchronize::remove);
        }

        if (filteredRequest.isSkipSynchronizationOfDataTypes()) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.DATA_TYPE);
        }

        CttSynchronizationResult synchronizationResult = CttSynchronizationResult.createEmptyResult(
                filteredRequest.getSynchronizationId(),
                trackedObjectTypesToSynchronize,
                filteredRequest.getTrackedObjectsSynchronizationFilter(),
                agent
        );

        // When the finished event has a DESTINATION route id, its headers, extended with
        // organizationId, are appended to that route's list in the result. Other routes' lists are
        // kept.
        Map<String, Object> eventHeaders = filteredRequest.getSynchronizationFinishedEventHeaders();
        Object destinationRouteId = eventHeaders.get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());

        if (destinationRouteId != null) {
            List<Map<String, Object>> eventHeaderForDestinationRoute = synchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
            if (eventHeaderForDestinationRoute == null) {
                eventHeaderForDestinationRoute = new ArrayList<>();
            }
            eventHeaders.put("organizationId", agent.getOrganizationId());
            eventHeaderForDestinationRoute.add(eventHeaders);
            synchronizationResult.getDestinationRouteIdToEventHeadersList().put((String) destinationRouteId, eventHeaderForDestinationRoute);
        }

        // The excluded tagging rule ids are read from the unfiltered request's headers. A value
        // that is not a List<String> will fail with a ClassCastException here or later.
        @SuppressWarnings("unchecked")
        List<String> excludedTaggingRuleIds = (List<String>) cttSynchronizationRequest.getSynchronizationFinishedEventHeaders().get("TAGGING_RULE_IDS");

        synchronizationResult.setTaggingRules(getFilteredTaggingRules(excludedTaggingRuleIds, agent));

        synchronizationResult.setRebuildLinksForcefully(filteredRequest.isRebuildLinksForcefully());

        synchronizationResult.setCheckMetadataOfAllExistentObjects(filteredRequest.isCheckMetadataOfAllExistentObjects());

        synchronizationResult.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(
                filteredRequest.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects()
        );
        synchronizationResult.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(
                filteredRequest.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects()
        );
        synchronizationResult.setSkipSynchronizationOfProTransports(filteredRequest.isSkipSynchronizationOfProTransport());
        synchronizationResult.setSkipSynchronizationOfDataTypes(filteredRequest.isSkipSynchronizationOfDataTypes());
        synchronizationResult.setInitializeGitRepository(filteredRequest.isInitializeGitRepository());
        synchronizationResult.setSynchronizeUsedSapRepositoryObjects(filteredRequest.isSynchronizeUsedSapRepositoryObjects());
        synchronizationResult.setSynchronizeAllDependentSapObjectsRecursively(filteredRequest.isSynchronizeAllDependentSapObjectsRecursively());
        synchronizationResult.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(filteredRequest.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        synchronizationResult.setDontJoinAnotherSynchronizationRequest(filteredRequest.isDontJoinAnotherSynchronizationRequest());
        synchronizationResult.setClearLastChangeDateOfTrackedObjectTypes(filteredRequest.getClearLastChangeDateOfTrackedObjectTypes());
        synchronizationResult.setSynchronizeTrackedObjectsForcibly(filteredRequest.isSynchronizeTrackedObjectsForcibly());
        synchronizationResult.setSynchronizeOnlyIntegrationDirectoryObjects(filteredRequest.isSynchronizeOnlyIntegrationDirectoryObjects());
        return synchronizationResult;
    }

    /**
     * Returns a copy so that later changes to the header do not change the request.
     */
    public Set<RegistryType> setRegistryTypesHeader(@Header("synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest) {
        return new HashSet<>(cttSynchronizationRequest.getRegistryTypes());
    }

    /**
     * Decides whether the new result starts, joins or queues behind another synchronization of the
     * same agent. Each of the three steps holds a Hazelcast lock on its map key for at most 5
     * minutes before failing with the given message.
     */
    public CttSynchronizationResult joinSynchronizations(@Header("agent") Agent agent, CttSynchronizationResult newCttSynchronizationResult) {
        log.debug("#joinSynchronizations(Agent agent, CttSynchronizationResult newCttSynchronizationResult): {}", newCttSynchronizationResult);
        String agentId = agent.getId();

        IMap<String, String> cttAgentSynchronizationsMap = hazelcastInstance.getMap("cttAgentSynchronizations");

        String synchronizationId = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                cttAgentSynchronizationsMap,
                agentId,
                (existingSynchronizationId, synchronizedMap) -> _lambda$joinSynchronizations$1(
                        agent, newCttSynchronizationResult, agentId, (String) existingSynchronizationId, synchronizedMap
                ),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent %s while checking whether synchronization had been already started. Time elapsed.", agent.getSystemId()),
                "Interrupted exception occurred while checking whether synchronization had been already started.",
                null
        );

        // The synchronization id comes from the first step and keys the running result. A null
        // from this step means there is no running result to reuse, so the waiting queue for the
        // agent is tried next.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult cttSynchronizationResult = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                cttAgentSynchronizationResultsMap,
                synchronizationId,
                (existentResult, synchronizedMap) -> _lambda$joinSynchronizations$2(
                        newCttSynchronizationResult, synchronizationId, (CttSynchronizationResult) existentResult, synchronizedMap
                ),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent while checking whether synchronization with id %s among running synchronizations. Time elapsed.", synchronizationId),
                "Interrupted exception occurred while checking whether synchronization with id %s among running synchronizations.",
                null
        );
        if (cttSynchronizationResult == null) {
            IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
            cttSynchronizationResult = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                    cttSynchronizationWaitingQueue, agentId,
                    (existentResults, synchronizedMap) -> _lambda$joinSynchronizations$3(
                            newCttSynchronizationResult, agentId, (List) existentResults, synchronizedMap
                    ),
                    5, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for agent while checking whether synchronization with id %s among waiting synchronizations. Time elapsed.", synchronizationId),
                    "Interrupted exception occurred while checking whether synchronization with id %s among waiting synchronizations.",
                    null
            );
        }

        log.debug("cttSynchronizationResult is initialized: {}", cttSynchronizationResult);
        return cttSynchronizationResult;
    }

    public boolean checkIfItNeedsToSynchronizePackages(Set<TrackedObjectType> synchronizedObjectTypes) {
        return synchronizedObjectTypes.contains(TrackedObjectType.PACKAGE) || synchronizedObjectTypes.contains(TrackedObjectType.API_PACKAGE);
    }

    /**
     * The timezone and global staging/logging options are each fetched on their own. A failure of
     * either is only logged, so synchronization goes on with the stored values. The agent is saved
     * only if something actually changed.
     */
    public void tryToUpdateAgentWithRelevantAdditionalProperties(@Header("agent") Agent agent) {
        log.debug("#tryToUpdateAgentWithRelevantAdditionalProperties(Agent agent)");

        boolean needToUpdate = false;

        // fetch timezone and update agent if needed

        try {
            String timezone = agentService.fetchTimezone(agent);
            // This throws a NullPointerException, which is caught and logged, when no timezone is
            // stored yet. In that case the fetched value is never saved.
            if (!agent.getDeserializedAdditionalData().getTimezone().equals(timezone)) {
                agent.getDeserializedAdditionalData().setTimezone(timezone);
                needToUpdate = true;
            }
        } catch (Exception ex) {
            log.warn("Can't fetch timezone from the server: ", ex);
        }

        if (agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            // fetch agent global options including staging and logging configuration and update agent if needed

            try {
                AgentGlobalConfiguration agentGlobalOptions = agentService.fetchAgentGlobalOptions(agent);
                if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(), agentGlobalOptions.getGlobalIcoStagingConfiguration())) {
                    agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(agentGlobalOptions.getGlobalIcoStagingConfiguration());
                    needToUpdate = true;
                }
                if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(), agentGlobalOptions.getGlobalIcoLoggingConfiguration())) {
                    agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(agentGlobalOptions.getGlobalIcoLoggingConfiguration());
                    needToUpdate = true;
                }
            } catch (Exception ex) {
                log.warn("Can't fetch agent global options from the server: ", ex);
            }
        }

        if (needToUpdate) {
            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }
    }

    /**
     * The main algorithm handles only top-level types. Packages, API hub packages, CPI resources
     * and API Management child types are removed here. PRO_IFLOW is removed as well on PRO 7.1
     * systems.
     */
    public List<TrackedObjectType> getObjectTypesForMainSynchronizationAlgorithm(@Body CttSynchronizationResult synchronizationResult, @Header("agent") Agent agent) {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(synchronizationResult.getSynchronizedObjectTypes());

        trackedObjectTypes.removeAll(TrackedObjectType.getCpiResourceTypes());
        trackedObjectTypes.remove(TrackedObjectType.PACKAGE);
        trackedObjectTypes.remove(TrackedObjectType.API_PROXY_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_DOCUMENTATION);
        trackedObjectTypes.remove(TrackedObjectType.API_FILE_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_POLICY);
        trackedObjectTypes.remove(TrackedObjectType.API_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_TARGET_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_PACKAGE);
        if (ProSystemVersion.PRO_7_1.equals(agent.getDeserializedAdditionalData().getProSystemVersion())) {
            trackedObjectTypes.remove(TrackedObjectType.PRO_IFLOW);
        }
        return trackedObjectTypes;
    }

    /**
     * Clearing last-change dates makes the next run re-read those types in full. Checking all
     * metadata clears the given types and also sets both forcible-synchronization flags. Otherwise
     * only the types listed in the result are cleared.
     */
    @Transactional
    public List<TrackedObjectType> clearObjectTypeLastChangeDateMapIfNecessary(
            List<TrackedObjectType> trackedObjectTypes,
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent
    ) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");

        // The result must already be stored under this id by joinSynchronizations. If it is
        // absent, the next line throws a NullPointerException.
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        if (synchronizationResult.isCheckMetadataOfAllExistentObjects() || CollectionUtils.isNotEmpty(synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes())) {
            Map<String, String> objectTypeLastChangeDate = agent.getDeserializedAdditionalData().getObjectTypeLastChangeDate();

            if (synchronizationResult.isCheckMetadataOfAllExistentObjects()) {
                for (TrackedObjectType trackedObjectType : trackedObjectTypes) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
                agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(true);
                agent.getDeserializedAdditionalData().setSynchronizeTrackedObjectsForcibly(true);
            } else {
                for (TrackedObjectType trackedObjectType : synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes()) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
            }

            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }

        return trackedObjectTypes;
    }

    /**
     * Returns null for platforms other than CPI and API Management, or when git integration is
     * off. It also returns null when an error is suppressed before the clone or pull finishes.
     */
    public Git initializeGitRepositoryIfNecessary(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (
                !(Platform.CPI.equals(agent.getPlatform()) || Platform.API_MANAGEMENT.equals(agent.getPlatform())) ||
                        !agent.getDeserializedAdditionalData().isGitIntegrationEnabled()
        ) {
            return null;
        }
        Git git = null;
        try {
            final Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
            if (deserializedAdditionalData.isGitIntegrationEnabled()) {
                Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
                git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData());

                IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                if (synchronizationResult.isInitializeGitRepository()) {
                    if (Platform.CPI.equals(agent.getPlatform())) {
                        cpiGitRepositoryManagementService.initializeGitCpiRepository(repoDirectoryPath, synchronizationId, agent, git);
                    } else {
                        apiManagementGitRepositoryManagementService.initializeGitApiManagementRepository(repoDirectoryPath, agent, git);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Cannot initializeGitRepositoryIfNecessary: ", ex);
            // When errors are suppressed, synchronization goes on without git, or with a
            // repository that may be only partly initialized.
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException("Cannot initialize git repository: ", ex);
            }
        }
        return git;
    }
}
