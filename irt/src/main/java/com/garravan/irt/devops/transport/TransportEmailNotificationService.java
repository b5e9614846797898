/*
 * Decides which approval e-mail a transport group needs, then sends HTML e-mails either to
 * reviewers or to ticket assignees, ticket creators and the group creator.
 * defineTransportEmailNotificationType reads organization, group, transport and status from Camel
 * message headers. It checks that the stored transport already carries the header status and that
 * the group's statuses agree, then returns a type matching one of the two send methods. Both send
 * methods load the group's transports and their linked tickets, attach each ticket's transports,
 * and match recipients against the organization's users keyed by e-mail before filling the string
 * templates. On the CPI platform with non-binary landscapes, the target landscape item and
 * reviewer data come from per-landscape-item approval data; a send failure for one recipient is
 * logged and does not stop the rest.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.DatabaseTransactionException;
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
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildIdToObjectsMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.TransportStatus.DECLINED;
import static com.garravan.irt.common.model.enumeration.TransportStatus.IN_PROGRESS;
import static com.garravan.irt.common.model.enumeration.TransportStatus.WAITING_FOR_APPROVAL;

@Service
public class TransportEmailNotificationService {

    private static final Logger log = LoggerFactory.getLogger(TransportEmailNotificationService.class);

    /**
     * Filled with the comma-joined technical IDs of all tickets in the group, so every reviewer
     * gets the same subject.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "Please approve transports for %s";

    /**
     * Filled with the technical IDs of only the tickets prepared for that receiver, so different
     * receivers can get different subjects.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT = "Request of transports approval for %s was processed";

    /**
     * Placeholders in order: greeting name, transport technical IDs, ticket technical IDs,
     * landscape name, target system description, transport links joined by <br>, and the ticket
     * block, which already ends with EMAIL_END.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_TEMPLATE = "Hi, %s<br>" +
        "A user has requested approve of %s for %s.<br>" +
        "Landscape name: %s<br>" +
        "To target system: %s<br>" +
        "Please approve: <br>" +
        "%s<br><br>" +
        "Tickets:<br>" +
        "%s";

    /**
     * Placeholders: greeting name, landscape name, target system description, ticket block,
     * transport block. Each ticket block ends in <br><br>, so "Transports:" needs no break of its
     * own. EMAIL_END is appended to the transport block.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE = "Hi, %s<br>" +
        "Request of transports approval was processed.<br>" +
        "Landscape name: %s<br>" +
        "To target system: %s<br><br>" +
        "Tickets:<br>" +
        "%sTransports:<br>" +
        "%s";

    /**
     * One block per transport: link, colored status label from getTransportStatus, reviewer,
     * escaped comment or empty string.
     */
    private static final String EMAIL_NOTIFICATION_TRANSPORT_IFNO_TEMPLATE =
        "Transport %s was %s<br>" +
            "Reviewer: %s<br>" +
            "Comment: %s<br><br>";

    /**
     * One block per ticket: internal link, escaped title, external link or empty string, escaped
     * description or empty string.
     */
    private static final String EMAIL_NOTIFICATION_TICKET_IFNO_TEMPLATE =
        "Ticket %s<br>" +
            "Ticket title: %s<br>" +
            "External ID: %s<br>" +
            "Ticket description: %s<br><br>";

    /**
     * Appended to the last block of each body rather than written into the templates.
     */
    private static final String EMAIL_END = "Regards,<br>Example DevOps";

    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    private final UserServiceFacade userServiceFacade;

    private final MailPropertiesService mailPropertiesService;

    private final PropertyServiceFacade propertyServiceFacade;

    /**
     * Comes from report.url; link helpers put #/devops/... directly after it with no separator
     * added.
     */
    private final String contextUrl;

    /**
     * Created once from the factory and reused for each e-mail this service sends.
     */
    private final EmailSender emailSender;

    public TransportEmailNotificationService(
        TransportDao transportDao,
        TicketDao ticketDao,
        UserServiceFacade userServiceFacade,
        MailPropertiesService mailPropertiesService,
        PropertyServiceFacade propertyServiceFacade,
        @Value("${report.url}") String contextUrl,
        EmailSenderFactory emailSenderFactory
    ) {
        this.transportDao = transportDao;
        this.ticketDao = ticketDao;
        this.userServiceFacade = userServiceFacade;
        this.mailPropertiesService = mailPropertiesService;
        this.propertyServiceFacade = propertyServiceFacade;
        this.contextUrl = contextUrl;
        this.emailSender = emailSenderFactory.createEmailSender();
    }

    /**
     * Each parameter is bound from the Camel message header of the same name. Validation runs
     * first and may throw. The group then passes only if checkThatAllTransportsHaveSimilarStatus
     * accepts each transport, and the header status alone picks the type. Example: header
     * IN_PROGRESS with group {IN_PROGRESS, DECLINED} yields
     * NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE, while header WAITING_FOR_APPROVAL with
     * {WAITING_FOR_APPROVAL, DECLINED} yields WITHOUT_NOTIFICATION.
     */
    public TransportEmailNotificationType defineTransportEmailNotificationType(
        @Header("organizationId") String organizationId,
        @Header("transportGroupId") String transportGroupId,
        @Header("transportId") String transportId,
        @Header("transportStatus") TransportStatus transportStatus
    ) {
        log.debug("#defineTransportEmailNotificationType(String organizationId, String transportGroupId): {}, {}", organizationId, transportGroupId);
        boolean batchMode = false;
        Map<String, Transport> transportIdToTransportMap = getAndValidateTransports(organizationId, transportGroupId, transportId, transportStatus, batchMode);
        if (CollectionUtils.isEmpty(transportIdToTransportMap.entrySet())) {
            log.warn(String.format("Transports with transportGroupId %s wasn't found", transportGroupId));
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // A group whose statuses don't fit the header under that check's rules gets no e-mail at
        // all.
        if (!checkThatAllTransportsHaveSimilarStatus(transportIdToTransportMap.values(), transportStatus)) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // CREATED (a soft decline) is routed to creator/assignee here. The group check only lets
        // it through when every transport is exactly CREATED.
        switch (transportStatus) {
            case WAITING_FOR_APPROVAL:
                return TransportEmailNotificationType.NOTIFICATION_TO_REVIEWERS;

            case DECLINED:
            case CREATED:
            case IN_PROGRESS:
                return TransportEmailNotificationType.NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE;

            // Statuses outside these cases send nothing.
            default:
                return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
    }

    /**
     * Only transports of the group still in WAITING_FOR_APPROVAL are loaded. Reviewers, landscape
     * and target item all come from the first of them, so the query must return at least one
     * transport or get(0) throws. Each reviewer receives the same subject and body apart from the
     * greeting name.
     */
    public void sendEmailNotificationToReviewers(
        @Header("organizationId") String organizationId,
        @Header("transportGroupId") String transportGroupId
    ) {
        log.debug("#sendEmailNotificationToReviewers(String organizationId, String transportGroupId): {}, {}", organizationId, transportGroupId);
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        transportSearchCriteria.setTransportStatuses(SetUtils.hashSet(TransportStatus.WAITING_FOR_APPROVAL));
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = getTicketsByTransports(organizationId, transports, batchMode);
        Map<String, User> userEmailToUserMap = buildIdToObjectMap(userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId), User::getEmail);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // stored value removes the creator from the reviewers below.
        Property transportCreatorCanApproveOwnTransportsProperty = propertyServiceFacade.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true");
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(transportCreatorCanApproveOwnTransportsProperty.getValue());
        // A new mutable set is returned, so removing the creator here does not alter the source
        // reviewer list.
        Set<String> reviewers = getReviewersFromTransport(transports.get(0));
        if (!transportCreatorCanApproveOwnTransports) {
            // getCreatedBy is compared against reviewer e-mails here, as it is against the
            // e-mail-keyed user map elsewhere in this class.
            reviewers.remove(transports.get(0).getCreatedBy());
        }
        // Read once and shared by all e-mails of this run.
        MailProperties mailProperties = mailPropertiesService.getMailProperties();

        List<String> ticketTechnicalIds = getValuesList(tickets, Ticket::getTechnicalTicketId);
        for (String reviewer : reviewers) {
            // An entry equal to "superUser" is skipped and gets no e-mail.
            if ("superUser".equals(reviewer)) {
                continue;
            }
            sendEmail(
                mailProperties,
                String.format(REVIEWER_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                buildBodyForReviewerEmailNotification(transports, tickets, reviewer, transports.get(0).getLandscape(), getLandscapeItemThatHasBeenReviewed(transports.get(0)), userEmailToUserMap),
                reviewer
            );
        }
    }

    /**
     * All transports of the group are loaded regardless of status. Receivers are ticket assignees,
     * ticket creators and the group creator, each kept only if the e-mail matches an organization
     * user. Their ticket sets merge: someone who is assignee and creator of ticket A and creator
     * of ticket B gets one e-mail covering A and B. Landscape and target item come from the first
     * transport, so an empty group makes get(0) throw.
     */
    public void sendEmailNotificationToCreatorAndAssignee(
        @Header("organizationId") String organizationId,
        @Header("transportGroupId") String transportGroupId
    ) {
        log.debug("#sendEmailNotificationToCreatorAndAssignee(String organizationId, String transportGroupId): {}, {}", organizationId, transportGroupId);
        boolean batchMode = true;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = getTicketsByTransports(organizationId, transports, batchMode);
        Map<String, User> userEmailToUserMap = buildIdToObjectMap(userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId), User::getEmail);
        Map<String, Set<Ticket>> receiverEmailToTicketsMap = new HashMap<>();
        appendTicketsAssigneesToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        appendTicketsCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        // The group creator is attached to all tickets, so that person's e-mail lists the whole
        // group.
        appendTransportGroupCreatorToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, transports.get(0).getCreatedBy());
        MailProperties mailProperties = mailPropertiesService.getMailProperties();

        for (Map.Entry<String, Set<Ticket>> receiverEmailToTickets : receiverEmailToTicketsMap.entrySet()) {
            String receiverEmail = receiverEmailToTickets.getKey();
            Set<Ticket> preparedTickets = receiverEmailToTickets.getValue();
            // Skipped the same way as in the reviewer path.
            if ("superUser".equals(receiverEmail)) {
                continue;
            }
            List<String> ticketTechnicalIds = getValuesList(preparedTickets, Ticket::getTechnicalTicketId);
            // Only transports linked to this receiver's tickets are listed, taken from the lists
            // attached by getTicketsByTransports.
            sendEmail(
                mailProperties,
                String.format(ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                buildBodyForAssigneeOrCreatorEmailNotification(
                    getTransportsRelatedToPreparedTickets(preparedTickets),
                    preparedTickets,
                    receiverEmail,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                ),
                receiverEmail
            );
        }
    }

    /**
     * Keys tickets by assignee e-mail.
     */
    private void appendTicketsAssigneesToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap,
        List<Ticket> tickets,
        Map<String, User> userEmailToUserMap
    ) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getAssigneeEmail);
    }

    /**
     * Keys tickets by creator; the value is matched against e-mail keys.
     */
    private void appendTicketsCreatorsToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap,
        List<Ticket> tickets,
        Map<String, User> userEmailToUserMap
    ) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getCreatedBy);
    }

    /**
     * Groups the tickets by the key from keyFetcher, then adds each group to that receiver's set,
     * creating the set on first use. Keys that are not e-mails of organization users are dropped.
     * Because the values are sets, running this for assignees and then creators merges tickets
     * instead of duplicating them.
     */
    private void appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap,
        List<Ticket> tickets,
        Map<String, User> userEmailToUserMap,
        Function<Ticket, String> keyFetcher
    ) {
        Map<String, List<Ticket>> creatorToTicketsMap = buildIdToObjectsMapFromList(tickets, keyFetcher);
        for (Map.Entry<String, List<Ticket>> assigneeToTickets : creatorToTicketsMap.entrySet()) {
            if (!userEmailToUserMap.containsKey(assigneeToTickets.getKey())) {
                continue;
            }
            receiverEmailToTicketsMap.computeIfAbsent(assigneeToTickets.getKey(), k -> new HashSet<>()).addAll(assigneeToTickets.getValue());
        }
    }

    private void appendTransportGroupCreatorToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap,
        List<Ticket> tickets,
        Map<String, User> userEmailToUserMap,
        String transportsGroupCreatorEmail
    ) {
        // getOrDefault with null acts like get; a creator unknown to the organization is simply
        // not added.
        User transportsCreator = userEmailToUserMap.getOrDefault(transportsGroupCreatorEmail, null);
        if (transportsCreator != null) {
            receiverEmailToTicketsMap.computeIfAbsent(transportsGroupCreatorEmail, k -> new HashSet<>()).addAll(tickets);
        }
    }

    /**
     * Depends on each ticket's transports having been set by getTicketsByTransports. A transport
     * linked to several tickets is added once, because the same instance from that method's ID map
     * is reused in every list.
     */
    private Set<Transport> getTransportsRelatedToPreparedTickets(Collection<Ticket> tickets) {
        Set<Transport> transportsRelatedToPreparedTickets = new HashSet<>();
        for (Ticket ticket : tickets) {
            transportsRelatedToPreparedTickets.addAll(ticket.getTransports());
        }
        return transportsRelatedToPreparedTickets;
    }

    /**
     * Loads the group without landscape data and indexes it by ID. Throws ApplicationException
     * when the header transport is not in the group. Throws DatabaseTransactionException when its
     * stored status differs from the header status, meaning the read does not yet show the update
     * the message carries.
     */
    private Map<String, Transport> getAndValidateTransports(String organizationId, String transportGroupId, String transportId, TransportStatus transportStatus, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        Map<String, Transport> transportIdToTransportMap = buildIdToObjectMap(
            transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode),
            AbstractEntity::getId
        );
        if (!transportIdToTransportMap.containsKey(transportId)) {
            log.error(String.format("Transports with group id %s doesn't contain transport with id %s", transportGroupId, transportId));
            throw new ApplicationException(String.format("Transports with group id %s doesn't contain transport with id %s", transportGroupId, transportId));
        }
        if (!transportStatus.equals(transportIdToTransportMap.get(transportId).getStatus())) {
            throw new DatabaseTransactionException(String.format("Database transaction of updating transport with id %s hasn't been committed", transportId));
        }
        return transportIdToTransportMap;
    }

    /**
     * For CPI, reviewers are those of the landscape item picked by
     * getLandscapeItemThatHasBeenReviewed; on binary CPI landscapes that is the item at index 1.
     * Other platforms use the landscape's transport reviewer list. A new HashSet is returned so
     * callers can remove entries.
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
     * A transport passes if its status equals the target. It also passes if the target is
     * WAITING_FOR_APPROVAL and it is IN_PROGRESS, or if target and its status are both in
     * {DECLINED, IN_PROGRESS}; && binds tighter than ||, giving this grouping. Example: target
     * DECLINED with {DECLINED, IN_PROGRESS} returns true; target CREATED with {CREATED, DECLINED}
     * returns false at the second transport.
     */
    private boolean checkThatAllTransportsHaveSimilarStatus(Collection<Transport> transports, TransportStatus transportStatus) {
        for (Transport transport : transports) {
            if (WAITING_FOR_APPROVAL.equals(transportStatus) && IN_PROGRESS.equals(transport.getStatus())
                || (DECLINED.equals(transportStatus) || IN_PROGRESS.equals(transportStatus)) &&
                (DECLINED.equals(transport.getStatus()) || IN_PROGRESS.equals(transport.getStatus()))
                || transportStatus.equals(transport.getStatus())
            ) {
                continue;
            }
            return false;
        }
        // An empty collection also returns true.
        return true;
    }

    /**
     * On CPI non-binary landscapes, the transport status is mapped to the matching landscape item
     * status. The items are then scanned in order for the first whose approval data for this
     * transport has that status. All other landscapes use the item at index 1 directly.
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

                // Statuses other than the three above, CREATED among them, end in an exception
                // here.
                default:
                    log.warn(String.format("Send approval email notification is available only for transports with status: " +
                        "WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s", transport.getStatus()));
                    throw new ApplicationException(String.format("Send approval email notification is available only for transports with status: " +
                        "WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s", transport.getStatus()));
            }
            List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
            LandscapeItem nextLandscapeItem = null;
            // Starts at index 1, so the first landscape item is never chosen; with fewer than two
            // items nextLandscapeItem stays null and the method throws below.
            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(currentLandscapeItem.getId());
                // Items without approval data for this transport are passed over.
                if (landscapeItemApprovalData != null && landscapeItemStatus.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                    nextLandscapeItem = currentLandscapeItem;
                    break;
                }
            }
            if (nextLandscapeItem == null) {
                log.error(String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s",
                    transport.getId(), transport.getStatus(), transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                ));
                throw new ApplicationException(String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s",
                    transport.getId(), transport.getStatus(), transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                ));
            }
            return nextLandscapeItem;
        } else {
            // Needs at least two landscape items, otherwise get(1) throws
            // IndexOutOfBoundsException.
            return transport.getLandscape().getLandscapeItems().get(1);
        }
    }

    /**
     * Reads the transport-to-ticket links for these transports, fetches the linked tickets, then
     * sets on each ticket the list of these transports linked to it. Example: links (T1,K1),
     * (T2,K1), (T2,K2) give K1 the list [T1, T2] and K2 the list [T2]. A ticket with no link gets
     * an empty list; later steps read these lists to pick transports per receiver.
     */
    private List<Ticket> getTicketsByTransports(String organizationId, List<Transport> transports, boolean batchMode) {
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(getValuesList(transports, AbstractEntity::getId), batchMode);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        // A ticket linked to several transports appears more than once in this ID list.
        ticketSearchCriteria.setTicketIds(getValuesList(transportToTicketLinks, TransportToTicketLink::getTicketId));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        Map<String, Transport> transportIdToTransportMap = buildIdToObjectMap(transports, AbstractEntity::getId);
        Map<String, ArrayList<Transport>> ticketIdToTransports = new HashMap<>();
        for (TransportToTicketLink transportToTicketLink : transportToTicketLinks) {
            ticketIdToTransports.computeIfAbsent(transportToTicketLink.getTicketId(), k -> new ArrayList<>())
                .add(transportIdToTransportMap.get(transportToTicketLink.getTransportId()));
        }
        for (Ticket ticket : tickets) {
            ticket.setTransports(ticketIdToTransports.getOrDefault(ticket.getId(), new ArrayList<>()));
        }
        return tickets;
    }

    /**
     * Builds one ticket block per ticket and appends EMAIL_END to it, because the ticket block
     * fills the template's last placeholder. The greeting uses the user's name when the reviewer
     * e-mail matches an organization user, else the raw e-mail. Free text is HTML-escaped, while
     * links come from helpers that build their own markup.
     */
    private String buildBodyForReviewerEmailNotification(
        List<Transport> transports, List<Ticket> tickets,
        String reviewer, Landscape landscape,
        LandscapeItem targetLandscapeItem, Map<String, User> userEmailToUserMap

    ) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(String.format(
                EMAIL_NOTIFICATION_TICKET_IFNO_TEMPLATE,
                getTicketLink(ticket),
                StringEscapeUtils.escapeHtml4(ticket.getName()),
                getExternalTicketLink(ticket),
                StringUtils.isNotBlank(ticket.getDescriptionLog()) ? StringEscapeUtils.escapeHtml4(ticket.getDescriptionLog()) : ""
            ));
        }
        ticketsInfo.append(EMAIL_END);
        return String.format(
            REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            StringEscapeUtils.escapeHtml4(userEmailToUserMap.containsKey(reviewer) ? userEmailToUserMap.get(reviewer).getName() : reviewer),
            StringEscapeUtils.escapeHtml4(StringUtils.join(getValuesList(transports, Transport::getTechnicalTransportId), ", ")),
            StringEscapeUtils.escapeHtml4(StringUtils.join(getValuesList(tickets, Ticket::getTechnicalTicketId), ", ")),
            StringEscapeUtils.escapeHtml4(landscape.getName()),
            StringEscapeUtils.escapeHtml4(targetLandscapeItem.getSystemDescription()),
            StringUtils.join(getTransportsLinks(transports), "<br>"),
            ticketsInfo
        );
    }

    /**
     * The ticket block fills the middle of the template and the transport block the end, so
     * EMAIL_END is appended after the transports here.
     */
    private String buildBodyForAssigneeOrCreatorEmailNotification(
        Collection<Transport> transports, Collection<Ticket> tickets,
        String assigneeOrCreator, Landscape landscape,
        LandscapeItem targetLandscapeItem, Map<String, User> userEmailToUserMap
    ) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(String.format(
                EMAIL_NOTIFICATION_TICKET_IFNO_TEMPLATE,
                getTicketLink(ticket),
                StringEscapeUtils.escapeHtml4(ticket.getName()),
                getExternalTicketLink(ticket),
                StringUtils.isNotBlank(ticket.getDescriptionLog()) ? StringEscapeUtils.escapeHtml4(ticket.getDescriptionLog()) : ""
            ));
        }
        StringBuilder transportsInfo = new StringBuilder();
        for (Transport transport : transports) {
            String reviewer = null;
            String reviewerComment = null;
            // On CPI non-binary landscapes, the reviewer comes from the approval data stored for
            // the target landscape item. Elsewhere it comes from the most recent approval record
            // with status APPROVED or DECLINED. If neither exists, reviewer and comment stay null.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(targetLandscapeItem.getId());
                if (landscapeItemApprovalData != null) {
                    reviewer = landscapeItemApprovalData.getReviewer();
                    reviewerComment = landscapeItemApprovalData.getReviewerComment();
                }
            } else {
                TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData().getLastTransportApprovalDataByApprovalStatus(SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED));
                if (transportApprovalData != null) {
                    reviewer = transportApprovalData.getReviewer();
                    reviewerComment = transportApprovalData.getReviewerComment();
                }
            }
            // A reviewer known to the organization is shown as "Name (email)", an unknown one as
            // the bare e-mail.
            transportsInfo.append(String.format(
                EMAIL_NOTIFICATION_TRANSPORT_IFNO_TEMPLATE,
                getTransportLink(transport),
                getTransportStatus(transport),
                StringEscapeUtils.escapeHtml4(userEmailToUserMap.containsKey(reviewer) ? String.format("%s (%s)", userEmailToUserMap.get(reviewer).getName(), reviewer) : reviewer),
                StringUtils.isNotBlank(reviewerComment) ? StringEscapeUtils.escapeHtml4(reviewerComment) : ""
            ));
        }
        transportsInfo.append(EMAIL_END);
        return String.format(
            ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE,
            StringEscapeUtils.escapeHtml4(userEmailToUserMap.containsKey(assigneeOrCreator) ? userEmailToUserMap.get(assigneeOrCreator).getName() : assigneeOrCreator),
            StringEscapeUtils.escapeHtml4(landscape.getName()),
            StringEscapeUtils.escapeHtml4(targetLandscapeItem.getSystemDescription()),
            ticketsInfo,
            transportsInfo
        );
    }

    /**
     * The technical ticket ID serves as both the hash-route segment and the link text, unescaped.
     */
    private String getTicketLink(Ticket ticket) {
        return String.format("<a href='%s#/devops/tickets/%s'>%s</a>", contextUrl, ticket.getTechnicalTicketId(), ticket.getTechnicalTicketId());
    }

    /**
     * Returns an empty string when both link and ID are blank. Otherwise it returns an anchor with
     * "#" as the fallback target and "external ticket" as the fallback text. Example: blank link
     * and ID "EXT-7" give <a href="#">EXT-7</a>.
     */
    private String getExternalTicketLink(Ticket ticket) {
        if (!StringUtils.isNotBlank(ticket.getExternalTicketLink()) && !StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            return "";
        }
        return String.format(
            "<a href=\"%s\">%s</a>",
            StringUtils.isNotBlank(ticket.getExternalTicketLink()) ? StringEscapeUtils.escapeHtml4(ticket.getExternalTicketLink()) : "#",
            StringUtils.isNotBlank(ticket.getExternalTicketId()) ? StringEscapeUtils.escapeHtml4(ticket.getExternalTicketId()) : "external ticket"
        );
    }

    /**
     * Same pattern as getTicketLink, using the transport route and technical transport ID.
     */
    private String getTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>", contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }

    private List<String> getTransportsLinks(List<Transport> transports) {
        List<String> transportsLinks = new ArrayList<>();
        for (Transport transport : transports) {
            transportsLinks.add(getTransportLink(transport));
        }
        return transportsLinks;
    }

    /**
     * Maps the status to a colored label placed after "Transport <link> was". Any other status
     * logs a warning and leaves the label empty.
     */
    private String getTransportStatus(Transport transport) {
        switch (transport.getStatus()) {
            case DECLINED:
                return "<span style=\"color:red\">declined</span>";

            case CREATED:
                return "<span style=\"color:red\">declined softly</span>";

            case IN_PROGRESS:
                return "<span style=\"color:green\">approved</span>";

            default:
                log.warn(String.format("Send approval email notification is available only for transports with status: " +
                    "IN_PROGRESS, DECLINED, but was gotten transport with status %s", transport.getStatus()));
                return "";
        }
    }

    /**
     * Any exception from building or sending is logged and not rethrown, so one failed recipient
     * does not stop the loops that send to the others.
     */
    private void sendEmail(MailProperties mailProperties, String subject, String emailBody, String emailTo) {
        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, subject, emailBody, emailTo);
            emailSender.sendEmail(mailSendRequest);
        } catch (Exception e) {
            log.error(String.format("Can't send email notification to %s", emailTo), e);
        }
    }

    /**
     * Returns a function rather than a string, so the URI is built later from the MailProperties
     * the function is given. Values sit inside Camel's RAW() syntax, which keeps characters such
     * as & or + in credentials and addresses from being read as URI syntax. contentType is fixed
     * to text/html.
     */
    private Function<MailProperties, String> defineSmtpUrlCreator(String emailTo) {
        return mailPropertiesForSmtpUrlCreation -> String.format(
            "%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&contentType=text/html&mail.smtp.starttls.enable=%s",
            mailPropertiesForSmtpUrlCreation.getMailProtocol().name(),
            mailPropertiesForSmtpUrlCreation.getSmtpHost(),
            mailPropertiesForSmtpUrlCreation.getSmtpPort(),
            mailPropertiesForSmtpUrlCreation.getSmtpUsername(),
            mailPropertiesForSmtpUrlCreation.getSmtpPassword(),
            mailPropertiesForSmtpUrlCreation.getEmailFrom(),
            emailTo,
            mailPropertiesForSmtpUrlCreation.isEnableStartTLS()
        );
    }

    /**
     * Bundles mail properties, body, recipient, HTML content type and the URI builder. The subject
     * travels as the "subject" entry of the header map, and setCheckEmailTo(false) is set on each
     * request.
     */
    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String subject, String emailBody, String emailTo) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(emailBody);
        mailSendRequest.setCheckEmailTo(false);
        mailSendRequest.setEmailTo(emailTo);
        mailSendRequest.setTypeOfContent("text/html;charset=UTF-8");
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(emailTo));
        Map<String, String> headers = new HashMap<>();
        headers.put("subject", subject);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }

}
