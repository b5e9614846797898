/*
 * Implements the v1 ticket mappings by direct property copies: Ticket to TicketV1, singly or per
 * list element, and CreateTicketRequestV1 to CreateTicketRequest. Each method returns null for
 * null input, copies collections into new instances and converts enum values to their names.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TicketStructMapperV1Impl implements TicketStructMapperV1 {

    @Override
    public TicketV1 ticketToTicketV1(Ticket ticket) {
        if (ticket == null) {
            return null;
        }

        TicketV1 ticketV1 = new TicketV1();

        // The only renamed property on this path: descriptionLog becomes description.
        ticketV1.setDescription(ticket.getDescriptionLog());
        ticketV1.setId(ticket.getId());
        ticketV1.setTechnicalTicketId(ticket.getTechnicalTicketId());
        ticketV1.setName(ticket.getName());
        ticketV1.setExternalTicketId(ticket.getExternalTicketId());
        ticketV1.setExternalTicketLink(ticket.getExternalTicketLink());
        ticketV1.setTestingTemplateId(ticket.getTestingTemplateId());
        ticketV1.setReleaseId(ticket.getReleaseId());
        // Enums become their name() strings, e.g. DEVELOPMENT becomes "DEVELOPMENT"; a null type
        // or status leaves the DTO field null.
        if (ticket.getTicketType() != null) {
            ticketV1.setTicketType(ticket.getTicketType().name());
        }
        if (ticket.getStatus() != null) {
            ticketV1.setStatus(ticket.getStatus().name());
        }
        ticketV1.setAssigneeEmail(ticket.getAssigneeEmail());
        ticketV1.setCreationDate(ticket.getCreationDate());
        ticketV1.setCreatedBy(ticket.getCreatedBy());
        // Copied into a new HashSet so the DTO does not share the ticket's set; the copy follows
        // HashSet ordering.
        Set<String> set = ticket.getTargetSystemsToApplyImport();
        if (set != null) {
            ticketV1.setTargetSystemsToApplyImport(new HashSet<String>(set));
        } else {
            ticketV1.setTargetSystemsToApplyImport(null);
        }
        ticketV1.setReadyForImport(ticket.isReadyForImport());

        return ticketV1;
    }

    @Override
    public List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets) {
        if (tickets == null) {
            return null;
        }

        // Sized to the input; a null element is mapped to a null entry rather than skipped, so the
        // output keeps the input's length and order.
        List<TicketV1> list = new ArrayList<TicketV1>(tickets.size());
        for (Ticket ticket : tickets) {
            list.add(ticketToTicketV1(ticket));
        }

        return list;
    }

    @Override
    public CreateTicketRequest createTicketRequestV1ToCreateTicketRequest(CreateTicketRequestV1 createTicketRequestV1) {
        if (createTicketRequestV1 == null) {
            return null;
        }

        CreateTicketRequest createTicketRequest = new CreateTicketRequest();

        // landscapeId and description are renamed here to targetLandscapeId and descriptionLog.
        createTicketRequest.setTargetLandscapeId(createTicketRequestV1.getLandscapeId());
        createTicketRequest.setDescriptionLog(createTicketRequestV1.getDescription());
        // A new list is built so the internal request does not share the caller's list.
        List<String> list = createTicketRequestV1.getTrackedObjectIds();
        if (list != null) {
            createTicketRequest.setCttProObjectIds(new ArrayList<String>(list));
        } else {
            createTicketRequest.setCttProObjectIds(null);
        }
        createTicketRequest.setName(createTicketRequestV1.getName());
        createTicketRequest.setAssigneeEmail(createTicketRequestV1.getAssigneeEmail());
        createTicketRequest.setReleaseId(createTicketRequestV1.getReleaseId());
        createTicketRequest.setExternalTicketId(createTicketRequestV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestV1.getExternalTicketLink());

        // Set last and never read from the input, so every request built here is a DEVELOPMENT
        // ticket.
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);

        return createTicketRequest;
    }
}
