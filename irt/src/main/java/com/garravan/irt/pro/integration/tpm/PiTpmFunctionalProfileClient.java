/*
 * Loads every TPMFunctionalProfile from a remote web service for the connection given to query.
 * The payload is an empty GetAllFunctionalProfiles object. The inherited ObjectFactory turns it
 * into a JAXBElement, and a WebServiceRequest combines that element with the expected response
 * class, the caller's ConnectionProperties and a fixed service path. The injected extractor
 * carries out the exchange through the injected template factory. The result is the
 * functional-profile list of the response.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllFunctionalProfiles;
import com.garravan.irt.pro.integration.tpm.dto.GetAllFunctionalProfilesResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMFunctionalProfile;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmFunctionalProfileClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmFunctionalProfileClient.class);

    /**
     * Path of the functional-profile service, combined in each request with the per-call
     * connection properties.
     */
    private static final String DEFAULT_SERVICE = "/TPMFunctionalProfileService/TPMFunctionalProfileBean";

    private WebServiceExtractor<JAXBElement<GetAllFunctionalProfiles>, GetAllFunctionalProfilesResponse> queryExtractor;

    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMFunctionalProfile> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);
        // The payload is left without any fields set, so every call sends the same request body.
        GetAllFunctionalProfiles requestPayload = objectFactory.createGetAllFunctionalProfiles();
        JAXBElement<GetAllFunctionalProfiles> request = objectFactory.createGetAllFunctionalProfiles(requestPayload);
        // The response class travels in the request bean so the extractor can produce a typed
        // GetAllFunctionalProfilesResponse.
        WebServiceRequest<JAXBElement<GetAllFunctionalProfiles>, GetAllFunctionalProfilesResponse> requestBean = new WebServiceRequest<>(
                request,
                GetAllFunctionalProfilesResponse.class,
                properties,
                DEFAULT_SERVICE
        );

        // Failures from the remote call are not caught here and propagate as
        // DirectoryOperationException.
        GetAllFunctionalProfilesResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getTPMFunctionalProfileList();
    }

    /**
     * Both collaborators come from the caller and are assigned only here.
     */
    public PiTpmFunctionalProfileClient(
        final WebServiceExtractor<JAXBElement<GetAllFunctionalProfiles>, GetAllFunctionalProfilesResponse> queryExtractor,
        final WebServiceTemplateFactory webServiceTemplateFactory)
    {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
