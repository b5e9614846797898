/*
 * Builds TaggingRule entities from incoming requests, either fresh or as a replacement for a
 * stored rule, plus the technical tag and the agent link records that accompany a rule. Both rule
 * builders fill their own identity fields first and then share one routine. That routine copies
 * the request fields, resolves agent ids to Agent entities through the agent DAO, and stores scope
 * criteria in the additional data before serializing it. The static helpers need no DAO and work
 * without an instance.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRuleToAgentLink;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TaggingRuleFactory {

    private final AgentDao agentDao;

    public TaggingRule createTaggingRule(TaggingRuleRequest taggingRuleRequest, String tagId, Date creationDate, String userTechnicalId, String organizationId, boolean batchMode) {
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setCreationDate(creationDate);
        taggingRule.setTagId(tagId);

        setCommonTaggingRuleProperties(taggingRule, taggingRuleRequest, userTechnicalId, organizationId, batchMode);
        return taggingRule;
    }

    public TaggingRule createUpdatedTaggingRule(
        TaggingRuleRequest taggingRuleRequest,
        TaggingRule existingTaggingRule,
        String userTechnicalId,
        String organizationId,
        boolean batchMode) {
        // Keeps identity and history from the existing rule (id, tag, creation date, last criteria
        // change date, tagging process info), while every request-driven field is taken fresh from
        // the request.
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setId(existingTaggingRule.getId());
        taggingRule.setTagId(existingTaggingRule.getTagId());
        taggingRule.setCreationDate(existingTaggingRule.getCreationDate());
        taggingRule.setLastCriteriaChangeDate(existingTaggingRule.getLastCriteriaChangeDate());
        // Tagging process info is placed in the additional data before the shared routine runs, so
        // the final serialization there writes it together with any scope criteria.
        taggingRule.getDeserializedAdditionalData().setTaggingProcessInfo(existingTaggingRule.getDeserializedAdditionalData().getTaggingProcessInfo());
        taggingRule.serializeAdditionalData();

        setCommonTaggingRuleProperties(taggingRule, taggingRuleRequest, userTechnicalId, organizationId, batchMode);
        return taggingRule;
    }

    /**
     * Produces one link per agent, in the agents' order, each pointing to the given rule id; an
     * empty list gives an empty result.
     */
    public static List<TaggingRuleToAgentLink> createTaggingRuleToAgentLinks(String taggingRuleId, List<Agent> agents) {
        return agents
            .stream()
            .map(agent -> {
                    TaggingRuleToAgentLink taggingRuleToAgentLink = new TaggingRuleToAgentLink();
                    taggingRuleToAgentLink.setAgentId(agent.getId());
                    taggingRuleToAgentLink.setTaggingRuleId(taggingRuleId);
                    return taggingRuleToAgentLink;
                }
            )
            .collect(Collectors.toList());
    }

    /**
     * Tags made here are marked technical, scoped to tagging rules and recorded as created by
     * SYSTEM rather than by a user.
     */
    public static Tag createTag(String tagName, String description, Date creationDate, String organizationId) {
        Tag tag = new Tag();
        tag.setTechnical(true);
        tag.setTagScope(TagScope.TAGGING_RULE);
        tag.setName(tagName);
        tag.setCreationDate(creationDate);
        tag.setOrganizationId(organizationId);
        tag.setCreatedBy("SYSTEM");
        tag.setDescription(description);
        return tag;
    }

    private void setCommonTaggingRuleProperties(TaggingRule taggingRule, TaggingRuleRequest taggingRuleRequest, String userTechnicalId, String organizationId, boolean batchMode) {
        taggingRule.setTagName(taggingRuleRequest.getTagName());
        taggingRule.setDisplayedName(taggingRuleRequest.getDisplayedName());
        taggingRule.setDescription(taggingRuleRequest.getDescription());
        taggingRule.setComplexityRate(taggingRuleRequest.getComplexityRate());
        taggingRule.setCondition(taggingRuleRequest.getCondition());
        taggingRule.setConditionType(taggingRuleRequest.getConditionType());
        taggingRule.setPlatform(taggingRuleRequest.getPlatform());
        taggingRule.setObjectType(taggingRuleRequest.getObjectType());
        // createdBy is set from the acting user on both creation and update, so an update records
        // the updating user.
        taggingRule.setCreatedBy(userTechnicalId);
        taggingRule.setOrganizationId(organizationId);
        taggingRule.setApplyConditionToInternalPayload(taggingRuleRequest.isApplyConditionToInternalPayload());

        // With a null or empty agent id list no lookup is made, and the rule's agents stay as the
        // new entity holds them.
        if (!CollectionUtils.isEmpty(taggingRuleRequest.getAgentIds())) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            taggingRule.setAgents(agents);
        }
        // Scope criteria are stored only when at least one property is set; otherwise the
        // additional data holds only what was placed earlier, which on update is the copied
        // process info.
        if (taggingRuleRequest.getObjectScopeCriteria().atLeastOnePropertyExists()) {
            taggingRule.getDeserializedAdditionalData().setObjectScopeCriteria(taggingRuleRequest.getObjectScopeCriteria());
        }
        // Serializing last makes the stored form reflect every change made above to the
        // deserialized additional data.
        taggingRule.serializeAdditionalData();
    }

    public TaggingRuleFactory(final AgentDao agentDao) {
        this.agentDao = agentDao;
    }
}
