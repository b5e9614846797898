/*
 * Fetches the full list of templates from a remote web service. query builds an empty
 * GetAllTemplates payload with the inherited objectFactory and wraps it as a JAXBElement. It
 * bundles that with the expected response class, the caller's connection properties and a fixed
 * service path, then passes the bundle with the template factory to the injected extractor. Both
 * collaborators come from the constructor and are needed before query runs.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.integration.tpm.dto.GetAllTemplates;
import com.garravan.irt.pro.integration.tpm.dto.GetAllTemplatesResponse;
import com.garravan.irt.pro.integration.tpm.dto.TPMTemplate;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiTpmTemplateClient extends AbstractPiTpmClient {

    private static final Logger log = LoggerFactory.getLogger(PiTpmTemplateClient.class);

    /**
     * Fixed service path put into every request, next to the caller's connection properties.
     */
    private static final String DEFAULT_SERVICE = "/TPMTemplate2Service/TPMTemplate2Bean";

    private WebServiceExtractor<JAXBElement<GetAllTemplates>, GetAllTemplatesResponse> queryExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;

    public List<TPMTemplate> query(ConnectionProperties properties) throws DirectoryOperationException {
        log.debug("#query(ConnectionProperties properties): {}", properties);

        GetAllTemplates requestPayload = objectFactory.createGetAllTemplates();
        // The extractor is typed on JAXBElement, so the payload is wrapped through the factory
        // before it is bundled.
        JAXBElement<GetAllTemplates> request = objectFactory.createGetAllTemplates(requestPayload);

        WebServiceRequest<JAXBElement<GetAllTemplates>, GetAllTemplatesResponse> requestBean = new WebServiceRequest<>(
                request, GetAllTemplatesResponse.class, properties, DEFAULT_SERVICE);

        GetAllTemplatesResponse response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // The response's list is returned as it is, with no copy or filtering.
        return response.getTPMTemplatesList();
    }

    public PiTpmTemplateClient(final WebServiceExtractor<JAXBElement<GetAllTemplates>, GetAllTemplatesResponse> queryExtractor,
                               final WebServiceTemplateFactory webServiceTemplateFactory) {
        this.queryExtractor = queryExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
