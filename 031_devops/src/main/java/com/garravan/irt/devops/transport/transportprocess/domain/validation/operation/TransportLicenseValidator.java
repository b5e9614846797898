/*
 * Requires licenses for a transport's source objects, chosen by the kinds of tickets the transport
 * holds. It scans the tickets once to learn whether any are DEVELOPMENT or MIGRATION. It then
 * collects the tracked object ids of the source transport items. For each ticket type present, it
 * asks LicenseService to validate the organization's license end date for that type, then the
 * object licenses for those ids in the transport's landscape. Failures are whatever LicenseService
 * raises.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TransportLicenseValidator {

    private static final Logger log = LoggerFactory.getLogger(TransportLicenseValidator.class);

    private final LicenseService licenseService;

    public void requireThatSourceObjectsRelatedToTransportAreLicensed(Transport transport) {
        boolean batchMode = false;
        boolean hasDevelopmentTickets = false;
        boolean hasMigrationTickets = false;

        // Each ticket sets at most one flag, but the loop keeps scanning. A transport holding both
        // types gets both license checks; one holding neither type triggers no LicenseService call
        // at all.
        for (Ticket ticket : transport.getTickets()) {
            if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                hasDevelopmentTickets = true;
            } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                hasMigrationTickets = true;
            }
        }

        List<String> sourceTrackedObjectIds = new ArrayList<>();
        // Only items marked as source items that also have a tracked object id are collected; the
        // same list is reused for both ticket types.
        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            if (sourceTransportItem.isSourceTransportItem() && sourceTransportItem.getTrackedObjectId() != null) {
                sourceTrackedObjectIds.add(sourceTransportItem.getTrackedObjectId());
            }
        }

        // The end date is checked before the per-object licenses, so an expired license fails
        // before any object lookup.
        if (hasDevelopmentTickets) {
            licenseService.validateDevOpsLicenseEndDate(transport.getOrganizationId(), false);
            licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    sourceTrackedObjectIds, TicketType.DEVELOPMENT,
                    transport.getLandscapeId(), transport.getOrganizationId(), false
            );
        }

        if (hasMigrationTickets) {
            licenseService.validateMigrationLicenseEndDate(transport.getOrganizationId(), false);
            licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    sourceTrackedObjectIds, TicketType.MIGRATION,
                    transport.getLandscapeId(), transport.getOrganizationId(), false
            );
        }
    }
}
