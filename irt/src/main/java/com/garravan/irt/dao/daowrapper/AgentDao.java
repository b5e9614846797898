/*
 * Wraps AgentMapper calls for agents, giving each query and write a batchMode flag that picks the
 * mapper through getMapperWithCurrentContext. Lookups, inserts, updates and deletes go straight to
 * that mapper. searchByCriteria does more: it sends one id list of the criteria through
 * performPartialOperation and runs the mapper search once for each partial list it is handed.
 * Results from those runs are appended to a single list. The two overloads without a flag resolve
 * the mapper from the current context.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Holds no state of its own; the plain mapper, the batch mapper and the session factory are all
 * given to AbstractDao, and every method here reaches the database only through a mapper that the
 * superclass returns.
 */
@Component
@DaoComponent
public class AgentDao extends AbstractDao<AgentMapper> {

    /**
     * The second mapper is the bean qualified "batchAgentMapper", so two AgentMapper beans must
     * exist for injection to succeed.
     */
    public AgentDao(AgentMapper mapper,
                    @Qualifier("batchAgentMapper") AgentMapper batchMapper,
                    SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Unlike the three-argument overload, this one passes no batch flag and takes the mapper that
     * getMapperWithCurrentContext() picks from the current context.
     */
    public Agent getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    public int getCountOfLicensedAgentsByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfLicensedAgentsByOrganizationId(organizationId);
    }

    /**
     * The batch flag is not chosen by the caller but taken from isBatchContext(), so this gives
     * the same result as the two-argument overload called with that value.
     */
    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria) {
        return searchByCriteria(agentSearchCriteria, isBatchContext());
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        // The sum of both id list sizes is passed to performPartialOperation whichever list ends
        // up driving it; with 3 agent ids and 5 system ids the value is 8.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(agentSearchCriteria);
        List<Agent> agents = new ArrayList<>();
        // Each callback sets a list on the object returned by copyAgentSearchCriteria, so no
        // setter is called on the caller's criteria; the same copy is reused and overwritten on
        // every callback.
        AgentSearchCriteria partialAgentSearchCriteria = AgentSearchCriteria.copyAgentSearchCriteria(agentSearchCriteria);
        // Only one list is ever split: agentIds when its size is over MAX_NUMBER_OF_PARAMS,
        // otherwise agentSystemIds, even when agentIds is not empty. A null list has size 0 under
        // CollectionUtils.size, so null agentIds always falls through to the else branch.
        if (CollectionUtils.size(agentSearchCriteria.getAgentIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    agentSearchCriteria.getAgentIds(),
                    partialListOfAgentIds -> {
                        partialAgentSearchCriteria.setAgentIds(partialListOfAgentIds);
                        // Results of each partial search are appended in callback order, and an
                        // agent matched by more than one partial list would be added again, since
                        // nothing removes duplicates.
                        agents.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialAgentSearchCriteria));
                    }
            );
        } else {
            // On this branch agentIds keeps the copied value in every partial search, and only the
            // agentSystemIds field is replaced each time.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    agentSearchCriteria.getAgentSystemIds(),
                    partialListOfAgentSystemIds -> {
                        partialAgentSearchCriteria.setAgentSystemIds(partialListOfAgentSystemIds);
                        agents.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialAgentSearchCriteria));
                    }
            );
        }
        return agents;
    }

    public Agent getById(String agentId) {
        return getMapperWithCurrentContext().getById(agentId);
    }

    public Agent getById(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(agentId);
    }

    public int insert(Agent agent, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(agent);
    }

    public int update(Agent agent, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(agent);
    }

    public int deleteById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    /**
     * Null lists count as 0, so with both lists null the total is 0.
     */
    private int getNumberOfElementsInAllLists(AgentSearchCriteria agentSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(agentSearchCriteria.getAgentIds());
        numberOfElementsInAllLists += CollectionUtils.size(agentSearchCriteria.getAgentSystemIds());
        return numberOfElementsInAllLists;
    }

}
