/*
 * Data access for tagging rules: it runs plain insert, update and delete through its own mapper
 * and can also fill each rule's agent list. Agent loading is an in-memory join done in three
 * steps. First, links for the rule ids come from TaggingRuleToAgentLinkDao. Next, the agents for
 * the linked ids are fetched from AgentDao, limited to the organization. Finally, the agents are
 * grouped back onto their rules. The batchMode flag is forwarded to both collaborating DAOs, so
 * every query of one load uses the same mode.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRuleToAgentLink;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TaggingRuleDao extends AbstractDao<TaggingRuleMapper> {

    private final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao;
    private final AgentDao agentDao;

    /**
     * Besides the two mappers passed to AbstractDao, it keeps the link and agent DAOs, which are
     * used only for agent loading.
     */
    public TaggingRuleDao(TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao,
                          AgentDao agentDao,
                          TaggingRuleMapper taggingRuleMapper,
                          @Qualifier("batchTaggingRuleMapper") TaggingRuleMapper batchTaggingRuleMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(taggingRuleMapper, batchTaggingRuleMapper, sqlSessionFactory);
        this.taggingRuleToAgentLinkDao = taggingRuleToAgentLinkDao;
        this.agentDao = agentDao;
    }

    public TaggingRule selectTaggingRuleById(String id,
                                             boolean initAgents,
                                             String organizationId,
                                             boolean batchMode) {
        TaggingRule taggingRule = getMapperWithCurrentContext(batchMode).selectTaggingRuleById(id, organizationId);
        if (initAgents && taggingRule != null) {
            // A singleton list is used so the shared batch loader can be reused. The loader runs
            // only when the id resolves to a rule, because it reads the id of each rule in the list.
            initializeAgentsForTaggingRules(Collections.singletonList(taggingRule), organizationId, batchMode);
        }
        return taggingRule;
    }

    public List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria taggingRuleSearchCriteria) {
        // Takes the mode from the inherited isBatchContext() instead of from the caller.
        return searchByCriteria(taggingRuleSearchCriteria, isBatchContext());
    }

    public List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria taggingRuleSearchCriteria,
                                              boolean batchMode) {
        List<TaggingRule> taggingRules = getMapperWithCurrentContext(batchMode).searchByCriteria(taggingRuleSearchCriteria);
        // Agent loading depends on the criteria flag, and the agents are looked up under the
        // criteria's organization id.
        if (taggingRuleSearchCriteria.isInitAgents()) {
            initializeAgentsForTaggingRules(taggingRules, taggingRuleSearchCriteria.getOrganizationId(), batchMode);
        }
        return taggingRules;
    }

    public void insert(TaggingRule taggingRule,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(taggingRule);
    }

    public void update(TaggingRule taggingRule,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(taggingRule);
    }

    public void delete(String id,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).delete(id);
    }

    private void initializeAgentsForTaggingRules(List<TaggingRule> taggingRules,
                                                 String organizationId,
                                                 boolean batchMode) {
        // Collecting into a set removes duplicate rule ids. There is no early return, so an empty
        // rule list still runs the link and agent queries.
        Set<String> taggingRulesIds = taggingRules.stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());
        List<TaggingRuleToAgentLink> taggingRuleToAgentLinks = taggingRuleToAgentLinkDao.selectTaggingRuleToAgentLinksByTaggingRuleIds(taggingRulesIds, batchMode);
        // The agent id list keeps duplicates when several rules share an agent, and it is passed
        // to AgentDao as it is.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<String> agentIds = taggingRuleToAgentLinks.stream()
            .map(TaggingRuleToAgentLink::getAgentId)
            .collect(Collectors.toList());
        agentSearchCriteria.setAgentIds(agentIds);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Collectors.toMap throws IllegalStateException if AgentDao returns two agents with the
        // same id.
        Map<String, Agent> agentIdToAgent = agents.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // Links whose agent was not returned are dropped, for example an agent outside the
        // organization. If rule R1 links to A1 and A2 but only A1 comes back, R1 gets [A1]. The
        // agents of each rule follow the order of its links.
        Map<String, List<Agent>> taggingRuleIdToAgents = taggingRuleToAgentLinks.stream()
            .filter(taggingRuleToAgentLink -> agentIdToAgent.containsKey(taggingRuleToAgentLink.getAgentId()))
            .collect(
                Collectors.groupingBy(
                    TaggingRuleToAgentLink::getTaggingRuleId,
                    Collectors.mapping(
                        taggingRuleToAgentLink -> agentIdToAgent.get(taggingRuleToAgentLink.getAgentId()),
                        Collectors.toList()
                    )
                )
            );
        // Map.get returns null for a rule with no surviving link, so such a rule gets null agents
        // rather than an empty list.
        taggingRules.forEach(taggingRule -> taggingRule.setAgents(taggingRuleIdToAgents.get(taggingRule.getId())));
    }
}
