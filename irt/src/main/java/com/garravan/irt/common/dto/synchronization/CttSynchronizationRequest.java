/*
 * Describes which registry types and tracked object types one synchronization run should cover,
 * along with option flags, an optional tracked-object filter and headers for the finished event.
 * Static factories build preset requests, and each one gets a fresh random UUID as its
 * synchronization id. makeProjectionToAgentPlatform narrows a request to what one agent's platform
 * supports, copy produces an independent duplicate, and mergeWith folds a second request for the
 * same agent into this one. The four collection getters create empty containers on first read, so
 * the projection, copy and merge code reads them without null checks.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;

/**
 * Lombok generates the accessors, both constructors and a builder; copy starts from the generated
 * toBuilder. The explicit collection getters below take the place of the generated ones for those
 * four fields.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder(toBuilder = true)
@NoArgsConstructor
public class CttSynchronizationRequest {

    /**
     * Every factory sets a random UUID string here; projection passes the id on unchanged, and
     * mergeWith keeps this request's id rather than the merged one.
     */
    private String synchronizationId;
    /**
     * No factory sets this; it is read only by mergeWith, which refuses to merge requests for
     * different agents.
     */
    private String agentId;
    /**
     * When a factory sets this or the next list through Arrays.asList or singletonList, the list
     * is fixed-size, so adding through the getter fails until copy or mergeWith replaces it with
     * an ArrayList.
     */
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> trackedObjectTypes;
    private boolean rebuildLinksForcefully;
    private boolean checkMetadataOfAllExistentObjects;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;
    private boolean skipSynchronizationOfProTransport;
    private boolean skipSynchronizationOfDataTypes;
    private boolean initializeGitRepository;
    /**
     * For builder-made objects, any flag marked Builder.Default that is left unset takes the value
     * of its default method at the end of the class: true for this flag and false for the other
     * five.
     */
    @lombok.Builder.Default
    private boolean synchronizeUsedSapRepositoryObjects = defaultSynchronizeUsedSapRepositoryObjects();
    @lombok.Builder.Default
    private boolean synchronizeAllDependentSapObjectsRecursively = defaultSynchronizeAllDependentSapObjectsRecursively();
    @lombok.Builder.Default
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically = defaultDontUpdateCpiIFlowDistributionConfigurationAutomatically();
    @lombok.Builder.Default
    private boolean synchronizeOnlyIntegrationDirectoryObjects = defaultSynchronizeOnlyIntegrationDirectoryObjects();
    @lombok.Builder.Default
    private boolean dontJoinAnotherSynchronizationRequest = defaultDontJoinAnotherSynchronizationRequest();
    @lombok.Builder.Default
    private boolean synchronizeTrackedObjectsForcibly = defaultSynchronizeTrackedObjectsForcibly();
    /**
     * mergeWith combines this list as a set union; projection passes the same list object to the
     * new request.
     */
    private List<TrackedObjectType> clearLastChangeDateOfTrackedObjectTypes;

    /**
     * Null means no filter; projection hands it on only when the filter reports itself applicable
     * to the agent's platform.
     */
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;

    /**
     * On merge, incoming values replace existing ones key by key, except the transport request ids
     * list, which is accumulated.
     */
    private Map<String, Object> synchronizationFinishedEventHeaders;

    /**
     * Creates and stores an empty list on first read, so callers and the set operations below
     * never see null; as a result, even a read can change the object.
     */
    public List<RegistryType> getRegistryTypes() {
        if (registryTypes == null) {
            registryTypes = new ArrayList<>();
        }
        return registryTypes;
    }

    /**
     * Lazily created in the same way as the registry types list.
     */
    public List<TrackedObjectType> getTrackedObjectTypes() {
        if (trackedObjectTypes == null) {
            trackedObjectTypes = new ArrayList<>();
        }
        return trackedObjectTypes;
    }

    /**
     * Lazily created so that the merge helper can copy it and iterate it without null checks.
     */
    public Map<String, Object> getSynchronizationFinishedEventHeaders() {
        if (synchronizationFinishedEventHeaders == null) {
            synchronizationFinishedEventHeaders = new HashMap<>();
        }
        return synchronizationFinishedEventHeaders;
    }

    /**
     * Lazily created like the other collections, so copy and the union in mergeWith always have a
     * list to read.
     */
    public List<TrackedObjectType> getClearLastChangeDateOfTrackedObjectTypes() {
        if (clearLastChangeDateOfTrackedObjectTypes == null) {
            clearLastChangeDateOfTrackedObjectTypes = new ArrayList<>();
        }
        return clearLastChangeDateOfTrackedObjectTypes;
    }

    /**
     * Requests all eight listed registry types and leaves the tracked object types empty.
     */
    public static CttSynchronizationRequest createDefaultRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Arrays.asList(
            RegistryType.INTEGRATION_DIRECTORY,
            RegistryType.REPOSITORY,
            RegistryType.CLOUD_INTEGRATION,
            RegistryType.API_MANAGEMENT,
            RegistryType.API_HUB,
            RegistryType.CLOUD_TPM,
            RegistryType.PARTNER_DIRECTORY,
            RegistryType.SECURITY_CONTENT
        ));
        return request;
    }

    /**
     * Limits the request to the CLOUD_TPM registry and the CLOUD_MIG tracked object type.
     */
    public static CttSynchronizationRequest createMigDefaultRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        return request;
    }

    /**
     * Covers only the integration directory and sets the flag that skips transport
     * synchronization.
     */
    public static CttSynchronizationRequest createRequestForPiScenarioPreparation() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.INTEGRATION_DIRECTORY));
        request.setSkipSynchronizationOfProTransport(true);
        return request;
    }

    /**
     * The selection depends on the platform. CPI gets only tracked types, with no registry types.
     * API_MANAGEMENT gets one registry and three types. PRO gets two registries and no tracked
     * types. Any other platform gets just an id, which isEmpty reports as empty.
     */
    public static CttSynchronizationRequest createRequestForTransport(Platform agentPlatform) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        switch (agentPlatform) {
            case CPI:
                // Built as an ArrayList because three group lists from TrackedObjectType are
                // appended after PACKAGE.
                List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
                trackedObjectTypes.add(TrackedObjectType.PACKAGE);
                trackedObjectTypes.addAll(TrackedObjectType.getCpiMainObjectTypes());
                trackedObjectTypes.addAll(TrackedObjectType.getPartnerDirectoryObjectTypes());
                trackedObjectTypes.addAll(TrackedObjectType.getSecurityContentObjectTypes());
                request.setTrackedObjectTypes(trackedObjectTypes);
                break;
            case API_MANAGEMENT:
                request.setRegistryTypes(Collections.singletonList(RegistryType.API_MANAGEMENT));
                request.setTrackedObjectTypes(Arrays.asList(
                    TrackedObjectType.API_PROXY,
                    TrackedObjectType.KEY_VALUE_MAP,
                    TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
                ));
                break;
            case PRO:
                request.setRegistryTypes(Arrays.asList(
                    RegistryType.INTEGRATION_DIRECTORY,
                    RegistryType.REPOSITORY
                ));
                break;
            default:

        }
        return request;
    }

    /**
     * Same platform split as the transport factory, but with a smaller set of tracked types for
     * CPI and only API_PROXY for API_MANAGEMENT.
     */
    public static CttSynchronizationRequest createRequestForGarravanPoliciesUpdate(Platform agentPlatform) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        switch (agentPlatform) {
            case CPI:
                request.setTrackedObjectTypes(Arrays.asList(
                    TrackedObjectType.CPI_IFLOW,
                    TrackedObjectType.PACKAGE,
                    TrackedObjectType.VALUE_MAPPING
                ));
                break;
            case API_MANAGEMENT:
                request.setRegistryTypes(Collections.singletonList(RegistryType.API_MANAGEMENT));
                request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.API_PROXY));
                break;
            case PRO:
                request.setRegistryTypes(Arrays.asList(
                    RegistryType.INTEGRATION_DIRECTORY,
                    RegistryType.REPOSITORY
                ));
                break;
            default:

        }
        return request;
    }

    /**
     * Limits the request to iFlows within the CLOUD_INTEGRATION registry.
     */
    public static CttSynchronizationRequest createRequestForCpiIflows() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));
        request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        return request;
    }

    /**
     * Covers the five listed runtime artifact types within CLOUD_INTEGRATION.
     */
    public static CttSynchronizationRequest createRequestForCpiRuntimeArtifacts() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));
        request.setTrackedObjectTypes(Arrays.asList(
            TrackedObjectType.CPI_IFLOW,
            TrackedObjectType.VALUE_MAPPING,
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES
        ));
        return request;
    }

    /**
     * Covers the SECURITY_CONTENT registry with no tracked type restriction.
     */
    public static CttSynchronizationRequest createRequestForSecurityContentObject() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        return request;
    }

    /**
     * Builds a new request that keeps this request's id and only the types, filter and flags that
     * apply to the given agent's platform; this request is left unchanged.
     */
    public CttSynchronizationRequest makeProjectionToAgentPlatform(Agent agent) {
        List<TrackedObjectType> objectTypesOfCurrentAgentPlatform = TrackedObjectType.getObjectTypesByAgentForSynchronization(agent);
        List<RegistryType> registryTypesOfCurrentAgentPlatform = RegistryType.getRegistryTypesByAgent(agent);

        CttSynchronizationRequest newRequest = new CttSynchronizationRequest();

        newRequest.setSynchronizationId(synchronizationId);
        // ListUtils.select keeps this request's order and drops what the agent does not support;
        // for example, [INTEGRATION_DIRECTORY, CLOUD_INTEGRATION] projected for an agent that
        // supports only CLOUD_INTEGRATION gives [CLOUD_INTEGRATION].
        newRequest.setRegistryTypes(ListUtils.select(getRegistryTypes(), registryTypesOfCurrentAgentPlatform::contains));
        newRequest.setTrackedObjectTypes(ListUtils.select(getTrackedObjectTypes(), objectTypesOfCurrentAgentPlatform::contains));

        Platform agentPlatform = agent.getPlatform();
        // When the filter is missing or reports itself not applicable, the projection gets no
        // filter at all; when it is passed on, both requests hold the same filter object.
        if (getTrackedObjectsSynchronizationFilter() != null && getTrackedObjectsSynchronizationFilter().isApplicableToAgentPlatform(agentPlatform)) {
            newRequest.setTrackedObjectsSynchronizationFilter(getTrackedObjectsSynchronizationFilter());
        }

        // The headers map and, below, the clear-last-change list are passed by reference, so the
        // projection and this request share those objects.
        newRequest.setSynchronizationFinishedEventHeaders(getSynchronizationFinishedEventHeaders());

        newRequest.setRebuildLinksForcefully(isRebuildLinksForcefully());
        newRequest.setCheckMetadataOfAllExistentObjects(isCheckMetadataOfAllExistentObjects());
        newRequest.setClearLastChangeDateOfTrackedObjectTypes(getClearLastChangeDateOfTrackedObjectTypes());
        newRequest.setDontJoinAnotherSynchronizationRequest(isDontJoinAnotherSynchronizationRequest());

        // Only the flags that belong to the agent's platform are carried over; every other flag
        // keeps the value that the no-argument constructor leaves on the new request.
        switch (agentPlatform) {
            case CPI:
                newRequest.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
                newRequest.setInitializeGitRepository(isInitializeGitRepository());
                newRequest.setSynchronizeTrackedObjectsForcibly(isSynchronizeTrackedObjectsForcibly());
                break;
            case API_MANAGEMENT:
                newRequest.setInitializeGitRepository(isInitializeGitRepository());
                break;
            case PRO:
                newRequest.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
                newRequest.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
                newRequest.setSkipSynchronizationOfProTransport(isSkipSynchronizationOfProTransport());
                newRequest.setSkipSynchronizationOfDataTypes(isSkipSynchronizationOfDataTypes());
                newRequest.setSynchronizeUsedSapRepositoryObjects(isSynchronizeUsedSapRepositoryObjects());
                newRequest.setSynchronizeAllDependentSapObjectsRecursively(isSynchronizeAllDependentSapObjectsRecursively());
                newRequest.setSynchronizeOnlyIntegrationDirectoryObjects(isSynchronizeOnlyIntegrationDirectoryObjects());
                break;
            default:

        }
        return newRequest;
    }

    /**
     * True only when both type lists are empty, so a request with flags or a filter but no types
     * still counts as empty; the lazy getters create both lists as a side effect.
     */
    public boolean isEmpty() {
        return getRegistryTypes().isEmpty() && getTrackedObjectTypes().isEmpty();
    }

    /**
     * toBuilder copies every field by reference, so each collection and the filter is then
     * replaced with a fresh copy; after that, changing either request's lists, map or filter does
     * not affect the other.
     */
    public CttSynchronizationRequest copy() {
        return toBuilder()
            .trackedObjectsSynchronizationFilter(trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null)
            .trackedObjectTypes(new ArrayList<>(getTrackedObjectTypes()))
            .registryTypes(new ArrayList<>(getRegistryTypes()))
            .synchronizationFinishedEventHeaders(new HashMap<>(getSynchronizationFinishedEventHeaders()))
            .clearLastChangeDateOfTrackedObjectTypes(new ArrayList<>(getClearLastChangeDateOfTrackedObjectTypes()))
            .build();
    }

    /**
     * Mutates this request in place. Agent ids must match, and a mismatch throws
     * IllegalArgumentException before any field changes; requestToMerge's own map and filter are
     * only read.
     */
    public void mergeWith(CttSynchronizationRequest requestToMerge) {
        if (!requestToMerge.agentId.equals(agentId)) {
            throw new IllegalArgumentException(
                String.format("Agent id of current request and request to merge doesn't match: %s vs %s",
                    agentId, requestToMerge.agentId)
            );
        }

        // Going through HashSets removes duplicates, but the resulting list order follows hash
        // iteration rather than either input; for example, [A, B] merged with [B, C] yields the
        // three types A, B and C in no set order.
        registryTypes = new ArrayList<>(SetUtils.union(new HashSet<>(getRegistryTypes()), new HashSet<>(requestToMerge.getRegistryTypes())));
        trackedObjectTypes = new ArrayList<>(SetUtils.union(new HashSet<>(getTrackedObjectTypes()), new HashSet<>(requestToMerge.getTrackedObjectTypes())));

        // Most flags are combined with OR, so a flag enabled by either request stays enabled after
        // the merge.
        rebuildLinksForcefully = isRebuildLinksForcefully() || requestToMerge.isRebuildLinksForcefully();
        checkMetadataOfAllExistentObjects = isCheckMetadataOfAllExistentObjects() || requestToMerge.isCheckMetadataOfAllExistentObjects();
        forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects() ||
            requestToMerge.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects();
        forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects = isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects() ||
            requestToMerge.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects();
        skipSynchronizationOfProTransport = isSkipSynchronizationOfProTransport() || requestToMerge.isSkipSynchronizationOfProTransport();
        skipSynchronizationOfDataTypes = isSkipSynchronizationOfDataTypes() || requestToMerge.isSkipSynchronizationOfDataTypes();
        initializeGitRepository = isInitializeGitRepository() || requestToMerge.isInitializeGitRepository();
        synchronizeUsedSapRepositoryObjects = isSynchronizeUsedSapRepositoryObjects() || requestToMerge.isSynchronizeUsedSapRepositoryObjects();
        synchronizeAllDependentSapObjectsRecursively = isSynchronizeAllDependentSapObjectsRecursively() || requestToMerge.isSynchronizeAllDependentSapObjectsRecursively();
        // These two flags limit what is synchronized, so they are combined with AND and stay set
        // only if both requests set them; for example, true merged with false gives false.
        dontUpdateCpiIFlowDistributionConfigurationAutomatically = isDontUpdateCpiIFlowDistributionConfigurationAutomatically() &&
            requestToMerge.isDontUpdateCpiIFlowDistributionConfigurationAutomatically();
        synchronizeOnlyIntegrationDirectoryObjects = isSynchronizeOnlyIntegrationDirectoryObjects() && requestToMerge.isSynchronizeOnlyIntegrationDirectoryObjects();
        synchronizeTrackedObjectsForcibly = isSynchronizeTrackedObjectsForcibly() || requestToMerge.isSynchronizeTrackedObjectsForcibly();
        dontJoinAnotherSynchronizationRequest = isDontJoinAnotherSynchronizationRequest() || requestToMerge.isDontJoinAnotherSynchronizationRequest();

        // Uses the same set union as the type lists, so duplicates are dropped and the order is
        // not kept.
        clearLastChangeDateOfTrackedObjectTypes = new ArrayList<>(SetUtils.union(
            new HashSet<>(getClearLastChangeDateOfTrackedObjectTypes()), new HashSet<>(requestToMerge.getClearLastChangeDateOfTrackedObjectTypes())
        ));

        // Headers are rebuilt into a new map, and the incoming filter is copied before merging, so
        // later changes to this request do not reach requestToMerge.
        mergeSynchronizationFinishedEventHeaders(requestToMerge.getSynchronizationFinishedEventHeaders());
        mergeSynchronizationFilter(requestToMerge.getTrackedObjectsSynchronizationFilter());
    }

    /**
     * A null incoming filter leaves the current filter unchanged; otherwise it either becomes the
     * filter or is merged into the existing one.
     */
    private void mergeSynchronizationFilter(TrackedObjectsSynchronizationFilter synchronizationFilterToMerge) {
        if (synchronizationFilterToMerge != null) {
            // Copying first means that later merges into this request's filter cannot modify the
            // filter object held by requestToMerge.
            TrackedObjectsSynchronizationFilter clonedSynchronizationFilterToMerge = synchronizationFilterToMerge.copy();
            if (trackedObjectsSynchronizationFilter == null) {
                trackedObjectsSynchronizationFilter = clonedSynchronizationFilterToMerge;
            } else {
                // Merges into the existing filter object in place, so any other request holding
                // the same object, such as a projection, sees the change.
                trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(clonedSynchronizationFilterToMerge);
            }
        }
    }

    /**
     * Incoming headers override current ones by key, except the transport request ids header,
     * whose values must be a List of String (unchecked cast). The existing id list is copied
     * before ids are added, so no other request sharing that list sees the added ids.
     */
    private void mergeSynchronizationFinishedEventHeaders(Map<String, Object> synchronizationFinishedEventHeadersToMerge) {
        // Merging into a new map leaves the previous map object untouched, since a projection may
        // share it; the field is swapped only at the end.
        Map<String, Object> mergedSynchronizationFinishedEventHeaders = new HashMap<>(getSynchronizationFinishedEventHeaders());
        // Worked example: current {IDS: [a, b], X: 1} merged with incoming {IDS: [b, c], X: 2}
        // gives {IDS: [a, b, c], X: 2}.
        for (Map.Entry<String, Object> headerNameToValueEntry : synchronizationFinishedEventHeadersToMerge.entrySet()) {
            if (headerNameToValueEntry.getKey().equals(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name())) {
                // transport request ids are accumulated without duplicates instead of being overwritten
                List<String> transportProcessRequestIdsToMergeWith = new ArrayList<>((List<String>) mergedSynchronizationFinishedEventHeaders
                    .computeIfAbsent(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(), (key) -> new ArrayList<>()));
                mergedSynchronizationFinishedEventHeaders.put(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(),
                    transportProcessRequestIdsToMergeWith);

                // Each incoming id is checked with a linear contains, so the existing order is
                // kept and new ids are appended in incoming order.
                List<String> transportProcessRequestIdsToMerge = (List<String>) headerNameToValueEntry.getValue();
                transportProcessRequestIdsToMerge.forEach(transportProcessRequestIdToMerge -> {
                    if (!transportProcessRequestIdsToMergeWith.contains(transportProcessRequestIdToMerge)) {
                        transportProcessRequestIdsToMergeWith.add(transportProcessRequestIdToMerge);
                    }
                });
            } else {
                mergedSynchronizationFinishedEventHeaders.put(headerNameToValueEntry.getKey(), headerNameToValueEntry.getValue());
            }
        }

        // Replaces the reference in one step, so the field only ever points at a complete merged
        // map.
        synchronizationFinishedEventHeaders = mergedSynchronizationFinishedEventHeaders;
    }

    /**
     * Used by the builder for unset values; this is the only flag here whose default is true.
     */
    private static boolean defaultSynchronizeUsedSapRepositoryObjects() {
        return true;
    }

    /**
     * Builder default: recursive dependent synchronization is off unless requested.
     */
    private static boolean defaultSynchronizeAllDependentSapObjectsRecursively() {
        return false;
    }

    /**
     * Builder default: false, which combined with the AND in mergeWith means a single false
     * request turns this flag off.
     */
    private static boolean defaultDontUpdateCpiIFlowDistributionConfigurationAutomatically() {
        return false;
    }

    /**
     * Builder default: false, and like the previous flag it stays set after a merge only when both
     * requests set it.
     */
    private static boolean defaultSynchronizeOnlyIntegrationDirectoryObjects() {
        return false;
    }

    /**
     * Builder default: false; mergeWith combines it with OR.
     */
    private static boolean defaultDontJoinAnotherSynchronizationRequest() {
        return false;
    }

    /**
     * Builder default: false; projection carries it over only for CPI agents.
     */
    private static boolean defaultSynchronizeTrackedObjectsForcibly() {
        return false;
    }
}
