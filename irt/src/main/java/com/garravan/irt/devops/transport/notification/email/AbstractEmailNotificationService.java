/*
 * Sends HTML email notifications on behalf of subclasses. Each send reads the current mail
 * properties, joins the to and cc lists into comma-separated strings, adds a subject header and a
 * function that builds the SMTP endpoint URL, and passes the request to one sender created at
 * construction. Any exception thrown while reading properties, building the request or sending is
 * logged with the recipient list and not rethrown, so callers cannot tell whether delivery worked.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractEmailNotificationService {

    private static final Logger log = LoggerFactory.getLogger(AbstractEmailNotificationService.class);

    private final EmailSender emailSender;

    private final MailPropertiesService mailPropertiesService;

    protected AbstractEmailNotificationService(EmailSenderFactory emailSenderFactory, MailPropertiesService mailPropertiesService) {
        // The sender is created once per service instance and reused for every email it sends.
        this.emailSender = emailSenderFactory.createEmailSender();
        this.mailPropertiesService = mailPropertiesService;
    }

    protected void sendEmail(String subject, String emailTo, String emailBody) {
        // A null cc list is allowed here because concatEmails turns it into an empty string.
        sendEmail(subject, Collections.singletonList(emailTo), null, emailBody);
    }

    protected void sendEmail(String subject, List<String> emailToList, List<String> ccList, String emailBody) {
        try {
            // Properties are fetched on every call rather than kept in a field.
            MailProperties mailProperties = mailPropertiesService.getMailProperties();
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, subject, emailBody, emailToList, ccList);
            emailSender.sendEmail(mailSendRequest);
        } catch (Exception e) {
            log.error(String.format("Couldn't send email notification to %s", emailToList), e);
        }
    }

    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String subject, String emailBody, List<String> emailToList, List<String> ccList) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(emailBody);
        mailSendRequest.setCheckEmailTo(false);
        mailSendRequest.setEmailTo(concatEmails(emailToList));
        mailSendRequest.setCc(concatEmails(ccList));
        mailSendRequest.setTypeOfContent("text/html;charset=UTF-8");
        // The URL creator captures the already joined to and cc strings, so it must be built after
        // setEmailTo and setCc have run.
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(mailSendRequest.getEmailTo(), mailSendRequest.getCc()));

        Map<String, String> headers = new HashMap<>();
        headers.put("subject", subject);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }

    /**
     * Only the recipients are fixed here; protocol, host, port, credentials, sender address and
     * the STARTTLS flag come from whichever MailProperties the returned function is later applied
     * to.
     */
    private Function<MailProperties, String> defineSmtpUrlCreator(String emailTo, String cc) {
        // Recipient addresses and credentials are passed as RAW values, so characters such as '&'
        // in them do not break the query.
        return mailPropertiesForSmtpUrlCreation -> String.format("%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&cc=RAW(%s)&contentType=text/html&mail.smtp.starttls.enable=%s",
                mailPropertiesForSmtpUrlCreation.getMailProtocol().name(),
                mailPropertiesForSmtpUrlCreation.getSmtpHost(),
                mailPropertiesForSmtpUrlCreation.getSmtpPort(),
                mailPropertiesForSmtpUrlCreation.getSmtpUsername(),
                mailPropertiesForSmtpUrlCreation.getSmtpPassword(),
                mailPropertiesForSmtpUrlCreation.getEmailFrom(),
                emailTo,
                cc,
                mailPropertiesForSmtpUrlCreation.isEnableStartTLS());
    }

    /**
     * A null list gives an empty string and an empty list also gives an empty string; a list of
     * "a" and "b" gives "a, b".
     */
    private String concatEmails(List<String> emails) {
        if (emails == null) {
            return "";
        }
        return String.join(", ", emails);
    }
}
