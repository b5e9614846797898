/*
 * Declares the main reads on tracked objects: by id, name or group, together with parents,
 * children, linked objects or released versions. It also covers searches, tag initialization and
 * payload retrieval. Reads are scoped by organization id or agent id, and many take copyOwnerUser.
 * The payload methods return maps from a tracked object to its bytes.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TrackedObjectsServiceFacade {

    TrackedObject getObjectByIdAndOrganizationId(String trackedObjectId, String organizationId, boolean copyOwnerUser);

    /**
     * initializeIfNotPresent is forwarded to the implementation, as in the
     * getIFlowConfigurationTrackedObject overload below.
     */
    TrackedObject getObjectByNameAndAgentIdAndOrganizationId(
        String trackedObjectName,
        String senderAgentId,
        String organizationId,
        boolean initializeIfNotPresent
    );

    TrackedObject getIFlowConfigurationTrackedObject(
        String iFlowName,
        String agentId,
        String organizationId,
        boolean initializeIfNotPresent
    );

    /**
     * This overload starts from the flow's own tracked object instead of a name, an agent id and
     * an organization id.
     */
    TrackedObject getIFlowConfigurationTrackedObject(
        TrackedObject iFlowTrackedObject,
        boolean copyOwnerUser
    );

    TrackedObject getObjectWithListOfItsReleasedVersions(
        String trackedObjectId,
        String organizationId
    );

    TrackedObject getObjectByIdWithLinkedObjects(String trackedObjectId, String organizationId, TrackedObjectInitializationParameters parameters, boolean copyOwnerUser);

    List<TrackedObject> getAllParentObjects(List<String> trackedObjectIds, String organizationId, boolean copyOwnerUser);

    List<TrackedObject> getAllChildObjects(String trackedObjectId, Set<String> parentObjectTypes, String organizationId, boolean includeParentObjectIntoCollection);

    /**
     * Same as the overload above, plus copyOwnerUser. parentObjectTypes is a Set of Strings.
     */
    List<TrackedObject> getAllChildObjects(String trackedObjectId, Set<String> parentObjectTypes, String organizationId, boolean includeParentObjectIntoCollection, boolean copyOwnerUser);

    /**
     * Takes a single parentObjectType String, whereas getAllChildObjects takes a Set. The next
     * overload adds copyAgent.
     */
    List<TrackedObject> getChildObjects1stLevel(String trackedObjectId, String parentObjectType, String organizationId, boolean copyOwnerUser);

    List<TrackedObject> getChildObjects1stLevel(String trackedObjectId, String parentObjectType, String organizationId, boolean copyOwnerUser, boolean copyAgent);

    /**
     * Returns a CttTrackedObjectsSearchResult rather than a plain list, for one agent and a list
     * of registry types.
     */
    CttTrackedObjectsSearchResult getLastObjects(
        String agentId,
        List<RegistryType> registryTypes,
        CttObjectSearchRequest objectSearchRequest,
        String organizationId
    );

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria searchCriteria, boolean initializeTagAndRelatedObjects, boolean copyOwnerUser);

    void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean instantTagAddition);

    /**
     * The result maps tracked objects to payload bytes for the given flow, and the two flags are
     * forwarded.
     */
    Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(
        TrackedObject iFlowTrackedObject,
        boolean fromDesignTimeRegistry,
        boolean retrieveAgentInformation
    );

    /**
     * Keys are TrackedObject instances, so lookups in the returned map depend on how TrackedObject
     * implements equals and hashCode.
     */
    Map<TrackedObject, byte[]> getObjectToPayloadMap(List<TrackedObject> trackedObjects, String organizationId, boolean trimStringifiedPayload);

    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean trimStringifiedPayload);

    /**
     * Same as the overload above, but without trimStringifiedPayload.
     */
    TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId);
}
