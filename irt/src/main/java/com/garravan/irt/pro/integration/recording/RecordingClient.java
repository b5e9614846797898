/*
 * Sends recording commands to a remote web service at one fixed service path: activating and
 * deleting recording requests, querying them, sending a test recording and changing a web
 * application's integration type. Each public method fills a generated payload from its arguments
 * and wraps it in a JAXB element through an ObjectFactory. It then packs that element with the
 * expected response class, the caller's ConnectionProperties and DEFAULT_SERVICE into a
 * WebServiceRequest. That request goes with the injected template factory to a new
 * SpringWebServiceExtractor, whose result is returned unchanged. The only state kept between calls
 * is the two final fields, set at construction and never reassigned.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.integration.recording.ws.ActivateRecordingIn;
import com.garravan.irt.pro.integration.recording.ws.DeleteRecordingIn;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.ObjectFactory;
import com.garravan.irt.pro.integration.recording.ws.QueryRecordingIn;
import com.garravan.irt.pro.integration.recording.ws.QueryRecordingOut;
import com.garravan.irt.pro.integration.recording.ws.RecordingRequest;
import com.garravan.irt.pro.integration.recording.ws.TestRecordingIn;
import com.garravan.irt.pro.integration.recording.ws.UpdateIntegrationTypeIn;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for Recording functionality.
 *
 */
public class RecordingClient {

    private static final Logger log = LoggerFactory.getLogger(RecordingClient.class);

    /**
     * Service path sent with every request of this client; the five operations all use it and
     * differ only in the wrapped payload element and the response class they expect.
     */
    private static final String DEFAULT_SERVICE = "/IrtRecordingService/IrtRecordingServiceBean";

    /**
     * Builds the generated payload types and their JAXB wrapper elements; activateRecording and
     * deleteRecordingEntries use this shared instance.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Injected through the constructor and handed to every extractor call together with the
     * request bean, so all operations go through the same factory.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Adds a list of recording requests.
     */
    public MessageObjectOut activateRecording(
            final ConnectionProperties properties,
            final List<RecordingRequest> recordingRequests,
            final String webApplicationId
    ) {
        // Every argument, including the connection properties, is logged at debug level before
        // anything is sent.
        log.debug("#activateRecording(ConnectionProperties properties, List<RecordingRequest> recordingRequests, String webApplicationId): \n{},\n{},\n{}",
                properties, recordingRequests, webApplicationId);
        ActivateRecordingIn requestPayload = objectFactory.createActivateRecordingIn();
        // The payload gives access to its request list only through a getter, so the caller's
        // entries are added into that list; an empty list still produces a request with no
        // entries.
        requestPayload.getRecordingRequests().addAll(recordingRequests);
        requestPayload.setWebApplicationId(webApplicationId);
        // Pairs the wrapped payload with MessageObjectOut, the type the reply is read as, and with
        // the caller's properties and the fixed service path.
        WebServiceRequest<JAXBElement<ActivateRecordingIn>, MessageObjectOut> requestBean
                = new WebServiceRequest<>(objectFactory.createActivateRecordingRequest(requestPayload), MessageObjectOut.class, properties, DEFAULT_SERVICE);

        // A new extractor is created for each call, typed to this operation's request and response
        // pair.
        SpringWebServiceExtractor<JAXBElement<ActivateRecordingIn>, MessageObjectOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        // The reply is returned as received; nothing here inspects it, so callers must read the
        // MessageObjectOut to learn the outcome.
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Removes (stops) the recording requests based on identifier.
     */
    public MessageObjectOut deleteRecordingEntries(
            final ConnectionProperties properties,
            final List<String> recRequestIds
    ) {
        log.debug("#deleteRecordingEntries(ConnectionProperties properties, List<String> hashes): {}, {}",
                properties, recRequestIds);
        DeleteRecordingIn requestPayload = objectFactory.createDeleteRecordingIn();
        // Only identifiers travel in this payload; as in activation, they are added into the
        // payload's own list rather than set.
        requestPayload.getRecordingRequestIds().addAll(recRequestIds);
        WebServiceRequest<JAXBElement<DeleteRecordingIn>, MessageObjectOut> requestBean
                = new WebServiceRequest<>(objectFactory.createDeleteRecordingRequest(requestPayload), MessageObjectOut.class, properties, DEFAULT_SERVICE);

        SpringWebServiceExtractor<JAXBElement<DeleteRecordingIn>, MessageObjectOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Sends a query whose payload has no fields set, so the request differs between calls only in
     * the connection properties; the reply is read as QueryRecordingOut.
     */
    public QueryRecordingOut query(
            final ConnectionProperties properties
    ) {
        log.debug("#query(ConnectionProperties properties): {}",
                properties);
        ObjectFactory objectFactory = new ObjectFactory();
        QueryRecordingIn requestPayload = objectFactory.createQueryRecordingIn();
        WebServiceRequest<JAXBElement<QueryRecordingIn>, QueryRecordingOut> requestBean
                = new WebServiceRequest<>(objectFactory.createQueryRecordingRequest(requestPayload), QueryRecordingOut.class, properties, DEFAULT_SERVICE);

        SpringWebServiceExtractor<JAXBElement<QueryRecordingIn>, QueryRecordingOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Sends a test message for one web application under a given integration type and returns the
     * service's MessageObjectOut reply.
     */
    public MessageObjectOut testRecording(
            final ConnectionProperties properties,
            final String testMessage,
            final String webAppId,
            final IntegrationType integrationType
    ) {
        log.debug("#testRecording(ConnectionProperties properties, String testMessage, String webAppId, IntegrationType integrationType): {}, {}, {}, {}",
                properties, testMessage, webAppId, integrationType);
        final ObjectFactory objectFactory = new ObjectFactory();
        TestRecordingIn request = objectFactory.createTestRecordingIn();
        // None of the three values is checked for null before being set on the payload.
        request.setTestMessage(testMessage);
        request.setIntegrationType(integrationType);
        request.setWebApplicationId(webAppId);
        WebServiceRequest<JAXBElement<TestRecordingIn>, MessageObjectOut> requestBean
                = new WebServiceRequest<>(objectFactory.createTestRecordingRequest(request), MessageObjectOut.class, properties, DEFAULT_SERVICE);

        final SpringWebServiceExtractor<JAXBElement<TestRecordingIn>, MessageObjectOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Changes the integration type for one web application; the payload carries only that id and
     * the new type.
     */
    public MessageObjectOut updateIntegrationType(
            final ConnectionProperties properties,
            final String webAppId,
            final IntegrationType integrationType
    ) {
        log.debug("#updateIntegrationType(ConnectionProperties properties, String webAppId, IntegrationType integrationType): {}, {}, {}",
                properties, webAppId, integrationType);
        final ObjectFactory objectFactory = new ObjectFactory();
        UpdateIntegrationTypeIn request = objectFactory.createUpdateIntegrationTypeIn();
        request.setIntegrationType(integrationType);
        request.setWebApplicationId(webAppId);
        WebServiceRequest<JAXBElement<UpdateIntegrationTypeIn>, MessageObjectOut> requestBean
                = new WebServiceRequest<>(objectFactory.createUpdateIntegrationTypeRequest(request), MessageObjectOut.class, properties, DEFAULT_SERVICE);

        final SpringWebServiceExtractor<JAXBElement<UpdateIntegrationTypeIn>, MessageObjectOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }


    /**
     * The factory is stored as given, with no null check.
     */
    public RecordingClient(final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
