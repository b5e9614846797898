/*
 * Deletes an organization's tickets together with the records attached to them, in one
 * transaction. deleteTickets refuses the whole batch if any found ticket belongs to a release. It
 * then removes alert and tracked object links, checks through
 * validateIfTicketsDontHaveActiveTransports that no linked transport is active, and unlinks
 * transports. Transports left with no ticket, and testing templates attached to the tickets, are
 * collected before the ticket rows go and are removed last through their own services. The method
 * returns the count reported by the ticket delete.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportDeletionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;

@Service
@Slf4j
@RequiredArgsConstructor
public class TicketDeletionService {

    private final TicketDao ticketDao;

    private final TransportDao transportDao;

    private final ReleaseDao releaseDao;

    private final TestingTemplateServiceFacade testingTemplateServiceFacade;

    private final TransportDeletionService transportDeletionService;

    /**
     * ApplicationException is thrown here without being declared, so it is unchecked, and under
     * Spring's default rule any link deletions already issued are rolled back with it.
     */
    @Transactional
    public int deleteTickets(List<String> ticketIds, String organizationId) {
        log.debug(
                "#deleteTickets(List<String> ticketIds, String organizationId): {}, {}",
                ticketIds, organizationId
        );
        boolean batchMode = false;
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        Map<String, Ticket> ticketMap = buildIdToObjectMap(tickets, AbstractEntity::getId);

        List<String> errorMessages = new ArrayList<>();

        // Every release-bound ticket is reported, not only the first, so the message lists all
        // blockers; two such tickets give two lines joined by a comma and a newline.
        for (Ticket ticket : tickets) {
            if (ticket.getReleaseId() != null) {
                Release release = releaseDao.getByIdAndOrganizationId(ticket.getReleaseId(), organizationId, batchMode);
                errorMessages.add(String.format("Ticket %s is linked to the Release %s", ticket.getTechnicalTicketId(), release.getTitle()));
            }
        }
        if (CollectionUtils.isNotEmpty(errorMessages)) {
            throw new ApplicationException(String.format("Tickets can't be deleted because:\n%s", StringUtils.join(errorMessages, ",\n")));
        }

        // From here on only the ids of tickets the search found are used, so requested ids that do
        // not exist in the organization are ignored and do not count toward the returned number.
        ticketIds = getValuesList(tickets, AbstractEntity::getId);

        ticketDao.deleteLinksOnAlertsByTicketIds(ticketIds, batchMode);
        ticketDao.deleteLinksOnTrackedObjectsByTicketIds(ticketIds, batchMode);
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTicketIds(ticketIds, batchMode);
        List<String> transportIds = getValuesList(transportToTicketLinks, TransportToTicketLink::getTransportId);
        // Runs after the alert and tracked object links are removed but before transport links are
        // touched, so a failure here leaves the transport links intact.
        validateIfTicketsDontHaveActiveTransports(ticketMap, transportIds, transportToTicketLinks, organizationId, batchMode);

        transportDao.deleteAllLinksBetweenTransportAndTicketByTicketIds(ticketIds, batchMode);

        // transports that are no longer linked to any ticket get deleted too
        List<String> transportIdsForDeletion = new ArrayList<>();
        // The lookup runs after the links to the deleted tickets were removed, so an empty result
        // means the transport was linked only to tickets in this batch.
        for (String transportId : transportIds) {
            List<String> linkedTicketIds = transportDao.getTicketIdsByTransportId(transportId, batchMode);
            if (CollectionUtils.isEmpty(linkedTicketIds)) {
                transportIdsForDeletion.add(transportId);
            }
        }

        // Template ids are read while the tickets still exist, since the lookup goes by ticket id;
        // the templates themselves are deleted after the tickets.
        List<String> testingTemplateIds = ticketDao.getTestingTemplateIdsByTicketIds(ticketIds, batchMode);

        ticketDao.deleteTicketRelationsByTicketIds(ticketIds, batchMode);
        int deletedTicketsNumber = ticketDao.deleteByIds(ticketIds, batchMode);
        testingTemplateServiceFacade.deleteTestingTemplates(testingTemplateIds, organizationId);
        transportDeletionService.deleteTransports(transportIdsForDeletion, organizationId);
        return deletedTicketsNumber;
    }

    /**
     * Throws when any transport linked to the tickets is active, with one line per affected
     * ticket. Links are grouped by ticket id and the linked transports are searched with the
     * active filter. Each ticket's transport ids are then filtered against the active set. For
     * example, ticket T1 linked to transports A and B with only A active yields a line naming T1's
     * technical id and A's technical transport id. Tickets with no active transport add nothing.
     * If the search finds no active transport, the method returns without effect.
     */
    private void validateIfTicketsDontHaveActiveTransports(Map<String, Ticket> ticketMap, List<String> transportIds, List<TransportToTicketLink> transportToTicketLinks, String organizationId, boolean batchMode) {

        Map<String, List<String>> ticketIdToTransportIds = buildMultiValueMapFromList(transportToTicketLinks, TransportToTicketLink::getTicketId, TransportToTicketLink::getTransportId);

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        transportSearchCriteria.setActive(true);
        List<Transport> activeTransports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        Map<String, Transport> activeTransportIdToTransport = buildIdToObjectMap(activeTransports, AbstractEntity::getId);
        Set<String> activeTransportIds = activeTransportIdToTransport.keySet();
        if (!activeTransportIdToTransport.isEmpty()) {
            StringBuilder errorMessageBuilder = new StringBuilder("The following tickets can't be deleted because of having active transports:\n");
            for (Entry<String, List<String>> entry : ticketIdToTransportIds.entrySet()) {
                String ticketId = entry.getKey();
                Ticket ticket = ticketMap.get(ticketId);
                List<String> activeTransportIdsOfTheTicket = entry.getValue().stream().filter(activeTransportIds::contains).collect(Collectors.toList());
                if (activeTransportIdsOfTheTicket.isEmpty()) {
                    continue;
                }
                errorMessageBuilder.append("Ticket ");
                errorMessageBuilder.append(ticket.getTechnicalTicketId());
                errorMessageBuilder.append(" has active transports: ");
                List<String> activeTechnicalTransportIds = activeTransportIdsOfTheTicket
                    .stream()
                    .map(activeTransportId -> activeTransportIdToTransport.get(activeTransportId).getTechnicalTransportId())
                    .collect(Collectors.toList());
                errorMessageBuilder.append(StringUtils.join(activeTechnicalTransportIds, ", "));
                errorMessageBuilder.append("\n");
            }
            throw new ApplicationException(errorMessageBuilder.toString());
        }
    }
}
