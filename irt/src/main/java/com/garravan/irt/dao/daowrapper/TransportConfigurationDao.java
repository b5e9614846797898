/*
 * Reads and writes transport configurations through the plain or batch mapper, chosen per call by
 * getMapperWithCurrentContext. Single-id lookups delegate directly. The two list lookups first
 * compare the id count with the inherited MAX_NUMBER_OF_PARAMS: at or below it they make one
 * mapper call, above it they route through performPartialOperation and concatenate each sublist's
 * results. The group-id delete uses the inherited int-returning helper with a bound method
 * reference.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportConfigurationDao extends AbstractDao<TransportConfigurationMapper> {

    public TransportConfigurationDao(
            TransportConfigurationMapper mapper,
            @Qualifier("batchTransportConfigurationMapper") TransportConfigurationMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * This overload has no batchMode flag and uses the no-argument getMapperWithCurrentContext, so
     * the choice of mapper is left to the inherited default.
     */
    public TransportConfiguration getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
            String landscapeId,
            String trackedObjectGroupId
    ) {
        return getMapperWithCurrentContext().getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(landscapeId, trackedObjectGroupId);
    }

    public TransportConfiguration getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
            String landscapeId,
            String trackedObjectGroupId,
            boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(landscapeId, trackedObjectGroupId);
    }

    public List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
            String landscapeId,
            List<String> trackedObjectGroupIds,
            boolean batchMode
    ) {
        // CollectionUtils.size counts a null list as 0, so a null list takes the direct branch and
        // null is passed to the mapper as is.
        int numberOfParams = CollectionUtils.size(trackedObjectGroupIds);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            // At or below the threshold, the mapper's list is returned directly without copying.
            return getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                    landscapeId,
                    trackedObjectGroupIds
            );
        } else {
            // Above the threshold, sublist results are appended in the order the helper supplies
            // them, with no deduplication. The landscape id is a single value and is not counted
            // toward numberOfParams.
            List<TransportConfiguration> result = new ArrayList<>();
            performPartialOperation(
                    numberOfParams,
                    trackedObjectGroupIds,
                    sublist -> result.addAll(getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                            landscapeId,
                            sublist
                    ))
            );
            return result;
        }


    }

    /**
     * Looks up the latest configuration for one group, limited by maxRevision, which is passed
     * straight to the mapper; how the limit is applied lies in the mapper's query.
     */
    public TransportConfiguration getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupIdAndRevisionLimit(
            String landscapeId,
            String trackedObjectGroupId,
            int maxRevision,
            boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupIdAndRevisionLimit(
                landscapeId,
                trackedObjectGroupId,
                maxRevision
        );
    }

    public TransportConfiguration getTransportConfigurationByLandscapeIdAndTrackedObjectId(
            String landscapeId,
            String trackedObjectId,
            boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getTransportConfigurationByLandscapeIdAndTrackedObjectId(landscapeId, trackedObjectId);
    }

    public List<TransportConfiguration> getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
            String landscapeId,
            List<String> trackedObjectIds,
            boolean batchMode
    ) {
        // Same threshold branching as the group id list lookup, here keyed by tracked object ids.
        int numberOfParams = CollectionUtils.size(trackedObjectIds);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
                    landscapeId,
                    trackedObjectIds
            );
        } else {
            List<TransportConfiguration> result = new ArrayList<>();
            performPartialOperation(
                    numberOfParams,
                    trackedObjectIds,
                    sublist -> result.addAll(getMapperWithCurrentContext(batchMode).getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
                            landscapeId,
                            sublist
                    ))
            );
            return result;
        }
    }

    public int insert(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(transportConfiguration);
    }

    public int update(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transportConfiguration);
    }

    /**
     * The bound method reference fixes the mapper once, before the helper runs, and the int
     * returned is whatever the helper produces from the mapper's delete results.
     */
    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                trackedObjectGroupIds,
                getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds
        );
    }
}
