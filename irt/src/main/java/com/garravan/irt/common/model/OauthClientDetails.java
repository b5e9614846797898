package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * OAuth details of a client: the encoded secret, the comma-separated scopes, the grant types and
 * the validity of its access tokens in seconds, with the client's IRT record when read with it.
 */
@Getter
@Setter
@ToString
public class OauthClientDetails {

    private String clientId;

    @ToString.Exclude
    private String clientSecret;

    private String scope;

    private String grantTypes;

    private Integer accessTokenValidity;

    private boolean autoapprove;

    private IrtOauthClient irtOauthClient;
}
