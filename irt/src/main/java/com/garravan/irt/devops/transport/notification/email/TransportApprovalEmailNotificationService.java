/*
 * Decides whether a change to a transport should send approval emails, and builds and sends HTML
 * messages for the transport's whole group. The public entry point first settles a notification
 * type: nothing unless the landscape enables approval-action emails and every transport in the
 * group is in a compatible status. It then reloads the group with its tickets and the
 * organisation's users. Reviewers of the target landscape item are told what awaits approval. Once
 * the group is decided, ticket assignees, ticket creators and the group creator each get one
 * message covering their tickets and the related transports. Tickets are given their transports in
 * memory, and every body is filled from fixed templates, with user-supplied text HTML-escaped.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportEmailNotificationType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class TransportApprovalEmailNotificationService extends AbstractEmailNotificationService {

    /**
     * The single placeholder takes the ticket technical IDs joined by ", ", so tickets T-1 and T-2
     * give "Please approve transports for T-1, T-2".
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "Please approve transports for %s";

    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT = "Request of transports approval for %s was processed";

    /**
     * Seven placeholders, in order: reviewer name, transport technical IDs, ticket technical IDs,
     * landscape name, target system description, transport links joined by <br>, and the ticket
     * info block with the sign-off appended.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_TEMPLATE = "Hi, %s<br>" +
        "A user has requested approve of %s for %s.<br>" +
        "Landscape name: %s<br>" +
        "To target system: %s<br>" +
        "Please approve: <br>" +
        "%s<br>" +
        "<br>" +
        "Tickets:<br>" +
        "%s";

    /**
     * Five placeholders: recipient name, landscape name, target system, ticket info block, and
     * transport info block. The ticket block ends with a blank <br> line, so the Transports
     * heading starts on its own line.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE = "Hi, %s<br>" +
        "Request of transports approval was processed.<br>" +
        "Landscape name: %s<br>" +
        "To target system: %s<br>" +
        "<br>" +
        "Tickets:<br>" +
        "%sTransports:<br>" +
        "%s";

    /**
     * Filled once per transport: transport link, coloured status text from getTransportStatus,
     * reviewer, and comment (empty when blank).
     */
    private static final String EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE = "Transport %s was %s<br>" +
        "Reviewer: %s<br>" +
        "Comment: %s<br>" +
        "<br>";

    /**
     * Filled once per ticket: internal ticket link, escaped title, external link or empty text,
     * and escaped description (empty when blank).
     */
    private static final String EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE = "Ticket %s<br>" +
        "Ticket title: %s<br>" +
        "External ID: %s<br>" +
        "Ticket description: %s<br>" +
        "<br>";

    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    private final UserServiceFacade userServiceFacade;

    private final PropertyServiceFacade propertyServiceFacade;

    /**
     * Base URL from the report.url property that prefixes every internal ticket and transport
     * link, as in <contextUrl>#/devops/tickets/<id>.
     */
    private final String contextUrl;

    public TransportApprovalEmailNotificationService(TransportDao transportDao,
                                                     TicketDao ticketDao,
                                                     UserServiceFacade userServiceFacade,
                                                     MailPropertiesService mailPropertiesService,
                                                     PropertyServiceFacade propertyServiceFacade,
                                                     @Value("${report.url}") String contextUrl,
                                                     EmailSenderFactory emailSenderFactory) {
        // The sender factory and mail properties go to the superclass, which provides the
        // sendEmail used below.
        super(emailSenderFactory, mailPropertiesService);
        this.transportDao = transportDao;
        this.ticketDao = ticketDao;
        this.userServiceFacade = userServiceFacade;
        this.propertyServiceFacade = propertyServiceFacade;
        this.contextUrl = contextUrl;
    }

    /**
     * Only this method is not private. The batchMode flag set here goes to every DAO call made
     * while sending. The type check below uses its own flag, false, for its lookup.
     */
    void sendEmailNotificationIfNeeds(Transport transport) {
        log.debug("#sendEmailNotificationIfNeeds: transport={}", transport);
        final boolean batchMode = true;
        // The type is worked out from the triggering transport plus a fresh load of its group, so
        // one transport's update can produce emails about all of its siblings.
        TransportEmailNotificationType emailNotificationType = determineTransportEmailNotificationType(transport);
        switch (emailNotificationType) {
            case NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE:
                sendEmailNotificationToCreatorAndAssignee(transport.getGroupId(), transport.getOrganizationId(), batchMode);
                break;
            case NOTIFICATION_TO_REVIEWERS:
                sendEmailNotificationToReviewers(transport.getGroupId(), transport.getOrganizationId(), batchMode);
                break;
            // The switch has no default branch, so a notification type not listed here sends
            // nothing and logs nothing.
            case WITHOUT_NOTIFICATION:
                log.debug("Email notification for transport with groupId = {} and id = {} is skipped", transport.getGroupId(), transport.getId());
                break;
        }
    }

    private TransportEmailNotificationType determineTransportEmailNotificationType(Transport transport) {
        final boolean batchMode = false;
        // This landscape-level switch is checked before any DAO access, so disabled landscapes
        // never trigger a group lookup.
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForApprovalActions()) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // Loads the group without landscapes, because only IDs and statuses are needed to compare
        // the siblings.
        Map<String, Transport> transportIdToTransportMap = getTransportsByGroupId(transport.getGroupId(), transport.getOrganizationId(), batchMode);
        if (CollectionUtils.isEmpty(transportIdToTransportMap.entrySet())) {
            log.warn(String.format("Transports with transportGroupId %s wasn't found", transport.getGroupId()));
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // If any sibling is still in a status that does not fit the trigger's status, no email
        // goes out yet. A later update that completes the group passes this check.
        if (!checkThatAllTransportsHaveSimilarStatus(transportIdToTransportMap.values(), transport.getStatus())) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // WAITING_FOR_APPROVAL goes to reviewers. DECLINED, CREATED and IN_PROGRESS are all
        // outcomes of a review, so they go to creators and assignees. Any other status sends
        // nothing.
        switch (transport.getStatus()) {
            case WAITING_FOR_APPROVAL:
                return TransportEmailNotificationType.NOTIFICATION_TO_REVIEWERS;
            case DECLINED:
            case CREATED:
            case IN_PROGRESS:
                return TransportEmailNotificationType.NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE;
            default:
                return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
    }

    /**
     * Only WAITING_FOR_APPROVAL transports of the group are loaded. The first one supplies the
     * creator, the landscape and the reviewed landscape item for every reviewer's message.
     */
    private void sendEmailNotificationToReviewers(String transportGroupId, String organizationId, boolean batchMode) {
        log.debug("#sendEmailNotificationToReviewers: transportGroupId={}, organizationId={}", transportGroupId, organizationId);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        transportSearchCriteria.setTransportStatuses(SetUtils.hashSet(TransportStatus.WAITING_FOR_APPROVAL));
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = getTicketsByTransports(organizationId, transports, batchMode);
        // Users are keyed by email, because reviewers, assignees and creators are all stored as
        // email strings. Display names are looked up in this map, and emails absent from it are
        // shown raw.
        Map<String, User> userEmailToUserMap = Utils.buildIdToObjectMap(
            userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId),
            User::getEmail
        );
        // The string "true" is passed along with the property name. Boolean.parseBoolean treats
        // any value other than a case-insensitive "true" as false.
        Property transportCreatorCanApproveOwnTransportsProperty = propertyServiceFacade.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true");
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(transportCreatorCanApproveOwnTransportsProperty.getValue());
        // Reviewers come from the reviewed landscape item on CPI landscapes and from the landscape
        // otherwise. The returned set is a fresh copy, so the removal below does not touch
        // landscape data.
        Set<String> reviewers = getReviewersFromTransport(transports.get(0));
        if (!transportCreatorCanApproveOwnTransports) {
            // When creators may not approve their own transports, the group creator gets no
            // reviewer email even if listed as a reviewer.
            reviewers.remove(transports.get(0).getCreatedBy());
        }
        // The subject lists every ticket of the group, and the same subject goes to each reviewer.
        List<String> ticketTechnicalIds = Utils.getValuesList(tickets, Ticket::getTechnicalTicketId);
        for (String reviewer : reviewers) {
            // The reserved account name superUser is never emailed, even if it appears among the
            // reviewers.
            if ("superUser".equals(reviewer)) {
                continue;
            }
            sendEmail(
                String.format(REVIEWER_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                reviewer,
                buildBodyForReviewerEmailNotification(
                    transports,
                    tickets,
                    reviewer,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Loads every transport of the group regardless of status. It then builds a map from recipient
     * email to the set of tickets that concern that recipient, and sends one message per map
     * entry.
     */
    private void sendEmailNotificationToCreatorAndAssignee(String transportGroupId, String organizationId, boolean batchMode) {
        log.debug("#sendEmailNotificationToCreatorAndAssignee: transportGroupId={}, organizationId={}", transportGroupId, organizationId);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = getTicketsByTransports(organizationId, transports, batchMode);
        Map<String, User> userEmailToUserMap = Utils.buildIdToObjectMap(
            userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId),
            User::getEmail
        );
        // Keys are recipient emails. Values are ticket sets, so someone who is both assignee and
        // creator of a ticket, or also the group creator, gets one email listing each ticket once
        // under Ticket equality.
        Map<String, Set<Ticket>> receiverEmailToTicketsMap = new HashMap<>();
        appendTicketsAssigneesToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        appendTicketsCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        // The group creator is added last with every ticket of the group. Because the sets are
        // merged, this widens any entry the creator already has instead of replacing it.
        appendTransportGroupCreatorToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap,
            transports.get(0).getCreatedBy()
        );
        for (Map.Entry<String, Set<Ticket>> receiverEmailToTickets : receiverEmailToTicketsMap.entrySet()) {
            String receiverEmail = receiverEmailToTickets.getKey();
            Set<Ticket> preparedTickets = receiverEmailToTickets.getValue();
            if ("superUser".equals(receiverEmail)) {
                continue;
            }
            // Each recipient's subject lists only that recipient's tickets. For example, an
            // assignee of T-2 alone gets "...for T-2", while the group creator gets all IDs.
            List<String> ticketTechnicalIds = Utils.getValuesList(preparedTickets, Ticket::getTechnicalTicketId);
            sendEmail(
                String.format(ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                receiverEmail,
                buildBodyForAssigneeOrCreatorEmailNotification(
                    getTransportsRelatedToPreparedTickets(preparedTickets),
                    preparedTickets,
                    receiverEmail,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Adds ticket assignees as recipients, keyed by each ticket's assignee email.
     */
    private void appendTicketsAssigneesToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                    List<Ticket> tickets,
                                                                    Map<String, User> userEmailToUserMap) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap,
            Ticket::getAssigneeEmail
        );
    }

    /**
     * Adds ticket creators as recipients, keyed by the ticket's createdBy value, which must be an
     * email for the user lookup to match.
     */
    private void appendTicketsCreatorsToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                   List<Ticket> tickets,
                                                                   Map<String, User> userEmailToUserMap) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap,
            Ticket::getCreatedBy
        );
    }

    /**
     * Groups the tickets by the value keyFetcher extracts, then merges each group into the
     * recipient map. Keys that are not the email of a known user of the organisation are skipped,
     * so external or deleted users receive nothing.
     */
    private void appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                              List<Ticket> tickets,
                                                                              Map<String, User> userEmailToUserMap,
                                                                              Function<Ticket, String> keyFetcher) {
        Map<String, List<Ticket>> creatorToTicketsMap = Utils.buildIdToObjectsMapFromList(tickets, keyFetcher);
        for (Map.Entry<String, List<Ticket>> assigneeToTickets : creatorToTicketsMap.entrySet()) {
            if (!userEmailToUserMap.containsKey(assigneeToTickets.getKey())) {
                continue;
            }
            // computeIfAbsent creates the set on a recipient's first appearance, and addAll merges
            // later appearances into it. Calling assignees and creators in either order gives the
            // same final map.
            receiverEmailToTicketsMap
                .computeIfAbsent(assigneeToTickets.getKey(), k -> new HashSet<>())
                .addAll(assigneeToTickets.getValue());
        }
    }

    /**
     * Adds the group creator with all tickets, but only when that email belongs to a known user.
     * getOrDefault with null behaves like a plain get here.
     */
    private void appendTransportGroupCreatorToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                         List<Ticket> tickets,
                                                                         Map<String, User> userEmailToUserMap,
                                                                         String transportsGroupCreatorEmail) {
        User transportsCreator = userEmailToUserMap.getOrDefault(transportsGroupCreatorEmail, null);
        if (transportsCreator != null) {
            receiverEmailToTicketsMap
                .computeIfAbsent(transportsGroupCreatorEmail, k -> new HashSet<>())
                .addAll(tickets);
        }
    }

    /**
     * Unions the transports attached to each ticket. The HashSet removes a transport shared by
     * several tickets, so it is listed once.
     */
    private Set<Transport> getTransportsRelatedToPreparedTickets(Collection<Ticket> tickets) {
        Set<Transport> transportsRelatedToPreparedTickets = new HashSet<>();
        for (Ticket ticket : tickets) {
            transportsRelatedToPreparedTickets.addAll(ticket.getTransports());
        }
        return transportsRelatedToPreparedTickets;
    }

    /**
     * Returns the group keyed by entity ID. The caller uses it only for an emptiness check and the
     * status comparison.
     */
    private Map<String, Transport> getTransportsByGroupId(String transportGroupId, String organizationId, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        return Utils.buildIdToObjectMap(transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode), AbstractEntity::getId);
    }

    /**
     * On CPI, the reviewer list belongs to the landscape item being reviewed, so different stages
     * of one landscape can have different reviewers. Other platforms use one list for the whole
     * landscape.
     */
    private Set<String> getReviewersFromTransport(Transport transport) {
        if (Platform.CPI.equals(transport.getLandscape().getPlatform())) {
            LandscapeItem nextLandscapeItem = getLandscapeItemThatHasBeenReviewed(transport);
            return new HashSet<>(nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        } else {
            return new HashSet<>(transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails());
        }
    }

    /**
     * Returns true only when every sibling fits the trigger's status. WAITING_FOR_APPROVAL also
     * accepts IN_PROGRESS siblings. DECLINED and IN_PROGRESS accept siblings in either of those
     * two statuses. Any other status, such as CREATED, requires an exact match. For example,
     * trigger DECLINED with siblings IN_PROGRESS and DECLINED gives true, but one sibling still
     * WAITING_FOR_APPROVAL gives false.
     */
    private boolean checkThatAllTransportsHaveSimilarStatus(Collection<Transport> transports, TransportStatus transportStatus) {
        for (Transport transport : transports) {
            if ((TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus) && TransportStatus.IN_PROGRESS.equals(transport.getStatus()))
                || ((TransportStatus.DECLINED.equals(transportStatus) || TransportStatus.IN_PROGRESS.equals(transportStatus)) && (TransportStatus.DECLINED.equals(transport.getStatus()) || TransportStatus.IN_PROGRESS.equals(transport.getStatus()))) || transportStatus.equals(transport.getStatus())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Finds the landscape item whose approval the transport's status refers to. On non-binary CPI
     * landscapes it scans the items from index 1 for the first one whose per-item approval data
     * carries the matching item status. Everywhere else it returns the item at index 1.
     */
    private LandscapeItem getLandscapeItemThatHasBeenReviewed(Transport transport) {
        if (Platform.CPI.equals(transport.getLandscape().getPlatform()) && !transport.getLandscape().isBinary()) {
            LandscapeItemStatus landscapeItemStatus;
            switch (transport.getStatus()) {
                case WAITING_FOR_APPROVAL:
                    landscapeItemStatus = LandscapeItemStatus.WAITING_FOR_APPROVAL;
                    break;
                case DECLINED:
                    landscapeItemStatus = LandscapeItemStatus.DECLINED;
                    break;
                case IN_PROGRESS:
                    landscapeItemStatus = LandscapeItemStatus.IN_PROGRESS;
                    break;
                // A transport in any other status, including CREATED, fails with
                // ApplicationException on non-binary CPI landscapes, after the same message is
                // logged as a warning.
                default:
                    log.warn(String.format("Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s", transport.getStatus()));
                    throw new ApplicationException(String.format("Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s", transport.getStatus()));
            }
            List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
            LandscapeItem nextLandscapeItem = null;
            // The scan starts at 1, so the first item is never returned. Given items [DEV, QA,
            // PROD], with QA data IN_PROGRESS and PROD data WAITING_FOR_APPROVAL, a
            // WAITING_FOR_APPROVAL transport yields PROD.
            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(currentLandscapeItem.getId());
                // Items without approval data on this transport are passed over, and the first
                // match wins when several items share the status.
                if (landscapeItemApprovalData != null && landscapeItemStatus.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                    nextLandscapeItem = currentLandscapeItem;
                    break;
                }
            }
            // No match means the transport's approval data disagrees with its status. That is
            // treated as an error, and the whole notification stops with ApplicationException.
            if (nextLandscapeItem == null) {
                log.error(String.format("Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s", transport.getId(), transport.getStatus(), transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()));
                throw new ApplicationException(String.format("Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s", transport.getId(), transport.getStatus(), transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()));
            }
            return nextLandscapeItem;
        } else {
            // Outside non-binary CPI the result does not depend on status, and the landscape needs
            // at least two items for this lookup.
            return transport.getLandscape().getLandscapeItems().get(1);
        }
    }

    /**
     * Loads the link rows for the given transports, fetches the linked tickets in one search, and
     * then attaches to each ticket the list of its transports taken from the given list. Tickets
     * are mutated in place and returned.
     */
    private List<Ticket> getTicketsByTransports(String organizationId, List<Transport> transports, boolean batchMode) {
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(Utils.getValuesList(transports, Transport::getId), batchMode);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(Utils.getValuesList(transportToTicketLinks, TransportToTicketLink::getTicketId));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        Map<String, Transport> transportIdToTransportMap = Utils.buildIdToObjectMap(transports, AbstractEntity::getId);
        // Transports are grouped by ticket ID from the link rows, so a ticket linked to two
        // transports of the group gets both.
        Map<String, ArrayList<Transport>> ticketIdToTransports = new HashMap<>();
        for (TransportToTicketLink transportToTicketLink : transportToTicketLinks) {
            ticketIdToTransports
                .computeIfAbsent(transportToTicketLink.getTicketId(), k -> new ArrayList<>())
                .add(transportIdToTransportMap.get(transportToTicketLink.getTransportId()));
        }
        for (Ticket ticket : tickets) {
            // A ticket with no links gets an empty list rather than keeping its previous value.
            ticket.setTransports(ticketIdToTransports.getOrDefault(ticket.getId(), new ArrayList<>()));
        }
        return tickets;
    }

    /**
     * Builds the reviewer message. The greeting uses the user's display name when the reviewer
     * email is known, otherwise the email itself. Landscape name, target system and ticket text
     * are escaped, while the technical IDs and generated links are inserted as they are.
     */
    private String buildBodyForReviewerEmailNotification(List<Transport> transports,
                                                         List<Ticket> tickets,
                                                         String reviewer,
                                                         Landscape landscape,
                                                         LandscapeItem targetLandscapeItem,
                                                         Map<String, User> userEmailToUserMap) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(String.format(
                EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                getTicketLink(ticket),
                escapeHtml(ticket.getName()),
                getExternalTicketLink(ticket),
                StringUtils.isNotBlank(ticket.getDescriptionLog()) ? escapeHtml(ticket.getDescriptionLog()) : ""
            ));
        }
        // The sign-off is appended to the ticket block because that block fills the template's
        // last placeholder.
        ticketsInfo.append("Regards,<br>Example Corp");
        return String.format(REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            escapeHtml(userEmailToUserMap.containsKey(reviewer) ? userEmailToUserMap.get(reviewer).getName() : reviewer),
            StringUtils.join(Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", "),
            StringUtils.join(Utils.getValuesList(tickets, Ticket::getTechnicalTicketId), ", "),
            escapeHtml(landscape.getName()),
            escapeHtml(targetLandscapeItem.getSystemDescription()),
            StringUtils.join(getTransportsLinks(transports), "<br>"),
            ticketsInfo
        );
    }

    /**
     * Builds the outcome message. The ticket block is built the same way as for reviewers. The
     * transport block shows, per transport, its status and who reviewed it with what comment.
     */
    private String buildBodyForAssigneeOrCreatorEmailNotification(Collection<Transport> transports,
                                                                  Collection<Ticket> tickets,
                                                                  String assigneeOrCreator,
                                                                  Landscape landscape,
                                                                  LandscapeItem targetLandscapeItem,
                                                                  Map<String, User> userEmailToUserMap) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(String.format(
                EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                getTicketLink(ticket),
                escapeHtml(ticket.getName()),
                getExternalTicketLink(ticket),
                StringUtils.isNotBlank(ticket.getDescriptionLog()) ? escapeHtml(ticket.getDescriptionLog()) : ""
            ));
        }
        StringBuilder transportsInfo = new StringBuilder();
        for (Transport transport : transports) {
            String reviewer = null;
            String reviewerComment = null;
            // On non-binary CPI landscapes, the reviewer and comment come from the transport's
            // approval data for the target item. Otherwise they come from its most recent approval
            // entry whose status is APPROVED or DECLINED. If no data is found, both stay null.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(targetLandscapeItem.getId());
                if (landscapeItemApprovalData != null) {
                    reviewer = landscapeItemApprovalData.getReviewer();
                    reviewerComment = landscapeItemApprovalData.getReviewerComment();
                }
            } else {
                TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData().getLastTransportApprovalDataByApprovalStatus(
                    SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED)
                );
                if (transportApprovalData != null) {
                    reviewer = transportApprovalData.getReviewer();
                    reviewerComment = transportApprovalData.getReviewerComment();
                }
            }
            transportsInfo.append(String.format(
                EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE,
                getTransportLink(transport),
                getTransportStatus(transport),
                escapeHtml(userEmailToUserMap.containsKey(reviewer) ? String.format("%s (%s)", userEmailToUserMap.get(reviewer).getName(), reviewer) : reviewer),
                StringUtils.isNotBlank(reviewerComment) ? escapeHtml(reviewerComment) : ""
            ));
        }
        // The sign-off closes the transport block, which fills the last placeholder of the outcome
        // template.
        transportsInfo.append("Regards,<br>Example Corp");
        return String.format(ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE,
            escapeHtml(userEmailToUserMap.containsKey(assigneeOrCreator) ? userEmailToUserMap.get(assigneeOrCreator).getName() : assigneeOrCreator),
            escapeHtml(landscape.getName()),
            escapeHtml(targetLandscapeItem.getSystemDescription()),
            ticketsInfo,
            transportsInfo
        );
    }

    /**
     * Uses the technical ticket ID as both the URL fragment segment and the visible link text.
     */
    private String getTicketLink(Ticket ticket) {
        return String.format("<a href='%s#/devops/tickets/%s'>%s</a>", contextUrl, ticket.getTechnicalTicketId(), ticket.getTechnicalTicketId());
    }

    /**
     * Returns an empty string only when both the external link and the external ID are blank.
     * Otherwise a missing link becomes href "#" and a missing ID becomes the text "external
     * ticket". For example, ID "EXT-5" with no link gives <a href="#">EXT-5</a>.
     */
    private String getExternalTicketLink(Ticket ticket) {
        if (!StringUtils.isNotBlank(ticket.getExternalTicketLink()) && !StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            return "";
        }
        return String.format("<a href=\"%s\">%s</a>",
            StringUtils.isNotBlank(ticket.getExternalTicketLink()) ? escapeHtml(ticket.getExternalTicketLink()) : "#",
            StringUtils.isNotBlank(ticket.getExternalTicketId()) ? escapeHtml(ticket.getExternalTicketId()) : "external ticket"
        );
    }

    /**
     * All user-supplied text in the emails passes through this HTML-4 entity escaping before it is
     * put into the HTML templates.
     */
    private static String escapeHtml(String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }

    private String getTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>", contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }

    /**
     * The links keep the order of the given list, and the reviewer body joins them with <br>.
     */
    private List<String> getTransportsLinks(List<Transport> transports) {
        List<String> transportsLinks = new ArrayList<>();
        for (Transport transport : transports) {
            transportsLinks.add(getTransportLink(transport));
        }
        return transportsLinks;
    }

    /**
     * Maps statuses to the coloured label shown in the outcome email. CREATED appears as a red
     * "declined softly", and IN_PROGRESS as a green "approved".
     */
    private String getTransportStatus(Transport transport) {
        switch (transport.getStatus()) {
            case DECLINED:
                return "<span style=\"color:red\">declined</span>";
            case CREATED:
                return "<span style=\"color:red\">declined softly</span>";
            case IN_PROGRESS:
                return "<span style=\"color:green\">approved</span>";
            // Any other status gives an empty label with a warning instead of failing, so the rest
            // of the email is still sent.
            default:
                log.warn(String.format("Send approval email notification is available only for transports with status: IN_PROGRESS, DECLINED, CREATED but was gotten transport with status %s", transport.getStatus()));
                return "";
        }
    }
}
