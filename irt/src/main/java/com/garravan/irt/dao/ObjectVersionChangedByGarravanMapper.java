package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the object versions that IRT itself changed on a system.
 */
@Mapper
public interface ObjectVersionChangedByGarravanMapper {

    /**
     * The record with the latest change date among those of the object.
     */
    ObjectVersionChangedByGarravan selectLatestObjectVersion(
        TrackedObjectType objectType,
        String objectName,
        String agentId,
        String organizationId
    );

    int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan);

    int deleteByCriteria(
        TrackedObjectType objectType,
        String objectName,
        String agentId,
        String organizationId
    );
}
