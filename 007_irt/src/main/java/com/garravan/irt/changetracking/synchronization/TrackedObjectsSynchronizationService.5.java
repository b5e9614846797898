package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final TrackedObjectsMapper batchTrackedObjectMapper;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final TrackedObjectDao trackedObjectDao;
    private final HazelcastInstance hazelcastInstance;
    private final Boolean gitSuppressErrorsDuringSynchronization;

    public List<TrackedObjectType> getObjectTypesWithShouldBeSynchronizedAdditionally(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent,
            @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap
    ) {
        log.debug("#getObjectTypesWithShouldBeSynchronizedAdditionally(" +
                "String synchronizationId, " +
                "Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized, " +
                "TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter): {}, {}, {}", synchronizationId, artifactReferencesThatShouldBeSynchronized, trackedObjectsSynchronizationFilter);
        try {
            // Only CPI agents with a filter can need extra object types. Every other case returns
            // an empty list and leaves the synchronization result untouched.
            if (Platform.CPI.equals(agent.getPlatform()) && trackedObjectsSynchronizationFilter != null) {
                List<TrackedObjectType> objectTypesWithShouldBeSynchronizedAdditionally = cpiTrackedObjectSynchronizationService
                        .getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                                objectTypeToAlreadySynchronizedObjectNamesMap,
                                artifactReferencesThatShouldBeSynchronized,
                                (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                        );
                // The result is updated under a lock, waiting at most five minutes. Types already
                // marked are skipped, so repeated calls do not add duplicates.
                synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> objectTypesWithShouldBeSynchronizedAdditionally.stream()
                                .filter(objectType -> !cttSynchronizationResult.isObjectSynchronizedAdditionally(objectType))
                                .forEach(cttSynchronizationResult::addObjectTypeSynchronizedAdditionally),
                        5L,
                        TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while adding resource object types. Time elapsed. Agent: %s", synchronizationId, agent),
                        String.format("Interrupted exception occurred while adding resource object types for synchronization result %s. Agent: %s", synchronizationId, agent)
                );
                return objectTypesWithShouldBeSynchronizedAdditionally;
            } else {
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            String errorMessage = String.format("Couldn't determine object types which should be additionally synchronize for %s platform, agent: %s. Cause: %s", agent.getPlatform(), agent, ex);
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    public void updateArtifactReferencesThatShouldBeSynchronizedHeader(
            @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            @Header("objectType") TrackedObjectType objectType,
            Exchange exchange
    ) {
        if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            // For iflows the exchange body is read as a Set and merged into the header set in
            // place. Later steps therefore see the extended set through the same header object.
            artifactReferencesThatShouldBeSynchronized.addAll(exchange.getIn().getBody(Set.class));
        }
    }

    public boolean isItNeededToSynchronizePackages(
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap
    ) {
        // This returns true when the filter names packages that are not yet among the already
        // synchronized package names.
        return !SetUtils.difference(
                trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE),
                objectTypeToAlreadySynchronizedObjectNamesMap.get(TrackedObjectType.PACKAGE)
        ).isEmpty();
    }

    public List<CttSynchronizationResultItem> aggregateProcessedObjects(@Header("synchronizationId") String synchronizationId, @Header("objectType") TrackedObjectType objectType) {
        log.debug("#aggregateProcessedObjects(String synchronizationId, TrackedObjectType objectType) : {}, {}", synchronizationId, objectType);
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        // Per-object results are stored under a key combining the synchronization id and the type
        // name. Only objects of exactly this type are read here.
        Collection<CttObjectSynchronizationResult> cttObjectSynchronizationResultsOfCurrentType = cttObjectSynchronizationResultsMap.get(
                buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType)
        );

        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // The result for this synchronization id is expected to be present. Every per-type item
        // below is taken from it.
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        Map<TrackedObjectType, CttSynchronizationResultItem> objectTypeToCttSynchronizationResultItemMap = new HashMap<>();
        cttObjectSynchronizationResultsOfCurrentType.forEach(cttObjectSynchronizationResult -> {
            // Items are taken from the shared synchronization result once per object type and then
            // reused for every further object of that type. Counters therefore accumulate onto
            // whatever the result already held.
            if (!objectTypeToCttSynchronizationResultItemMap.containsKey(cttObjectSynchronizationResult.getObjectType())) {
                objectTypeToCttSynchronizationResultItemMap.put(
                        cttObjectSynchronizationResult.getObjectType(),
                        synchronizationResult.getObjectInfoByObjectType(cttObjectSynchronizationResult.getObjectType())
                );
            }
            CttSynchronizationResultItem synchronizationResultItem = objectTypeToCttSynchronizationResultItemMap.get(cttObjectSynchronizationResult.getObjectType());
            if (cttObjectSynchronizationResult.isSynchronizationFailed()) {
                synchronizationResultItem.incFailedObjectSynchronizations();
                synchronizationResultItem.addFailedObject(cttObjectSynchronizationResult);
            } else {
                // A first version takes precedence over the deleted flag. An unchanged object
                // (equal versions) counts as processed but adds no new version.
                if (cttObjectSynchronizationResult.isFirstVersion()) {
                    synchronizationResultItem.incNewVersions();
                    synchronizationResultItem.incNew();
                } else if (cttObjectSynchronizationResult.isDeleted()) {
                    synchronizationResultItem.incDeletedVersions();
                } else {
                    if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                        synchronizationResultItem.incNewVersions();
                    }
                }
            }

            // Group ids are recorded for failed objects as well as successful ones.
            synchronizationResultItem.getProcessedGroupIds().add(cttObjectSynchronizationResult.getGroupId());

            if (!cttObjectSynchronizationResult.isSynchronizationFailed()) {
                // Only successful objects that actually downloaded something, with a download time
                // above zero, feed the download statistics. Zero-time results leave the count
                // unchanged, so the division below never sees a zero count.
                if (cttObjectSynchronizationResult.getDownloadTime() > 0) {
                    synchronizationResultItem.setDownloadCount(synchronizationResultItem.getDownloadCount() + 1);
                    synchronizationResultItem.setDownloadedDataSize(synchronizationResultItem.getDownloadedDataSize() + cttObjectSynchronizationResult.getDownloadedPayloadSize());
                    synchronizationResultItem.setTotalDownloadTime(synchronizationResultItem.getTotalDownloadTime() + cttObjectSynchronizationResult.getDownloadTime());
                    // Long division truncates. A total of 1000 over 3 downloads gives an average
                    // of 333.
                    synchronizationResultItem.setAverageDownloadTime(
                            Long.valueOf(synchronizationResultItem.getTotalDownloadTime() / synchronizationResultItem.getDownloadCount())
                    );
                    if (cttObjectSynchronizationResult.getDownloadTime() > synchronizationResultItem.getMaxDownloadTime()) {
                        synchronizationResultItem.setMaxDownloadTime(cttObjectSynchronizationResult.getDownloadTime());
                    }
                }

                synchronizationResultItem.incProcessed();
                if (cttObjectSynchronizationResult.isFirstVersion()) {
                    synchronizationResultItem.getCreatedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (cttObjectSynchronizationResult.isDeleted()) {
                    synchronizationResultItem.getDeletedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                    synchronizationResultItem.getUpdatedObjectIds().add(new ImmutablePair<>(cttObjectSynchronizationResult.getParentTrackedObjectId(), cttObjectSynchronizationResult.getTrackedObjectId()));
                }
            }
            // This total counts every object of the type, failed or not, whereas incProcessed
            // above counts only successful ones.
            synchronizationResultItem.setTotalProcessedObjects(synchronizationResultItem.getTotalProcessedObjects() + 1);
            // The average spans the whole run, not per-object work: elapsed wall time since the
            // synchronization start is divided by all objects counted so far, including failed
            // ones. For example, 10 s elapsed over 5 objects gives 2 s. This relies on the start
            // time having been taken with System.nanoTime.
            synchronizationResultItem.setAverageObjectProcessingTime((System.nanoTime() - synchronizationResult.getStartTime()) / synchronizationResultItem.getTotalProcessedObjects());
            if (cttObjectSynchronizationResult.getProcessingTime() > synchronizationResultItem.getMaxObjectProcessingTime()) {
                synchronizationResultItem.setMaxObjectProcessingTime(cttObjectSynchronizationResult.getProcessingTime());
            }

            // The test uses the requested type, not the object's own type. For child types the
            // total is forced to equal the successful processed count, so their total always
            // matches what was processed.
            if (TrackedObjectType.getChildObjectTypes().contains(objectType)) {
                synchronizationResultItem.setCountTotal(synchronizationResultItem.getCountProcessed());
            }
        });
        List<CttSynchronizationResultItem> cttSynchronizationResultItems = new ArrayList<>(objectTypeToCttSynchronizationResultItemMap.values());
        // The recursion follows the parent-to-child type chain and stops at a type with no child.
        // The returned list holds the items of the requested type first, then those of its
        // descendants.
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(objectType);
        if (childObjectType != null) {
            log.debug("Call aggregateProcessedObjects recursively for {}", childObjectType);
            cttSynchronizationResultItems.addAll(aggregateProcessedObjects(synchronizationId, childObjectType));
        }
        return cttSynchronizationResultItems;
    }

    public void initObjectNameLinksBetweenChannelsAndSystems(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#initObjectNameLinksBetweenChannelsAndSystems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // Channel-to-system name links exist only for PRO agents.
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        CttSynchronizationResultItem channelObjectsInfo = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL);
        // The && binds tighter than ||. The method exits when there is no channel info, or when no
        // channel was created and none got a new version.
        if (channelObjectsInfo == null || channelObjectsInfo.getCountNew() == 0 && channelObjectsInfo.getCountNewVersions() == 0) {
            return;
        }

        TrackedObjectSearchCriteria businessSystemsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        businessSystemsSearchCriteria.setAgentId(agent.getId());
        businessSystemsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SYSTEM));
        businessSystemsSearchCriteria.setIsDeleted(false);
        // Business systems are keyed by name because channel links refer to systems by name only,
        // not by id.
        Map<String, TrackedObject> businessSystems = Utils.buildMapFromList(
                trackedObjectDao.searchByCriteria(businessSystemsSearchCriteria, true),
                TrackedObject::getName,
                TrackedObject::getSelf
        );
        if (MapUtils.isEmpty(businessSystems)) {
            return;
        }

        List<String> newOrUpdatedChannelIds = new ArrayList<>();
        newOrUpdatedChannelIds.addAll(channelObjectsInfo.getCreatedObjectIds());
        // For updated channels the pair holds the parent id on the left and the new object id on
        // the right. Only the new id is searched.
        newOrUpdatedChannelIds.addAll(Utils.getValuesList(channelObjectsInfo.getUpdatedObjectIds(), Pair::getRight));

        TrackedObjectSearchCriteria newOrUpdatedChannelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        newOrUpdatedChannelsSearchCriteria.setAgentId(agent.getId());
        newOrUpdatedChannelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
        newOrUpdatedChannelsSearchCriteria.setTrackedObjectIds(newOrUpdatedChannelIds);
        newOrUpdatedChannelsSearchCriteria.setIsDeleted(false);
        List<TrackedObject> newOrUpdatedChannels = trackedObjectDao.searchByCriteria(newOrUpdatedChannelsSearchCriteria, true);
        for (TrackedObject newOrUpdatedChannel : newOrUpdatedChannels) {
            // Channels without name links have nothing to retype and are skipped.
            if (CollectionUtils.isEmpty(newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                continue;
            }

            boolean updated = false;
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                // A name that matches a non-deleted business system of this agent is marked as a
                // SYSTEM link. Unmatched names keep their current type.
                if (businessSystems.containsKey(linkedTrackedObjectName.getName())) {
                    linkedTrackedObjectName.setObjectType(TrackedObjectType.SYSTEM);
                    updated = true;
                }
            }
            // The row is written only when at least one link changed. The additional data must be
            // serialized first, or the update would store the stale serialized form.
            if (updated) {
                newOrUpdatedChannel.serializeAdditionalData();
                batchTrackedObjectMapper.update(newOrUpdatedChannel);
            }
        }
    }

    public void linksChildObjectsWithPayloads(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#linksChildObjectsWithPayloads(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // Every payload update in this method runs in batch mode.
        boolean batchMode = true;
        // Payload linking of child objects applies only to PRO agents.
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        List<TrackedObject> operations = new ArrayList<>();
        List<TrackedObject> externalMessages = new ArrayList<>();
        List<TrackedObject> archivePrograms = new ArrayList<>();
        List<TrackedObject> rfcMessages = new ArrayList<>();

        List<TrackedObject> serviceInterfaces = new ArrayList<>();
        List<TrackedObject> externalDefinitions = new ArrayList<>();
        List<TrackedObject> importedArchives = new ArrayList<>();
        List<TrackedObject> functionModules = new ArrayList<>();

        TrackedObjectSearchCriteria childObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        childObjectsSearchCriteria.setAgentId(agent.getId());
        childObjectsSearchCriteria.setIsLastObjects(true);
        // Only the latest child objects that still have no payload id are picked up, so objects
        // linked on an earlier run are not touched again.
        childObjectsSearchCriteria.setHasNullPayloadId(true);
        childObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> childObjectsWithoutInitializedPayloadId = trackedObjectDao.searchByCriteria(childObjectsSearchCriteria, true);
        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            // Child types outside these four fall through without being collected. They still take
            // part in the parent lookup below.
            switch (childObject.getObjectType()) {
                case OPERATION:
                    operations.add(childObject);
                    break;
                case EXTERNAL_MESSAGE:
                    externalMessages.add(childObject);
                    break;
                case ARCHIVE_PROGRAM:
                    archivePrograms.add(childObject);
                    break;
                case RFC_MESSAGE:
                    rfcMessages.add(childObject);
                    break;
            }
        }

        // A child can be linked to several parents, so links are grouped into a list of parent ids
        // per child id.
        Map<String, List<String>> childObjectIdToParentObjectIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                        childObjectsWithoutInitializedPayloadId.stream().map(AbstractEntity::getId).collect(Collectors.toList()), true)
                .stream()
                .collect(Collectors.groupingBy(
                        TrackedObjectToTrackedObjectLink::getChildId,
                        Collectors.mapping(TrackedObjectToTrackedObjectLink::getParentId, Collectors.toList()))
                );

        Set<String> allParentIds = new HashSet<>();
        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            // Children without any stored link keep their parent ids unset, and they contribute
            // nothing to the parent search.
            if (childObjectIdToParentObjectIds.containsKey(childObject.getId())) {
                List<String> parentIds = childObjectIdToParentObjectIds.get(childObject.getId());
                childObject.setParentObjectIds(parentIds);
                allParentIds.addAll(parentIds);
            }
        }

        TrackedObjectSearchCriteria parentObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        parentObjectsSearchCriteria.setAgentId(agent.getId());
        parentObjectsSearchCriteria.setIsLastObjects(true);
        parentObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getParentObjectTypes());
        // The parent search is limited to the collected ids, restricted to parent types and to
        // last objects.
        parentObjectsSearchCriteria.setTrackedObjectIds(new ArrayList<>(allParentIds));
        List<TrackedObject> parentObjects = trackedObjectDao.searchByCriteria(parentObjectsSearchCriteria, true);

        for (TrackedObject parentObject : parentObjects) {
            switch (parentObject.getObjectType()) {
                case SERVICE_INTERFACE:
                    serviceInterfaces.add(parentObject);
                    break;
                case EXTERNAL_DEFINITION:
                    externalDefinitions.add(parentObject);
                    break;
                case IMPORTED_ARCHIVE:
                    importedArchives.add(parentObject);
                    break;
                case FUNCTION_MODULE:
                    functionModules.add(parentObject);
                    break;
            }
        }

        // Each child type is paired with the parent type that supplies its payload: operations
        // with service interfaces, external messages with external definitions, archive programs
        // with imported archives, and RFC messages with function modules.
        updatePayloadIds(operations, serviceInterfaces, batchMode);
        updatePayloadIds(externalMessages, externalDefinitions, batchMode);
        updatePayloadIds(archivePrograms, importedArchives, batchMode);
        updatePayloadIds(rfcMessages, functionModules, batchMode);
    }

    public void updateSettingsIrtGradleFileInGitRepository(
            @Header("synchronizationId") String synchronizationId,
            @Header("git") Git git,
            @Header("agent") Agent agent,
            @Header("synchronizedRegistries") Set<RegistryType> registryTypes
    ) {
        // The gradle settings file is written only for CPI agents that have a Git repository and
        // whose synchronized registries include cloud integration.
        if (Platform.CPI.equals(agent.getPlatform()) && git != null && checkIfRegistryTypeIncludesCloudIntegration(registryTypes)) {
            try {
                cpiTrackedObjectSynchronizationService.updateSettingsIrtGradleFileInGitRepository(synchronizationId, git, agent);
            } catch (IOException ex) {
                String errorMessage = "Can't add/update gradle settings file in repository:";
                log.error(errorMessage, ex);
                // The warning is always recorded. The exception escapes only when git error
                // suppression is turned off, which would otherwise stop the synchronization.
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
                if (!gitSuppressErrorsDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                }
            }
        }
    }
}
