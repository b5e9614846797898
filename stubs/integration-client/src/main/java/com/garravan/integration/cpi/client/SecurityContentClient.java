// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.security.*;
import com.garravan.integration.cpi.entity.security.request.*;

/**
 * CPI security material: /api/v1/UserCredentials, /OAuth2ClientCredentials, /SecureParameters
 * and /KeystoreEntries.
 */
public class SecurityContentClient extends CpiBaseClient {

    public SecurityContentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<UserCredentials> getUserCredentialsList(RequestContext requestContext) {
        return odataList(getJson(requestContext, API + "/UserCredentials"), UserCredentials.class);
    }

    /** With onlyEditable, credentials of kinds that cannot be maintained here are left out. */
    public List<UserCredentials> getUserCredentialsList(RequestContext requestContext, boolean onlyEditable) {
        List<UserCredentials> all = getUserCredentialsList(requestContext);
        if (onlyEditable) {
            all.removeIf(credentials -> "openconnectors".equalsIgnoreCase(credentials.getKind()));
        }
        return all;
    }

    public UserCredentials getUserCredentials(RequestContext requestContext, String name) {
        return convert(odataEntity(getJson(requestContext, API + "/UserCredentials(" + literal(name) + ")")), UserCredentials.class);
    }

    public List<SecurityContent> getOAuth2ClientCredentialsList(RequestContext requestContext) {
        return odataList(getJson(requestContext, API + "/OAuth2ClientCredentials"), SecurityContent.class);
    }

    public SecurityContent getOAuth2ClientCredentials(RequestContext requestContext, String name) {
        return convert(odataEntity(getJson(requestContext, API + "/OAuth2ClientCredentials(" + literal(name) + ")")), SecurityContent.class);
    }

    public List<SecurityContent> getSecureParameters(RequestContext requestContext) {
        return odataList(getJson(requestContext, API + "/SecureParameters"), SecurityContent.class);
    }

    public SecurityContent getSecureParameter(RequestContext requestContext, String name) {
        return convert(odataEntity(getJson(requestContext, API + "/SecureParameters(" + literal(name) + ")")), SecurityContent.class);
    }

    public List<KeystoreEntry> getKeystoreEntryList(RequestContext requestContext) {
        return odataList(getJson(requestContext, API + "/KeystoreEntries"), KeystoreEntry.class);
    }

    public void deleteUserCredentials(RequestContext requestContext, String name) {
        deleteChecked(requestContext, API + "/UserCredentials(" + literal(name) + ")", name, false);
    }

    public void deleteOAuth2ClientCredentials(RequestContext requestContext, String name) {
        deleteChecked(requestContext, API + "/OAuth2ClientCredentials(" + literal(name) + ")", name, false);
    }

    public void deleteSecureParameter(RequestContext requestContext, String name) {
        deleteChecked(requestContext, API + "/SecureParameters(" + literal(name) + ")", name, false);
    }

    public void createUserCredentials(RequestContext requestContext, UserCredentialsRequest request) {
        postJson(requestContext, API + "/UserCredentials", userCredentialsBody(request), request.getName(), false);
    }

    public void updateUserCredentials(RequestContext requestContext, UserCredentialsRequest request) {
        putJson(requestContext, API + "/UserCredentials(" + literal(request.getName()) + ")", userCredentialsBody(request), request.getName(), false);
    }

    public void createOAuth2ClientCredentials(RequestContext requestContext, OAuth2ClientCredentialsRequest request) {
        postJson(requestContext, API + "/OAuth2ClientCredentials", oauthBody(request), request.getName(), false);
    }

    public void updateOAuth2ClientCredentials(RequestContext requestContext, OAuth2ClientCredentialsRequest request) {
        putJson(requestContext, API + "/OAuth2ClientCredentials(" + literal(request.getName()) + ")", oauthBody(request), request.getName(), false);
    }

    public void createSecureParameter(RequestContext requestContext, SecureParameterRequest request) {
        postJson(requestContext, API + "/SecureParameters", secureParameterBody(request), request.getName(), false);
    }

    public void updateSecureParameter(RequestContext requestContext, SecureParameterRequest request) {
        putJson(requestContext, API + "/SecureParameters(" + literal(request.getName()) + ")", secureParameterBody(request), request.getName(), false);
    }

    private static ObjectNode base(SecurityContentRequest request) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Name", request.getName());
        body.put("Description", request.getDescription());
        return body;
    }

    private static ObjectNode userCredentialsBody(UserCredentialsRequest request) {
        ObjectNode body = base(request);
        body.put("Kind", request.getKind() == null ? null : request.getKind().getApiValue());
        body.put("User", request.getUser());
        body.put("Password", request.getPassword());
        body.put("CompanyId", request.getCompanyId());
        return body;
    }

    private static ObjectNode oauthBody(OAuth2ClientCredentialsRequest request) {
        ObjectNode body = base(request);
        body.put("TokenServiceUrl", request.getTokenServiceUrl());
        body.put("ClientId", request.getClientId());
        body.put("ClientSecret", request.getClientSecret());
        body.put("ClientAuthentication", request.getClientAuthentication());
        body.put("Scope", request.getScope());
        body.put("ScopeContentType", request.getScopeContentType());
        body.put("Resource", request.getResource());
        body.put("Audience", request.getAudience());
        return body;
    }

    private static ObjectNode secureParameterBody(SecureParameterRequest request) {
        ObjectNode body = base(request);
        body.put("SecureParam", request.getSecureParam());
        return body;
    }
}
