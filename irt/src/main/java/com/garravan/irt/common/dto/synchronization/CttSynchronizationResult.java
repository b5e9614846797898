/*
 * Holds the scope, options and statistics of one synchronization run for an agent.
 * createEmptyResult copies agent data, starts the timer and calls addObjectTypes, which filters
 * the requested types, derives their registries and seeds one result item per type. The static
 * checkIfSync helpers answer registry-scope questions and return false for a null result.
 * isCoveredBy decides whether another unfinished run for the same agent already includes
 * everything this request asks for. The modified-id getters merge created and updated ids across a
 * group of object types.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;

import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.RegistryType.IRT_REGISTRY;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

@Slf4j
@Getter
@Setter
@ToString
public class CttSynchronizationResult implements Serializable {

    private String synchronizationResultId;
    private CttSynchronizationStage stage;
    /**
     * Read by isCoveredBy for the CPI and PRO platforms: when true here, the covering run must
     * also have it set.
     */
    private boolean rebuildLinksForcefully = false;
    private boolean checkMetadataOfAllExistentObjects = false;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = false;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects = false;
    private boolean skipSynchronizationOfProTransports = false;
    private boolean skipSynchronizationOfDataTypes = false;
    private boolean initializeGitRepository = false;
    private boolean synchronizeUsedSapRepositoryObjects = true;
    private boolean synchronizeAllDependentSapObjectsRecursively = false;
    private boolean synchronizeOnlyIntegrationDirectoryObjects = false;
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically = false;
    private boolean dontJoinAnotherSynchronizationRequest;
    private boolean synchronizeTrackedObjectsForcibly = false;
    /**
     * Filled only through addObjectTypes, after IRT-registry types other than CTS_TRANSPORT are
     * dropped; isCoveredBy requires the other run's set to be a superset of this one.
     */
    private Set<TrackedObjectType> synchronizedObjectTypes = new HashSet<>();
    /**
     * Derived from synchronizedObjectTypes by addObjectTypes, so it changes only when types are
     * added; the checkIfSync helpers test this set alone.
     */
    private Set<RegistryType> synchronizedRegistries = new HashSet<>();
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;
    /**
     * Keyed by the object type's title, one item per type added through addObjectTypes; the
     * LinkedHashMap keeps types in the order they were added.
     */
    private Map<String, CttSynchronizationResultItem> objectsInfo = new LinkedHashMap<>();
    /**
     * Null means no type is requested; for PRO, isCoveredBy requires a non-null list on the other
     * run that contains every entry of this one.
     */
    private List<TrackedObjectType> clearLastChangeDateOfTrackedObjectTypes;
    private Map<String, List<Map<String, Object>>> destinationRouteIdToEventHeadersList = new HashMap<>();
    private Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries = new HashMap<>();
    private int countOfAllObjects = 0;
    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;
    private List<String> synchronizationWarnings;

    // statistics of synchronization
    private long startTime;
    private long endTime;
    private long duration;
    private long timePassed;
    private long lockCount;

    private long lockOverhead;
    private long averageOverheadPerOneLock;
    private long maxWaitTimeForLock;
    private long maxTimeInSynchronizationBlock;
    private long totalTimeInSynchronizationBlock;
    private long averageTimeInSynchronizationBlock;

    private int downloadCount;
    private long maxDownloadTime;
    private long totalDownloadTime;
    private long averageDownloadTime;
    private long downloadedDataSize;

    private long totalProcessedObjects;
    private long maxObjectProcessingTime;
    private long averageObjectProcessingTime;

    private String agentId;
    private String agentSystemId;
    private Platform platform;
    /**
     * Starts at 1 for the first attempt and is raised only by incSynchronizationAttemptsNumber.
     */
    private int synchronizationAttemptsNumber = 1;
    private String organizationId;
    /**
     * The three JsonIgnore collections are left out of JSON; only createEmptyResult initializes
     * them, so an instance built with the no-arg constructor holds null here.
     */
    @JsonIgnore
    private Set<String> processedExternalObjectAndSwcIds;
    @JsonIgnore
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;
    @JsonIgnore
    private List<TaggingRule> taggingRules;

    /**
     * The agent must be non-null, since its organization, id, system id and platform are read
     * first. The passed type set is handed to addObjectTypes, which removes unusable entries from
     * it, so the caller's set must be mutable and is changed afterwards.
     */
    public static CttSynchronizationResult createEmptyResult(String synchronizationResultId, Set<TrackedObjectType> objectTypesToSynchronize, TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter, Agent agent) {
        CttSynchronizationResult result = new CttSynchronizationResult();
        result.setSynchronizationResultId(synchronizationResultId);
        result.setOrganizationId(agent.getOrganizationId());
        result.setAgentId(agent.getId());
        result.setAgentSystemId(agent.getSystemId());
        result.setPlatform(agent.getPlatform());
        addObjectTypes(result, objectTypesToSynchronize);
        result.trackedObjectsSynchronizationFilter = trackedObjectsSynchronizationFilter;
        result.setStartTime(System.nanoTime());
        result.processedExternalObjectAndSwcIds = new HashSet<>();
        result.linkedObjectsToSynchronize = new HashSet<>();
        result.synchronizationWarnings = new ArrayList<>();
        result.taggingRules = new ArrayList<>();
        return result;
    }

    /**
     * Mutates the given set: each IRT-registry type other than CTS_TRANSPORT is logged and removed
     * through the iterator, so an immutable set throws UnsupportedOperationException once a
     * removal is needed. For example, the input {A, CTS_TRANSPORT}, where A maps to IRT_REGISTRY,
     * keeps only CTS_TRANSPORT. Calls merge with the types and registries already present.
     */
    public static void addObjectTypes(CttSynchronizationResult result, Set<TrackedObjectType> objectTypes) {
        Set<RegistryType> relatedRegistries = new LinkedHashSet<>();

        Iterator<TrackedObjectType> iterator = objectTypes.iterator();
        while (iterator.hasNext()) {
            TrackedObjectType trackedObjectType = iterator.next();
            RegistryType registryType = TrackedObjectType.getRegistryTypeByObjectType(trackedObjectType);
            // CTS_TRANSPORT is kept whatever registry it maps to; other types are dropped only
            // when their registry is IRT_REGISTRY.
            if (IRT_REGISTRY.equals(registryType) && !TrackedObjectType.CTS_TRANSPORT.equals(trackedObjectType)) {
                log.warn("{} object type cannot be used in the synchronization algorithm", trackedObjectType);
                iterator.remove();
                continue;
            }
            relatedRegistries.add(registryType);
        }

        // Registries are collected in insertion order, but that order is lost here because the
        // target is a HashSet.
        result.synchronizedObjectTypes.addAll(objectTypes);
        result.synchronizedRegistries.addAll(relatedRegistries);

        // Runs over the already filtered set. A type added again gets a fresh item under the same
        // title, which replaces the earlier item and its counts.
        for (TrackedObjectType objectType : objectTypes) {
            CttSynchronizationResultItem resultItem = new CttSynchronizationResultItem();
            resultItem.setObjectType(objectType);
            result.getObjectsInfo().put(objectType.getTitle(), resultItem);
        }
    }

    /**
     * True only when the registry set is exactly {CLOUD_TPM}. The Optional call is just a null
     * check, so a null result gives false.
     */
    public static boolean checkIfSyncIsOnlyTmp(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.CLOUD_TPM)
            && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * True only when PARTNER_DIRECTORY is the single synchronized registry; null or empty gives
     * false.
     */
    public static boolean checkIfSyncIsOnlyPD(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.PARTNER_DIRECTORY)
            && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * Same exact-match rule as above, for SECURITY_CONTENT alone.
     */
    public static boolean checkIfSyncIsOnlySecurityContent(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.SECURITY_CONTENT)
            && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * Unlike the "Only" checks, this stays true when other registries are present, e.g.
     * {CLOUD_TPM, PARTNER_DIRECTORY}.
     */
    public static boolean checkIfSyncIncludesTmp(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.CLOUD_TPM);
    }

    public static boolean checkIfSyncIncludesPD(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.PARTNER_DIRECTORY);
    }

    public static boolean checkIfSyncIncludesSecurityContent(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.SECURITY_CONTENT);
    }

    public static boolean checkIfSyncIncludesCloudIntegration(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(RegistryType.CLOUD_INTEGRATION);
    }

    public Map<String, CttSynchronizationResultItem> getObjectsInfo() {
        return objectsInfo;
    }

    /**
     * Returns null for a type that addObjectTypes never registered, so callers must handle a
     * missing entry.
     */
    public CttSynchronizationResultItem getObjectInfoByObjectType(TrackedObjectType trackedObjectType) {
        if (objectsInfo.containsKey(trackedObjectType.getTitle())) {
            return objectsInfo.get(trackedObjectType.getTitle());
        }
        return null;
    }

    /**
     * Needs a non-null other run, and a non-null agentId and platform here. A finished run cannot
     * absorb a request. Otherwise the agent must match, the other run's types must include all of
     * this run's types, and every extra work option requested here must also be on there. Example:
     * this wants {CPI_IFLOW} on CPI with rebuildLinksForcefully set; an unfinished run of the same
     * agent for {PACKAGE, CPI_IFLOW} without that flag returns false.
     */
    public boolean isCoveredBy(CttSynchronizationResult another) {
        if (another.synchronizationFinished) {
            return false;
        }

        if (!agentId.equals(another.getAgentId())) {
            return false;
        }

        if (!another.synchronizedObjectTypes.containsAll(synchronizedObjectTypes)) {
            return false;
        }

        // An unfiltered request is not covered by a filtered run. The reverse passes, because an
        // unfiltered other run synchronizes everything the filter would allow.
        if (another.trackedObjectsSynchronizationFilter != null && trackedObjectsSynchronizationFilter == null) {
            return false;
        }

        // Filters are compared per object type only for API_MANAGEMENT and CPI; on other platforms
        // two filters pass unchecked.
        if (another.trackedObjectsSynchronizationFilter != null && trackedObjectsSynchronizationFilter != null) {
            // A null platform makes this switch throw NullPointerException.
            switch (platform) {
                case API_MANAGEMENT:
                    if (
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.API_PROXY)
                            || !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.KEY_VALUE_MAP)
                    ) {
                        return false;
                    }
                    break;
                case CPI:
                    if (
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.PACKAGE)
                            || !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.CPI_IFLOW)
                            || !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.VALUE_MAPPING)
                            || !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.FILE_DOCUMENT)
                    ) {
                        return false;
                    }
                    break;
            }
        }

        // Option flags that ask for extra work must also be set on the other run, while skip flags
        // are checked the other way: if this run does not skip, the other must not skip either.
        // Platforms without a case here are judged only by agent, types and filter.
        switch (platform) {
            case API_MANAGEMENT:
                if (initializeGitRepository) {
                    if (!another.initializeGitRepository) {
                        return false;
                    }
                }
                break;
            case CPI:
                if (synchronizeTrackedObjectsForcibly) {
                    if (!another.synchronizeTrackedObjectsForcibly) {
                        return false;
                    }
                }

                if (rebuildLinksForcefully) {
                    if (!another.rebuildLinksForcefully) {
                        return false;
                    }
                }
                break;
            case PRO:
                if (rebuildLinksForcefully) {
                    if (!another.rebuildLinksForcefully) {
                        return false;
                    }
                }
                if (checkMetadataOfAllExistentObjects) {
                    if (!another.checkMetadataOfAllExistentObjects) {
                        return false;
                    }
                }
                if (forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects) {
                    if (!another.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects) {
                        return false;
                    }
                }
                if (forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects) {
                    if (!another.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects) {
                        return false;
                    }
                }
                // Example: this run syncs PRO transports (false) and the other skips them (true),
                // so the other run would miss work and cannot cover this one.
                if (!skipSynchronizationOfProTransports) {
                    if (another.skipSynchronizationOfProTransports) {
                        return false;
                    }
                }
                if (!skipSynchronizationOfDataTypes) {
                    if (another.skipSynchronizationOfDataTypes) {
                        return false;
                    }
                }
                if (clearLastChangeDateOfTrackedObjectTypes != null) {
                    if (another.clearLastChangeDateOfTrackedObjectTypes == null
                        || !another.clearLastChangeDateOfTrackedObjectTypes.containsAll(clearLastChangeDateOfTrackedObjectTypes)) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Counts retries of the same result and is not reset anywhere here.
     */
    public void incSynchronizationAttemptsNumber() {
        synchronizationAttemptsNumber++;
    }

    /**
     * Concatenates the per-type lists in the order the type group is returned; ids are not
     * deduplicated.
     */
    public List<String> getModifiedSecurityContentObjectIds() {
        List<String> trackedObjectIds = new ArrayList<>();
        for (TrackedObjectType securityContentObjectType : TrackedObjectType.getSecurityContentObjectTypes()) {
            trackedObjectIds.addAll(getModifiedObjectIds(securityContentObjectType));
        }
        return trackedObjectIds;
    }

    /**
     * Same merge as for security content, over the partner directory object types.
     */
    public List<String> getModifiedPartnerDirectoryObjectIds() {
        List<String> trackedObjectIds = new ArrayList<>();
        for (TrackedObjectType partnerDirectoryObjectType : TrackedObjectType.getPartnerDirectoryObjectTypes()) {
            trackedObjectIds.addAll(getModifiedObjectIds(partnerDirectoryObjectType));
        }
        return trackedObjectIds;
    }

    /**
     * A type with no entry falls back to a fresh item and is not stored in the map. Created ids
     * come first, then the right element of each updated-id pair, so one call can return an id
     * twice if it sits in both lists.
     */
    private List<String> getModifiedObjectIds(TrackedObjectType trackedObjectType) {
        CttSynchronizationResultItem resultItem = objectsInfo.getOrDefault(trackedObjectType.getTitle(), new CttSynchronizationResultItem());
        List<String> trackedObjectIds = new ArrayList<>();
        trackedObjectIds.addAll(resultItem.getCreatedObjectIds());
        trackedObjectIds.addAll(getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
        return trackedObjectIds;
    }
}
