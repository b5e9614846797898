/*
 * Asks a remote directory utility web service for the ids of open change lists created by the
 * connection's user. The payload comes from the ObjectFactory, is wrapped with the connection
 * properties and the fixed service path in a WebServiceRequest, and is sent through a new
 * SpringWebServiceExtractor using the injected template factory. A response code of ERROR becomes
 * an ApplicationException carrying the response message; any other code returns the id list.
 */
package com.garravan.irt.pro.integration.directoryutils;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.pro.integration.directoryutils.ws.ObjectFactory;
import com.garravan.irt.pro.integration.directoryutils.ws.QueryOpenChangeListsIn;
import com.garravan.irt.pro.integration.directoryutils.ws.QueryOpenChangeListsOut;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryUtilsClient {

    private static final Logger log = LoggerFactory.getLogger(DirectoryUtilsClient.class);

    /**
     * Fixed service path passed with every request built by this client.
     */
    private static final String DEFAULT_SERVICE = "/IrtDirectoryUtilsService/IrtDirectoryUtilsServiceBean";

    private final ObjectFactory objectFactory = new ObjectFactory();
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public List<String> queryOpenChangeListsByCreator(ConnectionProperties connectionProperties) {
        // This local factory shadows the field of the same name; ObjectFactory holds no instance
        // state, so either builds the same objects.
        ObjectFactory objectFactory = new ObjectFactory();

        // Create Request Payload
        QueryOpenChangeListsIn requestPayload = objectFactory.createQueryOpenChangeListsIn();
        // Sends the username in lower case; a null username fails here with a NullPointerException
        // before any request is made.
        requestPayload.setCreator(connectionProperties.getUsername().toLowerCase());

        WebServiceRequest<JAXBElement<QueryOpenChangeListsIn>, QueryOpenChangeListsOut> requestBean = new WebServiceRequest<>(
            objectFactory.createQueryOpenChangeListsRequest(requestPayload),
            QueryOpenChangeListsOut.class,
            connectionProperties,
            DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<QueryOpenChangeListsIn>, QueryOpenChangeListsOut> webServiceExtractor = new SpringWebServiceExtractor<>();
        QueryOpenChangeListsOut response = webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // Expects the response to carry a code, since equals is called on it; every code other
        // than ERROR, not only a success code, returns the ids, which may be an empty list.
        if (response.getResponseCode().equals("ERROR")) {
            throw new ApplicationException("Error occurred while querying open change lists: " + response.getResponseMessage());
        } else {
            return response.getChangeListIds();
        }
    }

    /**
     * Keeps the template factory that each call hands to SpringWebServiceExtractor.
     */
    public DirectoryUtilsClient(final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
