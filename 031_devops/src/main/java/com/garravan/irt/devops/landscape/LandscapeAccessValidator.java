/*
 * Decides whether the current user may work with a landscape, and extends that check to tickets,
 * transports, transport items, transport batches and releases by resolving each of them to the
 * landscape it belongs to. Access is granted when the landscape's additional data does not
 * restrict access, or when it lists the user among the landscape developers. The validate methods
 * resolve the organization and the current user through the user service facade and load entities
 * scoped to that organization. They add one message for each denied entity and then throw a single
 * ApplicationException that carries all the messages. The check methods return a boolean instead,
 * but a missing landscape, ticket or transport item still throws at once, while a missing
 * transport or release only becomes a message.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class LandscapeAccessValidator {

    private final LandscapeDao landscapeDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final ReleaseDao releaseDao;
    /**
     * Supplies the organization id and the current user's technical id, which every lookup and
     * access rule below depends on.
     */
    private final UserServiceFacade userServiceFacade;

    /**
     * An unknown landscape id throws from getLandscape before any access check runs; a denied user
     * gets a single-message exception.
     */
    public void validateByLandscapeId(String landscapeId) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        Landscape landscape = getLandscape(landscapeId, organizationId, batchMode);

        List<String> errorMessages = new ArrayList<>();
        validateByLandscape(errorMessages, landscape, currentUserTechnicalId);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * This is the only public entry point that takes batchMode from its caller and passes it to
     * both the facade and the DAO. Ids that the search does not return produce no message, so only
     * landscapes that are found can fail the validation.
     */
    public void validateByLandscapeIds(List<String> landscapeIds, boolean batchMode) {
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(landscapeIds);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Landscape landscape : landscapes) {
            validateByLandscape(errorMessages, landscape, currentUserTechnicalId);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Only the first landscape in the DAO's result is checked. For example, if the name "dev"
     * matches two landscapes, only landscapes.get(0) is validated. If no landscape matches, the
     * method returns without error.
     */
    public void validateByLandscapeName(String landscapeName) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        if (!landscapes.isEmpty()) {
            Landscape landscape = landscapes.get(0);
            List<String> errorMessages = new ArrayList<>();
            validateByLandscape(errorMessages, landscape, currentUserTechnicalId);
            throwExceptionIfNecessary(errorMessages);
        }
    }

    /**
     * The ticket may be found by its id or its technical id. A missing ticket throws at once, and
     * access is then decided by the ticket's main landscape.
     */
    public void validateByTicketId(String ticketId) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        Ticket ticket = ticketDao.getByIdOrTechnicalIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Can't find ticket by id %s", ticketId));
        }

        List<String> errorMessages = new ArrayList<>();
        validateByTicket(errorMessages, ticket, organizationId, currentUserTechnicalId, batchMode);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Tickets that the search does not return are skipped. Denials for all returned tickets are
     * gathered and thrown together.
     */
    public void validateByTicketIds(List<String> ticketIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessages, ticket, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * An unknown transport id is not thrown here directly; it ends up as one of the joined
     * messages.
     */
    public void validateByTransportId(String transportId) {
        List<String> errorMessages = new ArrayList<>();
        validateByTransportId(errorMessages, transportId);
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByTransportIds(List<String> transportIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Transport transport : transports) {
            validateByTransport(errorMessages, transport, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * The item is only a route to its parent transport. A missing item throws its own message, and
     * access is then validated through the transport id.
     */
    public void validateByTransportItemId(String transportItemId) {
        boolean batchMode = false;
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(
                transportItemId,
                userServiceFacade.retrieveOrganizationId(batchMode),
                batchMode
        );
        if (transportItem == null) {
            throw new ApplicationException(String.format("Can't find transport item by id %s", transportItemId));
        }
        validateByTransportId(transportItem.getTransportId());
    }

    /**
     * The transports of the batch are searched once here to collect their ids, and
     * validateByTransportIds searches them again by id before checking each one.
     */
    public void validateByTransportBatchId(String batchId) {
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(
                userServiceFacade.retrieveOrganizationId(batchMode)
        );
        transportSearchCriteria.setBatchId(batchId);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        validateByTransportIds(Utils.getValuesList(transports, AbstractEntity::getId));
    }

    /**
     * A missing release is reported through the same joined exception as an access denial.
     */
    public void validateByReleaseId(String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        validateByReleaseId(errorMessages, releaseId);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Each release is judged through the tickets attached to it, not through a landscape of its
     * own.
     */
    public void validateByReleaseIds(List<String> releaseIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(releaseIds);
        List<Release> releases = releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Release release : releases) {
            validateByRelease(errorMessages, release, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * A missing landscape throws rather than returning false.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        boolean batchMode = false;
        Landscape landscape = getLandscape(landscapeId, userServiceFacade.retrieveOrganizationId(batchMode), batchMode);
        return checkIfUserCanWorkWithLandscape(landscape);
    }

    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape) {
        boolean batchMode = false;
        return checkIfUserCanWorkWithLandscape(landscape, userServiceFacade.retrieveCurrentUserTechnicalId(batchMode));
    }

    /**
     * This is the single access rule that all other paths reach. When restrictAccess is false, the
     * result is true for any user. When it is true and the developers are ["u1"], user "u1" gets
     * true and user "u2" gets false.
     */
    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape, String currentUserTechnicalId) {
        return !landscape.getDeserializedAdditionalData().isRestrictAccess() || landscape.getDeserializedAdditionalData().getLandscapeDevelopers().contains(currentUserTechnicalId);
    }

    /**
     * An unknown transport adds a message, so the result is false. A transport whose landscape is
     * missing still throws from getLandscape.
     */
    public boolean checkIfUserCanWorkWithTransport(String transportId) {
        List<String> errorMessages = new ArrayList<>();
        validateByTransportId(errorMessages, transportId);
        return errorMessages.isEmpty();
    }

    /**
     * An unknown release yields false. A ticket of the release whose landscape is missing still
     * throws.
     */
    public boolean checkIfUserCanWorkWithRelease(String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        validateByReleaseId(errorMessages, releaseId);
        return errorMessages.isEmpty();
    }

    /**
     * The bare landscape message is added without any entity prefix.
     */
    private void validateByLandscape(List<String> errorMessages, Landscape landscape, String currentUserTechnicalId) {
        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            errorMessages.add(getErrorMessage(landscape, currentUserTechnicalId));
        }
    }

    /**
     * Only the ticket's main landscape is consulted. On denial the landscape message is prefixed
     * with the technical ticket id.
     */
    private void validateByTicket(List<String> errorMessages, Ticket ticket, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        Landscape landscape = getLandscape(ticket.getMainLandscapeId(), organizationId, batchMode);
        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            String errorMessage = String.format(
                    "Ticket %s can't be used because: %s",
                    ticket.getTechnicalTicketId(),
                    getErrorMessage(landscape, currentUserTechnicalId)
            );
            errorMessages.add(errorMessage);
        }
    }

    /**
     * Resolves the organization and user itself with batchMode false, so the single-transport
     * validate and check methods can share it.
     */
    private void validateByTransportId(List<String> errorMessages, String transportId) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        // An unknown transport id is collected as a message rather than thrown.
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        if (transport == null) {
            errorMessages.add(String.format("Can't find transport by id %s", transportId));
            return;
        }
        validateByTransport(errorMessages, transport, organizationId, currentUserTechnicalId, batchMode);
    }

    /**
     * Access follows the transport's landscape. The message is prefixed with the technical
     * transport id.
     */
    private void validateByTransport(List<String> errorMessages, Transport transport, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        Landscape landscape = getLandscape(transport.getLandscapeId(), organizationId, batchMode);
        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            String errorMessage = String.format(
                    "Transport %s can't be used because: %s",
                    transport.getTechnicalTransportId(),
                    getErrorMessage(landscape, currentUserTechnicalId)
            );
            errorMessages.add(errorMessage);
        }
    }

    /**
     * Mirrors the transport lookup: a missing release returns early with a message, and no ticket
     * search is made.
     */
    private void validateByReleaseId(List<String> errorMessages, String releaseId) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);

        Release release = releaseDao.getByIdAndOrganizationId(releaseId, organizationId, batchMode);
        if (release == null) {
            errorMessages.add(String.format("Can't find release by id %s", releaseId));
            return;
        }
        validateByRelease(errorMessages, release, organizationId, currentUserTechnicalId, batchMode);
    }

    /**
     * A release passes only when every ticket attached to it passes, so a release with no tickets
     * passes. Ticket messages go into a separate list and are folded into one release message
     * joined by ", ". For example, denied tickets T1 and T2 give "Release R didn't passed
     * validation:" followed by a new line and then "Ticket T1 … , Ticket T2 …".
     */
    private void validateByRelease(List<String> errorMessages, Release release, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setReleaseIds(Collections.singletonList(release.getId()));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        List<String> errorMessagesOfTheRelease = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessagesOfTheRelease, ticket, organizationId, currentUserTechnicalId, batchMode);
        }

        if (!errorMessagesOfTheRelease.isEmpty()) {
            errorMessages.add(
                    String.format(
                            "Release %s didn't passed validation:\n%s",
                            release.getTitle(),
                            StringUtils.join(errorMessagesOfTheRelease, ", ")
                    )
            );
        }
    }

    /**
     * Throws instead of returning null. Every entity path goes through here, so one dangling
     * landscape id aborts the whole validation and discards the messages already collected.
     */
    private Landscape getLandscape(String id, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Can't find landscape by id %s", id));
        }
        return landscape;
    }

    /**
     * Messages are joined with ";\n", so messages A and B become "A;\nB". An empty list returns
     * normally, and that means access was granted.
     */
    private void throwExceptionIfNecessary(List<String> errorMessages) {
        if (!errorMessages.isEmpty()) {
            throw new ApplicationException(StringUtils.join(errorMessages, ";\n"));
        }
    }

    /**
     * Names the user by technical id and the landscape by its name, not its id.
     */
    private String getErrorMessage(Landscape landscape, String currentUserTechnicalId) {
        return String.format("User %s is not allowed to work with landscape %s", currentUserTechnicalId, landscape.getName());
    }

}
