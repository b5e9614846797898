/*
 * Loads an organization's tickets and fills them with related data for display.
 * findTicketByIdOrTechnicalId resolves a key first as a ticket id and then as a technical ticket
 * id. getFullyInitializedTicketById builds on that lookup, attaching landscapes, tracked objects,
 * tags, test cases with message counts, the last testing template run, alerts, transports with
 * importer names, relations and the release. The list searches read from TicketDao and then call
 * TicketModelInitializationService only for the parts their filter or criteria flags ask for.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.AlertServiceFacade;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.facade.TestingTemplateRunServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TicketSearchService {

    private static final Logger log = LoggerFactory.getLogger(TicketSearchService.class);

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final ReleaseDao releaseDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TestCaseServiceFacade testCaseServiceFacade;
    private final TestingTemplateRunServiceFacade testingTemplateRunServiceFacade;
    private final AlertServiceFacade alertServiceFacade;
    private final UserServiceFacade userServiceFacade;

    /**
     * Tries a direct lookup by id within the organization and, if that finds nothing, searches by
     * technical ticket id. It never returns null: one search match is returned, two or more raise
     * ApplicationException, and no match at all raises ObjectNotFoundException.
     */
    public Ticket findTicketByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#findTicketByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode): {}, {}, {}", idOrTechnicalId, organizationId, batchMode);
        Ticket ticket = ticketDao.getByIdAndOrganizationId(idOrTechnicalId, organizationId, batchMode);
        if (ticket == null) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTechnicalTicketIds(Collections.singletonList(idOrTechnicalId));
            List<Ticket> foundTickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(foundTickets)) {
                // Two or more tickets sharing a technical id abort the call instead of one being
                // picked.
                if (foundTickets.size() > 1) {
                    throw new ApplicationException(String.format("Found more than one ticket with id '%s' for your organization, but Technical Ticket Id must be unique", idOrTechnicalId));
                }
                ticket = foundTickets.get(0);
            }
        }
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", idOrTechnicalId));
        }
        return ticket;
    }

    /**
     * Resolves the ticket through findTicketByIdOrTechnicalId, so a missing ticket raises
     * ObjectNotFoundException before any other loading. Tracked objects are loaded before
     * transports because the transport loop later sets coverage flags on those same objects. When
     * initActiveTransportsInfo is true, TicketModelInitializationService is also called once the
     * transports are set.
     */
    public Ticket getFullyInitializedTicketById(String ticketIdOrTechnicalTicketId,
                                                String organizationId,
                                                boolean initActiveTransportsInfo,
                                                boolean batchMode) {
        log.debug("#getFullyInitializedTicketById(String ticketIdOrTechnicalTicketId, String organizationId, boolean initActiveTransportsInfo, boolean batchMode): {}, {}, {}, {}", ticketIdOrTechnicalTicketId, organizationId, initActiveTransportsInfo, batchMode);
        Ticket ticket = findTicketByIdOrTechnicalId(ticketIdOrTechnicalTicketId, organizationId, batchMode);

        // Only DEVELOPMENT and MIGRATION tickets get landscapes: development gets only the target,
        // and migration gets source, target and migration. Any other ticket type leaves all three
        // unset.
        switch (ticket.getTicketType()) {
            case DEVELOPMENT:
                ticket.setTargetLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode));
                break;
            case MIGRATION:
                ticket.setSourceLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getSourceLandscapeId(), organizationId, batchMode));
                ticket.setTargetLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode));
                ticket.setMigrationLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode));
                break;
        }

        // The same trackedObjects list is kept locally, because its objects are read for tags here
        // and later get coverage flags when the ticket is IN_TRANSPORT.
        List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), true, organizationId, batchMode);
        ticket.setCttProObjects(trackedObjects);

        // Gathers the non-technical tags of tracked objects attached to the ticket, one per tag
        // id. putIfAbsent keeps the first tag seen, so two objects both carrying tag id "t1" add
        // it once. The result is added to the tags the ticket already holds.
        Map<String, Tag> tagMap = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // Boolean.TRUE.equals treats a null attachment flag as not attached.
            if (Boolean.TRUE.equals(trackedObject.getAttachedToTicket())) {
                for (Tag tag : trackedObject.getTags()) {
                    if (!tag.isTechnical()) {
                        tagMap.putIfAbsent(tag.getId(), tag);
                    }
                }
            }
        }
        ticket.getTags().addAll(tagMap.values());

        // Test cases of the ticket's testing template are loaded one by one without messages.
        // Their inbound and outbound counts are then filled in from two bulk count queries keyed
        // by the same id list.
        List<String> testCaseIdsAttachedToTestingTemplate = testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId(), batchMode);
        List<TestCase> testCases = new ArrayList<>();
        for (String testCaseId : testCaseIdsAttachedToTestingTemplate) {
            TestCase testCase = testCaseServiceFacade.getTestCaseWithoutMessages(testCaseId, organizationId, batchMode);
            testCases.add(testCase);
        }
        TestCase.fillInboundCount(
            testCases,
            messageDao.selectInboundCountByTestCaseIds(testCaseIdsAttachedToTestingTemplate, batchMode)
        );
        TestCase.fillOutboundCount(
            testCases,
            messageDao.selectOutboundCountByTestCaseIds(testCaseIdsAttachedToTestingTemplate, batchMode)
        );
        ticket.setTestCases(testCases);

        TestingTemplateRun testingTemplateRun = testingTemplateRunServiceFacade.getLastTestingTemplateRunByTestingTemplateId(ticket.getTestingTemplateId(), organizationId, batchMode);
        ticket.setLastTestingTemplateRun(testingTemplateRun);

        ticket.setAlerts(
            alertServiceFacade
                .getByTicketId(ticket.getId(),
                    organizationId,
                    batchMode
                )
        );

        // Transports linked to the ticket are fetched with one criteria search on their ids. The
        // id-to-transport map lets CTS root initialization look up other transports of this ticket
        // by id.
        List<String> transportIds = transportDao.getTransportIdsByTicketId(ticket.getId(), batchMode);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        Map<String, Transport> idToTransportMap = Utils.buildMapFromList(transports, AbstractEntity::getId, Transport::getSelf);

        // allRootTransports keeps every transport except CTS_CHILD transports on a PRO landscape,
        // so a CTS_CHILD on another platform is still listed as a root. The agent map groups the
        // tracked object ids of SOURCE items in active PRO transports by the landscape's source
        // agent id. Only CTS_CHILD transports, and FILE transports on landscapes without
        // integrated transport management, contribute to it.
        List<Transport> allRootTransports = new ArrayList<>();
        Map<String, Set<String>> agentIdToSourceTrackedObjectIdsLinkedToActiveTransports = new HashMap<>();
        for (Transport transport : transports) {
            TransportType transportType = transport.getTransportType();
            if (!Platform.PRO.equals(transport.getLandscape().getPlatform()) || !TransportType.CTS_CHILD.equals(transportType)) {
                allRootTransports.add(transport);
            }
            if (Platform.PRO.equals(transport.getLandscape().getPlatform()) && TransportType.CTS_ROOT.equals(transportType)) {
                transportModelInitializationService.initCtsTransportRequestItems(idToTransportMap, transport);
            }
            if (
                Platform.PRO.equals(transport.getLandscape().getPlatform()) &&
                (
                    TransportType.CTS_CHILD.equals(transportType) ||
                    (TransportType.FILE.equals(transportType) && !transport.getLandscape().isUseIntegratedTransportManagement())
                ) &&
                transport.isActive()
            ) {
                String agentId = transport.getLandscape().getSourceAgentId();
                for (TransportItem transportItem : transport.getTransportItems()) {
                    // Items without a tracked object id cannot be matched to a tracked object, so
                    // they are skipped.
                    if (TransportItemStatus.SOURCE.equals(transportItem.getStatus()) && transportItem.getTrackedObjectId() != null) {
                        Set<String> sourceTrackedObjectIdsLinkedToActiveTransports = agentIdToSourceTrackedObjectIdsLinkedToActiveTransports.computeIfAbsent(agentId, k -> new HashSet<>());
                        sourceTrackedObjectIdsLinkedToActiveTransports.add(transportItem.getTrackedObjectId());
                    }
                }
            }
        }
        // Coverage flags are set only for IN_TRANSPORT tickets, and only for Integration Directory
        // or Repository objects whose type is not itself a transport object type. For example, if
        // agent A maps to {o1}, object o1 on A gets true and o2 on A gets false. An object on
        // agent B, which has no entry, is skipped and keeps its previous flag.
        if (TicketStatus.IN_TRANSPORT.equals(ticket.getStatus())) {
            for (TrackedObject trackedObject : trackedObjects) {
                RegistryType registryType = trackedObject.getObjectType().registryType();
                if (
                    (RegistryType.INTEGRATION_DIRECTORY.equals(registryType) || RegistryType.REPOSITORY.equals(registryType)) &&
                    !TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())
                ) {
                    Set<String> sourceTrackedObjectIdsLinkedToActiveTransports = agentIdToSourceTrackedObjectIdsLinkedToActiveTransports.get(trackedObject.getAgentId());
                    if (sourceTrackedObjectIdsLinkedToActiveTransports == null) {
                        continue;
                    }
                    trackedObject.setCoveredByActiveTransport(sourceTrackedObjectIdsLinkedToActiveTransports.contains(trackedObject.getId()));
                }
            }
        }
        // Maps user and client technical ids to display names. Collectors.toMap throws
        // IllegalStateException if two entries share a technical id.
        Map<String, String> userTechnicalIdToUserName = userServiceFacade.getUsersAndClients(organizationId, batchMode)
            .stream()
            .collect(Collectors.toMap(AuthorizedUser::getTechnicalId, AuthorizedUser::getName));
        // Display names are filled for root transports and their CTS child transports. An importer
        // id not in the map leaves the displayed name unset.
        allRootTransports.forEach(transport -> {
            if (userTechnicalIdToUserName.containsKey(transport.getImportedBy())) {
                transport.setImportedByDisplayedName(userTechnicalIdToUserName.get(transport.getImportedBy()));
            }
            transport.getCtsChildTransports().forEach(ctsChildTransport -> {
                if (userTechnicalIdToUserName.containsKey(ctsChildTransport.getImportedBy())) {
                    ctsChildTransport.setImportedByDisplayedName(userTechnicalIdToUserName.get(ctsChildTransport.getImportedBy()));
                }
            });
        });
        ticket.setTransports(allRootTransports);
        // Runs only after setTransports, so it is called on a ticket whose transports are already
        // in place.
        if (initActiveTransportsInfo) {
            ticketModelInitializationService.initActiveTransportsInfo(ticket);
        }

        // Both ends of every relation are resolved with one bulk ticket search instead of one
        // lookup per relation.
        List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticket.getId(), batchMode);
        Map<String, Ticket> ticketsMap = getTicketsMapByTicketRelations(ticketRelations, organizationId, batchMode);
        for (TicketRelation ticketRelation : ticketRelations) {
            ticketRelation.setFirstTicket(ticketsMap.get(ticketRelation.getFirstTicketId()));
            ticketRelation.setSecondTicket(ticketsMap.get(ticketRelation.getSecondTicketId()));
        }
        ticket.setTicketRelations(ticketRelations);

        // The release is loaded only when the ticket has a release id, and the lookup uses the
        // ticket's own organization id.
        if (ticket.getReleaseId() != null) {
            Release release = releaseDao.getByIdAndOrganizationId(ticket.getReleaseId(), ticket.getOrganizationId(), batchMode);
            ticket.setRelease(release);
        }
        return ticket;
    }

    /**
     * Always runs in non-batch mode. Each init step changes the tickets inside the response in
     * place, and the response is returned as it is. Unlike searchByCriteria, tag initialization
     * here does not narrow the list.
     */
    public GetTicketsByFilterResponse getTicketsByFilter(TicketFilter ticketFilter) {
        log.debug("#getTicketsByFilter(TicketFilter ticketFilter): {}", ticketFilter);
        boolean batchMode = false;
        GetTicketsByFilterResponse getTicketsByFilterResponse = ticketDao.selectByFilter(ticketFilter, true, batchMode);
        String organizationId = ticketFilter.getOrganizationId();
        List<Ticket> tickets = getTicketsByFilterResponse.getTickets();
        if (ticketFilter.isInitTags()) {
            ticketModelInitializationService.initTags(tickets, organizationId, batchMode);
        }
        if (ticketFilter.isInitReleases()) {
            ticketModelInitializationService.initReleases(tickets, organizationId, batchMode);
        }
        if (ticketFilter.isInitLastTestingTemplateRun()) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }
        if (ticketFilter.isInitActiveTransportsInfo()) {
            ticketModelInitializationService.initActiveTransportsInfo(tickets, organizationId);
        }
        return getTicketsByFilterResponse;
    }

    /**
     * When tags are initialized, the tag ids returned by initTags narrow the list to tickets
     * sharing at least one of them. An empty set keeps every ticket. The later init steps then run
     * only on the narrowed list.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(TicketSearchCriteria ticketSearchCriteria): {}", ticketSearchCriteria);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        String organizationId = ticketSearchCriteria.getOrganizationId();
        if (ticketSearchCriteria.isInitTags()) {
            Set<String> tagIds = ticketModelInitializationService.initTags(tickets, organizationId, batchMode);
            tickets = filterTicketsByTagIds(tickets, new ArrayList<>(tagIds));
        }
        if (ticketSearchCriteria.isInitReleases()) {
            ticketModelInitializationService.initReleases(tickets, organizationId, batchMode);
        }
        if (ticketSearchCriteria.isInitLastTestingTemplateRun()) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }
        if (ticketSearchCriteria.isInitActiveTransportsInfo()) {
            ticketModelInitializationService.initActiveTransportsInfo(tickets, organizationId);
        }
        return tickets;
    }

    /**
     * Always queries in non-batch mode.
     */
    public List<Ticket> getTicketsByTrackedObjectId(String trackedObjectId, String organizationId) {
        log.debug("#getTicketsByTrackedObjectId(String trackedObjectId, String organizationId): {}, {}", trackedObjectId, organizationId);
        return ticketDao.getByTrackedObjectIdAndOrganizationId(trackedObjectId, organizationId, false);
    }

    /**
     * Collects first and second ticket ids into one set, so a ticket that appears in several
     * relations is queried once. For example, relations (A,B) and (B,C) give one search for
     * {A,B,C}. The result is keyed by ticket id.
     */
    public Map<String, Ticket> getTicketsMapByTicketRelations(List<TicketRelation> ticketRelations, String organizationId, boolean batchMode) {
        Set<String> ticketIds = Utils.getValuesSet(ticketRelations, TicketRelation::getFirstTicketId);
        ticketIds.addAll(Utils.getValuesSet(ticketRelations, TicketRelation::getSecondTicketId));
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(tickets, AbstractEntity::getId);
    }

    /**
     * A ticket passes if there are no tag ids to match or if it shares at least one tag id with
     * the list.
     */
    private List<Ticket> filterTicketsByTagIds(List<Ticket> tickets, List<String> tagIds) {
        return tickets.stream().filter(ticket -> CollectionUtils.isEmpty(tagIds) || CollectionUtils.containsAny(tagIds, ticket.getTagIds())).collect(Collectors.toList());
    }

}
