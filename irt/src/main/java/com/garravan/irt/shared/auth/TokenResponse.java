package com.garravan.irt.shared.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Body of the /oauth/token response: an OAuth 2.0 access token response (RFC 6749, 5.1).
 */
@Getter
@Builder
@ToString
public class TokenResponse {

    @ToString.Exclude
    @JsonProperty("access_token")
    private final String accessToken;

    @JsonProperty("token_type")
    private final String tokenType;

    /**
     * Lifetime of the token in seconds.
     */
    @JsonProperty("expires_in")
    private final int expiresIn;

    /**
     * Space-separated scopes granted.
     */
    @JsonProperty("scope")
    private final String scope;
}
