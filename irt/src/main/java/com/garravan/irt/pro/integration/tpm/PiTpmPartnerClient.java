/*
 * Requests the full list of TPMPartner records from a remote web service. query wraps an empty
 * GetAllPartners payload as a JAXBElement using the inherited ObjectFactory. It then builds a
 * WebServiceRequest from that element, the response class, the caller's ConnectionProperties and a
 * fixed service path. The injected extractor sends this through the injected template factory, and
 * the partner list of the response is returned as is.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllPartners;
import com.garravan.irt.pro.integration.tpm.dto.GetAllPartnersResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMPartner;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmPartnerClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmPartnerClient.class);

    /**
     * Fixed service path; the per-call properties supply the connection it is used with.
     */
    private static final String DEFAULT_SERVICE = "/TPMPartnerService/TPMPartnerBean";

    private WebServiceExtractor<JAXBElement<GetAllPartners>, GetAllPartnersResponse> queryExtractor;

    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMPartner> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);
        // The payload carries no fields set before it is sent.
        GetAllPartners requestPayload = objectFactory.createGetAllPartners();
        JAXBElement<GetAllPartners> request = objectFactory.createGetAllPartners(requestPayload);
        WebServiceRequest<JAXBElement<GetAllPartners>, GetAllPartnersResponse> requestBean = new WebServiceRequest<>(
                request,
                GetAllPartnersResponse.class,
                properties,
                DEFAULT_SERVICE
        );

        // Any DirectoryOperationException from this call is not caught and reaches the caller.
        GetAllPartnersResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getTPMPartnersList();
    }

    /**
     * Stores the injected extractor and template factory; query uses both on every call.
     */
    public PiTpmPartnerClient(
        final WebServiceExtractor<JAXBElement<GetAllPartners>, GetAllPartnersResponse> queryExtractor,
        final WebServiceTemplateFactory webServiceTemplateFactory)
    {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
