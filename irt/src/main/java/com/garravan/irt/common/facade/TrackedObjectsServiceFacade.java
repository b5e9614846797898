/*
 * Declares lookups of tracked objects by id, name, group id or type, including parent and child
 * traversal, latest versions, search and payload retrieval, along with version creation and
 * cleanup. Most reads take an organization id and many take a useCache or batchMode flag, which is
 * why several methods come in overloads that differ only by these flags.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TrackedObjectsServiceFacade {

    /**
     * The organization id here is named gcId; getIFlowConfigurationTrackedObject and
     * deletePartnerDirectoryParameters use the same name.
     */
    TrackedObject getObjectByIdAndOrganizationId(String objectId, String gcId, boolean useCache);

    TrackedObject getObjectByNameAndAgentIdAndOrganizationId(String objectName, String agentId, String organizationId, boolean useCache);

    TrackedObject getIFlowConfigurationTrackedObject(String targetArtifactId, String agentId, String gcId, boolean useCache);

    /**
     * Overload that starts from an iFlow tracked object instead of an artifact id with agent and
     * organization ids.
     */
    TrackedObject getIFlowConfigurationTrackedObject(
            TrackedObject iFlowTrackedObject,
            boolean useCache
    );

    TrackedObject getObjectWithListOfItsReleasedVersions(String groupId, String organizationId);

    /**
     * The initialization parameters let the caller control how linked objects are loaded.
     */
    TrackedObject getObjectByIdWithLinkedObjects(
            String objectId,
            String organizationId,
            TrackedObjectInitializationParameters trackedObjectInitializationParameters,
            boolean useCache
    );

    /**
     * Takes several object ids and returns their parents in one list.
     */
    List<TrackedObject> getAllParentObjects(List<String> objectIds, String organizationId, boolean useCache);

    /**
     * Link descriptions choose which links are followed, and the boolean controls whether the
     * traversal is fully recursive.
     */
    List<TrackedObject> getAllChildObjects(
            String objectId,
            Set<String> linkDescriptions,
            String organizationId,
            boolean shouldTreeBeFullyRecursive
    );

    /**
     * Adds a flag for whether deleted objects are returned.
     */
    List<TrackedObject> getAllChildObjects(
            String objectId,
            Set<String> linkDescriptions,
            String organizationId,
            boolean shouldTreeBeFullyRecursive,
            boolean includeDeleted
    );

    /**
     * Returns only direct children over a single link description; the second overload adds a
     * cache flag.
     */
    List<TrackedObject> getChildObjects1stLevel(String objectId, String linkDescription, String organizationId, boolean shouldIncludeDeleted);

    List<TrackedObject> getChildObjects1stLevel(String objectId, String linkDescription, String organizationId, boolean shouldIncludeDeleted, boolean useCache);

    CttTrackedObjectsSearchResult getLastObjects(
            String organizationId,
            List<RegistryType> registryTypes,
            CttObjectSearchRequest searchRequest,
            String requestId
    );

    /**
     * The final flag asks for the cache to be evicted, the reverse sense of the useCache flags
     * elsewhere.
     */
    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean shouldIncludeDeleted, boolean cacheEvictRequired);

    void initTags(List<TrackedObject> trackedObjectList, String organizationId, boolean cacheEvictRequired);

    /**
     * Returns mappings keyed by tracked object with their payload bytes; flags decide whether
     * deleted and disabled objects are included.
     */
    Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(
            TrackedObject mappingTrackedObject,
            boolean shouldIncludeDeleted,
            boolean shouldIncludeDisabled
    );

    /**
     * Returns payload bytes for each given object in one map.
     */
    Map<TrackedObject, byte[]> getObjectToPayloadMap(
            List<TrackedObject> objects,
            String organizationId,
            boolean useCache
    );

    /**
     * The two-argument form carries no cache flag; the overload after it adds one.
     */
    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId);

    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean useCache);

    /**
     * The final flag selects whether the latest version is looked up among deleted objects.
     */
    TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(
            String name,
            TrackedObjectType trackedObjectType,
            String agentId,
            String organizationId,
            boolean useCache,
            boolean isObjectDeleted
    );

    List<TrackedObject> getTrackedObjectsByIds(String agentId, List<RegistryType> registryTypes, List<String> trackedObjectIds, String organizationId);

    CttTrackedObjectsSearchResult searchObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest searchRequest, String organizationId);

    /**
     * Takes the last registered version, the new object and its payload entries; it can fail with
     * an IOException or a LicenseException.
     */
    void createNewVersionAndUpdatePrevious(
            TrackedObject lastRegisteredTrackedObjectVersion, TrackedObject trackedObject,
            BlobStoreEntry payloadEntry, BlobStoreEntry internalPayloadEntry,
            ProductLicense productLicense, boolean batchMode
    ) throws IOException, LicenseException;

    List<String> getSwcNames(String agentId, RegistryType registryType, String organizationId);

    /**
     * The ...WithInformationForUI and plain getLastObjects variants share their inputs, one
     * overload pair taking batchMode and the other taking registry types.
     */
    CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(String agentId, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode);

    CttTrackedObjectsSearchResult getLastObjects(String agentId, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode);

    CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId);

    CttTrackedObjectsSearchResult getLastObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode);

    List<TrackedObject> getObjectsByGroupId(String groupId, String organizationId);

    TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String objectName, TrackedObjectType objectType, String agentId, String organizationId);

    List<TrackedObject> getCpiIFlowsWithConfiguration(Agent agent, List<String> trackedObjectIds, boolean batchMode);

    /**
     * Takes the product license and can throw LicenseException.
     */
    void deleteOldVersionsIfNecessary(TrackedObject trackedObject, ProductLicense productLicense, boolean batchMode) throws LicenseException;
}
