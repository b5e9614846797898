/*
 * Passes the Authorization header on to the JWT resource-server path only when its Bearer value
 * passes TokenUtils.isJwtToken. Any other request yields null and is treated as carrying no bearer
 * token.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.shared.auth.utils.TokenUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;

/**
 * Custom Bearer Token Resolver to not try parsing tokens on requests that can't pass JWT authentication.
 */
public class CustomBearerTokenResolver implements BearerTokenResolver {

    private static final Logger log = LoggerFactory.getLogger(CustomBearerTokenResolver.class);

    private static final String BEARER_PREFIX = "Bearer";

    @Override
    public String resolve(HttpServletRequest request) {
        String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
        // StringUtils is null-safe, so a missing header takes the else branch. For "Bearer
        // abc.def.ghi" the prefix is cut and trimmed to "abc.def.ghi" for the check, while the
        // full header value is returned.
        if (StringUtils.startsWithIgnoreCase(authHeader, BEARER_PREFIX)) {
            String bearerToken = authHeader.substring(BEARER_PREFIX.length()).trim();
            if (TokenUtils.isJwtToken(bearerToken)) {
                return authHeader;
            }
            log.debug("Bearer token is not JWT. Probably OAuth2 client is used.");
        } else {
            log.debug("Request doesn't have Bearer token to try it for JWT login");
        }

        return null;
    }
}
