/*
 * Checks whether tracked objects are blocked by denying rules or exclusion rules before a
 * transport is created or imported. The ticket path loads each ticket's latest attached objects,
 * runs both rule services and gathers every hit into one message. It throws a single validation
 * exception once all tickets are checked. The transport path instead marks the affected transport
 * items and the validation result as invalid and throws nothing. In both paths the objects' tags
 * are initialised before the rule services see them.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.InternalValidationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class DenyingRulesValidator {

    private final TicketDao ticketDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final ExclusionRulesFilteringService exclusionRulesFilteringService;

    /**
     * Loads the tickets by ID for the organisation, then applies the list-based check to them.
     */
    public void requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<String> ticketIds, String organizationId) {
        log.debug("#requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<String> ticketIds, String organizationId): {}, {}", ticketIds, organizationId);

        // Fixed to false, so this entry point always loads and checks outside batch mode.
        boolean batchMode = false;
        // Runs before the query, so an empty or missing ID list fails at once instead of turning
        // into an unrestricted search.
        Assert.notEmpty(ticketIds, "Ticket ids must be not empty");

        List<Ticket> tickets = ticketDao.searchByCriteria(
            TicketSearchCriteria.builder(organizationId)
                .ticketIds(ticketIds)
                .build(),
            batchMode
        );

        requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(tickets, batchMode);
    }

    /**
     * Checks every ticket before failing, so one exception lists the denied and excluded objects
     * of all tickets; an empty list passes.
     */
    public void requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<Ticket> tickets, boolean batchMode) {
        log.debug("#requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<Ticket> ticket, boolean batchMode): {}, {}", tickets, batchMode);

        StringBuilder errorMessageBuilder = new StringBuilder();
        boolean atLeastOneTicketHasObjectsWhoseTransportIsDenied = false;
        boolean atLeastOneTicketHasObjectsThatWereExcluded = false;

        for (Ticket ticket : tickets) {
            // Fetches the newest version of each object linked to the ticket, including objects
            // that are no longer attached.
            List<TrackedObject> attachedTrackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(
                ticket.getId(),
                ticket.getOrganizationId(),
                batchMode
            );
            // Removes detached objects from the list in place, so only attached objects go through
            // the rules.
            CollectionUtils.filter(attachedTrackedObjects, trackedObject -> ((TrackedObject) trackedObject).getAttachedToTicket());

            trackedObjectsServiceFacade.initTags(attachedTrackedObjects, ticket.getOrganizationId(), batchMode);
            // Each rule service gets its own copy of the attached list, so both start from the
            // same objects whatever either does with its argument.
            List<TrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                new ArrayList<>(attachedTrackedObjects),
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                ticket.getTicketType() == TicketType.DEVELOPMENT ? ticket.getTargetLandscapeId() : ticket.getMigrationLandscapeId(),
                ticket.getOrganizationId(),
                batchMode
            );
            if (!filteredObjectsDeniedForTransport.isEmpty()) {
                atLeastOneTicketHasObjectsWhoseTransportIsDenied = true;
                // Each entry looks like "TICKET-1: 2 objects whose transport is denied:" followed
                // by one "type title: name (tracking id: id)" line per object.
                errorMessageBuilder
                    .append(
                        String.format(
                            "%s: %d objects whose transport is denied:\n%s",
                            ticket.getTechnicalTicketId(),
                            filteredObjectsDeniedForTransport.size(),
                            filteredObjectsDeniedForTransport.stream()
                                .map(trackedObject -> String.format(
                                    "%s: %s (tracking id: %s)",
                                    trackedObject.getObjectType().getTitle(),
                                    trackedObject.getName(),
                                    trackedObject.getId()
                                ))
                                .collect(Collectors.joining("\n"))
                        )
                    ).append("\n");
            }
            // Exclusion rules are checked against the ticket's main landscape, and unlike the
            // denying check they take no organisation ID.
            List<TrackedObject> filteredObjectsThatWereExcludedFromTransport = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
                new ArrayList<>(attachedTrackedObjects),
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                ticket.getMainLandscapeId(),
                batchMode
            );
            if (!filteredObjectsThatWereExcludedFromTransport.isEmpty()) {
                atLeastOneTicketHasObjectsThatWereExcluded = true;
                errorMessageBuilder.append(
                    String.format(
                        "%s: %d objects that were excluded:\n%s",
                        ticket.getTechnicalTicketId(),
                        filteredObjectsThatWereExcludedFromTransport.size(),
                        filteredObjectsThatWereExcludedFromTransport.stream()
                            .map(trackedObject -> String.format(
                                    "%s: %s (tracking id: %s)",
                                    trackedObject.getObjectType().getTitle(),
                                    trackedObject.getName(),
                                    trackedObject.getId()
                                )
                            )
                            .collect(Collectors.joining("\n"))
                    )
                ).append("\n");
            }
        }
        // The exception is thrown only after the loop, so its text covers all failing tickets.
        if (atLeastOneTicketHasObjectsWhoseTransportIsDenied || atLeastOneTicketHasObjectsThatWereExcluded) {
            throw new InternalValidationException(
                "Transport creation/import is terminated. " +
                    "Some tickets have objects whose transport is denied or that were excluded, it's not allowed to process transport for these tickets. " +
                    "Either detach objects listed below from the tickets or allow their transport:\n"
                        + errorMessageBuilder
            );
        }
    }

    /**
     * Does not throw. It adds errors to the result and to each affected item, so one item can
     * receive both the denied and the excluded message.
     */
    public void requireThatTransportDoesntHaveDeniedOrExcludedObjects(TransportValidationResult transportValidationResult, Transport transport, boolean batchMode) {
        log.debug("#requireThatTransportDoesntHaveDeniedOrExcludedObjects(TransportValidationResult transportValidationResult, Transport transport, boolean batchMode): {}, {}, {}", transportValidationResult, transport, batchMode);

        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        // Tags are set on the transport's source objects before either rule service reads them.
        trackedObjectsServiceFacade.initTags(sourceTrackedObjects, transport.getOrganizationId(), batchMode);
        // Both filters return maps keyed by tracked object ID, so each item below takes a direct
        // lookup.
        Map<String, TrackedObject> filteredObjectsDeniedForTransport = filterTrackedObjectsThatAreDeniedForTransport(transport, sourceTrackedObjects, batchMode);
        Map<String, TrackedObject> filteredObjectsThatWereExcludedFromTransport = filterTrackedObjectsThatAreExcludedFromTransport(transport, sourceTrackedObjects, batchMode);

        // Items whose tracked object ID is in neither map are left unchanged.
        for (TransportItem sourceTransportItem : transport.getSourceTransportItems()) {
            TrackedObject trackedObjectDeniedForTransport = filteredObjectsDeniedForTransport.get(sourceTransportItem.getTrackedObjectId());
            if (trackedObjectDeniedForTransport != null) {
                addErrorMessage(
                    transportValidationResult,
                    sourceTransportItem,
                    "Denied for transport. Either detach it from the ticket and recreate a transport again or allow transport for this object on the Landscape page."
                );
            }
            TrackedObject trackedObjectExcludedFromTransport = filteredObjectsThatWereExcludedFromTransport.get(sourceTransportItem.getTrackedObjectId());
            if (trackedObjectExcludedFromTransport != null) {
                addErrorMessage(
                    transportValidationResult,
                    sourceTransportItem,
                    "Excluded from transport. Either detach it from the ticket and recreate a transport again or include the corresponding Receiver/Interface on the ICO transport configuration page."
                );
            }
        }
    }

    /**
     * Group IDs come from the source objects themselves rather than from ticket data, and the
     * whole landscape of the transport is passed.
     */
    private Map<String, TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(Transport transport,
                                                                                     List<TrackedObject> sourceTrackedObjects,
                                                                                     boolean batchMode) {
        List<TrackedObject> filteredTrackedObjects = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
            new ArrayList<>(sourceTrackedObjects),
            Utils.getValuesSet(sourceTrackedObjects, TrackedObject::getGroupId),
            transport.getLandscape(),
            batchMode
        );
        // Keys the denied objects by entity ID to match TransportItem.getTrackedObjectId.
        return Utils.buildIdToObjectMap(filteredTrackedObjects, AbstractEntity::getId);
    }

    /**
     * Same as the denying filter, except that only the landscape ID is passed to the exclusion
     * service.
     */
    private Map<String, TrackedObject> filterTrackedObjectsThatAreExcludedFromTransport(Transport transport,
                                                                                     List<TrackedObject> sourceTrackedObjects,
                                                                                     boolean batchMode) {
        List<TrackedObject> filteredTrackedObjects = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
            new ArrayList<>(sourceTrackedObjects),
            Utils.getValuesSet(sourceTrackedObjects, TrackedObject::getGroupId),
            transport.getLandscapeId(),
            batchMode
        );
        return Utils.buildIdToObjectMap(filteredTrackedObjects, AbstractEntity::getId);
    }

    /**
     * Marks the whole result invalid and records the message both on the result and on the item;
     * nothing here ever sets the result back to valid.
     */
    private void addErrorMessage(TransportValidationResult transportValidationResult,
                                 TransportItem sourceTransportItem,
                                 String errorMessage) {
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMessage);
        sourceTransportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMessage);
    }
}
