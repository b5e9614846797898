/*
 * Creates, edits, deletes and lists tagging rules, keeping each rule in step with its tag, its
 * agent links and the tag's links to tracked object groups. The three write methods each run in
 * one transaction: they validate or load first, then write through the DAOs in a fixed order. On
 * creation the tag exists before the rule that is built from its id; on deletion the links and the
 * rule go before the tag. Editing compares the old and new agent sets, adds links for new agents,
 * and renames the tag when its name or description changed. For removed agents it drops their
 * links and the tag's group links whose latest tracked objects came from those agents. Every DAO
 * call passes batchMode through unchanged.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleComparator;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleFactory;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleValidator;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRuleToAgentLink;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleToAgentLinkDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class TaggingRuleManagementService {

    private static final Logger log = LoggerFactory.getLogger(TaggingRuleManagementService.class);

    private final TaggingRuleValidator taggingRuleValidator;
    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao;
    private final TagDao tagDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TaggingRuleFactory taggingRuleFactory;

    /**
     * Searches the organization's rules with agents initialized, then passes each rule's agent
     * list to Agent.replacePasswordByStub before returning; peek runs for every element because
     * collect consumes the whole stream.
     */
    public List<TaggingRule> getAllTaggingRulesWithInitializedAgents(String organizationId, boolean batchMode) {
        log.debug("#getAllTaggingRulesWithInitializedAgents: organizationId={}, batchMode={}", organizationId, batchMode);
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode).stream()
            .peek(taggingRule -> Agent.replacePasswordByStub(taggingRule.getAgents()))
            .collect(Collectors.toList());
    }

    @Transactional
    public void createTaggingRule(
        TaggingRuleRequest taggingRuleCreationRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#createTaggingRule: taggingRuleCreationRequest={}, organizationId={}, userTechnicalId={}, batchMode={}",
            taggingRuleCreationRequest,
            organizationId,
            userTechnicalId,
            batchMode
        );
        // An empty string is passed as the current tag name because a new rule has none; editing
        // passes the stored rule's tag name here instead.
        taggingRuleValidator.validateTaggingRuleRequest(taggingRuleCreationRequest, "", organizationId, batchMode);
        // One timestamp is shared by the tag and the rule so both record the same creation time.
        Date creationDate = new Date();
        Tag tag = TaggingRuleFactory.createTag(
            taggingRuleCreationRequest.getTagName(),
            taggingRuleCreationRequest.getDescription(),
            creationDate,
            organizationId
        );
        // The tag is stored before the rule because the rule is built from tag.getId().
        tagDao.insert(tag, batchMode);
        TaggingRule taggingRule = taggingRuleFactory.createTaggingRule(
            taggingRuleCreationRequest,
            tag.getId(),
            creationDate,
            userTechnicalId,
            organizationId,
            batchMode
        );
        taggingRuleDao.insert(taggingRule, batchMode);
        // Links are built after the rule insert, from the rule's id and the agents the factory set
        // on the rule.
        List<TaggingRuleToAgentLink> taggingRuleToAgentLinks = TaggingRuleFactory.createTaggingRuleToAgentLinks(
            taggingRule.getId(),
            taggingRule.getAgents()
        );
        taggingRuleToAgentLinks.forEach(taggingRuleToAgentLink -> taggingRuleToAgentLinkDao.insert(taggingRuleToAgentLink, batchMode));
    }

    @Transactional
    public TaggingRule editTaggingRule(
        TaggingRuleRequest taggingRuleUpdateRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#editTaggingRule: taggingRuleCreationRequest={}, organizationId={}, userTechnicalId={}, batchMode={}",
            taggingRuleUpdateRequest,
            organizationId,
            userTechnicalId,
            batchMode
        );
        // Loads the stored rule with the flag set to true, where deletion passes false; its agents
        // and tag name are the baseline the update is compared against.
        TaggingRule existingTaggingRule = taggingRuleDao.selectTaggingRuleById(
            taggingRuleUpdateRequest.getId(),
            true,
            organizationId,
            batchMode
        );
        taggingRuleValidator.validateTaggingRuleRequest(
            taggingRuleUpdateRequest,
            existingTaggingRule.getTagName(),
            organizationId,
            batchMode
        );

        TaggingRule updatedTaggingRule = taggingRuleFactory.createUpdatedTaggingRule(
            taggingRuleUpdateRequest,
            existingTaggingRule,
            userTechnicalId,
            organizationId,
            batchMode
        );

        // Only when the comparator reports that the change outdates the rule does
        // lastCriteriaChangeDate move to now; otherwise it is left as createUpdatedTaggingRule
        // produced it.
        boolean isOutDated = TaggingRuleComparator.checkIfUpdatedRuleShouldBeOutDated(updatedTaggingRule, existingTaggingRule);
        if (isOutDated) {
            updatedTaggingRule.setLastCriteriaChangeDate(new Date());
        }

        // Links and the tag are reconciled against existingTaggingRule before the rule row is
        // overwritten; the in-memory updated rule is what the caller gets back.
        updateTaggingRuleDependencies(updatedTaggingRule, existingTaggingRule, organizationId, batchMode);

        taggingRuleDao.update(updatedTaggingRule, batchMode);
        return updatedTaggingRule;
    }

    @Transactional
    public void deleteTaggingRule(String taggingRuleId, String organizationId, boolean batchMode) {
        log.debug("#deleteTaggingRule: taggingRuleId={}, organizationId={}, batchMode={}", taggingRuleId, organizationId, batchMode);
        // The tag is resolved by name before anything is deleted, so its id is known for the last
        // step; group links go first, then the rule, then the tag, so nothing left refers to a
        // deleted tag.
        TaggingRule existingTaggingRule = taggingRuleDao.selectTaggingRuleById(taggingRuleId, false, organizationId, batchMode);
        Tag tag = fetchTagBasedOnTaggingRule(existingTaggingRule, organizationId, batchMode);
        tagDao.deleteTagToTrackedObjectGroupLinksByTagIds(Collections.singletonList(existingTaggingRule.getTagId()), batchMode);
        taggingRuleDao.delete(taggingRuleId, batchMode);
        tagDao.deleteByIds(Collections.singletonList(tag.getId()), batchMode);
    }

    /**
     * Compares agents by Agent equality: existing [A, B] and updated [B, C] give a new link for C
     * and removal work for A, while B is untouched. Duplicates in the updated list collapse in the
     * HashSet, so each distinct added agent is passed to the factory once.
     */
    private void updateTaggingRuleDependencies(
        TaggingRule updatedTaggingRule,
        TaggingRule existingTaggingRule,
        String organizationId,
        boolean batchMode
    ) {
        List<Agent> existingAgents = existingTaggingRule.getAgents();
        Set<Agent> updatedAgents = new HashSet<>(updatedTaggingRule.getAgents());
        List<Agent> addedAgents = updatedAgents.stream()
            .filter(agent -> !existingAgents.contains(agent))
            .collect(Collectors.toList());
        // New links are keyed by the existing rule's id.
        List<TaggingRuleToAgentLink> taggingRuleToAgentLinks = TaggingRuleFactory.createTaggingRuleToAgentLinks(
            existingTaggingRule.getId(),
            addedAgents
        );
        taggingRuleToAgentLinks.forEach(taggingRuleToAgentLink -> taggingRuleToAgentLinkDao.insert(taggingRuleToAgentLink, batchMode));

        // The tag is looked up by the old tag name, so this must happen before the tag is renamed
        // below.
        Tag tag = fetchTagBasedOnTaggingRule(existingTaggingRule, organizationId, batchMode);
        // The name is compared with equals and the description with the null-safe
        // StringUtils.equals, so a description going from null to a value, or back, also triggers
        // the tag update.
        boolean tagShouldBeUpdated = !updatedTaggingRule.getTagName().equals(existingTaggingRule.getTagName()) ||
            !StringUtils.equals(updatedTaggingRule.getDescription(), existingTaggingRule.getDescription());
        if (tagShouldBeUpdated) {
            tag.setName(updatedTaggingRule.getTagName());
            tag.setDescription(updatedTaggingRule.getDescription());
            tagDao.update(tag, batchMode);
        }

        List<String> agentIdsToRemove = existingAgents.stream()
            .filter(agent -> !updatedAgents.contains(agent))
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        // With no agent removed there is nothing to unlink, so the method stops after logging;
        // otherwise the fetched tag, possibly already renamed, drives the cleanup by its id.
        if (CollectionUtils.isEmpty(agentIdsToRemove)) {
            log.debug(String.format(
                "there is no removal of agents related to tagging rule: %s, name: %s ",
                updatedTaggingRule.getId(),
                updatedTaggingRule.getTagName()
            ));
            return;
        }

        removeTaggingRuleDependenciesRelatedToAgents(tag, agentIdsToRemove, existingTaggingRule, organizationId, batchMode);
    }

    /**
     * Finds the tag by the rule's tag name within the organization and returns the first result
     * after the validator has checked the fetched list against the criteria.
     */
    private Tag fetchTagBasedOnTaggingRule(TaggingRule taggingRule, String organizationId, boolean batchMode) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setName(taggingRule.getTagName());
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        taggingRuleValidator.checkIfFetchedTagsAreValid(tags, tagSearchCriteria);
        return tags.get(0);
    }

    /**
     * Unlinks the removed agents from this rule only, then drops the tag's links to tracked object
     * groups whose candidate objects include one owned by a removed agent.
     */
    private void removeTaggingRuleDependenciesRelatedToAgents(
        Tag tag,
        List<String> agentIdsToRemove,
        TaggingRule taggingRule,
        String organizationId,
        boolean batchMode
    ) {
        taggingRuleToAgentLinkDao.deleteByTaggingRuleIdsAndAgentIds(Collections.singletonList(taggingRule.getId()), agentIdsToRemove, batchMode);
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = tagDao.selectTagToTrackedObjectGroupLinksByTagIds(
            Collections.singletonList(tag.getId()),
            batchMode
        );
        // These group ids scope the tracked object search, and setIsLastObjects(true) on the
        // criteria narrows which objects in those groups are returned as candidates.
        List<String> trackedObjectGroupIds = tagToTrackedObjectGroupLinks.stream()
            .map(TagToTrackedObjectGroupLink::getTrackedObjectGroupId)
            .collect(Collectors.toList());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(trackedObjectGroupIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjectsCandidatesForUnlinking = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // A group is selected when any candidate object in it carries a removed agent's id.
        // Example: links to G1 and G2, where G1 holds an object of removed agent A and G2 only
        // objects of kept agent B, yield [G1], so the tag stays linked to G2.
        List<String> objectGroupIdsOfDeletedAgents = tagToTrackedObjectGroupLinks.stream()
            .map(TagToTrackedObjectGroupLink::getTrackedObjectGroupId)
            .filter(trackedObjectGroupId ->
                    trackedObjectsCandidatesForUnlinking.stream()
                    .anyMatch(trackedObject -> trackedObject.getGroupId().equals(trackedObjectGroupId)
                        && agentIdsToRemove.contains(trackedObject.getAgentId())
                    )
            )
            .collect(Collectors.toList());
        tagDao.deleteTagToTrackedObjectGroupLinks(
            Collections.singletonList(tag.getId()),
            objectGroupIdsOfDeletedAgents,
            batchMode
        );
    }

    /**
     * Receives every collaborator through the class's only constructor, which Spring uses to
     * inject the final fields.
     */
    public TaggingRuleManagementService(final TaggingRuleValidator taggingRuleValidator, final TaggingRuleDao taggingRuleDao, final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao, final TagDao tagDao, final TrackedObjectDao trackedObjectDao, final TaggingRuleFactory taggingRuleFactory) {
        this.taggingRuleValidator = taggingRuleValidator;
        this.taggingRuleDao = taggingRuleDao;
        this.taggingRuleToAgentLinkDao = taggingRuleToAgentLinkDao;
        this.tagDao = tagDao;
        this.trackedObjectDao = trackedObjectDao;
        this.taggingRuleFactory = taggingRuleFactory;
    }
}
