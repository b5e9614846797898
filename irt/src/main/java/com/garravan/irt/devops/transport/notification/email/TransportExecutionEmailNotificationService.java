/*
 * Decides whether a finished transport process should trigger an email and, if so, builds the
 * recipient lists, subject and HTML body, then calls the inherited sendEmail. Two checks come
 * first: the landscape's notification config must enable completion emails, and the creator id
 * must not be blank. The to list holds the creator and the ticket assignees. The cc list holds the
 * landscape's additional addresses, minus any that are already in the to list. A non-blank process
 * error message adds " with failures" to the subject and body, and the body then lists the errors.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Responsible for the preparing params for email notification about transport process completion
 *
 */
@Service
public class TransportExecutionEmailNotificationService extends AbstractEmailNotificationService {

    private static final Logger log = LoggerFactory.getLogger(TransportExecutionEmailNotificationService.class);

    /**
     * For IMPORT, transport id T1 and a blank error message, the subject is "Import process of T1
     * was completed".
     */
    private static final String EMAIL_SUBJECT = "%s of %s was completed%s";

    // processTitle + failuresSuffix + transportId + errorsBodyPart + transportLink + emailEnd
    private static final String EMAIL_TEMPLATE = "%s was completed%s for transport %s.<br>" +
            "%sDetails: %s" +
            "<br><br>" +
            "%s";

    private final UserServiceFacade userServiceFacade;

    /**
     * Base URL taken from the report.url property and used as the prefix of the transport link in
     * the body.
     */
    private final String contextUrl;

    public TransportExecutionEmailNotificationService(
            UserServiceFacade userServiceFacade,
            EmailSenderFactory emailSenderFactory,
            MailPropertiesService mailPropertiesService,
            @Value("${report.url}") String contextUrl
    ) {
        super(emailSenderFactory, mailPropertiesService);
        this.userServiceFacade = userServiceFacade;
        this.contextUrl = contextUrl;
    }

    /**
     * Steps run in this order: the gate checks, the to list, the cc list, the empty to list check,
     * and then the send. The creator id is passed to the lookup by email, like the assignee
     * addresses are.
     */
    void sendEmailNotificationIfNeeds(Transport transport, TransportProcessType transportProcessType, String transportProcessCreatorTechnicalId) {
        log.debug(
                "#sendEmailNotificationIfNeeds: transport={}, transportProcessType={}, transportProcessCreatorTechnicalId={}",
                transport,
                transportProcessType,
                transportProcessCreatorTechnicalId
        );

        if (!checkIfNotificationShouldBeSent(transport, transportProcessCreatorTechnicalId)) {
            log.trace("Skipped email notification for transport process completion. Transport id: {}", transport.getId());
            return;
        }

        // No deduplication happens, so a user who is both creator and assignee, or who is assignee
        // on two tickets, is added more than once.
        List<String> recipientsList = new ArrayList<>();

        // add email of user who executed
        addEmailToRecipientsList(recipientsList, transportProcessCreatorTechnicalId);

        // add email of ticket assignee
        transport.getTickets().stream()
                .filter(ticket -> StringUtils.isNotBlank(ticket.getAssigneeEmail()))
                .forEach(ticket -> addEmailToRecipientsList(recipientsList, ticket.getAssigneeEmail()));

        List<String> ccList = new ArrayList<>();
        // A snapshot of the to list taken before cc is filled. The match is an exact,
        // case-sensitive string comparison against the stored emails of the resolved users.
        Set<String> emailsToExcludeFromCc = new HashSet<>(recipientsList);

        // add additional emails
        transport
                .getLandscape()
                .getDeserializedAdditionalData()
                .getEmailNotificationConfig()
                .getAdditionalEmailsToInformAboutExecution()
                .forEach(emailForCcList -> addEmailToRecipientsList(ccList, emailForCcList, emailsToExcludeFromCc));

        // This check comes after the cc list is built, so an email is never sent to cc addresses
        // alone.
        if (recipientsList.isEmpty()) {
            log.debug("Skipped email notification for transport process completion due to the empty recipients list. Transport id: {}", transport.getId());
            return;
        }

        sendEmail(
                buildEmailSubject(transport, transportProcessType),
                recipientsList,
                ccList,
                buildEmailBody(transport, transportProcessType)
        );
    }

    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail) {
        addEmailToRecipientsList(recipientsList, targetUserEmail, null);
    }

    /**
     * An address is added only if a user is found for it, that user is active, and its email is
     * not "superUser". The value added is the user's stored email, but the exclusion check uses
     * the input string.
     */
    private void addEmailToRecipientsList(List<String> recipientsList, String targetUserEmail, Set<String> emailsToExclude) {
        User targetUser = userServiceFacade.getUserWithRolesByEmail(targetUserEmail);

        if (targetUser != null) {
            if (targetUser.isActive() && !targetUser.getEmail().equals("superUser")) {
                if (CollectionUtils.isEmpty(emailsToExclude) || !emailsToExclude.contains(targetUserEmail)) {
                    recipientsList.add(targetUser.getEmail());
                }
            }
        }
    }

    /**
     * The subject and body test the error message separately but apply the same blank rule, so
     * they always agree on " with failures".
     */
    private String buildEmailSubject(Transport transport, TransportProcessType transportProcessType) {
            return String.format(
                    EMAIL_SUBJECT,
                    buildProcessTitleFromTransportProcessType(transportProcessType),
                    transport.getTechnicalTransportId(),
                    StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage()) ? " with failures" : ""
            );
    }

    /**
     * Newlines in the error message become <br>. For example, "a\nb" is rendered as "Errors:
     * <br>a<br>b<br>" before the Details link.
     */
    private String buildEmailBody(Transport transport, TransportProcessType transportProcessType) {
        boolean transportProcessHasErrors = StringUtils.isNotBlank(transport.getDeserializedAdditionalData().getTransportProcessErrorMessage());

        return String.format(
                EMAIL_TEMPLATE,
                buildProcessTitleFromTransportProcessType(transportProcessType),
                transportProcessHasErrors ? " with failures" : "",
                transport.getTechnicalTransportId(),
                transportProcessHasErrors
                        ? String.format(
                        "Errors: <br>%s<br>",
                        transport.getDeserializedAdditionalData().getTransportProcessErrorMessage().replaceAll("\\n", "<br>")
                )
                        : "",
                buildTransportLink(transport),
                EmailNotificationConstants.EMAIL_END
        );
    }

    /**
     * Returns true only when completion emails are enabled for the landscape and the creator id is
     * not blank.
     */
    private boolean checkIfNotificationShouldBeSent(Transport transport, String transportProcessCreatorTechnicalId) {
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForTransportProcessCompletion()) {
            return false;
        }

        if (StringUtils.isBlank(transportProcessCreatorTechnicalId)) {
            return false;
        }

        return true;
    }

    /**
     * An unlisted type throws IllegalArgumentException. Because the subject is built before
     * sendEmail is called, this exception escapes its catch block and reaches the listener.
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
     * For id T1 the result is an anchor pointing to contextUrl followed by
     * "#/devops/transport/T1", with T1 as the link text.
     */
    private String buildTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>", contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }
}
