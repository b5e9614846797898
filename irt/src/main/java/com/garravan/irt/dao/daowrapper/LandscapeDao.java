/*
 * Wraps the landscape mapper so that callers can read and change landscapes, their items and the
 * predecessor/successor links between landscapes. Every call goes to the mapper returned by
 * getMapperWithCurrentContext for the given batch flag. Most methods pass straight through to that
 * mapper. searchByCriteria also does work in memory: it narrows the query result to landscapes
 * that have an item for the requested agent. When asked, it then fills in agent data on each item
 * and a platform on each landscape, using agents fetched through AgentDao.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class LandscapeDao extends AbstractDao<LandscapeMapper> {

    /**
     * Used only by searchByCriteria, to load the organization's agents before initAgentProperties
     * runs.
     */
    private final AgentDao agentDao;

    /**
     * Hands the plain mapper and the "batchLandscapeMapper" qualified mapper to the base class,
     * which picks between them whenever getMapperWithCurrentContext is called with a batch flag.
     */
    public LandscapeDao(
            AgentDao agentDao,
            LandscapeMapper landscapeMapper,
            @Qualifier("batchLandscapeMapper") LandscapeMapper batchLandscapeMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(landscapeMapper, batchLandscapeMapper, sqlSessionFactory);
        this.agentDao = agentDao;
    }

    public Landscape getByIdAndOrganizationId(String id, String organizationId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Takes the batch flag from isBatchContext() instead of from the caller, then runs the same
     * logic as the two-argument overload.
     */
    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria) {
        return searchByCriteria(landscapeSearchCriteria, isBatchContext());
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean isBatchMode) {
        List<Landscape> landscapes = getMapperWithCurrentContext(isBatchMode).searchByCriteria(landscapeSearchCriteria);
        // The agent filter is applied in memory, after the mapper query. A landscape is kept only
        // if at least one of its items has exactly this agentId, so a landscape with no items is
        // always dropped. Example: with agentId "a1", a landscape whose items carry "a1" and "a2"
        // stays, and one with only "a2" is removed.
        if (landscapeSearchCriteria.getAgentId() != null) {
            landscapes = landscapes
                    .stream()
                    .filter(landscape -> (landscape
                            .getLandscapeItems()
                            .stream()
                            .anyMatch(landscapeItem -> (landscapeSearchCriteria.getAgentId().equals(landscapeItem.getAgentId()))))
                    )
                    .collect(Collectors.toList());
        }
        // Agents are searched by the criteria's organization id and limited to
        // Platform.getAvailablePlatformsForLandscape(). They are then keyed by id, so that each
        // item can look up its agent by agentId.
        if (landscapeSearchCriteria.isInitAgentProperties()) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(landscapeSearchCriteria.getOrganizationId());
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForLandscape());
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, isBatchMode);
            initAgentProperties(
                    landscapes,
                    Utils.buildIdToObjectMap(agents, AbstractEntity::getId)
            );
        }
        return landscapes;
    }
    
    public List<Landscape> selectLandscapesThatRequireApprovalWithLandscapeItemsByOrganizationId(String organizationId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectLandscapesThatRequireApprovalWithLandscapeItemsByOrganizationId(organizationId);
    }

    public List<String> selectLandscapeIdsByAgentIdAndOrganizationId(String agentId, String organizationId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectLandscapeIdsByAgentIdAndOrganizationId(agentId, organizationId);
    }

    public List<LandscapeShortInfo> selectMatchingLandscapeLinksByIntegrationObjectNameAndAgentId(
            String integrationObjectName,
            String agentId,
            boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).selectMatchingLandscapeLinksByIntegrationObjectNameAndAgentId(
                integrationObjectName,
                agentId
        );
    }

    public int insert(Landscape landscape, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).insert(landscape);
    }

    public int addLandscapeItem(LandscapeItem landscapeItem, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).addLandscapeItem(landscapeItem);
    }

    public int update(Landscape landscape, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).update(landscape);
    }

    public int updateLandscapeItem(LandscapeItem landscapeItem, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).updateLandscapeItem(landscapeItem);
    }

    public int deleteById(String id, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).deleteById(id);
    }

    public int deleteLandscapeItemById(String landscapeItemId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).deleteLandscapeItemById(landscapeItemId);
    }

    public int addBinaryLandscapeLink(String predecessorLandscapeId, String successorLandscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).addBinaryLandscapeLink(predecessorLandscapeId, successorLandscapeId);
    }

    public int deleteBinaryLandscapeLink(String predecessorLandscapeId, String successorLandscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).deleteBinaryLandscapeLink(predecessorLandscapeId, successorLandscapeId);
    }

    public int deleteBinaryLandscapeLinksById(String landscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).deleteBinaryLandscapeLinksById(landscapeId);
    }

    public List<Landscape> selectSuccessors(String landscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectSuccessors(landscapeId);
    }

    public List<Landscape> selectPredecessors(String landscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectPredecessors(landscapeId);
    }

    public Set<String> selectPredecessorIds(String landscapeId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectPredecessorIds(landscapeId);
    }

    /**
     * Sets agentSystemId and agent on every item of every landscape from the id-to-agent map. Each
     * landscape takes its platform from the agent of its first item. A landscape with no items
     * keeps whatever platform it already had.
     */
    public void initAgentProperties(List<Landscape> landscapes, Map<String, Agent> idToAgentMap) {
        for (Landscape landscape : landscapes) {
            boolean platformIsInitialized = false;
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                Agent agent = idToAgentMap.get(landscapeItem.getAgentId());
                landscapeItem.setAgentSystemId(agent.getSystemId());
                landscapeItem.setAgent(agent);
                // Only the first item sets the platform. Example: items whose agents have
                // platforms X and then Y leave the landscape with X.
                if (!platformIsInitialized) {
                    landscape.setPlatform(agent.getPlatform());
                    platformIsInitialized = true;
                }
            }
        }
    }
}
