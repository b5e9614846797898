/*
 * Declares MyBatis data access for TrackedObjectNameMapping rows: criteria search, a grouped
 * search returning TrackedObjectNameMappingGroup, correlation id lookups by group and landscape
 * item ids, a single-entry lookup, and bulk updates and deletes keyed by different id lists. The
 * deletes each take a different key, so one cleanup may call several of them.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectNameMappingMapper {

    List<TrackedObjectNameMapping> searchByCriteria(TrackedObjectNameMappingSearchCriteria searchCriteria);

    List<TrackedObjectNameMappingGroup> searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(String organizationId, String landscapeItemId, List<TrackedObjectType> objectTypes, String objectNameFilter, String correlationIdFilter);

    List<String> selectCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(List<String> trackedObjectGroupIds, List<String> landscapeItemIds, String organizationId);

    List<String> selectGlobalCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(List<String> trackedObjectGroupIds, List<String> landscapeItemIds, String organizationId);

    /**
     * Returns one mapping or null; if the statement yields several rows MyBatis throws
     * TooManyResultsException.
     */
    TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId, String sourceLandscapeItemId, TrackedObjectType objectType, String origin, String correlationId);

    int insert(TrackedObjectNameMapping trackedObjectNameMapping);

    int update(TrackedObjectNameMapping trackedObjectNameMapping);

    int setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(List<String> trackedObjectGroupIds, String organizationId);

    int updateRelatedObjectDeletedFlagByTrackedObjectGroupIdsAndOrganizationId(boolean relatedObjectDeleted, List<String> trackedObjectGroupIds, String organizationId);

    int deleteByIds(List<String> ids);

    int deleteByLandscapeItemIds(List<String> landscapeItemIds);

    int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    int deleteByCorrelationIds(List<String> correlationIds);

    int deleteByGlobalCorrelationIds(List<String> globalCorrelationIds);

    int deleteChainsByLandscapeItemIdsAndGroupIds(List<String> landscapeItemIds, List<String> groupIds);

}
