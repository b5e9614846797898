/*
 * Builds one asynchronous XI protocol message and posts it to an agent's XISOAPAdapter message
 * servlet, returning the outcome as a SendMessageResult. sendMessage generates the message id and
 * send time, and has createRequestEntity wrap the payload in a two-part multipart body led by a
 * SOAP envelope. It then posts that body with basic authentication to a URL built from the agent's
 * connection properties and the sender channel id. Failures of the HTTP exchange are captured in
 * the result rather than thrown.
 */
package com.garravan.irt.service.messagesender;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.service.messagesender.dto.SendMessageResult;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.ProBaseClientUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProMessageSender {

    private static final Logger log = LoggerFactory.getLogger(ProMessageSender.class);

    /**
     * Formats the send time in GMT with millisecond precision and a literal trailing Z, so the
     * value in the envelope and in the result does not depend on the server's time zone.
     */
    private static final FastDateFormat DATE_FORMAT_WITH_MILLISECONDS = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("GMT"));

    private final HttpClientsFactory httpClientsFactory;
    private final SSLConnectionSocketFactory sslSocketFactory;

    public ProMessageSender(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        SSLConnectionSocketFactory sslSocketFactory) {
        this.httpClientsFactory = httpClientsFactory;
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Returns a result for every HTTP exchange: the status code, plus the response body as error
     * text on a non-200 status. When creating the client, posting or reading fails, the status is
     * null and the exception message becomes the error text. The generated message id and send
     * time are returned so the caller can record which message was sent.
     */
    public SendMessageResult sendMessage(
        Agent agent,
        CommunicationChannelID xiSenderChannelId,
        MessageHeaderID messageHeaderID,
        ProcessingType processingType,
        byte[] content
    ) throws Exception {

        log.debug("#sendMessage(Agent agent, CommunicationChannelID xiSenderChannelId, MessageHeaderID messageHeaderID, ProcessingType processingType, byte[] content): {}, {}, {}, {}, {}",
            agent,
            xiSenderChannelId,
            messageHeaderID,
            processingType,
            ArrayUtils.getLength(content)
        );

        // The same id and time go into both the envelope header and the returned result, tying the
        // result to the sent message.
        String messageId = UUID.randomUUID().toString();
        String timeSent = DATE_FORMAT_WITH_MILLISECONDS.format(new Date());

        HttpEntity sendXiMessageRequestEntity = createRequestEntity(
            messageId,
            messageHeaderID,
            processingType,
            timeSent,
            content
        );
        HttpResponse sendXiMessageResponse = null;

        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        // A blank party id leaves the first channel segment empty; for example a blank party,
        // component C and channel X give the query channel=:C:X, and the protocol is lower-cased,
        // so HTTPS becomes https.
        String url = String.format(
            "%s://%s:%s/XISOAPAdapter/MessageServlet?channel=%s:%s:%s",
            connectionProperties.getProtocol().toLowerCase(),
            connectionProperties.getHost(),
            connectionProperties.getPort(),
            StringUtils.isBlank(xiSenderChannelId.getPartyID()) ? "" : xiSenderChannelId.getPartyID(),
            xiSenderChannelId.getComponentID(),
            xiSenderChannelId.getChannelID()
        );
        // The entity, URL and connection properties are built before the try, so an exception from
        // them propagates to the caller instead of becoming a failed result.
        try {
            HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);
            HttpPost sendXiMessageRequest = new HttpPost(url);
            sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
            sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agent));
            sendXiMessageResponse = httpClient.execute(sendXiMessageRequest);

            int statusCode = sendXiMessageResponse.getStatusLine().getStatusCode();
            String errorMessage = null;
            if (statusCode != HttpStatus.SC_OK) {
                // On a non-200 status the response body is read as UTF-8 and kept as the error
                // message; a 200 response leaves it null.
                errorMessage = IOUtils.toString(sendXiMessageResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                log.warn("Status code: {}, errorMessage: {}", statusCode, errorMessage);
            }
            return new SendMessageResult(messageHeaderID.toString(), agent.getSystemId(), messageId, timeSent, statusCode, errorMessage);
        } catch (Exception ex) {
            log.error("Can't send message successfully: ", ex);
            return new SendMessageResult(messageHeaderID.toString(), agent.getSystemId(), messageId, timeSent, null, ExceptionUtils.getMessage(ex));
        } finally {
            // closeQuietly runs after either return and releases the response without letting
            // cleanup throw.
            HttpClientUtils.closeQuietly(sendXiMessageResponse);
        }
    }

    /**
     * Builds a multipart body whose first part is the SOAP envelope with routing headers and a
     * manifest, and whose second part is the raw payload. The manifest's cid reference and the
     * payload part's Content-ID use the same generated id, which is what links the manifest entry
     * to the payload part.
     */
    private HttpEntity createRequestEntity(String messageId, MessageHeaderID testObjectHeader, ProcessingType processingType, String timeSent, byte[] content) {

        String payloadId = UUID.randomUUID().toString();

        // A blank sender party becomes empty text, and so does a receiver party or component that
        // is blank or *. The whole Receiver element is left out only when both receiver party and
        // component are blank; for example party * with component B yields an empty Party and
        // Service B. The processing type title fills QualityOfService, and the current time in
        // milliseconds serves as the queue id.
        String filledTemplate = String.format(
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soapenv:Header><sap:Main xmlns:sap='http://sap.com/xi/XI/Message/30' versionMajor='3' versionMinor='1' soapenv:mustUnderstand='1'>" +
                "<sap:MessageClass>ApplicationMessage</sap:MessageClass><sap:ProcessingMode>asynchronous</sap:ProcessingMode><sap:MessageId>%s</sap:MessageId>" +
                "<sap:TimeSent>%s</sap:TimeSent><sap:Sender><sap:Party agency='http://sap.com/xi/XI' scheme='XIParty'>%s</sap:Party>" +
                "<sap:Service>%s" +
                "</sap:Service></sap:Sender>" +
                "%s" +
                "<sap:Interface namespace='%s'>%s</sap:Interface>" +
                "</sap:Main><sap:ReliableMessaging xmlns:sap='http://sap.com/xi/XI/Message/30' soapenv:mustUnderstand='1'><sap:QualityOfService>%s</sap:QualityOfService>" +
                "<sap:QueueId>%s</sap:QueueId></sap:ReliableMessaging></soapenv:Header>" +
                "<soapenv:Body><sap:Manifest xmlns:sap=\"http://sap.com/xi/XI/Message/30\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><sap:Payload xlink:type=\"simple\" xlink:href=\"cid:%s\"><sap:Name>MainDocument</sap:Name><sap:Description/><sap:Type>Application</sap:Type></sap:Payload></sap:Manifest></soapenv:Body></soapenv:Envelope>",
            messageId,
            timeSent,
            StringUtils.isBlank(testObjectHeader.getSenderPartyID()) ? "" : testObjectHeader.getSenderPartyID(),
            testObjectHeader.getSenderComponentID(),
            StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) && StringUtils.isBlank(testObjectHeader.getReceiverComponentID()) ?
                "" :
                String.format(
                    "<sap:Receiver><sap:Party agency='' scheme=''>%s</sap:Party><sap:Service>%s</sap:Service></sap:Receiver>",
                    !StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) && !"*".equals(testObjectHeader.getReceiverPartyID()) ?
                        testObjectHeader.getReceiverPartyID() :
                        "",
                    !StringUtils.isBlank(testObjectHeader.getReceiverComponentID()) && !"*".equals(testObjectHeader.getReceiverComponentID()) ?
                        testObjectHeader.getReceiverComponentID() :
                        ""
                ),
            testObjectHeader.getInterfaceNamespace(),
            testObjectHeader.getInterfaceName(),
            processingType.getTitle(),
            System.currentTimeMillis(),
            payloadId
        );

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        // The envelope is encoded as UTF-8 and typed text/xml, while the payload below is declared
        // ISO-8859-1, so the two parts carry different charsets.
        ByteArrayBody soapEnvelopBody = new ByteArrayBody(filledTemplate.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_XML, "metadata");
        FormBodyPart soapEnvelopBodyPart = FormBodyPartBuilder.create("metadataBodyPart", soapEnvelopBody).build();
        multipartEntityBuilder.addPart(soapEnvelopBodyPart);

        // The payload bytes are sent exactly as read from the file. Both parts use the same form
        // name, and only the payload part carries a Content-ID header.
        ByteArrayBody payloadBody = new ByteArrayBody(content, ContentType.parse("text/xml;charset=ISO-8859-1"), "body");
        FormBodyPart payloadBodyPart = FormBodyPartBuilder.create("metadataBodyPart", payloadBody)
            .addField("Content-ID", payloadId)
            .build();

        multipartEntityBuilder.addPart(payloadBodyPart);

        return multipartEntityBuilder.build();
    }
}
