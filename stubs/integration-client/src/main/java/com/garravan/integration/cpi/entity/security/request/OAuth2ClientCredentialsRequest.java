// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OAuth2ClientCredentialsRequest extends SecurityContentRequest {

    private String audience;

    private String clientAuthentication;

    private String clientId;

    private String clientSecret;

    private String resource;

    private String scope;

    private String scopeContentType;

    private String tokenServiceUrl;
}
