/*
 * Declares how a User is created or updated from either an OpenID Connect login or a JWT bearer
 * token.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.User;

import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public interface ExternalUserInfoProcessor {

    User createOrUpdate(OidcUser openIdUser);

    User createOrUpdate(JwtAuthenticationToken jwtAuthenticationToken);
    
    
}
