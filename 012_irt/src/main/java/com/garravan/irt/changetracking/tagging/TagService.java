/*
 * Manages tags scoped to an organization and the links between tags and tracked object groups.
 * Creating or renaming a tag first checks that the name is non-empty and unique in the
 * organization; updates and deletions publish an event after the DAO write. Attach and detach
 * reload the requested tags inside the organization and reject technical ones unless the caller
 * allows them. They then either page through an agent's latest tracked objects through
 * TrackedObjectsService or use explicit group ids, and each id list is filtered by organization
 * before links are inserted or deleted. Tag search combines selection by technicality with tags
 * referenced by tagging rules, which it flags, optionally narrowed to rules sharing given agents.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.TagSearchRequest;
import com.garravan.irt.common.dto.request.UpdateTagRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.event.TagDeletedEvent;
import com.garravan.irt.common.model.event.TagUpdatedEvent;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service implementing the tag facade, built by constructor injection, with the tracked
 * objects dependency picked by bean qualifier.
 */
@Service
public class TagService implements TagServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TagService.class);

    private final TagDao tagDao;

    private final TrackedObjectsService trackedObjectsService;

    private final ApplicationEventPublisher eventPublisher;

    private final TaggingRuleDao taggingRuleDao;

    public TagService(TagDao tagDao,
                      @Qualifier("trackedObjectsService") TrackedObjectsService trackedObjectsService,
                      ApplicationEventPublisher eventPublisher,
                      TaggingRuleDao taggingRuleDao) {
        this.tagDao = tagDao;
        this.trackedObjectsService = trackedObjectsService;
        this.eventPublisher = eventPublisher;
        this.taggingRuleDao = taggingRuleDao;
    }

    /**
     * Passes excludeTechnicalTags = false, so technical and non-technical tags of the organization
     * are both returned, and no tagging-rule flag is set.
     */
    public List<Tag> selectAllTags(String organizationId, boolean batchMode) {
        return selectTags(false, organizationId, batchMode);
    }

    /**
     * Starts from the tags chosen by the request's two type flags, then optionally adds or flags
     * the tags referenced by tagging rules. If neither type flag is set, the starting list is
     * empty and only rule tags can be returned.
     */
    public List<Tag> selectTags(TagSearchRequest tagSearchRequest, String organizationId, boolean batchMode) {
        log.debug("#selectTags(TagSearchRequest tagSearchRequest, String organizationId): {}, {}", tagSearchRequest, organizationId);

        List<Tag> aggregateTags = retrieveTagsRelatedToTypeUsingRequest(tagSearchRequest, organizationId, batchMode);

        // Empty by default, so when rule initialisation is not requested the check below returns
        // the type-based list unchanged.
        Set<String> tagIdsOfTaggingRules = new HashSet<>();
        if (tagSearchRequest.isInitTagsRelatedToTaggingRules()) {
            tagIdsOfTaggingRules = retrieveTagIdsOfTaggingRules(tagSearchRequest, organizationId, batchMode);
        }

        // Also taken when rules were searched but none matched the requested agents.
        if (tagIdsOfTaggingRules.isEmpty()) {
            log.debug("Skipping further processing: No initialization request or associated tag IDs for tagging rules.");
            return aggregateTags;
        }

        // When technical tags are already in the result, rule tags are assumed to be among them
        // and are only flagged; otherwise they are fetched, and those already in the list are
        // flagged in place while the rest are appended.
        if (tagSearchRequest.isAllTechnicalIncluded()) {
            setRelatedToTaggingRule(aggregateTags, tagIdsOfTaggingRules);
        } else {
            addTaggingRuleTags(aggregateTags, tagIdsOfTaggingRules, organizationId, batchMode);
        }

        return aggregateTags;
    }

    /**
     * The name check runs before the insert, so a duplicate or empty name aborts without writing
     * anything. The same Tag instance given to the DAO is returned to the caller.
     */
    @Transactional
    public Tag createTag(CreateTagRequest createTagRequest, String currentUserName, String organizationId, boolean batchMode) {
        log.debug(
            "#createTag(CreateTagRequest createTagRequest, String currentUserName, String organizationId, boolean batchMode): {}, {}, {}, {}",
            createTagRequest, currentUserName, organizationId, batchMode
        );

        Tag tag = new Tag();
        tag.setOrganizationId(organizationId);
        tag.setName(createTagRequest.getName());
        tag.setDescription(createTagRequest.getDescription());
        tag.setCreatedBy(currentUserName);
        // The creation date is the server's current time at the moment of the call.
        tag.setCreationDate(new Date());
        validateTagName(tag, true, batchMode);

        tagDao.insert(tag, batchMode);

        return tag;
    }

    /**
     * Loads the tag within the organization, rejects technical tags, applies the new name and
     * description, revalidates, then persists and publishes a TagUpdatedEvent carrying both the
     * old and the new name.
     */
    @Transactional
    public Tag updateTag(UpdateTagRequest updateTagRequest, String organizationId, String currentUserName) {
        log.debug(
            "#updateTag(UpdateTagRequest updateTagRequest, String organizationId, String currentUserName): {}, {}, {}",
            updateTagRequest, organizationId, currentUserName
        );

        // There is no batch parameter here, so every DAO call made by this update runs with
        // batchMode false.
        boolean batchMode = false;
        // Throws ApplicationException when the id does not exist in this organization, including
        // ids that belong to another organization.
        Tag tag = getTagById(updateTagRequest.getId(), organizationId, batchMode);
        if (tag.isTechnical()) {
            throw new ApplicationException(String.format("It is not possible to update a technical tag: %s", tag.getName()));
        } else {
            // Read before the setters below overwrite it; the event needs the previous name.
            String oldTagName = tag.getName();

            tag.setName(updateTagRequest.getName());
            tag.setDescription(updateTagRequest.getDescription());

            // Update mode lets the tag keep its own current name and fails only if another tag
            // already uses it.
            validateTagName(tag, false, batchMode);

            tagDao.update(tag, batchMode);

            // Published only after the DAO update succeeds; a failure in validation or the update
            // leaves no event.
            eventPublisher.publishEvent(
                new TagUpdatedEvent(currentUserName, new Date(), batchMode, tag, oldTagName, organizationId)
            );
        }

        return tag;
    }

    /**
     * Deletes only the requested ids that exist in the organization; unknown ids are dropped
     * without error. The TagDeletedEvent lists exactly the tags that were found and deleted.
     */
    @Transactional
    public void deleteTags(List<String> tagIds, String organizationId, AuthorizedUser authorizedUser, boolean canDeleteTechnicalTags, boolean batchMode) {
        log.debug(
            "#deleteTags(List<String> tagIds, String organizationId, AuthorizedUser authorizedUser, boolean canDeleteTechnicalTags, boolean batchMode): {}, {}, {}, {}, {}",
            tagIds, organizationId, authorizedUser, canDeleteTechnicalTags, batchMode
        );
        List<Tag> tags = tagDao.searchByCriteria(
            TagSearchCriteria.builder(organizationId).tagIds(tagIds).build(),
            batchMode
        );
        // Runs before any delete, so one technical tag in the request aborts the whole call with
        // nothing removed when technical deletion is not allowed.
        requireNonTechnicalTagsInRequestIfNeeds(tags, canDeleteTechnicalTags);
        // Deletes by the ids of the loaded tags rather than the raw request ids, which keeps the
        // delete inside the organization.
        tagDao.deleteByIds(Utils.getValuesList(tags, Tag::getId), batchMode);
        eventPublisher.publishEvent(
            new TagDeletedEvent(authorizedUser.getName(), new Date(), batchMode, tags, authorizedUser, organizationId)
        );
    }

    /**
     * Links every permitted tag to every target group. Targets come either from all pages of an
     * agent's latest tracked objects or from the explicit group ids in the request.
     */
    @Transactional
    public void attachTagsToTrackedObjectGroups(
        AttachTagsToTrackedObjectGroupsRequest attachTagsToTrackedObjectGroupsRequest,
        String organizationId,
        boolean canAttachTechnicalTags,
        boolean batchMode
    ) {
        log.debug(
            "#attachTagsToTrackedObjectGroups(AttachTagsToTrackedObjectsRequest attachTagsToTrackedObjectsRequest, String organizationId, boolean canAttachTechnicalTags, boolean batchMode): {}, {}, {}, {}",
            attachTagsToTrackedObjectGroupsRequest, organizationId, canAttachTechnicalTags, batchMode
        );
        List<Tag> tags = tagDao.searchByCriteria(
            TagSearchCriteria.builder(organizationId).tagIds(attachTagsToTrackedObjectGroupsRequest.getTagIds()).build(), batchMode);
        requireNonTechnicalTagsInRequestIfNeeds(tags, canAttachTechnicalTags);
        // Overwrites the caller's request with only the ids found in the organization, and the
        // rest of the method reads this filtered list.
        attachTagsToTrackedObjectGroupsRequest.setTagIds(Utils.getValuesList(tags, Tag::getId));

        CttObjectSearchRequest cttObjectSearchRequest = attachTagsToTrackedObjectGroupsRequest.getCttObjectSearchRequest();

        // Agent mode needs both an agent id and a search request; if either is missing, the
        // explicit group ids are used instead.
        if (attachTagsToTrackedObjectGroupsRequest.getAgentId() != null && cttObjectSearchRequest != null) {
            // Starts from the first page whatever page the caller set. The request object is
            // mutated and is left one past the last page.
            cttObjectSearchRequest.setCurrentPage(1);
            CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;
            // A do-while, so the first page is always fetched even when the result reports zero
            // pages. Example: with 3 pages, pages 1, 2 and 3 are processed; after page 3 the
            // counter becomes 4, which exceeds 3, and the loop ends.
            do {
                cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjects(
                    attachTagsToTrackedObjectGroupsRequest.getAgentId(),
                    cttObjectSearchRequest,
                    organizationId,
                    batchMode
                );
                List<TrackedObject> trackedObjects = cttTrackedObjectsSearchResult.getTrackedObjects();
                // Several tracked objects can share a group, so ids may repeat. The organization
                // check inside the link method reduces them to distinct ids.
                List<String> trackedObjectGroupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
                // Linking is done per page, so links from earlier pages are already written when a
                // later page is fetched, all within the same transaction.
                addLinksBetweenTagsAndTrackedObjectGroups(attachTagsToTrackedObjectGroupsRequest.getTagIds(), trackedObjectGroupIds, organizationId, batchMode);
                cttObjectSearchRequest.setCurrentPage(cttObjectSearchRequest.getCurrentPage() + 1);
            } while (cttObjectSearchRequest.getCurrentPage() <= cttTrackedObjectsSearchResult.getCountOfPages());
        } else {
            addLinksBetweenTagsAndTrackedObjectGroups(
                attachTagsToTrackedObjectGroupsRequest.getTagIds(),
                attachTagsToTrackedObjectGroupsRequest.getTrackedObjectGroupIds(),
                organizationId,
                batchMode
            );
        }
    }

    /**
     * Mirrors attachTagsToTrackedObjectGroups, including the in-place filtering of tag ids and the
     * page loop, but removes links instead of adding them.
     */
    @Transactional
    public void detachTagsFromTrackedObjectGroups(
        DetachTagsFromTrackedObjectGroupsRequest detachTagsFromTrackedObjectGroupsRequest,
        String organizationId,
        boolean canDetachTechnicalTags,
        boolean batchMode
    ) {
        log.debug(
            "#detachTagsFromTrackedObjectGroups(DetachTagsFromTrackedObjectGroupsRequest detachTagsFromTrackedObjectGroupsRequest, String organizationId, boolean canDetachTechnicalTags, boolean batchMode): {}, {}, {}, {}",
            detachTagsFromTrackedObjectGroupsRequest, organizationId, canDetachTechnicalTags, batchMode
        );
        List<Tag> tags = tagDao.searchByCriteria(
            TagSearchCriteria.builder(organizationId).tagIds(detachTagsFromTrackedObjectGroupsRequest.getTagIds()).build(), batchMode);
        requireNonTechnicalTagsInRequestIfNeeds(tags, canDetachTechnicalTags);
        // As in attach, the caller's request is overwritten with the organization-filtered tag
        // ids.
        detachTagsFromTrackedObjectGroupsRequest.setTagIds(Utils.getValuesList(tags, Tag::getId));

        CttObjectSearchRequest cttObjectSearchRequest = detachTagsFromTrackedObjectGroupsRequest.getCttObjectSearchRequest();

        if (detachTagsFromTrackedObjectGroupsRequest.getAgentId() != null && cttObjectSearchRequest != null) {
            // Reset to the first page; the page counter is advanced on the caller's search request
            // object.
            cttObjectSearchRequest.setCurrentPage(1);
            CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;
            // Always runs at least once; it stops when the next page number exceeds the page count
            // reported by the last fetched result.
            do {
                cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjects(
                    detachTagsFromTrackedObjectGroupsRequest.getAgentId(),
                    cttObjectSearchRequest,
                    organizationId,
                    batchMode
                );
                List<TrackedObject> trackedObjects = cttTrackedObjectsSearchResult.getTrackedObjects();
                List<String> trackedObjectGroupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
                deleteLinksBetweenTagsAndTrackedObjects(
                    detachTagsFromTrackedObjectGroupsRequest.getTagIds(),
                    trackedObjectGroupIds,
                    organizationId,
                    batchMode
                );
                cttObjectSearchRequest.setCurrentPage(cttObjectSearchRequest.getCurrentPage() + 1);
            } while (cttObjectSearchRequest.getCurrentPage() <= cttTrackedObjectsSearchResult.getCountOfPages());
        } else {
            deleteLinksBetweenTagsAndTrackedObjects(
                detachTagsFromTrackedObjectGroupsRequest.getTagIds(),
                detachTagsFromTrackedObjectGroupsRequest.getTrackedObjectGroupIds(),
                organizationId,
                batchMode
            );
        }
    }

    /**
     * Rejects null or empty names, then looks up tags with the same name in the tag's
     * organization. creationMode selects between rejecting any match and rejecting only a match
     * that is a different tag.
     */
    private void validateTagName(Tag tag, boolean creationMode, boolean batchMode) {
        if (StringUtils.isEmpty(tag.getName())) {
            throw new ApplicationException("Tag name is required");
        }
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(tag.getOrganizationId());
        tagSearchCriteria.setName(tag.getName());
        List<Tag> foundTags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        // When creating, any existing tag with this name is a conflict.
        if (creationMode && CollectionUtils.isNotEmpty(foundTags)) {
            throw new ApplicationException(String.format("Tag with name '%s' already exists. The name must be unique", tag.getName()));
        } else if (!creationMode && CollectionUtils.isNotEmpty(foundTags)) {
            // Only the first match is compared. The update path needs tag.getId() to be non-null,
            // which holds for tags loaded by getTagById.
            Tag existentTag = foundTags.get(0);
            // The update passes when the found tag is the tag being updated, for example when only
            // the description changed.
            if (!tag.getId().equals(existentTag.getId())) {
                throw new ApplicationException(String.format("Tag with name '%s' already exists. The name must be unique", tag.getName()));
            }
        }
    }

    /**
     * Looks the id up together with the organization id and turns a null result into an
     * ApplicationException, so callers never receive null.
     */
    private Tag getTagById(String id, String organizationId, boolean batchMode) {
        Tag tag = tagDao.selectByIdAndOrganizationId(id, organizationId, batchMode);
        if (tag == null) {
            throw new ApplicationException(String.format("Cannot find Tag by id %s", id));
        }
        return tag;
    }

    /**
     * Single-pair wrapper that delegates to the list version, so the same organization filtering
     * and duplicate-link skipping apply.
     */
    public void addLinksBetweenTagAndTrackedObjectGroup(String tagId, String trackedObjectGroupId, String organizationId, boolean batchMode) {
        log.debug(
            "#addLinksBetweenTagAndTrackedObjectGroup(String tagId, String trackedObjectGroupId, String organizationId, boolean batchMode): {}, {}, {}, {}",
            tagId, trackedObjectGroupId, organizationId, batchMode
        );

        addLinksBetweenTagsAndTrackedObjectGroups(
            Collections.singletonList(tagId),
            Collections.singletonList(trackedObjectGroupId),
            organizationId,
            batchMode
        );
    }

    /**
     * Filters both id lists to the organization, forms every tag and group pair, removes pairs
     * already linked, and inserts the rest. Example: tags {A, B}, groups {G1, G2} and an existing
     * link A-G1 give 4 candidates and insert A-G2, B-G1 and B-G2.
     */
    public void addLinksBetweenTagsAndTrackedObjectGroups(List<String> tagIds, List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        // Reassigning the parameters means unknown or foreign ids never reach the link query or
        // the inserts.
        tagIds = getTagIdsCheckingOrganizationId(tagIds, organizationId, batchMode);
        trackedObjectGroupIds = getTrackedObjectGroupIdsCheckingOrganizationId(trackedObjectGroupIds, organizationId, batchMode);

        // Existing links are read once for the whole filtered id set, not once per pair.
        List<TagToTrackedObjectGroupLink> foundLinks = tagDao.selectTagToTrackedObjectGroupLinks(tagIds, trackedObjectGroupIds, batchMode);
        List<TagToTrackedObjectGroupLink> links = new ArrayList<>();

        for (String tagId : tagIds) {
            for (String trackedObjectGroupId : trackedObjectGroupIds) {
                TagToTrackedObjectGroupLink tagToTrackedObjectGroupLink = new TagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
                links.add(tagToTrackedObjectGroupLink);
            }
        }

        // The subtraction matches candidate links against found links through the link type's
        // equals method. Pairs that are already linked are therefore not inserted again.
        Collection<TagToTrackedObjectGroupLink> newLinks = CollectionUtils.subtract(links, foundLinks);

        // One insert call per new link. An empty tag or group list yields no candidates, so
        // nothing is inserted.
        for (TagToTrackedObjectGroupLink link : newLinks) {
            tagDao.insertTagToTrackedObjectGroupLink(
                link.getTagId(),
                link.getTrackedObjectGroupId(),
                batchMode
            );
        }
    }

    /**
     * Filters both id lists to the organization before the bulk delete, so links of tags or groups
     * outside it are not passed to the DAO.
     */
    private void deleteLinksBetweenTagsAndTrackedObjects(
        List<String> tagIds,
        List<String> trackedObjectGroupIds,
        String organizationId,
        boolean batchMode
    ) {
        tagIds = getTagIdsCheckingOrganizationId(tagIds, organizationId, batchMode);
        trackedObjectGroupIds = getTrackedObjectGroupIdsCheckingOrganizationId(trackedObjectGroupIds, organizationId, batchMode);

        tagDao.deleteTagToTrackedObjectGroupLinks(tagIds, trackedObjectGroupIds, batchMode);
    }

    /**
     * Returns the ids of the tags that exist in the organization, in the order the DAO returns
     * them. Unknown ids and ids from other organizations are dropped.
     */
    private List<String> getTagIdsCheckingOrganizationId(List<String> tagIds, String organizationId, boolean batchMode) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(tagIds);
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        tagIds = Utils.getValuesList(tags, Tag::getId);
        return tagIds;
    }

    /**
     * Keeps only group ids that have tracked objects in the organization. Collecting through a set
     * makes a group with several tracked objects appear once.
     */
    private List<String> getTrackedObjectGroupIdsCheckingOrganizationId(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(trackedObjectGroupIds);
        List<TrackedObject> trackedObjects = trackedObjectsService.searchByCriteria(trackedObjectSearchCriteria, false, batchMode);
        Set<String> trackedObjectGroupIdsSet = Utils.getValuesSet(trackedObjects, TrackedObject::getGroupId);
        trackedObjectGroupIds = new ArrayList<>(trackedObjectGroupIdsSet);
        return trackedObjectGroupIds;
    }

    /**
     * When the flag allows technical tags the list is not inspected. Otherwise every technical tag
     * is collected so that one exception names all of them.
     */
    private void requireNonTechnicalTagsInRequestIfNeeds(List<Tag> tags, boolean allowProcessingOfTechnicalTags) {
        if (allowProcessingOfTechnicalTags) {
            return;
        }
        List<Tag> technicalTags = tags.stream().filter(Tag::isTechnical).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(technicalTags)) {
            throw new ApplicationException(
                String.format("Operation is not allowed for technical tags: %s", StringUtils.join(Utils.getValuesList(technicalTags, Tag::getName)))
            );
        }
    }

    private TagSearchCriteria createTagSearchCriteria(boolean excludeTechnicalTags, String organizationId) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        if (excludeTechnicalTags) {
            tagSearchCriteria.setTechnical(false);
        }
        return tagSearchCriteria;
    }

    /**
     * Copies the set into a new list because the criteria takes its tag ids as a list.
     */
    private TagSearchCriteria createTagSearchCriteria(Set<String> tagIds, String organizationId) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(new ArrayList<>(tagIds));
        return tagSearchCriteria;
    }

    /**
     * With agent ids given, keeps the rules that share at least one agent with them. With agent
     * ids null or empty, keeps every rule. Example: R1 has agents {a1, a2} and tag T1, R2 has {a3}
     * and tag T2; a request for {a2} yields {T1}.
     */
    private Set<String> retrieveTagIdsOfTaggingRulesByAgents(List<TaggingRule> taggingRules, Set<String> agentIds) {
        Set<String> tagIdsOfTaggingRules;
        if (CollectionUtils.isNotEmpty(agentIds)) {
            tagIdsOfTaggingRules = taggingRules
                .stream()
                .filter(taggingRule -> {
                    Set<String> agentIdsOfTaggingRule = taggingRule.getAgents()
                        .stream()
                        .map(AbstractEntity::getId)
                        .collect(Collectors.toSet());
                    // disjoint returns false when the two sets share an element, so the negation
                    // keeps rules with any common agent.
                    return !Collections.disjoint(agentIdsOfTaggingRule, agentIds);
                })
                .map(TaggingRule::getTagId)
                .collect(Collectors.toSet());
        } else {
            // Collecting to a set gives a tag that is used by several rules once.
            tagIdsOfTaggingRules = taggingRules.stream()
                .map(TaggingRule::getTagId)
                .collect(Collectors.toSet());
        }
        return tagIdsOfTaggingRules;
    }

    /**
     * Passing false leaves the technical criterion unset, so tags of both kinds are returned;
     * passing true keeps only non-technical tags.
     */
    private List<Tag> selectTags(boolean excludeTechnicalTags, String organizationId, boolean batchMode) {
        log.debug("#selectTags(boolean excludeTechnicalTags, String organizationId): {}, {}", excludeTechnicalTags, organizationId);
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);

        if (excludeTechnicalTags) {
            tagSearchCriteria.setTechnical(false);
        }

        return tagDao.searchByCriteria(tagSearchCriteria, batchMode);
    }

    /**
     * Restricts the search to technical tags of the organization.
     */
    private List<Tag> selectAllTechnicalTags(String organizationId, boolean batchMode) {
        log.debug("#selectTechnicalTags(String organizationId):{}", organizationId);
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTechnical(true);
        return tagDao.searchByCriteria(tagSearchCriteria, batchMode);
    }

    /**
     * Only sets the flag to true and never clears it. Tags whose ids are not in the set keep
     * whatever flag they already had.
     */
    private void setRelatedToTaggingRule(List<Tag> tags, Set<String> finalTagIdsOfTaggingRules) {
        tags.forEach(
            tag -> {
                if (finalTagIdsOfTaggingRules.contains(tag.getId())) {
                    tag.setRelatedToTaggingRule(true);
                }
            }
        );
    }

    /**
     * Requests agent initialisation on the rule search because the agent filter reads each rule's
     * agents. All rules of the organization are loaded and then filtered in memory.
     */
    private Set<String> retrieveTagIdsOfTaggingRules(TagSearchRequest tagSearchRequest, String organizationId, boolean batchMode) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setInitAgents(true);
        return retrieveTagIdsOfTaggingRulesByAgents(
            taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode),
            tagSearchRequest.getAgentIdsOfTaggingRules()
        );
    }

    /**
     * Both flags give all tags, the technical flag alone gives technical tags, and the
     * non-technical flag alone gives non-technical tags. Neither flag gives an empty mutable list
     * that later steps may append to.
     */
    private List<Tag> retrieveTagsRelatedToTypeUsingRequest(TagSearchRequest tagSearchRequest, String organizationId, boolean batchMode) {
        List<Tag> tags = new ArrayList<>();
        if (tagSearchRequest.isAllNonTechnicalIncluded() && tagSearchRequest.isAllTechnicalIncluded()) {
            tags.addAll(selectTags(false, organizationId, batchMode));
        } else if (tagSearchRequest.isAllTechnicalIncluded()) {
            tags.addAll(selectAllTechnicalTags(organizationId, batchMode));
        } else if (tagSearchRequest.isAllNonTechnicalIncluded()) {
            tags.addAll(selectTags(true, organizationId, batchMode));
        }
        return tags;
    }

    /**
     * Example: the list holds N1 and N2, and the rule tags are {N2, T1}. N2 is flagged in place;
     * the fetch returns N2 and T1, N2 is filtered out, and T1 is flagged and appended.
     */
    private void addTaggingRuleTags(List<Tag> tags, Set<String> tagIdsOfTaggingRules, String organizationId, boolean batchMode) {
        TagSearchCriteria tagSearchCriteria = createTagSearchCriteria(tagIdsOfTaggingRules, organizationId);
        // Tags already in the caller's list are flagged in place; every other tag fetched here is
        // flagged as related to a tagging rule before being appended to the caller's list.
        setRelatedToTaggingRule(tags, tagIdsOfTaggingRules);
        // Captured after the in-place flagging, so the filter below prevents tags that are already
        // listed from being appended twice.
        Set<String> existingTagIds = tags.stream().map(Tag::getId).collect(Collectors.toSet());
        tags.addAll(tagDao.searchByCriteria(tagSearchCriteria, batchMode)
            .stream()
            .filter(tag -> !existingTagIds.contains(tag.getId()))
            .peek(tag -> tag.setRelatedToTaggingRule(true))
            .toList());
    }
}
