/*
 * Fills Ticket objects in place with related data fetched in bulk: active transports, the last
 * testing-template run status, releases and tags. Each bulk method gathers IDs from the tickets,
 * makes one DAO query (most with a batchMode flag), builds an id-keyed map and writes the matches
 * back onto each ticket. For transports, initActiveTransports first attaches root transports, then
 * a per-ticket pass works out readiness for import, target systems and a
 * transport-to-landscape-item map. That pass reads landscape flags that
 * TransportModelInitializationService fills just before, and consults the shared Hazelcast set
 * "processingTransportIds".
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildIdToObjectsMapFromList;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static org.apache.commons.collections4.MapUtils.getObject;

@Service
@RequiredArgsConstructor
public class TicketModelInitializationService {

    private static final Logger log = LoggerFactory.getLogger(TicketModelInitializationService.class);

    private final TransportDao transportDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final TagDao tagDao;
    private final TransportModelInitializationService transportModelInitializationService;
    private final HazelcastInstance hazelcastInstance;

    /**
     * The order matters: the per-ticket pass reads ticket.getTransports(), which
     * initActiveTransports sets just before. Tickets with no transport links keep whatever
     * transports they already had.
     */
    public void initActiveTransportsInfo(List<Ticket> tickets, String organizationId) {
        initActiveTransports(tickets, organizationId);
        tickets.stream().forEach(this::initActiveTransportsInfo);
    }

    public void initLastTestingTemplateRun(List<Ticket> tickets, boolean batchMode) {

        // One query returns (testingTemplateId, last ResultStatus) pairs for all tickets at once.
        // They are turned into a lookup map so each ticket below costs no further query.
        Map<String, ResultStatus> testingTemplateIdToLastResultStatusMap =
                buildMapFromList(testingTemplateRunDao.selectLastResultsByTestingTemplateIds(getValuesList(tickets, Ticket::getTestingTemplateId), batchMode),
                        MutablePair::getLeft,
                        MutablePair::getRight
                );

        tickets.stream()
                .forEach(ticket -> {
                    // The null default means a ticket whose template id has no entry gets a null
                    // lastRunStatus, replacing any earlier value.
                    ResultStatus resultStatus = getObject(testingTemplateIdToLastResultStatusMap, ticket.getTestingTemplateId(), null);
                    ticket.setLastRunStatus(resultStatus);
                });
    }

    public void initReleases(List<Ticket> tickets, String organizationId, boolean batchMode) {

        // The set removes duplicates, so tickets sharing a release produce one id in the search.
        Set<String> releaseIds = getValuesSet(tickets, Ticket::getReleaseId);

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(new ArrayList<>(releaseIds));
        Map<String, Release> idToReleaseMap = buildIdToObjectMap(releaseDao.searchByCriteria(releaseSearchCriteria, batchMode), AbstractEntity::getId);

        // Tickets without a releaseId are skipped and keep their current release. Tickets whose
        // release is not returned by the organization-scoped search get null.
        tickets.stream()
                .filter(ticket -> Objects.nonNull(ticket.getReleaseId()))
                .forEach(ticket -> ticket.setRelease(idToReleaseMap.getOrDefault(ticket.getReleaseId(), null)));
    }

    /**
     * Returns every tag id linked to the given tickets, technical tags included, even though
     * technical tags are not attached as Tag objects.
     */
    public Set<String> initTags(List<Ticket> tickets, String organizationId, boolean batchMode) {

        Map<String, Ticket> ticketMap = buildIdToObjectMap(tickets, AbstractEntity::getId);

        List<PairOfStrings> ticketIdToTagIdLinks =
                ticketDao.selectTicketIdToTagIdLinks(new ArrayList<>(ticketMap.keySet()), batchMode);

        // For example, links (T1,A), (T1,B), (T2,A) give T1 -> [A,B] and T2 -> [A], while tagIds
        // below becomes {A,B}.
        Map<String, List<String>> ticketIdToTagIds = buildMultiValueMapFromList(ticketIdToTagIdLinks, MutablePair::getLeft, MutablePair::getRight);
        Set<String> tagIds = getValuesSet(ticketIdToTagIdLinks, MutablePair::getRight);

        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(new ArrayList<>(tagIds));

        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);

        tickets.forEach(ticket -> assignTagsToTicket(ticket, ticketIdToTagIds, tags));

        return tagIds;
    }

    private void assignTagsToTicket(Ticket ticket, Map<String, List<String>> ticketIdToTagIds, List<Tag> tags) {

        // A ticket with no links gets an empty id list. Its tagIds keep technical ids, while only
        // non-technical Tag objects are added below.
        ticket.setTagIds(ticketIdToTagIds.getOrDefault(ticket.getId(), Collections.emptyList()));

        // The id map is rebuilt from the full tag list on every ticket.
        Map<String, Tag> tagMap = buildIdToObjectMap(tags, AbstractEntity::getId);

        for (String tagId : ticket.getTagIds()) {
            Tag tag = tagMap.get(tagId);
            if (!tag.isTechnical()) {
                ticket.addTag(tag);
            }
        }
    }

    /**
     * readyForImport starts as "has at least one active transport". Each processed transport then
     * ANDs in its own result, so the ticket stays ready only if every processed transport finds a
     * system flagged possible to import to. The target set and map are replaced with new empty
     * ones on each call, so results never pile up across calls.
     */
    public void initActiveTransportsInfo(Ticket ticket) {
        log.debug("#initActiveTransportsInfo(Ticket ticket): {}", ticket);
        List<Transport> activeTransports = (ticket.getTransports() != null) ? new ArrayList<>(ticket.getTransports()) : new ArrayList<>();
        // Filtering works on a copy, so inactive transports stay in the ticket's own list.
        CollectionUtils.filter(activeTransports, activeTransport -> ((Transport)activeTransport).isActive());
        ticket.setReadyForImport(CollectionUtils.isNotEmpty(activeTransports));
        ticket.setTargetSystemsToApplyImport(new HashSet<>());
        ticket.setTransportIdToLandscapeItemIdMap(new HashMap<>());
        for (Transport transport : activeTransports) {
            // A transport with CTS child transports is not judged itself; each child is processed
            // in its place.
            if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
                    initActiveTransportsInfoForOneTransport(ticket, ctsChildTransport);
                }
            } else {
                initActiveTransportsInfoForOneTransport(ticket, transport);
            }
        }
    }

    private void initActiveTransportsInfoForOneTransport(Ticket ticket, Transport transport) {
        boolean transportIsAlreadyToImport = false;
        String targetSystemToApplyImport = null;

        String targetLandscapeItemId = null;
        Landscape landscape = transport.getLandscape();

        // Transports whose id is in this shared set skip the search. Their map entry is null, and
        // they make the ticket not ready.
        ISet<Object> processingTransportIds = hazelcastInstance.getSet("processingTransportIds");
        if (!processingTransportIds.contains(transport.getId()) && CollectionUtils.isNotEmpty(transport.getTransportItems())) {

            // This fills the landscape item flags (possibility to import to, all items imported or
            // skipped) that the loop below reads, so it must run first.
            transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, false);
            // Only the first processed transport with items supplies the ticket's landscape items;
            // later ones leave them as they are.
            if (CollectionUtils.isEmpty(ticket.getLandscapeItems())) {
                ticket.setLandscapeItems(landscape.getLandscapeItems());
            }

            Map<String, List<TransportItem>> landscapeItemIdToTransportItemMap =
                    buildIdToObjectsMapFromList(transport.getTransportItems(), TransportItem::getLandscapeItemId);

            // skip Dev system to import
            for (int ind = 1; ind < landscape.getLandscapeItems().size(); ind++) {
                // Systems are checked in landscape order, stopping at the first one flagged
                // possible to import to, or the first whose items are all still NOT_IMPORTED_YET.
                // For example, with [DEV, QA, PRD], where QA is fully imported and PRD is flagged,
                // QA is passed over and PRD becomes the target with the flag true.
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(ind);
                // Reset on every pass, so after the loop it is true only if the break just below
                // was taken.
                transportIsAlreadyToImport = landscapeItem.isPossibilityToImportTo();

                if (transportIsAlreadyToImport) {
                    targetSystemToApplyImport = landscapeItem.getSystemDescription();
                    targetLandscapeItemId = landscapeItem.getId();
                    break;
                }

                if (landscapeItem.isAllTransportItemsAlreadyImported() || landscapeItem.isAllTransportItemsSkipped()) {
                    continue;
                }

                // Stays true only if every transport item for this system is NOT_IMPORTED_YET. The
                // first item with another status ends the check as false.
                boolean allTransportItemsAreNotImportedYet = true;

                for (TransportItem transportItem : landscapeItemIdToTransportItemMap.get(landscapeItem.getId())) {
                    allTransportItemsAreNotImportedYet = TransportItemStatus.NOT_IMPORTED_YET.equals(transportItem.getStatus());
                    if (!allTransportItemsAreNotImportedYet) {
                        break;
                    }
                }

                // Here a target is recorded, but transportIsAlreadyToImport is false, so the
                // ticket will not be ready for import.
                if (allTransportItemsAreNotImportedYet) {
                    targetSystemToApplyImport = landscapeItem.getSystemDescription();
                    targetLandscapeItemId = landscapeItem.getId();
                    break;
                }
            }
        }

        ticket.setReadyForImport(ticket.isReadyForImport() && transportIsAlreadyToImport);
        // Blank descriptions are skipped, and the set keeps one entry per system across all
        // transports.
        if (StringUtils.isNotBlank(targetSystemToApplyImport)) {
            ticket.getTargetSystemsToApplyImport().add(targetSystemToApplyImport);
        }

        // An entry is written even when no target was found, with a null landscape item id.
        ticket.getTransportIdToLandscapeItemIdMap().put(transport.getId(), targetLandscapeItemId);
    }

    public void initActiveTransports(List<Ticket> tickets, String organizationId) {
        log.debug("#initActiveTransports(List<Ticket> tickets, String organizationId): {}, {}", tickets, organizationId);

        // Two queries in total: the ticket-to-transport links, then only the active transports
        // among the linked ids within the organization.
        List<TransportToTicketLink> transportToTicketLinks = this.transportDao.selectTransportToTicketLinksByTicketIds(getValuesList(tickets, AbstractEntity::getId));

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(new ArrayList<>(getValuesSet(transportToTicketLinks, TransportToTicketLink::getTransportId)));
        transportSearchCriteria.setActive(true);
        List<Transport> transports = this.transportDao.searchByCriteria(transportSearchCriteria);

        Map<String, Ticket> idToTicketMap = buildMapFromList(tickets, AbstractEntity::getId, Ticket::getSelf);
        Map<String, Transport> idToActiveTransportMap = buildMapFromList(transports, AbstractEntity::getId, Transport::getSelf);

        // Keys are Ticket objects, so grouping relies on Ticket equality. Links repeated for the
        // same pair collapse in the set.
        Map<Ticket, Set<String>> ticketToTransportIds = new HashMap<>();

        for (TransportToTicketLink transportToTicketLink : transportToTicketLinks) {
            Ticket ticket = idToTicketMap.get(transportToTicketLink.getTicketId());
            if (!ticketToTransportIds.containsKey(ticket)) {
                ticketToTransportIds.put(ticket, new HashSet<>());
            }
            ticketToTransportIds.get(ticket).add(transportToTicketLink.getTransportId());
        }

        for (Map.Entry<Ticket, Set<String>> ticketToTransportIdsEntry : ticketToTransportIds.entrySet()) {
            Ticket ticket = ticketToTransportIdsEntry.getKey();
            List<Transport> allRootTransports = new ArrayList<>();
            for (String transportId : ticketToTransportIdsEntry.getValue()) {
                // Links to transports that are inactive or missing from the search are ignored.
                if (!idToActiveTransportMap.containsKey(transportId)) {
                    continue;
                }
                Transport transport = idToActiveTransportMap.get(transportId);
                // Everything is kept except CTS_CHILD transports on the PRO platform. PRO CTS_ROOT
                // transports get their child request items set up from the same active-transport
                // map, and a CTS_CHILD on another platform is kept as a root.
                if (!Platform.PRO.equals(transport.getLandscape().getPlatform()) || !TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                    allRootTransports.add(transport);
                }
                if (Platform.PRO.equals(transport.getLandscape().getPlatform()) && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    transportModelInitializationService.initCtsTransportRequestItems(idToActiveTransportMap, transport);
                }
            }
            // Only tickets with at least one link get a new list, possibly empty if none of their
            // transports are active roots.
            ticket.setTransports(allRootTransports);
        }
    }
}
