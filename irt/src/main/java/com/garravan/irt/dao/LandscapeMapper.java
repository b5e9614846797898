/*
 * MyBatis mapper for landscapes, their items, and directed links between landscapes. Links are
 * stored as source-target pairs that are added and removed one at a time. They are read back as
 * successors or predecessors of a landscape, and predecessors are also available as a Set of ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.LandscapeShortInfo;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LandscapeMapper {

    Landscape getByIdAndOrganizationId(String id, String organizationId);
    List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria);
    /**
     * Loads, in one call, the landscapes that need approval together with their items.
     */
    List<Landscape> selectLandscapesThatRequireApprovalWithLandscapeItemsByOrganizationId(String organizationId);
    /**
     * The id parameter is the agent id named in the method.
     */
    List<String> selectLandscapeIdsByAgentIdAndOrganizationId(
        String id,
        String organizationId
    );
    List<LandscapeShortInfo> selectMatchingLandscapeLinksByIntegrationObjectNameAndAgentId(
        String integrationObjectName,
        String agentId
    );
    int insert(Landscape landscape);
    int update(Landscape landscape);
    int deleteById(String landscapeId);
    int addLandscapeItem(LandscapeItem landscapeItem);
    int updateLandscapeItem(LandscapeItem landscapeItem);
    int deleteLandscapeItemById(String landscapeItemId);
    int addBinaryLandscapeLink(
        String sourceLandscapeId,
        String targetLandscapeId
    );
    int deleteBinaryLandscapeLink(
        String sourceLandscapeId,
        String targetLandscapeId
    );
    int deleteBinaryLandscapeLinksById(String id);
    List<Landscape> selectSuccessors(String id);
    List<Landscape> selectPredecessors(String id);
    /**
     * A Set collapses repeated predecessor ids into one.
     */
    Set<String> selectPredecessorIds(String id);
}
