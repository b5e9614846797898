/*
 * MyBatis mapper for integration objects of an agent or organization. Objects are read by criteria
 * or by filter and split into Pro and Hcp variants, and each filter read is paired with a count
 * for the same filter. Per-object statistics come back as Counter rows for a list of object ids.
 * Sync bookkeeping works on content hashes: objects are soft-deleted or restored by agent and hash
 * while their last sync date is stamped.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface IntegrationObjectMapper {

    String getOrganizationIdByIntegrationObjectId(String integrationObjectId);
    IntegrationObject selectIntegrationObjectByIdAndOrganizationId(
        String id,
        String organizationId
    );
    List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria criteria);
    List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria criteria);
    List<IntegrationObject> selectHcpObjectsByCriteria(IntegrationObjectSearchCriteria criteria);
    List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter filter);
    /**
     * Pair this with selectProObjectsByFilter using the same filter so the page and the total
     * agree; the Hcp pair below works the same way.
     */
    Integer getCountOfProObjectsByFilter(IntegrationObjectFilter filter);
    List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter filter);
    Integer getCountOfHcpObjectsByFilter(IntegrationObjectFilter filter);
    List<String> selectIntegrationObjectHashesByAgentId(String agentId);
    List<String> selectDeletedIntegrationObjectHashesByAgentId(String agentId);
    /**
     * These five statements each take the same id list and return Counter rows for those objects.
     */
    List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> integrationObjectIds);
    List<Counter> selectLinkedTestCasesCountOfIntegrationObjects(List<String> integrationObjectIds);
    List<Counter> selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(List<String> integrationObjectIds);
    List<Counter> selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(List<String> integrationObjectIds);
    List<Counter> selectRecordingRequestCountOfIntegrationObjects(List<String> integrationObjectIds);
    /**
     * Rows map onto IntegrationObjectTypeAndCount; MapperUtils.integrationObjectTypeAndCountToMap
     * turns them into a map keyed by object type.
     */
    List<IntegrationObjectTypeAndCount> getDeletedIntegrationObjectAndCountListByAgentIdAndByHash(
        String agentId,
        List<String> hashes
    );
    List<IntegrationObjectTypeAndCount> getDeletedIntegrationObjectAndCountListByAgentId(String agentId);
    List<PairOfStringAndInteger> getCountOfIntegrationObjectsByAgentIds(List<String> agentIds);

    /**
     * Soft delete: marks matching objects as deleted and stamps lastSyncDate instead of removing
     * rows; the false variant below reverses it with the same arguments.
     */
    int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(
        String agentId,
        List<String> hashes,
        Date lastSyncDate
    );

    int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(
        String agentId,
        List<String> hashes,
        Date lastSyncDate
    );

    int insert(IntegrationObject integrationObject);
    int update(IntegrationObject integrationObject);
    /**
     * Removes links to test cases for the given ids and can be run before deleteByIds on the same
     * list.
     */
    int deleteLinkToTestCaseByTestObjectIds(List<String> ids);
    int deleteByIds(List<String> ids);

    @Flush
    List<BatchResult> flush();
}
