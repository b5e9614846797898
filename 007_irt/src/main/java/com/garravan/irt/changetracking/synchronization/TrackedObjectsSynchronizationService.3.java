package com.garravan.irt.changetracking.synchronization;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.ApiHubObjectService;
import com.garravan.irt.changetracking.PiTpmObjectService;
import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    private final SynchronizationProcessManager synchronizationProcessManager;

    private final ProTrackedObjectsService proTrackedObjectsService;
    private final PiTpmObjectService piTpmObjectService;
    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;
    private final PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService;
    private final SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiHubObjectService apiHubObjectService;

    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final ProTrackedObjectsLinkingService proTrackedObjectsLinkingService;
    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;

    private final RequestContextCreationService requestContextCreationService;
    private final HazelcastInstance hazelcastInstance;
    private final IntegrationContentClient integrationContentClient;

    /**
     * Records the current stage on the shared synchronization result identified by
     * synchronizationId.
     */
    public void setSynchronizationStage(@Header("synchronizationId") String synchronizationId,
                                        @Header("agent") Agent agent,
                                        @Header("synchronizationStage") CttSynchronizationStage synchronizationStage) {
        // Every update of the shared synchronization result goes through the process manager under
        // a lock that is waited on for at most 5 minutes. The two messages are for the timeout
        // case and the interrupted case, in that order.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> _lambda$setSynchronizationStage$4(synchronizationStage, synchronizationResult),
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while setting synchronization stage '%s'. Time elapsed. Agent: %s", synchronizationId, synchronizationStage, agent),
            String.format("Interrupted exception occurred while setting synchronization stage '%s' for synchronization result %s. Agent: %s", synchronizationStage, synchronizationId, agent)
        );
    }

    /**
     * Runtime artifacts are fetched only for a CPI agent whose synchronized registries include
     * Cloud Integration. Any other agent gets an empty list, so callers never receive null here.
     */
    public List<IntegrationContent> loadIntegrationRuntimeArtifactsForCpiAgent(@Header("agent") Agent agent,
                                                                               @Header("synchronizedRegistries") Set<RegistryType> synchronizedRegistries) {
        log.debug("#loadIntegrationRuntimeArtifactsForCpiAgent(Agent agent): {}", agent);
        if (Platform.CPI.equals(agent.getPlatform()) && checkIfRegistryTypeIncludesCloudIntegration(synchronizedRegistries)) {
            return integrationContentClient.getAllIntegrationRuntimeArtifacts(
                requestContextCreationService.createRequestContext(agent)
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Only PRO agents can have additional object types. The returned list is empty when there are
     * none, and then the shared result is not touched.
     */
    public List<TrackedObjectType> addAdditionalObjectTypes(@Header("synchronizationId") String synchronizationId,
                                                            @Header("agent") Agent agent,
                                                            @Header("skipSynchronizationOfProTransports") boolean skipSynchronizationOfProTransports) {
        log.debug("#addAdditionalObjectTypes(String synchronizationId, Agent agent, boolean skipSynchronizationOfProTransports): {}, {}, {}",
            synchronizationId, agent, skipSynchronizationOfProTransports
        );
        Set<TrackedObjectType> additionalObjectTypes = new HashSet<>();
        // This check runs before the PRO service is queried, so non-PRO agents never reach it.
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return Collections.emptyList();
        }
        additionalObjectTypes.addAll(proTrackedObjectsService.getAdditionalObjectTypes(skipSynchronizationOfProTransports));
        // An empty set is returned without taking the lock, which avoids a lock wait of up to 5
        // minutes for nothing.
        if (CollectionUtils.isEmpty(additionalObjectTypes)) {
            return Collections.emptyList();
        }
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> _lambda$addAdditionalObjectTypes$5(additionalObjectTypes, synchronizationResult),
            5, TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while adding additional object types. Time elapsed. Agent: %s",
                synchronizationId, agent
            ),
            String.format(
                "Interrupted exception occurred while adding additional object types for synchronization result %s. Agent: %s",
                synchronizationId, agent
            )
        );
        // The copy comes from a HashSet, so the order of the returned types is not defined. The
        // same set was handed to the result update above, so both see the same content.
        return new ArrayList<>(additionalObjectTypes);
    }

    /**
     * Prepares the old/new version pairs for one object type of one registry and records how many
     * were processed on the shared result. Every failure, including an unsupported registry type,
     * is rethrown as ApplicationException with the type, registry and agent system id in the
     * message.
     */
    public List<ObjectVersionsPair> prepareObjectsForSync(@Header("synchronizationId") String synchronizationId,
                                                          @Header("registry") RegistryType registryType,
                                                          @Header("objectType") TrackedObjectType objectType,
                                                          @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                          @Header("agent") Agent agent,
                                                          @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                          @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                          @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#prepareObjectsForSync(" +
                "String synchronizationId, " +
                "RegistryType registryType, " +
                "TrackedObjectType objectType, " +
                "TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter, " +
                "Agent agent, " +
                "Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, " +
                "ObjectTypeSynchronizationContext objectTypeSynchronizationContext, " +
                "Map<String, List<CpiArtifact>> packageNameToCpiArtifacts" +
                "): {}, {}, {}, {}, {}, {}, {}, size - {}",
            synchronizationId, registryType, objectType, trackedObjectsSynchronizationFilter, agent,
            updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, MapUtils.size(packageNameToCpiArtifacts)
        );
        try {
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // The flag false and the two nulls select the plain mode: no non-SAP handling,
                    // no collection of linked objects and no tracking of processed external ids.
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, false,
                        null, null, false
                    );
                    break;
                case PI_TPM:
                    preparedObjects = piTpmObjectService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case CLOUD_TPM:
                    preparedObjects = cloudTpmTrackedObjectTypeSynchronizationService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case PARTNER_DIRECTORY:
                    // For the Partner Directory, Security Content and Cloud Integration
                    // registries, the filter must be a CpiTrackedObjectsSynchronizationFilter. Any
                    // other type fails with ClassCastException, which the catch below wraps.
                    preparedObjects = partnerDirectoryTrackedObjectTypeSynchronizationService.preparePartnerDirectoryObjectsForSync(
                        agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case SECURITY_CONTENT:
                    preparedObjects = securityContentTrackedObjectTypeSynchronizationService.prepareSecurityContentObjectsForSync(
                        agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case CLOUD_INTEGRATION:
                    // packageNameToCpiArtifacts is passed through unchanged and may be null. The
                    // log above uses MapUtils.size, which gives 0 for null.
                    preparedObjects = cpiTrackedObjectTypeSynchronizationService.prepareCpiObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter,
                        packageNameToCpiArtifacts
                    );
                    break;
                case API_MANAGEMENT:
                    // The API Management registry requires an
                    // ApiManagementTrackedObjectsSynchronizationFilter, on the same terms as the
                    // CPI casts above.
                    preparedObjects = apiManagementTrackedObjectTypeSynchronizationService.prepareApiManagementObjectsForSync(
                        agent, objectType, (ApiManagementTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case API_HUB:
                    Set<String> changedApiPackageNames;
                    // API packages themselves are prepared with no package name set. Every other
                    // API Hub type is restricted to the package names held in the filter of the
                    // shared result, so an entry for this synchronizationId must already exist in
                    // the Hazelcast map. If it is missing, get returns null and the call fails
                    // inside the try block.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                    } else {
                        // This read happens without the process manager lock, so it can miss a
                        // concurrent update of the same result.
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
                            hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult.getTrackedObjectsSynchronizationFilter()
                            .getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }

                    preparedObjects = apiHubObjectService.prepareApiHubObjectsForSync(agent, objectType, changedApiPackageNames);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            // The count is copied into an effectively final local so the lambda can capture it. It
            // is the size of the prepared list, e.g. 12 pairs give 12.
            int processedObjectsCount = preparedObjects.size();
            synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                synchronizationResult -> _lambda$prepareObjectsForSync$7(
                    objectType, processedObjectsCount, registryType, duplicateProObjectsMap, synchronizationResult
                ),
                5, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );

            return preparedObjects;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Same flow as prepareObjectsForSync, but only for PRO registries and in non-SAP mode. Linked
     * objects and processed external object/SWC ids are gathered in this call and then written
     * into the shared result.
     */
    public List<ObjectVersionsPair> prepareNonSapObjectsForSync(@Header("synchronizationId") String synchronizationId,
                                                                @Header("registry") RegistryType registryType,
                                                                @Header("objectType") TrackedObjectType objectType,
                                                                @Header("agent") Agent agent,
                                                                @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                                @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                                @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively) {
        log.debug("#prepareNonSapObjectsForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, boolean synchronizeAllDependentSapObjectsRecursively): {}, {}, {}, {}, {}, {}, {}",
            synchronizationId, registryType, objectType, agent, updatedAgentObjectTypeToLastChangeDateEntries,
            objectTypeSynchronizationContext, synchronizeAllDependentSapObjectsRecursively
        );
        try {
            // These sets start empty for each call. The PRO service fills them during preparation,
            // and they are read only after it returns, inside the locked update.
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();
            Set<String> processedExternalObjectAndSwcIds = new HashSet<>();
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // The flag true selects non-SAP mode. Unlike the plain mode, this call passes
                    // the collections and the recursive-dependency switch through.
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, true,
                        linkedObjectsToSynchronize, processedExternalObjectAndSwcIds, synchronizeAllDependentSapObjectsRecursively
                    );
                    int processedObjectsCount = preparedObjects.size();
                    synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        synchronizationResult -> _lambda$prepareNonSapObjectsForSync$9(
                            objectType, processedObjectsCount, linkedObjectsToSynchronize, processedExternalObjectAndSwcIds,
                            duplicateProObjectsMap, synchronizationResult
                        ),
                        5, TimeUnit.MINUTES,
                        String.format(
                            "Couldn't acquire a lock for synchronization result %s while preparing %s non sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId,
                            objectType.getTitle(),
                            registryType.getTitle(),
                            agent
                        ),
                        String.format(
                            "Interrupted exception occurred while preparing %s non sap objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(),
                            registryType.getTitle(),
                            synchronizationId,
                            agent
                        )
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            return preparedObjects;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Prepares one SAP repository object taken from the message body, plus the direct children of
     * a parent type. The result is kept only when the object was last changed by "sap". Only the
     * REPOSITORY registry is accepted.
     */
    public ObjectVersionsPair prepareSapObjectForSync(@Header("synchronizationId") String synchronizationId,
                                                      @Header("registry") RegistryType registryType,
                                                      @Header("objectType") TrackedObjectType objectType,
                                                      @Header("agent") Agent agent,
                                                      @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                      @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping,
                                                      @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively,
                                                      @Body ProObject proObjectToSynchronize) {
        log.debug("#prepareSapObjectForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, Map<String, LinkedHashSet<String>> swcIdsMapping, boolean synchronizeAllDependentSapObjectsRecursively, ProObject proObjectToSynchronize): {}, {}, {}, {}, {}, {}, {}, {}",
            synchronizationId, registryType, objectType, agent, updatedAgentObjectTypeToLastChangeDateEntries, CollectionUtils.size(swcIdsMapping), synchronizeAllDependentSapObjectsRecursively,
            proObjectToSynchronize
        );
        try {
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();
            ObjectVersionsPair preparedObject;
            switch (registryType) {
                case REPOSITORY:
                    // The body must be an ESRepositoryObject. Linked objects found while preparing
                    // it are added to linkedObjectsToSynchronize.
                    preparedObject = proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                        agent, (ESRepositoryObject) proObjectToSynchronize, updatedAgentObjectTypeToLastChangeDateEntries,
                        linkedObjectsToSynchronize, swcIdsMapping, synchronizeAllDependentSapObjectsRecursively
                    );
                    if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
                        // for a parent object, its direct child objects among the linked objects are prepared as well
                        Set<ESRepositoryObject> directChildrenOfParentObject = new HashSet<>();
                        // The children are copied into a separate set first because the calls
                        // below add more entries to linkedObjectsToSynchronize. Iterating that set
                        // directly while it grows would throw ConcurrentModificationException.
                        for (ProObject linkedObjectToSynchronize : linkedObjectsToSynchronize) {
                            if (TrackedObjectType.getChildObjectTypes().contains(linkedObjectToSynchronize.getObjectType())) {
                                directChildrenOfParentObject.add((ESRepositoryObject) linkedObjectToSynchronize);
                            }
                        }

                        // Only the linked objects found by the first call are treated as children.
                        // Objects added by the child calls themselves are not expanded further
                        // here. The pairs returned for the children are discarded; only their side
                        // effect on linkedObjectsToSynchronize is used.
                        for (ESRepositoryObject childObject : directChildrenOfParentObject) {
                            proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                                agent,
                                childObject,
                                updatedAgentObjectTypeToLastChangeDateEntries,
                                linkedObjectsToSynchronize,
                                swcIdsMapping,
                                synchronizeAllDependentSapObjectsRecursively
                            );
                        }
                    }

                    // The author is taken from the new version when present, otherwise from the
                    // old one. When neither exists, it stays null.
                    String changedBy = null;
                    if (preparedObject.getNewVersionObject() != null) {
                        changedBy = preparedObject.getNewVersionObject().getChangeBy();
                    } else if (preparedObject.getOldVersionObject() != null) {
                        changedBy = preparedObject.getOldVersionObject().getChangeBy();
                    }
                    // The comparison is exact and case-sensitive, so "SAP" or a null author counts
                    // as non-SAP. In that case both versions are cleared and the pair is returned
                    // before the shared result is updated, so nothing from this object or its
                    // linked objects is recorded.
                    if (!"sap".equals(changedBy)) {
                        //ignore if changed non-sap
                        preparedObject.setNewVersionObject(null);
                        preparedObject.setOldVersionObject(null);
                        return preparedObject;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            // This point is reached only for objects changed by "sap". The update records the
            // pair, the body object and all collected linked objects, including those of the
            // children.
            synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                synchronizationResult -> _lambda$prepareSapObjectForSync$10(
                    objectType, preparedObject, proObjectToSynchronize, linkedObjectsToSynchronize, synchronizationResult
                ),
                5, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s sap object with name %s of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s sap object with name %s of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );

            // Because non-SAP objects returned earlier, both versions being null here means the
            // object was neither loaded from the system nor stored before. The shared result has
            // still been updated by this point.
            if (preparedObject.getNewVersionObject() == null && preparedObject.getOldVersionObject() == null) {
                log.info(
                    "Pro object with name {} of {} type wasn't loaded from SAP system and wasn't found in IRT",
                    proObjectToSynchronize.getName(),
                    proObjectToSynchronize.getObjectType()
                );
            }

            return preparedObject;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize sap object with name  %s of type %s in %s registry, agent: %s. Cause: %s",
                proObjectToSynchronize.getName(),
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Returns null, not an empty map, for any non-PRO agent, so consumers of the SWC id mapping
     * must handle null. prepareSapObjectForSync logs its size with CollectionUtils.size, which
     * tolerates null.
     */
    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(@Header("agent") Agent agent) {
        log.debug("#querySoftwareVersionComponentsMap(Agent agent): {}", agent);
        Map<String, LinkedHashSet<String>> swcIdsMapping = null;
        if (Platform.PRO.equals(agent.getPlatform())) {
            swcIdsMapping = proTrackedObjectsLinkingService.querySoftwareVersionComponentsMap(agent);
        }
        return swcIdsMapping;
    }

}
