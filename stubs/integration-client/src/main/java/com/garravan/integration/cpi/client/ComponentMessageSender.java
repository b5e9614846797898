// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.cpi.entity.message_sender.MessageSendingAdditionalProperties;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Sends a test message to an integration flow endpoint (URL on the runtime node) and hands back
 * the endpoint's answer; the connection's user (or OAuth client) authenticates. A 4xx or 5xx
 * answer is thrown as Spring's HttpClientErrorException or HttpServerErrorException.
 */
public abstract class ComponentMessageSender extends CpiBaseClient {

    protected ComponentMessageSender(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /** Content type used when the entity names none. */
    protected abstract String defaultContentType();

    public ResponseEntity<String> sendMessage(ConnectionProperties connectionProperties, String url, HttpMethod httpMethod,
                                              HttpEntity<byte[]> request, MessageSendingAdditionalProperties additionalProperties) {
        RequestContext requestContext = new RequestContext();
        requestContext.setConnectionProperties(connectionProperties);
        requestContext.setRestTemplateWrapperKey(additionalProperties.getSessionKey());
        if (additionalProperties.isUseOAuth()) {
            requestContext.setAuthenticationType(AuthenticationType.OAUTH);
            requestContext.setOauthUrl(additionalProperties.getOauthUrl());
            requestContext.setClientId(connectionProperties.getUsername());
            requestContext.setClientSecret(connectionProperties.getPassword());
        } else {
            requestContext.setAuthenticationType(AuthenticationType.BASIC);
        }
        RequestBuilder builder = RequestBuilder.create(httpMethod.name()).setUri(url(requestContext, url));
        request.getHeaders().forEach((name, values) -> values.forEach(value -> builder.addHeader(name, value)));
        if (request.getHeaders().getContentType() == null) {
            builder.addHeader("Content-Type", defaultContentType());
        }
        if (request.getBody() != null) {
            builder.setEntity(new ByteArrayEntity(request.getBody()));
        }
        Response response = execute(requestContext, (HttpRequestBase) builder.build(), additionalProperties.isCsrfProtected());
        HttpHeaders headers = new HttpHeaders();
        for (org.apache.http.Header header : response.headers) {
            headers.add(header.getName(), header.getValue());
        }
        HttpStatus status = HttpStatus.valueOf(response.status);
        if (status.is4xxClientError()) {
            throw HttpClientErrorException.create(status, status.getReasonPhrase(), headers, response.body, StandardCharsets.UTF_8);
        }
        if (status.is5xxServerError()) {
            throw HttpServerErrorException.create(status, status.getReasonPhrase(), headers, response.body, StandardCharsets.UTF_8);
        }
        return new ResponseEntity<>(response.bodyAsString(), headers, status);
    }

    @Override
    protected boolean sessionWithInterceptors() {
        return true;
    }

    @Override
    protected String csrfTokenPath() {
        return "/";
    }
}
