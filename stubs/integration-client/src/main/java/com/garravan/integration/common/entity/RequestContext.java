// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.entity;

import lombok.Data;
import lombok.ToString;

/**
 * Everything a client needs for one call: connection properties, platform, authentication and
 * the key under which the client caches its session for the agent.
 */
@Data
public class RequestContext {

    private ConnectionProperties connectionProperties;
    private Platform platform;
    private CloudPlatformType cloudPlatformType;
    private AuthenticationType authenticationType;
    private String restTemplateWrapperKey;
    private String garravanAgentId;

    private String loginPageUrl;
    private String ssoUrl;
    private String samlUrl;
    private boolean useCustomIdp;
    private String idpName;
    private String idpApiClientId;
    @ToString.Exclude
    private String idpApiClientSecret;
    /** Signs SAML responses for custom identity-provider logins; its type belongs to the caller. */
    @ToString.Exclude
    private Object samlResponseSigner;

    private String oauthUrl;
    private String clientId;
    @ToString.Exclude
    private String clientSecret;

    public static RequestContext apiHub(ConnectionProperties connectionProperties) {
        RequestContext requestContext = new RequestContext();
        requestContext.setConnectionProperties(connectionProperties);
        requestContext.setPlatform(Platform.API_HUB);
        requestContext.setAuthenticationType(AuthenticationType.BASIC);
        return requestContext;
    }
}
