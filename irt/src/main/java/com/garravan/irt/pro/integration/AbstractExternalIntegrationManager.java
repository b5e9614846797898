/*
 * Runs an external integration at startup for every active organization: it loads the
 * organization's agents, keeps only those on the PRO platform and passes them to the subclass's
 * doIntegration. Subclasses supply that step and the logger used for failures. Each organization
 * is handled in its own try block, so an exception for one is logged and the loop continues with
 * the next.
 */
package com.garravan.irt.pro.integration;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;

public abstract class AbstractExternalIntegrationManager {

    private final OrganizationDao organizationDao;

    private final AgentMapper agentMapper;

    public AbstractExternalIntegrationManager(OrganizationDao organizationDao, AgentMapper agentMapper) {
        this.organizationDao = organizationDao;
        this.agentMapper = agentMapper;
    }

    /**
     * Runs once after dependency injection; an organization with a null or empty agent list skips
     * doIntegration, but one whose agents include no PRO agent still calls it with an empty list.
     */
    @PostConstruct
    public void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                if (CollectionUtils.isNotEmpty(agents)) {
                    List<Agent> proAgents = filterProAgents(agents);
                    doIntegration(proAgents);
                }
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot complete external integration for for organization %s: ", organizationId), ex);
            }
        }
    }

    /**
     * Returns a new list of the agents whose platform equals Platform.PRO, in their original
     * order; the constant is the receiver, so an agent with a null platform is dropped without
     * error.
     */
    public static List<Agent> filterProAgents(List<Agent> agents) {
        return ListUtils.select(agents, agent -> Platform.PRO.equals(agent.getPlatform()));
    }

    protected abstract void doIntegration(List<Agent> agents);

    protected abstract Logger getLogger();
}
