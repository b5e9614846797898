/*
 * Retrieves the complete list of TPMAgreement objects from a remote web service. query creates an
 * empty GetAllAgreements payload and wraps it as a JAXBElement through the inherited
 * ObjectFactory. It then bundles that element with the expected response class, the caller's
 * ConnectionProperties and a fixed service path. The injected extractor sends the bundle using the
 * injected template factory, and the agreement list of the response is returned.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllAgreements;
import com.garravan.irt.pro.integration.tpm.dto.GetAllAgreementsResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmAgreementPiTpmClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmAgreementPiTpmClient.class);

    /**
     * Endpoint path for agreements; it is paired in each WebServiceRequest with the
     * ConnectionProperties passed to that call, so one client can query any configured connection.
     */
    private static final String DEFAULT_SERVICE = "/TPMAgreementService/TPMAgreementBean";

    private WebServiceExtractor<JAXBElement<GetAllAgreements>, GetAllAgreementsResponse> queryExtractor;

    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMAgreement> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);
        // Nothing is set on the payload before it is sent.
        GetAllAgreements requestPayload = objectFactory.createGetAllAgreements();
        JAXBElement<GetAllAgreements> request = objectFactory.createGetAllAgreements(requestPayload);
        WebServiceRequest<JAXBElement<GetAllAgreements>, GetAllAgreementsResponse> requestBean = new WebServiceRequest<>(
                request,
                GetAllAgreementsResponse.class,
                properties,
                DEFAULT_SERVICE
        );

        // A DirectoryOperationException from the remote call is not caught and reaches the caller;
        // the list is returned as the response holds it, without copying.
        GetAllAgreementsResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getTPMAgreementsList();
    }

    /**
     * Both collaborators come from the caller and are only assigned here; query uses them without
     * checking them first.
     */
    public PiTpmAgreementPiTpmClient(
        final WebServiceExtractor<JAXBElement<GetAllAgreements>, GetAllAgreementsResponse> queryExtractor,
        final WebServiceTemplateFactory webServiceTemplateFactory)
    {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
