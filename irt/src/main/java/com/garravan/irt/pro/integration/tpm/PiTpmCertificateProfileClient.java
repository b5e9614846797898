/*
 * Fetches every TPMCertificateProfile that a remote web service reports for a given connection.
 * query needs no input except the ConnectionProperties. It builds an empty
 * GetAllCertificateProfiles payload, has the inherited ObjectFactory wrap it as a JAXBElement, and
 * packs that with GetAllCertificateProfilesResponse.class, the properties and this class's service
 * path into a WebServiceRequest. The injected extractor performs the call with the injected
 * template factory, and the profile list is taken straight from the typed response.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllCertificateProfiles;
import com.garravan.irt.pro.integration.tpm.dto.GetAllCertificateProfilesResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMCertificateProfile;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmCertificateProfileClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmCertificateProfileClient.class);

    /**
     * Service path sent with every request; only the per-call ConnectionProperties vary between
     * calls.
     */
    private static final String DEFAULT_SERVICE = "/TPMCertificateProfileService/TPMCertificateProfileBean";

    private WebServiceExtractor<JAXBElement<GetAllCertificateProfiles>, GetAllCertificateProfilesResponse> queryExtractor;

    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMCertificateProfile> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);
        // The payload stays empty, so the call carries no selection criteria from this client.
        GetAllCertificateProfiles requestPayload = objectFactory.createGetAllCertificateProfiles();
        // The one-argument factory overload supplies the JAXBElement form that the extractor's
        // request type requires.
        JAXBElement<GetAllCertificateProfiles> request = objectFactory.createGetAllCertificateProfiles(requestPayload);
        WebServiceRequest<JAXBElement<GetAllCertificateProfiles>, GetAllCertificateProfilesResponse> requestBean = new WebServiceRequest<>(
                request,
                GetAllCertificateProfilesResponse.class,
                properties,
                DEFAULT_SERVICE
        );

        // No exception handling here; any DirectoryOperationException propagates unchanged.
        GetAllCertificateProfilesResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getTPMCertificateProfilesList();
    }

    /**
     * Dependencies are injected and stored once; the class creates no extractor or template
     * factory of its own.
     */
    public PiTpmCertificateProfileClient(
        final WebServiceExtractor<JAXBElement<GetAllCertificateProfiles>, GetAllCertificateProfilesResponse> queryExtractor,
        final WebServiceTemplateFactory webServiceTemplateFactory)
    {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
