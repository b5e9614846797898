package com.garravan.irt.pro.util;

import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;
import com.garravan.irt.pro.exception.ProApiException;

import javax.xml.bind.JAXBElement;

import lombok.extern.slf4j.Slf4j;
import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * Sends one SOAP request through a template of the factory, to the agent's URL followed by the
 * request's service path, and returns the answer as the request's response type. An answer that
 * comes wrapped in its element (a JAXBElement) is unwrapped.
 */
@Slf4j
public class SpringWebServiceExtractor<REQ, RES> implements WebServiceExtractor<REQ, RES> {

    /**
     * A failed call, a SOAP fault or an answer of another type is thrown as ProApiException.
     */
    @Override
    public RES requestRemoteService(WebServiceTemplateFactory webServiceTemplateFactory, WebServiceRequest<REQ, RES> webServiceRequest) {
        String url = webServiceRequest.getUrl();
        log.debug("#requestRemoteService: {}", url);

        Object response;
        try {
            WebServiceTemplate webServiceTemplate = webServiceTemplateFactory.createWebServiceTemplate(webServiceRequest.getConnectionProperties());
            response = webServiceTemplate.marshalSendAndReceive(url, webServiceRequest.getRequest());
        } catch (Exception ex) {
            throw new ProApiException(String.format("Call of web service %s failed: %s", url, ex.getMessage()), ex);
        }

        if (response instanceof JAXBElement) {
            response = ((JAXBElement<?>) response).getValue();
        }
        if (response == null) {
            return null;
        }
        Class<RES> responseClass = webServiceRequest.getResponseClass();
        if (!responseClass.isInstance(response)) {
            throw new ProApiException(String.format(
                "Web service %s answered with %s instead of %s", url, response.getClass().getName(), responseClass.getName()
            ));
        }
        return responseClass.cast(response);
    }
}
