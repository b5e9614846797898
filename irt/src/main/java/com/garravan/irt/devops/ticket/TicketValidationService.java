/*
 * Checks a ticket before it is saved and rejects it by throwing, mostly ApplicationException, so
 * callers proceed only when a method returns normally. validateTicketBeforeCreationOrUpdate
 * requires a title and a DRAFT release when a release id is set. On creation it also checks
 * license limits, loads the landscapes by id into the ticket and then calls validateLandscapes,
 * which reads those loaded landscape objects. The organization id and batch-mode flag are passed
 * unchanged to every lookup.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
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

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TicketValidationService {

    private static final Logger log = LoggerFactory.getLogger(TicketValidationService.class);

    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final LicenseService licenseService;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Blank or null links are accepted without checks. URI.create throws IllegalArgumentException
     * only on syntax errors, so relative text without illegal characters also passes; the failure
     * is rethrown with the caller's message.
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
     * The title check runs first, so a ticket without a title is rejected before any release,
     * count or license lookup is made.
     */
    public void validateTicketBeforeCreationOrUpdate(
        Ticket createdOrUpdatedTicket,
        boolean creationCase,
        String organizationId,
        boolean batchMode
    ) {
        if (StringUtils.isBlank(createdOrUpdatedTicket.getName())) {
            throw new ApplicationException("Data is not valid:\nTicket title must be not empty!\n");
        }

        if (StringUtils.isNotBlank(createdOrUpdatedTicket.getReleaseId())) {
            Release release = releaseDao.getByIdAndOrganizationId(createdOrUpdatedTicket.getReleaseId(), organizationId, batchMode);
            if (release == null) {
                // A missing release raises IllegalArgumentException, not ApplicationException, so
                // callers catching only ApplicationException will not see this case.
                throw new IllegalArgumentException(String.format("Couldn't find release by id: %s", createdOrUpdatedTicket.getReleaseId()));
            }
            // Only releases still in DRAFT may receive new or changed tickets.
            if (!ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format("Release '%s' should be in DRAFT state", release.getTitle()));
            }
        }

        if (creationCase) {
            // The limit is checked against the count after this ticket is added: with 9 existing
            // tickets of this type, 10 is passed.
            int newCountOfTickets = ticketDao.getCountOfTicketsByTypeOrganizationId(createdOrUpdatedTicket.getTicketType(), organizationId, batchMode) + 1;
            licenseService.validateNumberOfTickets(newCountOfTickets, createdOrUpdatedTicket.getTicketType(), organizationId, batchMode);
            // Ticket types other than MIGRATION and DEVELOPMENT match no case, so only the count
            // check runs for them before validateLandscapes.
            switch (createdOrUpdatedTicket.getTicketType()) {
                case MIGRATION:
                    licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);

                    // The loaded landscape objects, not just their ids, are stored on the ticket
                    // because validateLandscapes reads their platform and items.
                    createdOrUpdatedTicket.setSourceLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(createdOrUpdatedTicket.getSourceLandscapeId(), organizationId, "Source landscape", batchMode));
                    createdOrUpdatedTicket.setMigrationLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(createdOrUpdatedTicket.getMigrationLandscapeId(), organizationId, "Migration landscape", batchMode));
                    // falls through: migration tickets also need the development checks and target landscape
                case DEVELOPMENT:
                    licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
                    createdOrUpdatedTicket.setTargetLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(createdOrUpdatedTicket.getTargetLandscapeId(), organizationId, "Target landscape", batchMode));
                    break;
            }
            // Runs only on creation, after every landscape above has been set; updates skip the
            // landscape rules.
            validateLandscapes(createdOrUpdatedTicket);
        }
    }

    /**
     * Development tickets skip all rules. Any other type needs source, target and migration
     * landscapes already loaded on the ticket.
     */
    public void validateLandscapes(Ticket ticket) {
        if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
            return;
        }
        // Compares ids, so the same landscape chosen twice is rejected before any item comparison.
        if (ticket.getSourceLandscapeId().equals(ticket.getTargetLandscapeId())) {
            throw new ApplicationException("Source and target landscapes must be different");
        }
        if (!ticket.getSourceLandscape().getPlatform().equals(ticket.getTargetLandscape().getPlatform())) {
            throw new ApplicationException("Source and target landscapes must have the same platform type");
        }
        for (LandscapeItem landscapeItem : ticket.getSourceLandscape().getLandscapeItems()) {
            // A fresh copy is made on each pass because CollectionUtils.filter removes
            // non-matching elements in place; filtering the ticket's own list would change it.
            List<LandscapeItem> targetLandscapeItems = new ArrayList<>(ticket.getTargetLandscape().getLandscapeItems());
            // Keeps target items with the same agent id and the same virtual flag. A source item
            // with agent A and virtual false clashes with a target item with agent A and virtual
            // false, but not with agent A and virtual true.
            CollectionUtils.filter(targetLandscapeItems,
                targetLandscapeItem -> targetLandscapeItem.getAgentId().equals(landscapeItem.getAgentId()) && targetLandscapeItem.isVirtual() == landscapeItem.isVirtual());
            if (CollectionUtils.isNotEmpty(targetLandscapeItems)) {
                throw new ApplicationException("Source and target landscapes can't have shared items (when agent and 'virtual' flag are the same)");
            }
        }
        // The next steps read index 0 and 1 of the migration items, so exactly two entries are
        // required.
        if (ticket.getMigrationLandscape().getLandscapeItems().size() != 2) {
            throw new ApplicationException("Migration landscape must have only 2 entries: first items from source and target landscapes");
        }
        // Only the first item of each source and target landscape takes part in the match, so
        // their order matters.
        LandscapeItem firstLandscapeItemFromSourceLandscape = ticket.getSourceLandscape().getLandscapeItems().get(0);
        LandscapeItem firstLandscapeItemFromTargetLandscape = ticket.getTargetLandscape().getLandscapeItems().get(0);
        LandscapeItem firstLandscapeItemFromMigrationLandscape = ticket.getMigrationLandscape().getLandscapeItems().get(0);
        LandscapeItem secondLandscapeItemFromMigrationLandscape = ticket.getMigrationLandscape().getLandscapeItems().get(1);

        // Migration item 0 must match source item 0, and migration item 1 must match target item
        // 0, each by agent id and virtual flag; swapping the two migration items fails.
        if (!(firstLandscapeItemFromSourceLandscape.getAgentId().equals(firstLandscapeItemFromMigrationLandscape.getAgentId()) && firstLandscapeItemFromSourceLandscape.isVirtual() == firstLandscapeItemFromMigrationLandscape.isVirtual()) ||
            !(firstLandscapeItemFromTargetLandscape.getAgentId().equals(secondLandscapeItemFromMigrationLandscape.getAgentId()) && firstLandscapeItemFromTargetLandscape.isVirtual() == secondLandscapeItemFromMigrationLandscape.isVirtual())) {
            throw new ApplicationException("Items of chosen migration landscape don't match to first items of chosen source and target landscapes");
        }
    }
}
