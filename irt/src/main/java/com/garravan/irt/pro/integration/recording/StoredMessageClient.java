/*
 * Reads and deletes stored messages held by a remote web service at one fixed service path:
 * listing a web application's stored messages with filter lists, flags, a chunked-message id and
 * an offset, deleting messages by id, and fetching one uploaded message. Each method builds a
 * generated payload from its arguments and wraps it in a JAXB element via the ObjectFactory. It
 * bundles that element with the expected response class, the caller's ConnectionProperties and
 * DEFAULT_SERVICE into a WebServiceRequest. The request is sent through a new
 * SpringWebServiceExtractor using the injected template factory. The two final fields are set once
 * and shared by all calls.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.integration.recording.ws.DeleteStoredMessagesIn;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesIn;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageIn;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageOut;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.ObjectFactory;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for Stored Message functionality.
 *
 */
public class StoredMessageClient {

    private static final Logger log = LoggerFactory.getLogger(StoredMessageClient.class);

    /**
     * Service path for every stored-message request; the three operations differ only in the
     * wrapped payload element and the response type.
     */
    private static final String DEFAULT_SERVICE = "/IrtStoredMessageService/IrtStoredMessageServiceBean";

    /**
     * Shared builder for payloads and their JAXB wrapper elements, used by all three operations.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Injected through the constructor and passed to each extractor call along with the request
     * bean.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * By calling this one, a list of all messages of a given Web Application is provided.
     */
    public GetStoredMessagesOut getStoredMessages(
            final ConnectionProperties properties,
            final String webApplicationId,
            final List<String> messagesIds,
            final List<String> recordingRequestIds,
            final List<String> testRunIds,
            final boolean initMetadata,
            final boolean initPayload,
            final String chunkedMessageId,
            final Integer offset
    ) {
        log.debug("#getStoredMessages(ConnectionProperties properties, String webApplicationId, List<String> messagesId, List<String> recordingRequestIds, List<String> testRunIds, boolean initMetadata, boolean initPayload, String chunkedMessageId, Integer offset): {}, {}, {}, {}, {}, {}, {}, {}, {}",
                properties, webApplicationId, messagesIds, recordingRequestIds, testRunIds, initMetadata, initPayload, chunkedMessageId, offset);
        // All nine values go to the payload setters unchanged; nothing here defaults or checks
        // them, so null lists, a null chunk id or a null offset reach the setters as given.
        GetStoredMessagesIn requestPayload = objectFactory.createGetStoredMessagesIn();
        requestPayload.setWebApplicationId(webApplicationId);
        // The id lists are handed over through setters, unlike deleteStoredMessages, which adds
        // its ids into the payload's own list.
        requestPayload.setMessageIds(messagesIds);
        requestPayload.setRecordingRequestIds(recordingRequestIds);
        requestPayload.setTestRunIds(testRunIds);
        // initMetadata and initPayload are primitive booleans, so both always carry a value, while
        // offset is an Integer and may be null.
        requestPayload.setInitMetadata(initMetadata);
        requestPayload.setInitPayload(initPayload);
        requestPayload.setChunkedMessageId(chunkedMessageId);
        requestPayload.setOffset(offset);

        // The payload goes in the factory's stored-messages metadata request element, and the
        // reply is read as GetStoredMessagesOut.
        WebServiceRequest<JAXBElement<GetStoredMessagesIn>, GetStoredMessagesOut> requestBean
                = new WebServiceRequest<>(objectFactory.createGetStoredMessagesMetadataRequest(requestPayload), GetStoredMessagesOut.class, properties, DEFAULT_SERVICE);

        // A new extractor is made per call, typed to this request and response pair, and its
        // result is returned without inspection.
        SpringWebServiceExtractor<JAXBElement<GetStoredMessagesIn>, GetStoredMessagesOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Deletes stored messages by id and returns the service's MessageObjectOut reply without
     * examining it.
     */
    public MessageObjectOut deleteStoredMessages(
            final ConnectionProperties properties,
            final List<String> messageIds
    ) {
        log.debug("#deleteStoredMessages(ConnectionProperties properties, List<String> messageIds): {}, {}",
                properties, messageIds);
        DeleteStoredMessagesIn requestPayload = objectFactory.createDeleteStoredMessagesIn();
        // Ids are added into the payload's own list; an empty list still produces a request
        // carrying no ids.
        requestPayload.getMessageIDs().addAll(messageIds);
        WebServiceRequest<JAXBElement<DeleteStoredMessagesIn>, MessageObjectOut> requestBean
                = new WebServiceRequest<>(objectFactory.createDeleteStoredMessagesRequest(requestPayload), MessageObjectOut.class, properties, DEFAULT_SERVICE);

        SpringWebServiceExtractor<JAXBElement<DeleteStoredMessagesIn>, MessageObjectOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Fetches one uploaded message of a web application by its inbound id, with both flags passed
     * through to the payload as given.
     */
    public GetUploadedMessageOut getUploadedMessage(
            final ConnectionProperties properties,
            final String webApplicationId,
            final String inboundMessageId,
            final boolean initMetadata,
            final boolean initPayload
    ) {
        log.debug("#getUploadedMessage(ConnectionProperties properties, String webApplicationId, String inboundMessageId, boolean initMetadata, boolean initPayload): {}, {}, {}, {}, {}",
                properties, webApplicationId, inboundMessageId, initMetadata, initPayload);
        GetUploadedMessageIn requestPayload = objectFactory.createGetUploadedMessageIn();
        requestPayload.setWebApplicationId(webApplicationId);
        requestPayload.setInboundMessageId(inboundMessageId);
        requestPayload.setInitMetadata(initMetadata);
        requestPayload.setInitPayload(initPayload);
        // The payload goes in the factory's uploaded-message metadata request element, and the
        // reply is read as GetUploadedMessageOut.
        WebServiceRequest<JAXBElement<GetUploadedMessageIn>, GetUploadedMessageOut> requestBean
                = new WebServiceRequest<>(objectFactory.createGetUploadedMessageMetadataRequest(requestPayload), GetUploadedMessageOut.class, properties, DEFAULT_SERVICE);

        SpringWebServiceExtractor<JAXBElement<GetUploadedMessageIn>, GetUploadedMessageOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * The factory is stored as given, with no null check.
     */
    public StoredMessageClient(
            final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
