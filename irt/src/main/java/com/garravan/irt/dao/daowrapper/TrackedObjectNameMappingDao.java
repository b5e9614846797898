/*
 * Wraps the tracked-object name mapping mapper so callers can pass long id or name lists without
 * going past the MAX_NUMBER_OF_PARAMS threshold inherited from AbstractDao. Each public method
 * picks the plain or batch mapper through getMapperWithCurrentContext(batchMode). It then either
 * delegates directly, or hands one list to the inherited performPartialOperation or
 * applyMethodWithStringCollectionArgumentAndThatReturnInt helper with a callback that queries the
 * mapper for the sublist it is given. Per-sublist results are merged locally: entity lists are
 * concatenated, correlation ids are deduplicated in first-seen order, and update counts are
 * summed. In every method here only one list is split; any other list goes whole into every call.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TrackedObjectNameMappingDao extends AbstractDao<TrackedObjectNameMappingMapper> {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectNameMappingDao.class);

    public TrackedObjectNameMappingDao(
            TrackedObjectNameMappingMapper mapper,
            @Qualifier("batchTrackedObjectNameMappingMapper") TrackedObjectNameMappingMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Runs the criteria search, splitting at most one oversized list across several mapper calls
     * and concatenating their results into a new list.
     */
    public List<TrackedObjectNameMapping> searchByCriteria(TrackedObjectNameMappingSearchCriteria searchCriteria, boolean batchMode) {

        // Sums all four list sizes so the helper is told the full parameter count, not just the
        // size of the list being split.
        int numberOfElementsInAllLists = getNumberOfElementsInAllHeavyListsOfSearchCriteria(searchCriteria);

        // The method reference binds the mapper returned here once, so every sublist query below
        // goes through that same mapper instance.
        Function<TrackedObjectNameMappingSearchCriteria, List<TrackedObjectNameMapping>> method = getMapperWithCurrentContext(
                batchMode
        )::searchByCriteria;

        List<TrackedObjectNameMapping> objects = new ArrayList<>();

        // Works on a builder copy so the per-sublist setters below reassign lists on the copy, not
        // on the caller's criteria object.
        TrackedObjectNameMappingSearchCriteria partialSearchCriteria = searchCriteria.toBuilder().build();

        // Lists are checked in a fixed order (group ids, object names, correlation ids, global
        // correlation ids) and only the first one over the threshold is split. For example, with
        // MAX_NUMBER_OF_PARAMS + 1 group ids and 3 object names, the group ids are split and all 3
        // names accompany every sublist query.
        if (CollectionUtils.size(searchCriteria.getTrackedObjectGroupIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    searchCriteria.getTrackedObjectGroupIds(),
                    sublist -> {
                        // The same copy is mutated for every sublist; this works because each
                        // query runs before the next sublist overwrites the field.
                        partialSearchCriteria.setTrackedObjectGroupIds(
                                sublist
                        );

                        // Results are appended as returned, with no deduplication across sublist
                        // queries, unlike the correlation id lookups below.
                        objects.addAll(
                                method.apply(partialSearchCriteria)
                        );
                    }
            );
        } else if (CollectionUtils.size(searchCriteria.getObjectNames()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    searchCriteria.getObjectNames(),
                    sublist -> {
                        partialSearchCriteria.setObjectNames(
                                sublist
                        );

                        objects.addAll(
                                method.apply(partialSearchCriteria)
                        );
                    }
            );
        } else if (CollectionUtils.size(searchCriteria.getCorrelationIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    searchCriteria.getCorrelationIds(),
                    sublist -> {
                        partialSearchCriteria.setCorrelationIds(
                                sublist
                        );

                        objects.addAll(
                                method.apply(partialSearchCriteria)
                        );
                    }
            );
        } else if (CollectionUtils.size(searchCriteria.getGlobalCorrelationIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    searchCriteria.getGlobalCorrelationIds(),
                    sublist -> {
                        partialSearchCriteria.setGlobalCorrelationIds(
                                sublist
                        );

                        objects.addAll(
                                method.apply(partialSearchCriteria)
                        );
                    }
            );
        } else {
            // When no single list is over the threshold, one query runs with the caller's original
            // criteria, whatever the combined total.
            objects.addAll(
                    method.apply(searchCriteria)
            );
        }

        return objects;
    }

    public List<TrackedObjectNameMappingGroup> searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(
            String organizationId,
            String landscapeItemId,
            List<TrackedObjectType> objectTypes,
            String targetObjectNameFilter,
            String sourceObjectNameFilter,
            boolean batchMode) {

        return getMapperWithCurrentContext(batchMode).searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(
                organizationId,
                landscapeItemId,
                objectTypes,
                targetObjectNameFilter,
                sourceObjectNameFilter
        );
    }

    /**
     * Returns the distinct correlation ids found for the given groups, split by group ids while
     * the landscape item ids are sent whole with each query.
     */
    public List<String> selectCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
            List<String> trackedObjectGroupIds,
            List<String> landscapeItemIds,
            String organizationId,
            boolean batchMode
    ) {
        // Landscape item ids are counted toward the parameter total even though only the group id
        // list is split. CollectionUtils.size counts a null list as 0.
        int numberOfParams = CollectionUtils.size(trackedObjectGroupIds) + CollectionUtils.size(landscapeItemIds);

        // A LinkedHashSet drops ids returned by more than one sublist query while keeping the
        // order in which they first arrived.
        Set<String> correlationIds = new LinkedHashSet<>();

        // Always goes through the helper, even for short lists; the mapper is looked up again
        // inside each callback.
        performPartialOperation(
                numberOfParams,
                trackedObjectGroupIds,
                sublist -> correlationIds.addAll(
                        getMapperWithCurrentContext(batchMode).selectCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
                                sublist,
                                landscapeItemIds,
                                organizationId
                        )
                )
        );

        // Copies into a new list so the caller gets a List and not the internal set.
        return new ArrayList<>(correlationIds);
    }

    public List<String> selectGlobalCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
            List<String> trackedObjectGroupIds,
            List<String> landscapeItemIds,
            String organizationId,
            boolean batchMode
    ) {
        int numberOfParams = CollectionUtils.size(trackedObjectGroupIds) + CollectionUtils.size(landscapeItemIds);

        // Same dedup and order rules as the correlation id lookup above, applied to global
        // correlation ids.
        Set<String> globalCorrelationIds = new LinkedHashSet<>();

        performPartialOperation(
                numberOfParams,
                trackedObjectGroupIds,
                sublist -> globalCorrelationIds.addAll(
                        getMapperWithCurrentContext(batchMode).selectGlobalCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
                                sublist,
                                landscapeItemIds,
                                organizationId
                        )
                )
        );

        return new ArrayList<>(globalCorrelationIds);
    }

    /**
     * Returns just the object name from the matching mapping entry, or null when the lookup finds
     * no entry.
     */
    public String lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId,
                                                                                 String landscapeItemIdToLookOn,
                                                                                 TrackedObjectType objectType,
                                                                                 String knownObjectName,
                                                                                 String knownLandscapeItemId,
                                                                                 boolean batchMode
    ) {
        TrackedObjectNameMapping objectNameMappingEntry = lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                organizationId,
                landscapeItemIdToLookOn,
                objectType,
                knownObjectName,
                knownLandscapeItemId,
                batchMode
        );

        if (objectNameMappingEntry != null) {
            return objectNameMappingEntry.getObjectName();
        }

        return null;
    }

    public TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId,
                                                                                 String landscapeItemIdToLookOn,
                                                                                 TrackedObjectType objectType,
                                                                                 String knownObjectName,
                                                                                 String knownLandscapeItemId,
                                                                                 boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                organizationId,
                landscapeItemIdToLookOn,
                objectType,
                knownObjectName,
                knownLandscapeItemId
        );
    }

    public int insert(TrackedObjectNameMapping trackedObjectNameMapping, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObjectNameMapping);
    }

    public int update(TrackedObjectNameMapping trackedObjectNameMapping, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(trackedObjectNameMapping);
    }

    /**
     * Clears the group id on mappings in the given groups, splitting by group ids and returning
     * the sum of the counts reported by each sublist update.
     */
    public int setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(
            List<String> trackedObjectGroupIds,
            String organizationId,
            boolean batchMode) {
        int numberOfParams = CollectionUtils.size(trackedObjectGroupIds);

        // MutableInt lets the lambda add to the running total, since a lambda cannot reassign a
        // local int.
        MutableInt countOfUpdatedTargetEntries = new MutableInt();

        performPartialOperation(
                numberOfParams,
                trackedObjectGroupIds,
                sublist ->
                        countOfUpdatedTargetEntries.add(
                                getMapperWithCurrentContext(batchMode).setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(
                                        sublist,
                                        organizationId
                                )
                        )
        );

        return countOfUpdatedTargetEntries.intValue();
    }

    public int updateRelatedObjectDeletedFlagByTrackedObjectGroupIdsAndOrganizationId(
            boolean valueToSet,
            List<String> trackedObjectGroupIds,
            String organizationId,
            boolean batchMode
    ) {
        // With a null or empty group id list the parameter count is 0 and the helper decides
        // whether any update runs.
        int numberOfParams = CollectionUtils.size(trackedObjectGroupIds);

        MutableInt countOfUpdatedTargetEntries = new MutableInt();

        performPartialOperation(
                numberOfParams,
                trackedObjectGroupIds,
                sublist ->
                        countOfUpdatedTargetEntries.add(
                                getMapperWithCurrentContext(batchMode).updateRelatedObjectDeletedFlagByTrackedObjectGroupIdsAndOrganizationId(
                                        valueToSet,
                                        sublist,
                                        organizationId
                                )
                        )
        );

        return countOfUpdatedTargetEntries.intValue();
    }

    /**
     * The bound method reference evaluates getMapperWithCurrentContext(batchMode) once, before the
     * helper runs, so all parts of the id list use one mapper.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                ids,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteByLandscapeItemIds(List<String> landscapeItemIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                landscapeItemIds,
                getMapperWithCurrentContext(batchMode)::deleteByLandscapeItemIds
        );
    }

    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                trackedObjectGroupIds,
                getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds
        );
    }

    public int deleteByCorrelationIds(List<String> correlationIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                correlationIds,
                getMapperWithCurrentContext(batchMode)::deleteByCorrelationIds
        );
    }

    public int deleteByGlobalCorrelationIds(List<String> globalCorrelationIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                globalCorrelationIds,
                getMapperWithCurrentContext(batchMode)::deleteByGlobalCorrelationIds
        );
    }

    /**
     * Unlike the method references above, this lambda fetches the mapper on every call; only the
     * group ids are split, and the full landscape item id list is repeated in each delete.
     */
    public int deleteChainsByLandscapeItemIdsAndGroupIds(List<String> landscapeItemIds, List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                trackedObjectGroupIds,
                trackedObjectGroupIdsPart -> getMapperWithCurrentContext(batchMode).deleteChainsByLandscapeItemIdsAndGroupIds(
                        landscapeItemIds,
                        trackedObjectGroupIdsPart
                )
        );
    }

    /**
     * Adds up the sizes of the four lists that searchByCriteria may split; CollectionUtils.size
     * treats null as 0. For example, 2 group ids, null object names, 5 correlation ids and an
     * empty global list give 7.
     */
    private int getNumberOfElementsInAllHeavyListsOfSearchCriteria(TrackedObjectNameMappingSearchCriteria searchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getTrackedObjectGroupIds());
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getObjectNames());
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getCorrelationIds());
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getGlobalCorrelationIds());

        return numberOfElementsInAllLists;
    }
}
