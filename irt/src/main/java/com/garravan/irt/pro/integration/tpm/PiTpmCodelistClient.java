/*
 * Queries a remote web service for all TPMCodelist entries. query follows a fixed sequence. It
 * creates an empty GetAllCodelists payload, wraps it as a JAXBElement through the inherited
 * ObjectFactory, and places it in a WebServiceRequest along with the response class, the caller's
 * ConnectionProperties and a constant service path. The injected extractor then sends it using the
 * injected template factory, and the codelist list is read from the response and returned.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllCodelists;
import com.garravan.irt.pro.integration.tpm.dto.GetAllCodelistsResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMCodelist;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmCodelistClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmCodelistClient.class);

    /**
     * Constant endpoint path; the connection-specific part arrives with each call's properties.
     */
    private static final String DEFAULT_SERVICE = "/TPMCodelistService/TPMCodelistBean";

    private WebServiceExtractor<JAXBElement<GetAllCodelists>, GetAllCodelistsResponse> queryExtractor;

    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMCodelist> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);
        // No fields are set on the payload before wrapping.
        GetAllCodelists requestPayload = objectFactory.createGetAllCodelists();
        JAXBElement<GetAllCodelists> request = objectFactory.createGetAllCodelists(requestPayload);
        WebServiceRequest<JAXBElement<GetAllCodelists>, GetAllCodelistsResponse> requestBean = new WebServiceRequest<>(
                request,
                GetAllCodelistsResponse.class,
                properties,
                DEFAULT_SERVICE
        );

        // The extractor is given the response class through the request bean, which lets it return
        // a typed GetAllCodelistsResponse.
        GetAllCodelistsResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // The list is handed back as the response object holds it, without copying.
        return response.getTPMCodelistsList();
    }

    /**
     * Only stores the two injected collaborators, which query later uses without checking them.
     */
    public PiTpmCodelistClient(
        final WebServiceExtractor<JAXBElement<GetAllCodelists>, GetAllCodelistsResponse> queryExtractor,
        final WebServiceTemplateFactory webServiceTemplateFactory)
    {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
