/*
 * Merges each set of duplicate tracked objects into one surviving object. For every duplicate key
 * from the DAO, the matching latest non-deleted objects are loaded and sorted newest first. The
 * newest becomes the main object. Every other one has its tags, attached ticket links and
 * transport items moved onto the main object, and then its group is deleted. The ticket ids
 * already linked to the main object are read once per key and grow as links move, so one ticket is
 * not linked to the main object twice.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.migration.v2109.TrackedObjectsDuplicationResolverInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TrackedObjectsDuplicationResolverService implements TrackedObjectsDuplicationResolverInterface {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsDuplicationResolverService.class);

    private final TrackedObjectsService trackedObjectsService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;

    /**
     * Runs inside one transaction, so the moves and the deletions for all duplicate keys commit or
     * roll back together.
     */
    @Transactional
    public void resolveDuplicates(String organizationId, boolean batchMode) {
        log.debug("#resolveDuplicates(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);
        List<TrackedObjectDuplicate> trackedObjectDuplicates = trackedObjectDao.selectDuplicates(organizationId, batchMode);

        for (TrackedObjectDuplicate trackedObjectDuplicate : trackedObjectDuplicates) {
            List<TrackedObject> trackedObjects = searchDuplicateTrackedObjects(trackedObjectDuplicate, organizationId, batchMode);

            // Fewer than two live objects leaves nothing to merge; CollectionUtils.size also
            // returns 0 for a null list.
            if (CollectionUtils.size(trackedObjects) < 2) {
                continue;
            }
            // The list is sorted by creation date descending, so index 0 is the newest object and
            // survives.
            TrackedObject mainTrackedObject = trackedObjects.get(0);
            List<String> linkedTicketIds = getLinkedTicketIdsForMainTrackedObject(mainTrackedObject, batchMode);
            List<TrackedObject> trackedObjectsToDelete = new ArrayList<>();
            List<String> groupIdsToDelete = new ArrayList<>();

            // Starts at 1 so the main object is neither merged into itself nor deleted.
            for (int i = 1; i < trackedObjects.size(); i++) {
                TrackedObject currentTrackedObject = trackedObjects.get(i);
                attachTags(mainTrackedObject, currentTrackedObject, batchMode);
                attachTickets(mainTrackedObject, currentTrackedObject, linkedTicketIds, batchMode);
                trackedObjectsToDelete.add(currentTrackedObject);
                groupIdsToDelete.add(currentTrackedObject.getGroupId());
            }

            // Transport items are repointed to the main object's id before the duplicate groups
            // are deleted, so they end up referencing the survivor.
            updateTransportItems(mainTrackedObject, trackedObjectsToDelete, batchMode);
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(groupIdsToDelete, organizationId, batchMode);
        }
    }

    private List<TrackedObject> searchDuplicateTrackedObjects(TrackedObjectDuplicate trackedObjectDuplicate, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(trackedObjectDuplicate.getAgentId());
        // The duplicate key's external id and swc id are combined into one search value with
        // IrtUtils.joinIds, and the agent id narrows the search further.
        trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(IrtUtils.joinIds(trackedObjectDuplicate.getExternalId(), trackedObjectDuplicate.getSwcId())));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectsService.searchByCriteria(trackedObjectSearchCriteria, true, batchMode);
        // Sorts newest first, which makes element 0 the main object in resolveDuplicates.
        trackedObjects.sort(Comparator.comparing(TrackedObject::getCreationDate).reversed());
        return trackedObjects;
    }

    /**
     * Keeps only attached links; the result seeds the list of tickets that attachTickets must not
     * link a second time.
     */
    private List<String> getLinkedTicketIdsForMainTrackedObject(TrackedObject mainTrackedObject, boolean batchMode) {
        List<TicketToTrackedObjectLink> firstTicketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(mainTrackedObject.getId(), batchMode);
        List<String> linkedTicketIds = new ArrayList<>();
        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : firstTicketToTrackedObjectLinks) {
            if (ticketToTrackedObjectLink.isAttached()) {
                linkedTicketIds.add(ticketToTrackedObjectLink.getTicketId());
            }
        }
        return linkedTicketIds;
    }

    private void attachTags(TrackedObject mainTrackedObject, TrackedObject currentrackedObject, boolean batchMode) {
        for (Tag tag : currentrackedObject.getTags()) {
            // Relies on Tag equality; adding the tag to the main object's in-memory list stops a
            // later duplicate carrying the same tag from inserting a second group link.
            if (!mainTrackedObject.getTags().contains(tag)) {
                tagDao.insertTagToTrackedObjectGroupLink(tag.getId(), mainTrackedObject.getGroupId(), batchMode);
                mainTrackedObject.getTags().add(tag);
            }
        }
    }

    private void attachTickets(TrackedObject mainTrackedObject,
                               TrackedObject currentTrackedObject,
                               List<String> linkedTicketIds,
                               boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(currentTrackedObject.getId(), batchMode);
        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : ticketToTrackedObjectLinks) {
            if (ticketToTrackedObjectLink.isAttached()) {
                if (!linkedTicketIds.contains(ticketToTrackedObjectLink.getTicketId())) {
                    // The old id is captured before the setters overwrite it, because the update
                    // needs the old key to locate the row.
                    String oldTrackedObjectId = ticketToTrackedObjectLink.getTrackedObjectId();
                    ticketToTrackedObjectLink.setTrackedObjectId(mainTrackedObject.getId());
                    ticketToTrackedObjectLink.setGroupId(mainTrackedObject.getGroupId());
                    ticketDao.updateTicketToTrackedObjectLinkIncludingPrimaryKey(ticketToTrackedObjectLink, oldTrackedObjectId, ticketToTrackedObjectLink.getTicketId(), batchMode);
                    // Recording the ticket stops a later duplicate with the same ticket from
                    // moving a second link; links skipped here stay on their duplicate object.
                    linkedTicketIds.add(ticketToTrackedObjectLink.getTicketId());
                }
            }
        }
    }

    private void updateTransportItems(
            TrackedObject mainTrackedObject,
            List<TrackedObject> trackedObjectsToDelete,
            boolean batchMode) {

        // Fetches transport items for all duplicates in one call, using the id of each object to
        // be deleted.
        List<TransportItem> transportItems = transportDao.getTransportItemsByTrackedObjectIds(Utils.getValuesList(trackedObjectsToDelete, AbstractEntity::getId), batchMode);

        for (TransportItem transportItem : transportItems) {
            transportItem.setTrackedObjectId(mainTrackedObject.getId());
            transportDao.updateTransportItem(transportItem, batchMode);
        }
    }
}
