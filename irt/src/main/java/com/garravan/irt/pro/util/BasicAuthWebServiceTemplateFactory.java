package com.garravan.irt.pro.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

/**
 * Makes SOAP templates that call a PI system as the agent's user with basic authentication. Every
 * template shares the message factory and the marshaller given here; the HTTP client is built per
 * template from the factory's builder, with the given SSL socket factory.
 */
public class BasicAuthWebServiceTemplateFactory implements WebServiceTemplateFactory {

    private static final String SOAP_ACTION_HEADER = "SOAPAction";

    private final WebServiceMessageFactory webServiceMessageFactory;

    private final Jaxb2Marshaller marshaller;

    private final SSLConnectionSocketFactory sslSocketFactory;

    private final HttpClientsFactory httpClientsFactory;

    /**
     * When true, requests go out without a SOAPAction header.
     */
    private final boolean removeSoapActionHeader;

    public BasicAuthWebServiceTemplateFactory(
        WebServiceMessageFactory webServiceMessageFactory,
        Jaxb2Marshaller marshaller,
        SSLConnectionSocketFactory sslSocketFactory,
        HttpClientsFactory httpClientsFactory,
        boolean removeSoapActionHeader
    ) {
        this.webServiceMessageFactory = webServiceMessageFactory;
        this.marshaller = marshaller;
        this.sslSocketFactory = sslSocketFactory;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    /**
     * The credentials are sent with every request, not only after a challenge. The template's
     * default URI is the agent's URL; callers append the service path.
     */
    @Override
    public WebServiceTemplate createWebServiceTemplate(ConnectionProperties connectionProperties) {
        String credentials = connectionProperties.getUsername() + ":" + connectionProperties.getPassword();
        String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        HttpClientBuilder httpClientBuilder = httpClientsFactory.getHttpClientBuilder()
            .setSSLSocketFactory(sslSocketFactory)
            // The sender sets Content-Length itself; the client must not have it already.
            .addInterceptorFirst(new HttpComponentsMessageSender.RemoveSoapHeadersInterceptor())
            .addInterceptorLast((HttpRequestInterceptor) (request, context) -> {
                request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
                if (removeSoapActionHeader) {
                    request.removeHeaders(SOAP_ACTION_HEADER);
                }
            });

        WebServiceTemplate webServiceTemplate = new WebServiceTemplate(webServiceMessageFactory);
        webServiceTemplate.setMarshaller(marshaller);
        webServiceTemplate.setUnmarshaller(marshaller);
        webServiceTemplate.setMessageSender(new HttpComponentsMessageSender(httpClientBuilder.build()));
        webServiceTemplate.setDefaultUri(connectionProperties.getURL());
        return webServiceTemplate;
    }
}
