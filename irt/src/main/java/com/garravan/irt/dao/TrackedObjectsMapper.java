/*
 * Declares MyBatis data access for TrackedObject rows with their parent-child links, unique keys
 * and projections: per registry type counts, paged and criteria searches, link lookups by parent
 * or child ids, marking, hard deletion, and payload and additional data updates. Link rows have
 * their own delete methods apart from deleteByIds, so the caller picks the order in which links
 * and objects go. Statements queued in a batch session run only when flush is called.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectsMapper {

    int countOfAllActiveVersionsByRegistryType(String organizationId, RegistryType registryType);

    int countOfAllActiveDifferentObjectsByRegistryType(String organizationId, RegistryType registryType);

    TrackedObject getById(String id);

    TrackedObject getByIdAndOrganizationId(String id, String organizationId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria searchCriteria);

    /**
     * getObjectsOnPage and getCountOfObjects take the same criteria type, so a page and its total
     * agree only when both receive identical criteria.
     */
    List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria trackedObjectSearchWithPagination);

    int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria trackedObjectSearchWithPagination);

    List<TrackedObject> getExcludingGroupList(String organizationId, RegistryType targetRegistry, TrackedObjectType objectTypeFilter, List<String> includedGroups, List<String> excludedGroups, List<String> excludedObjects, Set<String> correlationIdsInIrt);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> objectTypes);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childId, List<TrackedObjectType> objectTypes);

    List<String> getAllChildLinksByObjectId(String objectId);

    List<String> getAllChildLinksByGroupId(String groupId);

    List<String> getAllParentLinksByObjectId(String objectId);

    List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria criteria);

    List<String> getGroupIdsByObjectIds(List<String> trackedObjectIds);

    /**
     * A Set return makes MyBatis collect rows into a HashSet, so rows mapping to equal
     * TrackedObject instances collapse into one.
     */
    Set<TrackedObject> selectSharedResourceForSynchronization(String organizationId, String agentId, List<TrackedObjectType> supportedObjectTypes);

    List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> trackedObjectPayloadIds);

    List<String> getSwcNames(String organizationId, RegistryType registryType, String agentId);

    List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> savedObjectTypes, String organizationId);

    int insert(TrackedObject trackedObjectEntity);

    int update(TrackedObject trackedObjectEntity);

    int updateAdditionalDataById(String id, String additionalData);

    int updatePayloadIdById(String id, String payloadId);

    int deleteByIds(List<String> ids);

    int deleteTrackedObjectLinksByChildIds(List<String> childIds);

    int deleteTrackedObjectLinksByParentIds(List<String> parentIds);

    int deleteTrackedObjectLink(String childId, String parentId);

    int markDeleted(List<String> ids);

    int setNullPreviousVersionIdAndNextVersionId(List<String> ids);

    /**
     * MyBatis cannot return null for a primitive boolean, so a null from the statement raises a
     * BindingException.
     */
    boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink linkDto);

    int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink linkDto);

    List<TrackedObject> getByTicketId(String ticketId);

    List<String> getIdsByTicketIdAndOrganizationId(String ticketId, String organizationId);

    List<TrackedObjectDuplicate> selectDuplicates(String objectType);

    /**
     * Returns null when no key matches; MyBatis throws TooManyResultsException if the statement
     * yields several rows.
     */
    TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String organizationId, String groupId, String registryObjectId);

    void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void deleteTrackedObjectUniqueKeysByGroupIds(List<String> trackedObjectGroupIds);

    List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> ids, List<TrackedObjectType> trackedObjectTypes);

    List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids);

    @Flush
    List flush();

}
