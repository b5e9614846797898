/*
 * Sends a MailSendRequest over SMTP to a mail server reached through a SOCKS5 proxy socket.
 * sendEmail first rejects a blank recipient. It then reads the authentication type, credentials
 * for basic authentication, port, host and sender address from the named destination into a
 * DestinationServiceEndpointDetails. Next it opens the proxy socket for the configured location
 * and connects it to that host and port. Finally it builds a JavaMail Session and MimeMessage and
 * hands the already connected socket to an SMTPTransport. A missing destination property stops the
 * send with an IllegalArgumentException before any socket is opened.
 */
package com.garravan.irt.email;

import com.garravan.integration.common.factory.SmtpClientsFactory;
import com.garravan.irt.common.model.enumeration.MailProtocol;
import com.garravan.irt.email.constants.EmailConstants;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.sap.cloud.sdk.cloudplatform.connectivity.Destination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sun.mail.smtp.SMTPTransport;

import io.vavr.control.Option;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service responsible for sending email through Cloud Connector.
 * Required parameters:
 * irt.cloud-connector.email-destination-name -> name of the mail destination
 * irt.cloud-connector.locationId -> location ID of the Cloud Connector where the destination resides
 */
@Service
public class CloudConnectorEmailSender implements EmailSender {

    private static final Logger log = LoggerFactory.getLogger(CloudConnectorEmailSender.class);
    /**
     * Name of the destination that is looked up on every send; the colon gives an empty default,
     * so startup does not fail when the property is absent.
     */
    @Value("${irt.cloud-connector.email-destination-name:}")
    private String emailDestinationName;
    /**
     * Passed to SmtpClientsFactory.getForOnPremiseIntegration on every send to obtain the proxy
     * socket factory.
     */
    @Value("${irt.cloud-connector.locationId:}")
    private String locationId;

    public CloudConnectorEmailSender() {

    }

    /**
     * Sets only the destination name; locationId keeps whatever Spring injects, or stays null when
     * the object is built directly.
     */
    public CloudConnectorEmailSender(String emailDestinationName) {
        this.emailDestinationName = emailDestinationName;
    }

    /**
     * Validation comes first, so a blank recipient fails before any destination lookup or network
     * access. Destination details are resolved on each call rather than held in this bean.
     */
    @Override
    public void sendEmail(MailSendRequest mailSendRequest) throws Exception {
        log.debug("#sendEmail: mailSendRequest={}", mailSendRequest);
        validateSentTo(mailSendRequest.getEmailTo());

        DestinationServiceEndpointDetails destinationServiceEndpointDetails = createDestinationServiceEndpointDetails();
        SmtpClientsFactory smtpClientsFactory = SmtpClientsFactory.getForOnPremiseIntegration(locationId);

        sendEmailToDestination(smtpClientsFactory, mailSendRequest, destinationServiceEndpointDetails);
    }

    /**
     * Whether sendMessage returns or throws, try-with-resources closes the proxy socket, which
     * ends the SMTP connection with it.
     */
    private void sendEmailToDestination(SmtpClientsFactory smtpClientsFactory,
                                        MailSendRequest mailSendRequest,
                                        DestinationServiceEndpointDetails destinationServiceEndpointDetails) throws Exception {
        // the SMTP connection is tunnelled through the Cloud Connector SOCKS5 proxy socket
        try (Socket socket = smtpClientsFactory.createAuthorizedSocks5ProxySocket()) {
            // The socket must already be connected to the mail host and port, because
            // transport.connect(socket) uses the given open socket instead of dialing the server
            // itself.
            socket.connect(new InetSocketAddress(destinationServiceEndpointDetails.getDestinationHost(), destinationServiceEndpointDetails.getDestinationPort()));
            Session session = createSession(destinationServiceEndpointDetails);
            MimeMessage mimeMessage = createMimeMessage(mailSendRequest, destinationServiceEndpointDetails.getMailFrom(), session);
            // The cast is needed because connect(Socket) is defined on SMTPTransport, not on the
            // generic Transport returned by getTransport.
            SMTPTransport transport = (SMTPTransport) session.getTransport(MailProtocol.smtp.name());
            transport.connect(socket);
            // getAllRecipients returns only the TO addresses added in createMimeMessage, so no
            // other recipients receive the message.
            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            log.debug("message sent to {}", mailSendRequest.getEmailTo());
        }
    }

    /**
     * The anonymous Authenticator closes over the details object, so user name and password are
     * handed to JavaMail only when the transport asks for them during connect. The authentication
     * type is never null here, because createDestinationServiceEndpointDetails throws when it
     * cannot set one.
     */
    private Session createSession(DestinationServiceEndpointDetails destinationServiceEndpointDetails) {

        if (destinationServiceEndpointDetails.getAuthenticationType().equals(AuthenticationType.BASIC_AUTHENTICATION)) {
            Authenticator authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(destinationServiceEndpointDetails.getUserName(), destinationServiceEndpointDetails.getPassword());
                }
            };
            return Session.getInstance(createPropertiesWithAuth(), authenticator);
        } else {
            return Session.getInstance(createProperties());
        }
    }

    private MimeMessage createMimeMessage(MailSendRequest mailSendRequest, String mailFrom, Session session) throws MessagingException {
        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(mailFrom));
        mimeMessage.addRecipients(Message.RecipientType.TO, mailSendRequest.getEmailTo());
        setMimeMessageHeaders(mailSendRequest, mimeMessage);

        // With attachments, the body becomes the first part of a multipart, and a blank body is
        // replaced by an empty string so the part still has text content. With a null or empty
        // list, the body and content type go straight onto the message.
        if (!CollectionUtils.isEmpty(mailSendRequest.getAttachments())) {
            log.debug("body contains attachments {}", mailSendRequest.getAttachments());
            Multipart multipart = new MimeMultipart();
            String emailBody = StringUtils.isNotBlank(mailSendRequest.getEmailBody()) ? mailSendRequest.getEmailBody() : "";
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(emailBody, mailSendRequest.getTypeOfContent());
            multipart.addBodyPart(mimeBodyPart);
            setAttachments(mailSendRequest, multipart);
            mimeMessage.setContent(multipart);
        } else {
            mimeMessage.setContent(mailSendRequest.getEmailBody(), mailSendRequest.getTypeOfContent());
        }

        return mimeMessage;
    }


    /**
     * setHeader replaces any earlier value of the same name. The map is iterated without a null
     * check, so the request must supply one, though it may be empty.
     */
    private void setMimeMessageHeaders(MailSendRequest mailSendRequest, MimeMessage mimeMessage) throws MessagingException {
        for (Map.Entry<String, String> headerEntry : mailSendRequest.getHeaders().entrySet()) {
            mimeMessage.setHeader(headerEntry.getKey(), headerEntry.getValue());
        }
    }

    /**
     * Each attachment becomes its own body part holding its bytes under its declared MIME type.
     * Attachments are added in list order after the text part.
     */
    private void setAttachments(MailSendRequest mailSendRequest, Multipart multipart) throws MessagingException {
        for (Attachment attachment : mailSendRequest.getAttachments()) {
            MimeBodyPart attachPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(attachment.getOriginalPayload(), attachment.getType());
            attachPart.setDataHandler(new DataHandler(source));
            attachPart.setFileName(attachment.getFileNameWithExtension());
            multipart.addBodyPart(attachPart);
        }
    }

    /**
     * Shared base for both session kinds; mail.mime.charset makes UTF-8 the default for text parts
     * that state no charset.
     */
    private Properties createProperties() {
        Properties props = new Properties();
        props.put("mail.transport.protocol", MailProtocol.smtp);
        props.put("mail.mime.charset", "UTF-8");
        return props;
    }

    /**
     * mail.smtp.auth=true makes the transport perform SMTP AUTH using the Authenticator given to
     * the session.
     */
    private Properties createPropertiesWithAuth() {
        Properties props = createProperties();
        props.put("mail.smtp.auth", Boolean.toString(true));
        return props;
    }

    /**
     * Properties are read in a fixed order: authentication, credentials, port, host, sender. The
     * first missing one raises an IllegalArgumentException naming it, and the rest are not read.
     */
    private DestinationServiceEndpointDetails createDestinationServiceEndpointDetails() {
        Destination destination = DestinationAccessor.getDestination(emailDestinationName);
        DestinationServiceEndpointDetails destinationServiceEndpointDetails = new DestinationServiceEndpointDetails();

        Option<Object> authentication = destination.get("Authentication");
        String authType = authentication.isDefined() ? (String) authentication.get() : null;

        // The type must be both present and listed in EmailConstants.SUPPORTED_AUTH_TYPES before
        // fromName is called, so fromName does not throw here for a name missing from that list.
        if (authentication.isDefined() && EmailConstants.SUPPORTED_AUTH_TYPES.contains(authType)) {
            destinationServiceEndpointDetails.setAuthenticationType(AuthenticationType.fromName(authType));
        } else {
            throw new IllegalArgumentException("authentication type is not valid from destination service");
        }

        log.debug("connection uses auth_type : {}", destinationServiceEndpointDetails.getAuthenticationType());
        if (destinationServiceEndpointDetails.getAuthenticationType().equals(AuthenticationType.BASIC_AUTHENTICATION)) {
            setLocalServerAuthCredentials(destination, destinationServiceEndpointDetails);
        }

        // The port may be stored as a number or as text; String.valueOf followed by parseInt
        // handles both, e.g. "587" becomes 587. A non-numeric value throws NumberFormatException.
        Option<Object> portOpt = destination.get("mail.smtp.port");
        if (portOpt.isDefined()) {
            Object port = portOpt.get();
            destinationServiceEndpointDetails.setDestinationPort(Integer.parseInt(String.valueOf(port)));
        } else {
            throw new IllegalArgumentException("port cannot be retrieved from destination service");
        }

        Option<Object> hostOpt = destination.get("mail.smtp.host");
        if (hostOpt.isDefined()) {
            Object host = hostOpt.get();
            destinationServiceEndpointDetails.setDestinationHost(String.valueOf(host));
        } else {
            throw new IllegalArgumentException("host cannot be retrieved from destination service");
        }

        Option<Object> mailFromOpt = destination.get("mail.smtp.from");
        if (mailFromOpt.isDefined()) {
            Object mailFrom = mailFromOpt.get();
            destinationServiceEndpointDetails.setMailFrom(String.valueOf(mailFrom));
        } else {
            throw new IllegalArgumentException("sender email cannot be retrieved from destination service");
        }

        log.debug("created destinationServiceEndpointDetails {}", destinationServiceEndpointDetails);
        return destinationServiceEndpointDetails;
    }

    /**
     * Called only for basic authentication. Each value is cast to String, so a non-string value in
     * the destination fails with ClassCastException.
     */
    private void setLocalServerAuthCredentials(Destination destination, DestinationServiceEndpointDetails destinationServiceEndpointDetails) {
        Option<Object> userOpt = destination.get("mail.user");
        if (userOpt.isDefined()) {
            String userName = (String) userOpt.get();
            destinationServiceEndpointDetails.setUserName(userName);
        } else {
            throw new IllegalArgumentException("user name cannot be retrieved from destination service");
        }

        Option<Object> passwordOpt = destination.get("mail.password");
        if (passwordOpt.isDefined()) {
            String password = (String) passwordOpt.get();
            destinationServiceEndpointDetails.setPassword(password);
        } else {
            throw new IllegalArgumentException("password cannot be retrieved from destination service");
        }
    }

    /**
     * isBlank rejects null, empty and whitespace-only input, so "  " fails here; the address
     * format itself is only checked later, when the message is built.
     */
    private void validateSentTo(String emailTo) {
        if (StringUtils.isBlank(emailTo)) {
            throw new IllegalArgumentException("The 'emailTo' parameter is missing. Please include a valid email address as the 'emailTo' argument.");
        }
    }

    /**
     * Maps the destination's Authentication value to the two modes that createSession
     * distinguishes.
     */
    @Getter
    @AllArgsConstructor
    public enum AuthenticationType {

        BASIC_AUTHENTICATION("BasicAuthentication"),
        NO_AUTHENTICATION("NoAuthentication");

        private final String name;

        /**
         * Matching ignores case, so "noauthentication" resolves to NO_AUTHENTICATION; null or an
         * unknown name falls through to the exception.
         */
        public static AuthenticationType fromName(String name) {
            for (AuthenticationType type : AuthenticationType.values()) {
                if (type.getName().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No constant with name " + name + " found");
        }
    }

    /**
     * Mutable holder filled by createDestinationServiceEndpointDetails and read by createSession
     * and sendEmailToDestination within one send.
     */
    @Getter
    @Setter
    @ToString
    public static class DestinationServiceEndpointDetails {
        private String destinationHost;
        private String mailFrom;
        private Integer destinationPort;
        private AuthenticationType authenticationType;
        /**
         * Both credential fields are excluded from the generated toString, so the debug log of
         * this object does not print them.
         */
        @ToString.Exclude
        private String userName;
        @ToString.Exclude
        private String password;

    }
}
