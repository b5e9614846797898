/*
 * Declares the lookup contract for TrackedObject records, mostly scoped by an organization or
 * tenant id and often by an agent id. Many calls take a populateBlobStoreEntries flag that chooses
 * whether blob store entries come with the returned objects, and some add a second flag for parent
 * objects. Results come back as single objects, lists, a search result wrapper, or maps from
 * objects to payload bytes.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TrackedObjectsServiceFacade {

    TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean populateBlobStoreEntries);

    TrackedObject getObjectByNameAndAgentIdAndOrganizationId(String name, String agentId, String organizationId, boolean populateBlobStoreEntries);

    /**
     * This overload and the next reach the same kind of object two ways: by iFlow, agent and
     * organization ids, or from an already loaded TrackedObject.
     */
    TrackedObject getIFlowConfigurationTrackedObject(String iFlowId, String agentId, String organizationId, boolean populateBlobStoreEntries);

    TrackedObject getIFlowConfigurationTrackedObject(TrackedObject trackedObject, boolean populateBlobStoreEntries);

    /**
     * Takes a tenant id instead of an organization id and has no blob store flag.
     */
    TrackedObject getObjectWithListOfItsReleasedVersions(String idOfTrackedObject, String tenantId);

    TrackedObject getObjectByIdWithLinkedObjects(String id, String organizationId, TrackedObjectInitializationParameters trackedObjectInitializationParameters, boolean populateBlobStoreEntries);

    List<TrackedObject> getAllParentObjects(List<String> parentIds, String organizationId, boolean populateBlobStoreEntries);

    /**
     * objectIds is a Set passed alongside the single objectId; the two longer overloads below add
     * more options.
     */
    List<TrackedObject> getAllChildObjects(String objectId, Set<String> objectIds, String organizationId, boolean populateBlobStoreEntries);

    /**
     * The next overload adds a list of TrackedObjectType values after the blob store flags.
     */
    List<TrackedObject> getAllChildObjects(String objectId, Set<String> objectIds, String organizationId, boolean populateBlobStoreEntries, boolean populateBlobStoreEntriesForParents);

    List<TrackedObject> getAllChildObjects(String objectId, Set<String> objectIds, String organizationId, boolean populateBlobStoreEntries, List<TrackedObjectType> filterObjectTypes, boolean populateBlobStoreEntriesForParents);

    /**
     * These first-level variants take an agent id where getAllChildObjects takes the id set.
     */
    List<TrackedObject> getChildObjects1stLevel(String objectId, String agentId, String organizationId, boolean populateBlobStoreEntries);

    List<TrackedObject> getChildObjects1stLevel(String objectId, String agentId, String organizationId, boolean populateBlobStoreEntries, boolean populateBlobStoreEntriesForParents);

    /**
     * Takes registry types, a CttObjectSearchRequest and an agent id, and wraps its results in a
     * CttTrackedObjectsSearchResult rather than a plain list.
     */
    CttTrackedObjectsSearchResult getLastObjects(String tenantId, List<RegistryType> registryTypes, CttObjectSearchRequest searchRequest, String agentId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria, boolean populateBlobStoreEntries, boolean populateParentEntries);

    /**
     * Returns void; its flag concerns blob store entries for attachments rather than for the
     * objects themselves.
     */
    void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean populateBlobStoreEntriesForAttachments);

    /**
     * Starts from one root object, with two flags that choose whether mapping payloads and last
     * released payloads are loaded; the returned map is keyed by TrackedObject.
     */
    Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(TrackedObject rootIFlowObject, boolean loadMappingPayloads, boolean loadLastReleasedPayloads);

    /**
     * Maps objects from the given list to their payload bytes, with the same organization scope
     * and blob store flag as the other lookups.
     */
    Map<TrackedObject, byte[]> getObjectToPayloadMap(List<TrackedObject> trackedObjects, String organizationId, boolean populateBlobStoreEntries);

    /**
     * The two-argument form has no blob store flag; the next overload adds it.
     */
    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId);

    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean populateBlobStoreEntries);

    /**
     * Looks up by name, type and agent instead of group id, with separate flags for additional
     * file infos and blob store entries.
     */
    TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String name, TrackedObjectType type, String agentId, String organizationId, boolean populateAdditionalFileInfos, boolean populateBlobStoreEntries);
}
