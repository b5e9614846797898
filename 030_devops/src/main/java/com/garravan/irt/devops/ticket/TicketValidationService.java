/*
 * Checks ticket data before a ticket is saved and throws on the first rule that fails, so a caller
 * that returns normally may go ahead. validateTicketBeforeCreationOrUpdate checks the title and
 * the optional release. On creation it also checks license limits and resolves the landscape ids
 * through LandscapeSearchService. It stores the found landscapes on the ticket and then hands the
 * ticket to validateLandscapes, which compares those stored objects. Every DAO and service call is
 * passed the organization id and the batch flag.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.service.LicenseService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class TicketValidationService {

    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final LicenseService licenseService;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Blank or null links pass without any check. Any other link only has to parse under URI
     * syntax rules, and URI.create also accepts relative text such as a bare word, so no scheme or
     * host is required. A parse failure becomes an ApplicationException carrying the caller's
     * message.
     */
    public void validateExternalTicketLinkOrThrowException(String externalTicketLink, String errorMessage) {
        if (StringUtils.isNotBlank(externalTicketLink)) {
            try {
                URI.create(externalTicketLink);
            } catch (IllegalArgumentException ex) {
                throw new ApplicationException(errorMessage);
            }
        }
    }

    /**
     * The title and release checks run for both creation and update. License checks, landscape
     * resolution and landscape comparison run only when creationCase is true, and that branch
     * changes the ticket by setting the resolved landscape objects on it.
     */
    public void validateTicketBeforeCreationOrUpdate(
        Ticket createdOrUpdatedTicket, boolean creationCase, String organizationId, boolean batchMode
    ) {
        if (StringUtils.isBlank(createdOrUpdatedTicket.getName())) {
            throw new ApplicationException("Data is not valid:\n" + "Ticket title must be not empty!\n");
        }

        if (StringUtils.isNotBlank(createdOrUpdatedTicket.getReleaseId())) {
            // The release is looked up within the given organization. An id that matches nothing
            // is reported as IllegalArgumentException rather than ApplicationException.
            Release release = releaseDao.getByIdAndOrganizationId(createdOrUpdatedTicket.getReleaseId(), organizationId, batchMode);
            if (release == null) {
                throw new IllegalArgumentException(
                    String.format("Couldn't find release by id: %s", createdOrUpdatedTicket.getReleaseId())
                );
            }
            // A ticket can only point at a release whose status is DRAFT; any other status is
            // refused.
            if (!ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(
                    String.format("Release '%s' should be in DRAFT state", release.getTitle())
                );
            }
        }

        // if there is "creation case" we have to validate license end date and number of tickets

        if (creationCase) {
            // The license check needs the count as it will be once this ticket exists. With 9
            // tickets of this type already in the organization, 10 is validated.
            int newCountOfTickets = ticketDao.getCountOfTicketsByTypeOrganizationId(
                createdOrUpdatedTicket.getTicketType(), organizationId, batchMode
            ) + 1;

            licenseService.validateNumberOfTickets(
                newCountOfTickets, createdOrUpdatedTicket.getTicketType(),
                organizationId, batchMode
            );

            // MIGRATION has no break, so it falls through into DEVELOPMENT. A migration ticket
            // resolves its source and migration landscapes, then also its target landscape and
            // that landscape's license check. Ticket types without a case here resolve no
            // landscapes.
            switch (createdOrUpdatedTicket.getTicketType()) {
                case MIGRATION: {
                    licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);

                    createdOrUpdatedTicket.setSourceLandscape(
                        landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(
                            createdOrUpdatedTicket.getSourceLandscapeId(), organizationId, "Source landscape", batchMode
                        )
                    );
                    createdOrUpdatedTicket.setMigrationLandscape(
                        landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(
                            createdOrUpdatedTicket.getMigrationLandscapeId(), organizationId, "Migration landscape", batchMode
                        )
                    );
                }
                // check that target landscape id is correct as in DEVELOPMENT case
                case DEVELOPMENT: {
                    // The target landscape decides which license end date is checked. A
                    // replication-enabled landscape needs the replication license, and any other
                    // needs the DevOps license.
                    Landscape targetLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(
                        createdOrUpdatedTicket.getTargetLandscapeId(), organizationId, "Target landscape", batchMode
                    );
                    if (targetLandscape.isEnableReplication()) {
                        licenseService.validateReplicationLicenseEndDate(organizationId, batchMode);
                    } else {
                        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
                    }
                    createdOrUpdatedTicket.setTargetLandscape(targetLandscape);
                    break;
                }
            }

            // Runs after the switch because validateLandscapes reads the landscape objects set
            // above, not only their ids.
            validateLandscapes(createdOrUpdatedTicket);
        }
    }

    /**
     * The source, target and migration landscape objects must already be set on the ticket.
     * DEVELOPMENT tickets return at once. Every other type must have distinct source and target
     * ids, equal platforms, no shared items, and a migration landscape built from the first source
     * and first target items.
     */
    public void validateLandscapes(Ticket ticket) {
        //this check is unnecessary if development ticket is creating
        if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
            return;
        }
        //validation that source and target landscape are different
        if (ticket.getSourceLandscapeId().equals(ticket.getTargetLandscapeId())) {
            throw new ApplicationException("Source and target landscapes must be different");
        }

        if (!ticket.getSourceLandscape().getPlatform().equals(ticket.getTargetLandscape().getPlatform())) {
            throw new ApplicationException("Source and target landscapes must have the same platform type");
        }

        //validation that source and target landscape don't have same items and flags "virtual"
        for (LandscapeItem landscapeItem : ticket.getSourceLandscape().getLandscapeItems()) {
            // A fresh copy is taken for each source item because CollectionUtils.filter removes
            // non-matching entries in place. Filtering the ticket's own list would strip items
            // from the target landscape.
            List<LandscapeItem> targetLandscapeItems = new ArrayList<>(ticket.getTargetLandscape().getLandscapeItems());
            // After filtering, only target items with the same agent id and the same virtual flag
            // remain. For a source item on agent A with virtual false, a target item on A with
            // virtual true is allowed, while one on A with virtual false triggers the error below.
            CollectionUtils.filter(
                targetLandscapeItems,
                targetLandscapeItem -> targetLandscapeItem.getAgentId().equals(landscapeItem.getAgentId())
                    && targetLandscapeItem.isVirtual() == landscapeItem.isVirtual()
            );
            if (CollectionUtils.isNotEmpty(targetLandscapeItems)) {
                throw new ApplicationException("Source and target landscapes can't have shared items (when agent and 'virtual' flag are the same)");
            }
        }

        //validation that migration has 2 items (first from source landscape, second from target)
        if (ticket.getMigrationLandscape().getLandscapeItems().size() != 2) {
            throw new ApplicationException("Migration landscape must have only 2 entries: first items from source and target landscapes");
        }

        // Only the first item of each landscape is compared, and get(0) expects the source and the
        // target to each hold at least one item.
        LandscapeItem firstLandscapeItemFromSourceLandscape = ticket.getSourceLandscape().getLandscapeItems().get(0);
        LandscapeItem firstLandscapeItemFromTargetLandscape = ticket.getTargetLandscape().getLandscapeItems().get(0);
        LandscapeItem firstLandscapeItemFromMigrationLandscape = ticket.getMigrationLandscape().getLandscapeItems().get(0);
        LandscapeItem secondLandscapeItemFromMigrationLandscape = ticket.getMigrationLandscape().getLandscapeItems().get(1);

        // Position matters. Migration item 0 must match the first source item and item 1 the first
        // target item, by both agent id and virtual flag, so a swapped pair fails.
        if (!firstLandscapeItemFromSourceLandscape.getAgentId().equals(firstLandscapeItemFromMigrationLandscape.getAgentId()) ||
            firstLandscapeItemFromSourceLandscape.isVirtual() != firstLandscapeItemFromMigrationLandscape.isVirtual() ||
            !firstLandscapeItemFromTargetLandscape.getAgentId().equals(secondLandscapeItemFromMigrationLandscape.getAgentId()) ||
            firstLandscapeItemFromTargetLandscape.isVirtual() != secondLandscapeItemFromMigrationLandscape.isVirtual()
        ) {
            throw new ApplicationException("Items of chosen migration landscape don't match to first items of chosen source and target landscapes");
        }
    }
}
