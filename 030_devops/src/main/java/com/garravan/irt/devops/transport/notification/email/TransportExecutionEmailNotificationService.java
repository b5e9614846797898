/*
 * Builds and sends the completion email for a finished transport process.
 * sendEmailNotificationIfNeeds first checks the landscape's notification switch and the creator
 * id. It then gathers To addresses (the creator, then each ticket assignee) and cc addresses from
 * the landscape's configured extra list, keeping only addresses that resolve through the user
 * facade to active users. Cc entries that are already in To are dropped, and cc moves to To when
 * To is empty. Subject and body come from the process type, the technical transport id and any
 * stored process error message, and the mail goes out through the inherited sendEmail.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.springframework.util.CollectionUtils.isEmpty;

@Service
public class TransportExecutionEmailNotificationService extends AbstractEmailNotificationService {

    private static final Logger log = LoggerFactory.getLogger(TransportExecutionEmailNotificationService.class);

    /**
     * Placeholders in order: the process title, the technical transport id, then either " with
     * failures" or an empty string.
     */
    private static final String EMAIL_SUBJECT = "%s of %s was completed%s";

    /**
     * HTML placeholders in order: process title, failure suffix, technical transport id, optional
     * error block, transport link, closing signature.
     */
    private static final String EMAIL_TEMPLATE = "%s was completed%s for transport %s.<br>" +
        "%s" +
        "Details: %s<br>" +
        "<br>" +
        "%s";

    private final UserServiceFacade userServiceFacade;
    private final String contextUrl;

    public TransportExecutionEmailNotificationService(UserServiceFacade userServiceFacade,
                                                      EmailSenderFactory emailSenderFactory,
                                                      MailPropertiesService mailPropertiesService,
                                                      @Value("${report.url}") String contextUrl) {
        super(emailSenderFactory, mailPropertiesService);
        this.userServiceFacade = userServiceFacade;
        this.contextUrl = contextUrl;
    }

    /**
     * Sends email notifications to involved users (transport process creator, assignees) and additional users
     * about the completed transport process.
     *
     * @param transport - transport instance for which notification email should be sent.
     * @param transportProcessCreatorTechnicalId - technical id of the user who started transport process.
     */
    void sendEmailNotificationIfNeeds(Transport transport,
                                             TransportProcessType transportProcessType,
                                             String transportProcessCreatorTechnicalId) {
        log.debug("#sendEmailNotificationIfNeeds: transport={}, transportProcessType={}, transportProcessCreatorTechnicalId={}",
            transport, transportProcessType, transportProcessCreatorTechnicalId);

        // Returns before any user lookup when the landscape disables completion emails or the
        // creator id is blank.
        if (!checkIfNotificationShouldBeSent(transport, transportProcessCreatorTechnicalId)) {
            log.trace("Skipped email notification for transport process completion. Transport id: {}", transport.getId());
            return;
        }

        // The creator goes in first, then one entry per ticket whose assignee email is not blank;
        // no exclusion set is passed, so two tickets with the same assignee add that address
        // twice.
        List<String> recipientsList = new ArrayList<>();
        addEmailToRecipientsList(recipientsList, transportProcessCreatorTechnicalId);

        transport.getTickets().stream().filter(ticket -> isNotBlank(ticket.getAssigneeEmail())).forEach(ticket -> {
            addEmailToRecipientsList(recipientsList, ticket.getAssigneeEmail());
        });

        List<String> ccList = new ArrayList<>();
        // This snapshot of the To list is taken before cc is built, so a configured extra address
        // that is already a recipient is not repeated in cc; the check compares the configured
        // string exactly as given.
        Set<String> emailsToExcludeFromCc = new HashSet<>(recipientsList);
        transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig()
            .getAdditionalEmailsToInformAboutExecution()
            .forEach(emailForCcList -> addEmailToRecipientsList(ccList, emailForCcList, emailsToExcludeFromCc));

        // Nothing is sent when both lists are empty, for example an inactive creator, no assignees
        // and no configured extras.
        if (recipientsList.isEmpty() && ccList.isEmpty()) {
            log.debug("Skipped email notification for transport process completion due to the empty recipients and cc list. Transport id: {}",
                transport.getId());
            return;
        }

        // With no direct recipient but some cc addresses, the cc users become the To list; for
        // example an inactive creator, no assignees and two configured extras give two To
        // addresses and an empty cc.
        if (recipientsList.isEmpty()) {
            recipientsList.addAll(ccList);
            ccList.clear();
        }

        sendEmail(buildEmailSubject(transport, transportProcessType), recipientsList, ccList,
            buildEmailBody(transport, transportProcessType));
    }

    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail) {
        addEmailToRecipientsList(recipientsList, targetUserEmail, null);
    }

    /**
     * Adds the looked-up user's stored email only when the user exists, is active and its email is
     * not the literal "superUser", and when the given address is not in the exclusion set; a null
     * or empty set excludes nothing.
     */
    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail, Set<String> emailsToExclude) {
        User targetUser = userServiceFacade.getUserWithRolesByEmail(targetUserEmail);
        if (targetUser != null && targetUser.isActive() && !targetUser.getEmail().equals("superUser") &&
            (isEmpty(emailsToExclude) || !emailsToExclude.contains(targetUserEmail))) {
            recipientsList.add(targetUser.getEmail());
        }
    }

    /**
     * Example: IMPORT with technical id T-1 and a non-blank process error message gives "Import
     * process of T-1 was completed with failures"; a blank message drops the suffix.
     */
    private String buildEmailSubject(Transport transport, TransportProcessType transportProcessType) {
        return String.format(EMAIL_SUBJECT, buildProcessTitleFromTransportProcessType(transportProcessType),
            transport.getTechnicalTransportId(), isNotBlank(transport.getDeserializedAdditionalData()
            .getTransportProcessErrorMessage()) ? " with failures" : "");
    }

    /**
     * Newlines in the error text become <br> so a multi-line message keeps its breaks in HTML,
     * while carriage returns stay as they are; without errors the error block is empty and the
     * details link follows the first line.
     */
    private String buildEmailBody(Transport transport, TransportProcessType transportProcessType) {
        boolean transportProcessHasErrors = isNotBlank(transport.getDeserializedAdditionalData()
            .getTransportProcessErrorMessage());
        return String.format(EMAIL_TEMPLATE, buildProcessTitleFromTransportProcessType(transportProcessType),
            transportProcessHasErrors ? " with failures" : "",
            transport.getTechnicalTransportId(),
            transportProcessHasErrors ? String.format("Errors: <br>%s<br>",
                transport.getDeserializedAdditionalData()
                    .getTransportProcessErrorMessage()
                    .replaceAll("\\n", "<br>")) : "",
            buildTransportLink(transport), "Regards,<br>Examplesoft");
    }

    private boolean checkIfNotificationShouldBeSent(Transport transport, String transportProcessCreatorTechnicalId) {
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig()
            .isEnableForTransportProcessCompletion()) {
            return false;
        }

        if (isBlank(transportProcessCreatorTechnicalId)) {
            return false;
        }

        return true;
    }

    /**
     * Single and batch variants share one title. Any unlisted type throws
     * IllegalArgumentException, and because the subject is built first, that exception ends
     * sendEmailNotificationIfNeeds before any send. A null type throws NullPointerException from
     * the enum switch.
     */
    private String buildProcessTitleFromTransportProcessType(TransportProcessType transportProcessType) {
        switch (transportProcessType) {
            case IMPORT:
            case BATCH_IMPORT:
                return "Import process";
            case ROLLBACK:
            case BATCH_ROLLBACK:
                return "Rollback process";
            case TRANSPORT_PROCESS_COMPLETION:
                return "Complete import process";
            case PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT:
                return "Check import process";
            case PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
            case PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory import process without changelist activation";
            case PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION:
                return "PI Integration Directory changelist activation process";
            default:
                throw new IllegalArgumentException("Unexpected transport process type: " + transportProcessType);
        }
    }

    /**
     * Points at the client-side route under contextUrl; for example, technical id T-1 gives an
     * anchor to contextUrl followed by #/devops/transport/T-1, with T-1 as its text.
     */
    private String buildTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>",
            contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }

}
