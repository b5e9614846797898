/*
 * Loads the tracked objects linked to a ticket and marks each with the attachment flag and time
 * stored on its ticket link. The core path reads the ticket's link rows, collects their tracked
 * object ids, searches tracked objects by those ids within the organization, then copies
 * isAttached and attachedAt from the link found by object id. findLatestTrackedObjectsForTicket
 * builds on that by grouping versions by group id and keeping the highest revision per group, with
 * the other versions nested as children. getTrackedObjectsByTicketId and the non-IRT filter use
 * this latest-version view, while the agent-scoped method queries the DAO directly and returns
 * only attached objects.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketTrackedObjectsSearchService {

    private static final Logger log = LoggerFactory.getLogger(TicketTrackedObjectsSearchService.class);


    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;


    /**
     * Runs outside batch mode and returns only the latest version per group, not every linked
     * version.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId) {
        return getTrackedObjectsByTicketId(ticketId, organizationId, false);
    }

    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}", ticketId, organizationId, batchMode);
        return findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
    }

    public List<TrackedObject> getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(
        String ticketId,
        String agentId,
        String organizationId
    ) {
        log.debug("#getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId, String agentId, String organizationId): {}, {}, {}", ticketId, agentId, organizationId);

        // Always runs outside batch mode; unlike findTrackedObjectsForTicket it goes straight to
        // TrackedObjectDao and narrows the search by agent id as well as the linked ids.
        boolean batchMode = false;

        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        // Link ids are collected into a set first, so a tracked object id that appears on several
        // links is searched for once.
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Maps each tracked object id to its link, which supplies the attachment flag and time for
        // every object found.
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        List<TrackedObject> attachedTrackedObjects = new ArrayList<>();

        // Only objects whose link is marked attached are returned; those get the attached flag set
        // to true and the link's attachedAt copied onto them, while detached ones are dropped
        // without being modified.
        for (TrackedObject trackedObject : trackedObjects) {
            if (
                trackedObjectVersionIdToLinkWithTicketMap
                    .get(trackedObject.getId())
                    .isAttached()
            ) {
                trackedObject.setAttachedToTicket(true);
                trackedObject.setAttachedToTicketAt(trackedObjectVersionIdToLinkWithTicketMap
                    .get(trackedObject.getId())
                    .getAttachedAt());
                attachedTrackedObjects.add(trackedObject);
            }
        }
        return attachedTrackedObjects;
    }

    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, String organizationId, boolean batchMode) {
        // Same as the four-argument overload with initTags false.
        return findLatestTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);
    }

    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {

        List<TrackedObject> trackedObjects = findTrackedObjectsForTicket(ticketId, initTags, organizationId, batchMode);
        List<TrackedObject> latestVersions = new ArrayList<>();

        // Groups the flat version list by group id; each group holds every linked version of one
        // object.
        Map<String, List<TrackedObject>> groupIdToTrackedObjectLinks = Utils.buildMultiValueMapFromList(
            trackedObjects,
            TrackedObject::getGroupId,
            TrackedObject::getSelf);

        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectLinks.entrySet()) {
            List<TrackedObject> trackedObjectsGroup = entry.getValue();
            // Sorts by revision descending with null revisions last, so index 0 holds the highest
            // revision. Example: revisions 3, null, 5 sort to 5, 3, null and the revision-5 object
            // becomes the latest version.
            trackedObjectsGroup.sort(Comparator.comparing(TrackedObject::getRevision, Comparator.nullsLast(Comparator.reverseOrder())));
            TrackedObject latestTrackedObjectVersion = trackedObjectsGroup.get(0);

            // The remaining versions are appended to the latest version's child list, so callers
            // see one entry per group with older versions reachable as children; a single-version
            // group gets nothing added.
            if (trackedObjectsGroup.size() > 1) {
                latestTrackedObjectVersion.getChildObjects().addAll(trackedObjectsGroup.subList(1, trackedObjectsGroup.size()));
            }
            // Result order follows the iteration order of the grouping map, not the order of the
            // search results.
            latestVersions.add(latestTrackedObjectVersion);
        }
        return latestVersions;
    }

    public List<TrackedObject> findTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        // Searches through the facade rather than the DAO so initTags can be passed along;
        // detached objects are included in the result.
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.searchByCriteria(trackedObjectSearchCriteria, initTags, batchMode);

        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);

        // Every found object gets its flag and time from its link, attached or not, so the flag
        // always mirrors the stored link state.
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObject.setAttachedToTicket(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached());
            trackedObject.setAttachedToTicketAt(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt());
        }
        return trackedObjects;
    }

    /**
     * Returns versioned tracked objects that hasn't source flow
     */
    public List<TrackedObject> findAttachedTargetNonIrtTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        // The ticket is loaded for its additional data, whose source tracked object group ids
        // decide which objects count as coming from a source flow.
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);

        // Keeps latest versions that are attached (a null flag counts as not attached), whose
        // registry type is not IRT_REGISTRY, and whose group id is not among the ticket's source
        // group ids. Example: an attached object from another registry whose group is listed as a
        // source is excluded.
        return getTrackedObjectsByTicketId(ticketId, organizationId, batchMode).stream()
            .filter(trackedObject ->
                Boolean.TRUE.equals(trackedObject.getAttachedToTicket())
                    && !trackedObject.getRegistryType().equals(RegistryType.IRT_REGISTRY)
                    && !ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())
            )
            .collect(Collectors.toList());
    }


    public TicketTrackedObjectsSearchService(
        final TicketDao ticketDao,
        final TrackedObjectDao trackedObjectDao,
        final TrackedObjectsServiceFacade trackedObjectsServiceFacade
    ) {
        this.ticketDao = ticketDao;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
    }
}
