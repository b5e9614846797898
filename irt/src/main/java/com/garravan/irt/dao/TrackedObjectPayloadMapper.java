/*
 * Declares MyBatis reads and writes of a TrackedObjectPayload looked up by tracked object id;
 * insert and update return void, so affected row counts are discarded.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.TrackedObjectPayload;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectPayloadMapper {

    TrackedObjectPayload selectByTrackedObjectId(String id);

    void insert(TrackedObjectPayload trackedPayloadEntity);

    void update(TrackedObjectPayload trackedPayloadEntity);

}
