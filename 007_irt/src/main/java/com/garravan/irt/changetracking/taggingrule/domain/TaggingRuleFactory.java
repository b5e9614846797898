/*
 * Builds TaggingRule and Tag entities from requests without persisting them. Both rule builders
 * start from a fresh TaggingRule and set the fields that depend on whether the rule is new or
 * updated. They then share setCommonTaggingRuleProperties, which copies the request fields,
 * resolves agent ids through AgentDao and serializes the additional data. The static helpers build
 * the agent link rows for a rule id and the technical tag that backs a rule.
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

    /**
     * A new rule takes its creation date and tag id from the caller. Its id and last criteria
     * change date are not set here.
     */
    public TaggingRule createTaggingRule(
        TaggingRuleRequest taggingRuleRequest,
        String tagId,
        Date creationDate,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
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
        boolean batchMode
    ) {
        // The result is a new object, not a changed existingTaggingRule. The id, tag, creation
        // date, last criteria change date and tagging process info are carried over. Everything
        // the request controls is overwritten, including createdBy, which becomes the updating
        // user.
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setId(existingTaggingRule.getId());
        taggingRule.setTagId(existingTaggingRule.getTagId());
        taggingRule.setCreationDate(existingTaggingRule.getCreationDate());
        taggingRule.setLastCriteriaChangeDate(existingTaggingRule.getLastCriteriaChangeDate());
        taggingRule.getDeserializedAdditionalData().setTaggingProcessInfo(
            existingTaggingRule.getDeserializedAdditionalData().getTaggingProcessInfo());
        // Serializing here stores the carried-over process info. The common step serializes again
        // after it may add scope criteria, so the stored form ends up holding both.
        taggingRule.serializeAdditionalData();
        setCommonTaggingRuleProperties(taggingRule, taggingRuleRequest, userTechnicalId, organizationId, batchMode);
        return taggingRule;
    }

    /**
     * Produces one link per agent, in list order, and every link points at the same rule id. An
     * empty agent list gives an empty result.
     */
    public static List<TaggingRuleToAgentLink> createTaggingRuleToAgentLinks(String taggingRuleId, List<Agent> agents) {
        return agents
            .stream()
            .map(agent -> {
                TaggingRuleToAgentLink taggingRuleToAgentLink = new TaggingRuleToAgentLink();
                taggingRuleToAgentLink.setAgentId(agent.getId());
                taggingRuleToAgentLink.setTaggingRuleId(taggingRuleId);
                return taggingRuleToAgentLink;
            })
            .collect(Collectors.toList());
    }

    /**
     * Tags built here are marked technical, scoped to tagging rules and attributed to the fixed
     * creator SYSTEM rather than to a user.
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

    private void setCommonTaggingRuleProperties(
        TaggingRule taggingRule,
        TaggingRuleRequest taggingRuleRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
        taggingRule.setTagName(taggingRuleRequest.getTagName());
        taggingRule.setDisplayedName(taggingRuleRequest.getDisplayedName());
        taggingRule.setDescription(taggingRuleRequest.getDescription());
        taggingRule.setComplexityRate(taggingRuleRequest.getComplexityRate());
        taggingRule.setCondition(taggingRuleRequest.getCondition());
        taggingRule.setEvaluatorType(taggingRuleRequest.getEvaluatorType());
        taggingRule.setPlatform(taggingRuleRequest.getPlatform());
        taggingRule.setObjectType(taggingRuleRequest.getObjectType());
        taggingRule.setCreatedBy(userTechnicalId);
        taggingRule.setOrganizationId(organizationId);
        taggingRule.setApplyConditionToInternalPayload(taggingRuleRequest.isApplyConditionToInternalPayload());
        taggingRule.setApplyOnSynchronization(taggingRuleRequest.isApplyOnSynchronization());
        // Agents are looked up only when ids are given. With null or empty ids, the rule's agent
        // list is left as the new TaggingRule had it.
        if (!CollectionUtils.isEmpty(taggingRuleRequest.getAgentIds())) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            taggingRule.setAgents(agents);
        }
        // Scope criteria are stored only when at least one property is set, so an all-empty
        // criteria object leaves the additional data without them. The request's criteria must be
        // non-null, because they are dereferenced directly.
        if (taggingRuleRequest.getObjectScopeCriteria().atLeastOnePropertyExists()) {
            taggingRule.getDeserializedAdditionalData().setObjectScopeCriteria(taggingRuleRequest.getObjectScopeCriteria());
        }
        // This must run last so the serialized form reflects every change made above to the
        // deserialized additional data.
        taggingRule.serializeAdditionalData();
    }

    public TaggingRuleFactory(final AgentDao agentDao) {
        this.agentDao = agentDao;
    }
}
