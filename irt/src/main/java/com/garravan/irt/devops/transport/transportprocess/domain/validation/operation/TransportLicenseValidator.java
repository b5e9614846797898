/*
 * Chooses license checks from the ticket types on a transport and runs each through
 * LicenseService, returning nothing. Development tickets lead to a replication end-date check when
 * replication is involved; otherwise they lead to a DevOps end-date check and a per-object DevOps
 * check. Migration tickets lead to a migration end-date check and a per-object migration check. A
 * transport with both ticket types runs both sequences.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportLicenseValidator {

    private static final Logger log = LoggerFactory.getLogger(TransportLicenseValidator.class);

    private final LicenseService licenseService;

    public void requireThatSourceObjectsRelatedToTransportAreLicensed(Transport transport, boolean relatedToReplicationProcess) {
        // Fixed to false and passed to every LicenseService call.
        boolean batchMode = false;

        boolean hasDevelopmentTickets = false;
        boolean hasMigrationTickets = false;
        // Ticket types other than DEVELOPMENT and MIGRATION set neither flag; with no such
        // tickets, or no tickets at all, no license call is made.
        for (Ticket ticket : transport.getTickets()) {
            if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                hasDevelopmentTickets = true;
            } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                hasMigrationTickets = true;
            }
        }
        List<String> sourceTrackedObjectIds = new ArrayList<>();
        // Collects only items marked as source that have a tracked object id; the list may be
        // empty and is still passed on.
        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            if (sourceTransportItem.isSourceTransportItem() && sourceTransportItem.getTrackedObjectId() != null) {
                sourceTrackedObjectIds.add(sourceTransportItem.getTrackedObjectId());
            }
        }
        if (hasDevelopmentTickets) {
            // Replication counts when the caller says so or when the landscape enables it; in that
            // case development object licenses are not checked per object.
            if (relatedToReplicationProcess || transport.getLandscape().isEnableReplication()) {
                licenseService.validateReplicationLicenseEndDate(transport.getOrganizationId(), batchMode);
            } else {
                licenseService.validateDevOpsLicenseEndDate(transport.getOrganizationId(), batchMode);

                licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    sourceTrackedObjectIds,
                    TicketType.DEVELOPMENT,
                    transport.getLandscapeId(),
                    transport.getOrganizationId(),
                    batchMode
                );
            }
        }
        // Independent of the development branch. For example, one DEVELOPMENT and one MIGRATION
        // ticket without replication give, in order: DevOps end date, DevOps objects, migration
        // end date, migration objects.
        if (hasMigrationTickets) {
            licenseService.validateMigrationLicenseEndDate(transport.getOrganizationId(), batchMode);

            licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                sourceTrackedObjectIds,
                TicketType.MIGRATION,
                transport.getLandscapeId(),
                transport.getOrganizationId(),
                batchMode
            );
        }
    }

    public TransportLicenseValidator(final LicenseService licenseService) {
        this.licenseService = licenseService;
    }
}
