/*
 * Decides whether the current user may run an operation on landscapes, tickets, transports,
 * releases and related items, by tracing each one back to one or more landscapes and checking that
 * landscape's rules. Public validate methods first fetch the organization id and the current
 * user's technical id from the user service facade. They then load the entities for that
 * organization through the DAOs and pass a shared error list down through the private validateBy
 * helpers. The helpers append messages instead of failing, so problems across a whole batch are
 * gathered, and throwExceptionIfNecessary then raises one ApplicationException carrying all of
 * them. The checkIfUserCanWork methods follow the same path but return whether the list stayed
 * empty; a missing landscape still throws.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service that receives its collaborators through the constructor and holds only those
 * final references, so calls share no mutable state.
 */
@Service
public class LandscapeAccessValidator {

    private static final Logger log = LoggerFactory.getLogger(LandscapeAccessValidator.class);

    private final LandscapeDao landscapeDao;

    private final TicketDao ticketDao;

    private final TransportDao transportDao;

    private final ReleaseDao releaseDao;

    /**
     * Supplies the organization id that scopes every DAO lookup and the current user's technical
     * id that the landscape's user lists are checked against.
     */
    private final UserServiceFacade userServiceFacade;

    public LandscapeAccessValidator(
        final LandscapeDao landscapeDao,
        final TicketDao ticketDao,
        final TransportDao transportDao,
        final ReleaseDao releaseDao,
        final UserServiceFacade userServiceFacade
    ) {
        this.landscapeDao = landscapeDao;
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.releaseDao = releaseDao;
        this.userServiceFacade = userServiceFacade;
    }

    /*
     * public methods for validation
     */

    public void validateByLandscapeId(Operation operation, String landscapeId) {
        // batchMode is fixed to false here and passed to the facade and every DAO call;
        // validateByLandscapeIds is the only public validate method that lets the caller choose
        // it.
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        // A missing landscape throws at once from getLandscape rather than being collected as a
        // message.
        Landscape landscape = getLandscape(landscapeId, organizationId, batchMode);
        List<String> errorMessages = new ArrayList<>();
        validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByLandscapeIds(Operation operation, List<String> landscapeIds, boolean batchMode) {
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(landscapeIds);
        // Ids with no matching landscape are simply absent from the result and skipped without a
        // message; if nothing is found, the error list stays empty and no exception is thrown.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Landscape landscape : landscapes) {
            validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByLandscapeName(Operation operation, String landscapeName) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        // Only the first landscape matching the name is checked; if none matches, the method
        // returns normally, so an unknown name passes validation.
        if (!landscapes.isEmpty()) {
            Landscape landscape = landscapes.get(0);
            List<String> errorMessages = new ArrayList<>();
            validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
            throwExceptionIfNecessary(errorMessages);
        }
    }

    public void validateByTicketId(Operation operation, String ticketId) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        // The lookup accepts either the ticket id or its technical id; unlike the transport and
        // release paths, a missing ticket throws immediately instead of adding a message.
        Ticket ticket = ticketDao.getByIdOrTechnicalIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Can't find ticket by id %s", ticketId));
        }
        List<String> errorMessages = new ArrayList<>();
        validateByTicket(errorMessages, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByTicketIds(Operation operation, List<String> ticketIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        // Each found ticket loads its own landscape, so two tickets on the same restricted
        // landscape produce two messages; requested ids that match nothing are skipped silently.
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        List<String> errorMessages = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessages, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByTransportId(Operation operation, String transportId) {
        List<String> errorMessages = new ArrayList<>();
        // The private overload records an unknown transport as a message instead of throwing,
        // which is what lets checkIfUserCanWorkWithTransport return false for an unknown id.
        validateByTransportId(errorMessages, transportId, operation);
        throwExceptionIfNecessary(errorMessages);

    }

    public void validateByTransportIds(Operation operation, List<String> transportIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<String> errorMessages = new ArrayList<>();
        // Each transport is checked against its own landscape; ids that matched nothing never
        // reach this loop and add no message.
        for (Transport transport : transports) {
            validateByTransport(errorMessages, transport, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByTransportItemId(Operation operation, String transportItemId) {
        boolean batchMode = false;
        // The item is looked up only to obtain its transport id; the transport is then reloaded
        // and validated through validateByTransportId, which fetches the organization id again.
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, userServiceFacade.retrieveOrganizationId(batchMode), batchMode);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Can't find transport item by id %s", transportItemId));
        }
        validateByTransportId(operation, transportItem.getTransportId());
    }

    public void validateByTransportBatchId(Operation operation, String batchId) {
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(userServiceFacade.retrieveOrganizationId(batchMode));
        transportSearchCriteria.setBatchId(batchId);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        // The transports found for the batch are reduced to their ids and handed to
        // validateByTransportIds, which searches for them a second time before validating.
        validateByTransportIds(operation, Utils.getValuesList(transports, AbstractEntity::getId));
    }

    public void validateByReleaseId(Operation operation, String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        validateByReleaseId(errorMessages, releaseId, operation);
        throwExceptionIfNecessary(errorMessages);
    }

    public void validateByReleaseIds(Operation operation, List<String> releaseIds) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(releaseIds);
        // Each release is validated through its tickets, and validateByRelease wraps the ticket
        // errors of one release into a single message.
        List<Release> releases = releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);
        List<String> errorMessages = new ArrayList<>();
        for (Release release : releases) {
            validateByRelease(errorMessages, release, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        boolean batchMode = false;
        // Throws ApplicationException for an unknown landscape id rather than returning false.
        Landscape landscape = getLandscape(landscapeId, userServiceFacade.retrieveOrganizationId(batchMode), batchMode);
        return checkIfUserCanWorkWithLandscape(landscape);
    }

    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape) {
        boolean batchMode = false;
        // The current user's technical id is fetched with batchMode false before delegating to the
        // three-argument check.
        return checkIfUserCanWorkWithLandscape(landscape, userServiceFacade.retrieveCurrentUserTechnicalId(batchMode));
    }

    /**
     * Access is open unless the landscape's additional data sets restrictAccess; then the user's
     * technical id must be in landscapeDevelopers. Example: with restrictAccess true and
     * developers ["u2"], "u1" gets false and "u2" gets true; with restrictAccess false both get
     * true. Replication rules are not consulted here.
     */
    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape, String currentUserTechnicalId) {
        return !landscape.getDeserializedAdditionalData().isRestrictAccess() ||
                landscape.getDeserializedAdditionalData().getLandscapeDevelopers().contains(currentUserTechnicalId);
    }

    public boolean checkIfUserCanWorkWithTransport(String transportId) {
        List<String> errorMessages = new ArrayList<>();
        // UNDEFINED is in the replication allow-list and is not START_REPLICATION, so
        // validateReplicationLandscape adds nothing; the result reflects only whether the
        // transport exists and whether the landscape access rule holds.
        validateByTransportId(errorMessages, transportId, Operation.UNDEFINED);
        return errorMessages.isEmpty();
    }

    public boolean checkIfUserCanWorkWithRelease(String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        // Returns true only when the release exists and every ticket attached to it passes the
        // landscape access rule; an unknown release id yields false rather than an exception.
        validateByReleaseId(errorMessages, releaseId, Operation.UNDEFINED);
        return errorMessages.isEmpty();
    }

    /*
     * private methods
     */

    private void validateByLandscape(List<String> errorMessages, Landscape landscape, Operation operation, String currentUserTechnicalId) {
        // Replication errors are added before the access error, so a landscape failing both checks
        // yields two messages in that order.
        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            errorMessages.add(getErrorMessage(landscape, currentUserTechnicalId));
        }
    }

    /**
     * Holds two independent checks that apply only when replication is enabled on the landscape,
     * and both may add a message in the same call; landscapes without replication never get a
     * message here.
     */
    private void validateReplicationLandscape(List<String> errorMessages, Landscape landscape, Operation operation, String currentUserTechnicalId) {
        // Example: on a replication landscape, CREATE_TICKET is not in the allow-list and adds
        // "'Create ticket' operation is not allowed for landscape with enabled replication", while
        // IMPORT_TRANSPORT is listed and adds nothing.
        if (landscape.isEnableReplication() && !Operation.manualOperationsAllowedForReplicationLandscapes().contains(operation)) {
            errorMessages.add(String.format("'%s' operation is not allowed for landscape with enabled replication", operation.getTitle()));
        }
        // For START_REPLICATION on a replication landscape whose additional data sets
        // restrictExecution, the user's technical id must appear in the list returned by
        // getTransportExecutorEmails; otherwise this second message is added.
        if (
            landscape.isEnableReplication() && Operation.START_REPLICATION == operation &&
                landscape.getDeserializedAdditionalData().isRestrictExecution() &&
                !landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(currentUserTechnicalId)
        ) {
            String errorMessage = String.format("User %s is not allowed to start replication in scope of landscape %s because of execution restrictions defined on landscape", currentUserTechnicalId, landscape.getName());
            errorMessages.add(errorMessage);
        }
    }

    private void validateByTicket(List<String> errorMessages, Ticket ticket, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        // A ticket is judged solely by its main landscape; if that landscape is not found,
        // getLandscape throws, which aborts the whole batch instead of adding a message.
        Landscape landscape = getLandscape(ticket.getMainLandscapeId(), organizationId, batchMode);

        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);

        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            // The access message is prefixed with the ticket's technical id so that, in a batch,
            // the failing ticket can be identified.
            String errorMessage = String.format("Ticket %s can't be used because: %s", ticket.getTechnicalTicketId(), getErrorMessage(landscape, currentUserTechnicalId));
            errorMessages.add(errorMessage);
        }
    }

    private void validateByTransportId(List<String> errorMessages, String transportId, Operation operation) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        // A null transport is recorded as a message and validation stops for this id, leaving any
        // earlier messages in the shared list untouched.
        if (transport == null) {
            errorMessages.add(String.format("Can't find transport by id %s", transportId));
            return;
        }
        validateByTransport(errorMessages, transport, operation, organizationId, currentUserTechnicalId, batchMode);
    }

    private void validateByTransport(List<String> errorMessages, Transport transport, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        // As with tickets, a transport is checked against the single landscape named by its
        // landscape id, and a missing landscape throws.
        Landscape landscape = getLandscape(transport.getLandscapeId(), organizationId, batchMode);

        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);

        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            // Prefixed with the technical transport id so that each failure in a batch names its
            // transport.
            String errorMessage = String.format("Transport %s can't be used because: %s", transport.getTechnicalTransportId(), getErrorMessage(landscape, currentUserTechnicalId));
            errorMessages.add(errorMessage);
        }
    }

    private void validateByReleaseId(List<String> errorMessages, String releaseId, Operation operation) {
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userServiceFacade.retrieveCurrentUserTechnicalId(batchMode);
        Release release = releaseDao.getByIdAndOrganizationId(releaseId, organizationId, batchMode);
        // A missing release is recorded rather than thrown, mirroring the transport path, so
        // checkIfUserCanWorkWithRelease can return false.
        if (release == null) {
            errorMessages.add(String.format("Can't find release by id %s", releaseId));
            return;
        }
        validateByRelease(errorMessages, release, operation, organizationId, currentUserTechnicalId, batchMode);
    }

    private void validateByRelease(List<String> errorMessages, Release release, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        // Tickets are found by this release's id; a release with no tickets produces no message
        // and passes.
        ticketSearchCriteria.setReleaseIds(Collections.singletonList(release.getId()));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        // Ticket errors go into a separate list so they can be reported under one release heading
        // instead of being mixed into the caller's list.
        List<String> errorMessagesOfTheRelease = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessagesOfTheRelease, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        if (!errorMessagesOfTheRelease.isEmpty()) {
            // Example: if tickets T1 and T2 both fail, the message is "Release R didn't passed
            // validation:", a platform line separator, then the two ticket messages joined by ",
            // ".
            errorMessages.add(String.format("Release %s didn't passed validation:%n%s", release.getTitle(), StringUtils.join(errorMessagesOfTheRelease, ", ")));
        }
    }

    /**
     * Shared landscape lookup for every path; unlike the transport and release id helpers, a
     * missing landscape throws immediately and is never collected as a message.
     */
    private Landscape getLandscape(String id, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Can't find landscape by id %s", id));
        }
        return landscape;
    }

    private void throwExceptionIfNecessary(List<String> errorMessages) {
        if (!errorMessages.isEmpty()) {
            // Messages are joined with ";\n", so ["a", "b"] becomes "a;\nb"; an empty list returns
            // normally, which is how every public validate method signals success.
            throw new ApplicationException(StringUtils.join(errorMessages, ";\n"));
        }
    }

    private String getErrorMessage(Landscape landscape, String currentUserTechnicalId) {
        // Shared access-failure text; the ticket and transport paths wrap it with their own
        // prefix, while the landscape path adds it as is.
        return String.format("User %s is not allowed to work with landscape %s", currentUserTechnicalId, landscape.getName());
    }


    /**
     * Operations a caller names when validating; only the replication checks read it, by comparing
     * against the allow-list and against START_REPLICATION, and the title appears in the
     * replication error text.
     */
    public enum Operation {
        UNDEFINED("Undefined"),
        CREATE_RELEASE("Create release"),
        UPDATE_RELEASE("Update release"),
        COMPLETE_RELEASE("Complete"),
        ATTACH_TICKETS_TO_RELEASE("Attach tickets to release"),
        DETACH_TICKETS_FROM_RELEASE("Detach tickets from release"),
        CREATE_TICKETS_FOR_RELEASE("Create tickets for release"),
        DELETE_RELEASE("Delete release"),

        CREATE_TICKET("Create ticket"),
        UPDATE_TICKET("Update ticket"),
        ATTACH_TRACKED_OBJECTS_TO_TICKET("Attach tracked objects to ticket"),
        DETACH_TRACKED_OBJECTS_FROM_TICKET("Detach tracked objects from ticket"),
        DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET("Delete links to tracked objects from ticket"),
        ATTACH_ALERTS_TO_TICKET("Attach alerts to ticket"),
        ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET("Attach last tracked object versions to ticket"),
        ATTACH_DEPENDENT_OBJECTS_TO_TICKET("Attach dependent objects to ticket"),
        MOVE_TICKET_TO_PREV_STAGE("Move ticket to prev stage"),
        MOVE_TICKET_TO_NEXT_STAGE("Move ticket to next stage"),
        MOVE_TICKETS_TO_DEVELOPMENT("Move tickets to development"),
        START_TRANSPORTS_FOR_TICKETS("Start transports for tickets"),
        FINISH_TRANSPORTS_FOR_TICKETS("Finish transports for tickets"),
        CANCEL_TICKET("Cancel ticket"),
        RESOLVE_TICKETS_IN_BATCH_MODE("Resolve tickets in batch mode"),
        LOOKUP_TESTCASES_FOR_TICKET("Lookup test cases for ticket"),
        LINK_TICKET_WITH_TESTCASES("Link ticket with test cases"),
        BUILD_TICKET_REPORT("Build ticket report"),
        DELETE_TICKET_REPORT("Delete ticket report"),
        MIGRATE_TRANSPORT_CONFIGURATIONS("Migrate transport configurations"),
        DELETE_TICKET("Delete ticket"),
        UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES("Update transport configuration with static values"),
        UPDATE_TRANSPORT_STATUS("Update transport status"),
        MIGRATE_PASSWORDS("Migrate passwords"),
        SYNC_CTS_TRANSPORT_ENTRIES("Sync CTS transport results"),

        CREATE_TRANSPORT_WITH_LATEST_VERSIONS("Create transport with latest versions"),
        VALIDATE_TRANSPORT("Validate transport"),
        IMPORT_TRANSPORT("Import transport"),
        ROLLBACK_TRANSPORT("Rollback transport"),
        COMPLETE_TRANSPORT("Complete transport"),

        IMPORT_TRANSPORTS_IN_BATCH("Import transports in batch"),
        ROLLBACK_TRANSPORTS_IN_BATCH("Rollback transports in batch"),
        COMPLETE_BATCH_IMPORT("Complete batch import"),

        SKIP_IMPORT("Skip import"),

        SAVE_TRANSPORT_CONFIGURATION("Save transport configuration"),
        BATCH_UPDATE_TRANSPORT_CONFIGURATIONS("Batch update transport configurations"),
        DELETE_TRANSPORT("Delete transport"),
        CHECK_SECURITY_CONTENT("Check security content"),

        ENABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("Enable scheduled import for transport"),
        DISABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("Disable scheduled import for transport"),

        PROCESS_APPROVAL("Process approval"),

        START_REPLICATION("Start replication")
        ;

        /**
         * Human-readable label inserted into the "operation is not allowed" message for
         * replication landscapes.
         */
        private String title;

        /**
         * Builds a new fixed-size list on each call; any operation not listed, such as
         * CREATE_TICKET or the release operations, is rejected on landscapes with replication
         * enabled. UNDEFINED is included so that the boolean checks never fail on replication
         * alone.
         */
        public static List<Operation> manualOperationsAllowedForReplicationLandscapes() {
            return Arrays.asList(
                    UNDEFINED,
                    START_REPLICATION,
                    CANCEL_TICKET,
                    MOVE_TICKET_TO_NEXT_STAGE,
                    BUILD_TICKET_REPORT,
                    DELETE_TICKET_REPORT,
                    DELETE_TICKET,
                    UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES,
                    UPDATE_TRANSPORT_STATUS,
                    VALIDATE_TRANSPORT,
                    IMPORT_TRANSPORT,
                    ROLLBACK_TRANSPORT,
                    COMPLETE_TRANSPORT,
                    SAVE_TRANSPORT_CONFIGURATION,
                    BATCH_UPDATE_TRANSPORT_CONFIGURATIONS,
                    DELETE_TRANSPORT,
                    CHECK_SECURITY_CONTENT
            );
        }

        Operation(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
