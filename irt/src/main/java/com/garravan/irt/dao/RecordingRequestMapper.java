/*
 * MyBatis mapper for RecordingRequest rows. It offers id lookups with or without an organization
 * id, id-only queries by agent object ids or by agent id, and criteria search. Writes cover
 * insert, update and bulk delete by ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RecordingRequestMapper {

    /**
     * Returns a single String, or null when no row matches the id.
     */
    String getOrganizationIdByRecordingRequestId(String recordingRequestId);

    RecordingRequest getById(String recordingRequestId);

    /**
     * Returns null when nothing matches both arguments.
     */
    RecordingRequest getByIdAndOrganizationId(String recordingRequestId, String organizationId);

    List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds);

    List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId);

    List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria);

    int insert(RecordingRequest recordingRequest);

    int update(RecordingRequest recordingRequest);

    int deleteByIds(List<String> ids);
}
