/*
 * Declares MyBatis reads of TransportConfiguration by landscape id combined with one or more
 * tracked object group ids or tracked object ids, plus insert, update and delete by group ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.transport.TransportConfiguration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportConfigurationMapper {

    TransportConfiguration getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(String landscapeId, String trackedObjectGroupId);

    List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(String landscapeId, List<String> trackedObjectGroupIds);

    /**
     * The from value passes through unchanged; the single return gives null on no match, and
     * MyBatis throws TooManyResultsException if several rows come back.
     */
    TransportConfiguration getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupIdAndRevisionLimit(String landscapeId, String trackedObjectGroupId, int from);

    TransportConfiguration getTransportConfigurationByLandscapeIdAndTrackedObjectId(String landscapeId, String trackedObjectId);

    List<TransportConfiguration> getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(String landscapeId, List<String> trackedObjectIds);

    int insert(TransportConfiguration transportConfiguration);

    int update(TransportConfiguration transportConfiguration);

    int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

}
