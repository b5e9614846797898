/*
 * MyBatis mapper for CPI endpoints grouped by tracked object group; its insert and deletes return
 * void, so no row counts come back.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiEndpoint;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiEndpointMapper {

    List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);
    /**
     * Matches within one organization and direction against a list of type and value pairs.
     */
    List<CpiEndpoint> selectCpiEndpoints(
        String organizationId,
        CpiEndpoint.Direction direction,
        List<CpiEndpoint.TypeAndValue> technicalNamesAndTypes
    );
    void insert(CpiEndpoint cpiEndpoint);
    void deleteByIds(List<String> ids);
    void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);
}
