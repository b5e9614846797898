/*
 * Sends a MailSendRequest through an Apache Camel endpoint whose URI the request itself builds
 * from its mail properties via getSmtpUrlCreator. sendEmail validates those properties and
 * resolves the endpoint from the CamelContext. It fills the exchange's in-message with body,
 * headers and attachments, then runs a short-lived producer on it. Any failure, including an
 * exchange marked failed, is logged and rethrown wrapped in a plain Exception carrying the
 * original message.
 */
package com.garravan.irt.email;

import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.service.mail.MailProperties;

import java.util.Map;

import javax.mail.util.ByteArrayDataSource;

import lombok.AllArgsConstructor;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Producer;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.attachment.DefaultAttachment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service providing email sending functionality directly from the server.
 */
@Service
@AllArgsConstructor
public class DirectEmailSender implements EmailSender {

    private static final Logger log = LoggerFactory.getLogger(DirectEmailSender.class);

    /**
     * Used only to resolve endpoints by URI; getEndpoint reuses an endpoint already registered for
     * that URI or creates one.
     */
    private final CamelContext camelContext;

    /**
     * Method sending MailSendRequest by sending it as an Exchange object to a correct camel endpoint.
     * In case of sending failure an exception is thrown.
     *
     * @param mailSendRequest MailSendRequest to be sent
     * @throws Exception exception thrown in case of sending failure
     */
    @Override
    public void sendEmail(MailSendRequest mailSendRequest) throws Exception {
        log.debug("#sendEmail: mailSendRequest={}", mailSendRequest);

        try {
            // Validation sits inside the try, so its failures are logged and wrapped like send
            // failures; the request's isCheckEmailTo flag is passed along with the properties.
            MailProperties.validate(mailSendRequest.getMailProperties(), mailSendRequest.isCheckEmailTo());
            Endpoint endpoint = camelContext.getEndpoint(mailSendRequest.getSmtpUrlCreator().apply(mailSendRequest.getMailProperties()));
            Exchange exchange = endpoint.createExchange();
            prepareAttachmentMessage(mailSendRequest, exchange);

            sendViaEndpoint(endpoint, exchange, mailSendRequest);

        } catch (Exception e) {
            log.error(String.format("Can't send email notification to %s", mailSendRequest.getEmailTo()), e);

            // The wrapper keeps the cause, but callers see only Exception and must use getCause to
            // reach the Camel or validation exception.
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * A new producer is created for each send, started before processing and closed by
     * try-with-resources afterwards.
     */
    private void sendViaEndpoint(Endpoint endpoint, Exchange exchange, MailSendRequest mailSendRequest) throws Exception {
        try (Producer producer = endpoint.createProducer()) {
            log.debug(String.format("Trying to send email to %s", mailSendRequest.getEmailTo()));

            producer.start();
            producer.process(exchange);

            // Camel can record an error on the exchange instead of throwing from process, so the
            // failed flag must be checked to turn such errors into exceptions.
            if (exchange.isFailed()) {
                handleFailedExchange(exchange, mailSendRequest.getEmailTo());
            }
        }
    }

    private void prepareAttachmentMessage(MailSendRequest mailSendRequest, Exchange exchange) {
        // getIn(AttachmentMessage.class) views the in-message as one that accepts attachments; the
        // body is set as given, with no blank check.
        AttachmentMessage in = exchange.getIn(AttachmentMessage.class);
        in.setBody(mailSendRequest.getEmailBody());

        setAttachmentMessageHeaders(mailSendRequest, in);
        setAttachments(mailSendRequest, in);
    }

    private void setAttachmentMessageHeaders(MailSendRequest mailSendRequest, AttachmentMessage in) {
        for (Map.Entry<String, String> headerToValue : mailSendRequest.getHeaders().entrySet()) {
            in.setHeader(headerToValue.getKey(), headerToValue.getValue());
        }
    }

    /**
     * A null or empty list adds nothing. The file name is also the attachment key, so a later
     * attachment with the same name replaces the earlier one.
     */
    private void setAttachments(MailSendRequest mailSendRequest, AttachmentMessage in) {

        if (CollectionUtils.isEmpty(mailSendRequest.getAttachments())) {
            return;
        }

        for (Attachment attachment : mailSendRequest.getAttachments()) {
            String fileName = attachment.getFileNameWithExtension();
            DefaultAttachment defaultAttachment = new DefaultAttachment(new ByteArrayDataSource(attachment.getOriginalPayload(), attachment.getType()));
            defaultAttachment.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
            in.addAttachmentObject(fileName, defaultAttachment);
        }
    }

    /**
     * The exchange's recorded exception is rethrown as is. A failed exchange with none gets a
     * generic Exception naming the recipient.
     */
    private void handleFailedExchange(Exchange exchange, String recipient) throws Exception {
        Exception exception = exchange.getException();
        if (exception != null) {
            log.error("Email notification to {} was not sent.", recipient, exception);
            throw exception;
        } else {
            String errorMessage = "Email notification to " + recipient + " was not sent due to an unknown error.";
            log.error(errorMessage);
            throw new Exception(errorMessage);
        }
    }
}
