/*
 * Manages an organization's tags and their links to tracked-object groups. Every lookup and change
 * is scoped by organization id through TagDao, and requested tag and group ids are first narrowed
 * to those that exist in that organization, so foreign or unknown ids are dropped rather than
 * rejected. Attach, detach and delete refuse technical tags unless the caller's flag allows them,
 * and update refuses them without exception. Updates and deletions publish events through the
 * Spring event publisher after the DAO call, inside the same transaction. Attach and detach either
 * use explicit group ids or page through an agent's latest tracked objects to collect their group
 * ids.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.UpdateTagRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.event.TagDeletedEvent;
import com.garravan.irt.common.model.event.TagUpdatedEvent;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TagService implements TagServiceFacade {

    private final TagDao tagDao;
    private final TrackedObjectsService trackedObjectsService;
    private final ApplicationEventPublisher eventPublisher;

    public TagService(
        TagDao tagDao,
        @Qualifier("trackedObjectsService") TrackedObjectsService trackedObjectsService,
        ApplicationEventPublisher eventPublisher
    ) {
        this.tagDao = tagDao;
        this.trackedObjectsService = trackedObjectsService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns technical and non-technical tags alike, because the technical filter is left unset.
     */
    public List<Tag> selectAllTags(String organizationId) {
        return selectTags(false, organizationId);
    }

    /**
     * When excludeTechnicalTags is false the criteria carry only the organization id, so technical
     * tags are included. When it is true, only tags whose technical flag is false come back. The
     * search runs with batch mode off.
     */
    public List<Tag> selectTags(boolean excludeTechnicalTags, String organizationId) {
        log.debug("#selectTags(boolean excludeTechnicalTags, String organizationId): {}, {}", excludeTechnicalTags, organizationId);
        boolean batchMode = false;
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);

        if (excludeTechnicalTags) {
            tagSearchCriteria.setTechnical(false);
        }

        return tagDao.searchByCriteria(tagSearchCriteria, false);
    }

    /**
     * Builds a new tag stamped with the creating user and the current time, then checks the name
     * before inserting. Validation runs in creation mode, so any existing tag with the same name
     * in the organization makes the call fail and nothing is inserted. Returns the same instance
     * that was passed to insert.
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
        tag.setCreationDate(new Date());

        validateTagName(tag, true, batchMode);
        tagDao.insert(tag, batchMode);
        return tag;
    }

    /**
     * Loads the tag within the organization and fails if it is absent. It then rejects technical
     * tags, applies the new name and description, checks the name, saves, and publishes a
     * TagUpdatedEvent that carries the previous name.
     */
    @Transactional
    public Tag updateTag(UpdateTagRequest updateTagRequest, String organizationId, String currentUserName) {
        log.debug(
            "#updateTag(UpdateTagRequest updateTagRequest, String organizationId, String currentUserName): {}, {}, {}",
            updateTagRequest, organizationId, currentUserName
        );
        boolean batchMode = false;

        Tag tag = getTagById(updateTagRequest.getId(), organizationId, false);
        if (tag.isTechnical()) {
            throw new ApplicationException(
                String.format("It is not possible to update a technical tag: %s", tag.getName())
            );
        }
        // Captured before the name is overwritten so that listeners of the update event can see
        // both the old name and the new one.
        String oldTagName = tag.getName();
        tag.setName(updateTagRequest.getName());
        tag.setDescription(updateTagRequest.getDescription());

        // Creation mode is off here, so a tag with the same name is accepted only if it is this
        // tag. Keeping the name unchanged therefore passes.
        validateTagName(tag, false, false);
        tagDao.update(tag, false);

        eventPublisher.publishEvent(
            new TagUpdatedEvent(
                currentUserName,
                new Date(),
                false,
                tag,
                oldTagName,
                organizationId
            )
        );
        return tag;
    }

    /**
     * Ids that do not belong to the organization are not found by the search and are silently
     * skipped. If any found tag is technical and canDeleteTechnicalTags is false, the whole call
     * fails before anything is deleted.
     */
    @Transactional
    public void deleteTags(List<String> tagIds, String organizationId, AuthorizedUser authorizedUser,
                           boolean canDeleteTechnicalTags, boolean batchMode) {
        log.debug(
            "#deleteTags(List<String> tagIds, String organizationId, AuthorizedUser authorizedUser, boolean canDeleteTechnicalTags, boolean batchMode): {}, {}, {}, {}, {}",
            tagIds, organizationId, authorizedUser, canDeleteTechnicalTags, batchMode
        );
        List<Tag> tags = tagDao.searchByCriteria(
            TagSearchCriteria
                .builder(organizationId)
                .tagIds(tagIds)
                .build(),
            batchMode
        );
        requireNonTechnicalTagsInRequestIfNeeds(tags, canDeleteTechnicalTags);
        // Deletes only the ids of the tags that were found, not the raw input list.
        tagDao.deleteByIds(Utils.getValuesList(tags, Tag::getId), batchMode);

        // The event carries the tag objects loaded before the delete, together with the acting
        // user and the batch flag.
        eventPublisher.publishEvent(
            new TagDeletedEvent(
                authorizedUser.getName(),
                new Date(),
                batchMode,
                tags,
                authorizedUser,
                organizationId
            )
        );
    }

    /**
     * Filters the requested tags to the organization, enforces the technical-tag rule, then adds
     * links either to explicitly given groups or to the groups of an agent's latest tracked
     * objects.
     */
    @Transactional
    public void attachTagsToTrackedObjectGroups(AttachTagsToTrackedObjectGroupsRequest attachTagsToTrackedObjectGroupsRequest, String organizationId, boolean canAttachTechnicalTags, boolean batchMode) {
        log.debug(
            "#attachTagsToTrackedObjectGroups(AttachTagsToTrackedObjectsRequest attachTagsToTrackedObjectsRequest, String organizationId, boolean canAttachTechnicalTags, boolean batchMode): {}, {}, {}, {}",
            attachTagsToTrackedObjectGroupsRequest, organizationId, canAttachTechnicalTags, batchMode
        );
        List<Tag> tags = tagDao.searchByCriteria(
            TagSearchCriteria
                .builder(organizationId)
                .tagIds(attachTagsToTrackedObjectGroupsRequest.getTagIds())
                .build(),
            batchMode
        );
        requireNonTechnicalTagsInRequestIfNeeds(tags, canAttachTechnicalTags);
        // Overwrites the request's tag ids with those actually found, so later steps and the
        // caller see the filtered list.
        attachTagsToTrackedObjectGroupsRequest.setTagIds(Utils.getValuesList(tags, Tag::getId));

        CttObjectSearchRequest cttObjectSearchRequest = attachTagsToTrackedObjectGroupsRequest.getCttObjectSearchRequest();
        // With both an agent id and a search request, groups are gathered page by page from the
        // agent's latest objects. Otherwise the explicit group ids in the request are used.
        if (attachTagsToTrackedObjectGroupsRequest.getAgentId() != null && cttObjectSearchRequest != null) {
            // Starts from the first page whatever page the caller set. The request's current page
            // is changed in place.
            cttObjectSearchRequest.setCurrentPage(1);
            CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;
            // A do-while runs at least once, so one page is processed even when the result reports
            // zero pages. Example: with countOfPages 3, pages 1, 2 and 3 are processed; after page
            // 3 the counter is 4, which exceeds 3, and the loop stops.
            do {
                cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjects(
                    attachTagsToTrackedObjectGroupsRequest.getAgentId(),
                    cttObjectSearchRequest,
                    organizationId,
                    batchMode
                );
                List<TrackedObject> trackedObjects = cttTrackedObjectsSearchResult.getTrackedObjects();

                List<String> trackedObjectGroupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
                // Links are added per page, so each page's group ids are filtered and deduplicated
                // separately.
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
     * Mirrors the attach flow: the same tag filtering and technical check, and the same choice
     * between paging an agent's latest objects and using explicit group ids. It removes links
     * instead of adding them.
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
            TagSearchCriteria
                .builder(organizationId)
                .tagIds(detachTagsFromTrackedObjectGroupsRequest.getTagIds())
                .build(),
            batchMode
        );
        requireNonTechnicalTagsInRequestIfNeeds(tags, canDetachTechnicalTags);
        // As in attach, the request's tag ids are replaced by the filtered ones, so only
        // organization tags reach the link deletion.
        detachTagsFromTrackedObjectGroupsRequest.setTagIds(Utils.getValuesList(tags, Tag::getId));

        CttObjectSearchRequest cttObjectSearchRequest = detachTagsFromTrackedObjectGroupsRequest.getCttObjectSearchRequest();
        if (detachTagsFromTrackedObjectGroupsRequest.getAgentId() != null && cttObjectSearchRequest != null) {
            cttObjectSearchRequest.setCurrentPage(1);
            CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;
            do {
                cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjects(
                    detachTagsFromTrackedObjectGroupsRequest.getAgentId(),
                    cttObjectSearchRequest,
                    organizationId,
                    batchMode
                );
                List<TrackedObject> trackedObjects = cttTrackedObjectsSearchResult.getTrackedObjects();

                List<String> trackedObjectGroupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
                deleteLinksBetweenTagsAndTrackedObjects(detachTagsFromTrackedObjectGroupsRequest.getTagIds(), trackedObjectGroupIds, organizationId, batchMode);

                cttObjectSearchRequest.setCurrentPage(cttObjectSearchRequest.getCurrentPage() + 1);
            } while (cttObjectSearchRequest.getCurrentPage() <= cttTrackedObjectsSearchResult.getCountOfPages());
        } else {
            deleteLinksBetweenTagsAndTrackedObjects(detachTagsFromTrackedObjectGroupsRequest.getTagIds(), detachTagsFromTrackedObjectGroupsRequest.getTrackedObjectGroupIds(), organizationId, batchMode);
        }
    }

    /**
     * Requires a non-empty name, then searches the organization for tags with that name. In
     * creation mode any hit is a conflict. In update mode only the first hit is compared by id, so
     * the check passes when that hit is the tag being updated.
     */
    private void validateTagName(Tag tag, boolean creationMode, boolean batchMode) {
        if (StringUtils.isEmpty(tag.getName())) {
            throw new ApplicationException("Tag name is required");
        }
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(tag.getOrganizationId());
        tagSearchCriteria.setName(tag.getName());
        List<Tag> foundTags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);

        if (creationMode && CollectionUtils.isNotEmpty(foundTags)) {
            throw new ApplicationException(String.format("Tag with name '%s' already exists. The name must be unique", tag.getName()));
        }

        if (!creationMode && CollectionUtils.isNotEmpty(foundTags)) {
            Tag existentTag = foundTags.get(0);
            if (!tag.getId().equals(existentTag.getId())) {
                throw new ApplicationException(String.format("Tag with name '%s' already exists. The name must be unique", tag.getName()));
            }
        }
    }

    /**
     * Turns a missing tag into an ApplicationException, so callers never receive null.
     */
    private Tag getTagById(String id, String organizationId, boolean batchMode) {
        Tag tag = tagDao.selectByIdAndOrganizationId(id, organizationId, batchMode);
        if (tag == null) {
            throw new ApplicationException(String.format("Cannot find Tag by id %s", id));
        }
        return tag;
    }

    /**
     * Convenience wrapper for a single tag and a single group. The same organization filtering and
     * skipping of existing links apply.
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
     * Inserts only links that do not exist yet. Both id lists are first narrowed to the
     * organization, existing links among them are loaded, the full tag-by-group product is built,
     * and the existing links are subtracted. Example: 2 tags and 3 groups give 6 candidate links;
     * if 1 already exists, 5 inserts follow.
     */
    public void addLinksBetweenTagsAndTrackedObjectGroups(
        List<String> tagIds,
        List<String> trackedObjectGroupIds,
        String organizationId,
        boolean batchMode
    ) {
        tagIds = getTagIdsCheckingOrganizationId(tagIds, organizationId, batchMode);
        trackedObjectGroupIds = getTrackedObjectGroupIdsCheckingOrganizationId(
            trackedObjectGroupIds,
            organizationId,
            batchMode
        );

        List<TagToTrackedObjectGroupLink> foundLinks = tagDao.selectTagToTrackedObjectGroupLinks(tagIds, trackedObjectGroupIds, batchMode);
        List<TagToTrackedObjectGroupLink> links = new ArrayList<>();

        for (String tagId : tagIds) {
            for (String trackedObjectGroupId : trackedObjectGroupIds) {
                TagToTrackedObjectGroupLink tagToTrackedObjectGroupLink = new TagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
                links.add(tagToTrackedObjectGroupLink);
            }
        }

        // CollectionUtils.subtract matches elements by equals, so the result depends on how
        // TagToTrackedObjectGroupLink compares instances.
        Collection<TagToTrackedObjectGroupLink> newLinks = CollectionUtils.subtract(links, foundLinks);
        for (TagToTrackedObjectGroupLink link : newLinks) {
            // One insert runs per new link. Nothing is inserted when either filtered list is
            // empty, since the product is then empty.
            tagDao.insertTagToTrackedObjectGroupLink(link.getTagId(), link.getTrackedObjectGroupId(), batchMode);
        }
    }

    /**
     * Ids from another organization are filtered out first, so they are never passed to the link
     * deletion.
     */
    private void deleteLinksBetweenTagsAndTrackedObjects(
        List<String> tagIds,
        List<String> trackedObjectGroupIds,
        String organizationId,
        boolean batchMode
    ) {
        tagIds = getTagIdsCheckingOrganizationId(tagIds, organizationId, batchMode);
        trackedObjectGroupIds = getTrackedObjectGroupIdsCheckingOrganizationId(
            trackedObjectGroupIds,
            organizationId,
            batchMode
        );
        tagDao.deleteTagToTrackedObjectGroupLinks(tagIds, trackedObjectGroupIds, batchMode);
    }

    /**
     * Returns the ids of the tags found in the organization among the given ones. Unknown or
     * foreign ids disappear from the result.
     */
    private List<String> getTagIdsCheckingOrganizationId(List<String> tagIds, String organizationId, boolean batchMode) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(tagIds);

        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        tagIds = Utils.getValuesList(tags, Tag::getId);
        return tagIds;
    }

    /**
     * Looks up the tracked objects of the given groups in the organization and returns their group
     * ids. Collecting them into a set collapses a group that holds several objects into one id.
     * The returned list follows the set's iteration order, not the input order.
     */
    private List<String> getTrackedObjectGroupIdsCheckingOrganizationId(
        List<String> trackedObjectGroupIds,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(trackedObjectGroupIds);
        List<TrackedObject> trackedObjects =
            trackedObjectsService.searchByCriteria(trackedObjectSearchCriteria, false, batchMode);
        Set<String> trackedObjectGroupIdsSet = Utils.getValuesSet(trackedObjects, TrackedObject::getGroupId);
        trackedObjectGroupIds = new ArrayList<>(trackedObjectGroupIdsSet);
        return trackedObjectGroupIds;
    }

    /**
     * Does nothing when technical tags are allowed. Otherwise it fails and names every technical
     * tag found, so a single technical tag blocks the whole request.
     */
    private void requireNonTechnicalTagsInRequestIfNeeds(List<Tag> tags, boolean allowProcessingOfTechnicalTags) {
        if (allowProcessingOfTechnicalTags) {
            return;
        }
        List<Tag> technicalTags = tags.stream().filter(Tag::isTechnical).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(technicalTags)) {
            throw new ApplicationException(String.format("Operation is not allowed for technical tags: %s", StringUtils.join(Utils.getValuesList(technicalTags, Tag::getName))));
        }
    }

}
