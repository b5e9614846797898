/*
 * Exposes DELETE /tokens/revoke, which takes the bearer token from the Authorization header and
 * hands it to AccessTokensService for revocation, returning the service's LogoutResponseDto as
 * JSON.
 */
package com.garravan.irt.shared.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TokensController {

    private final AccessTokensService tokensService;

    public TokensController(AccessTokensService accessTokensService) {
        this.tokensService = accessTokensService;
    }

    @DeleteMapping(value = "/tokens/revoke", produces = MediaType.APPLICATION_JSON_VALUE)
    public LogoutResponseDto revokeToken(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // A missing header, or one that does not use the bearer scheme, fails here.
        if (authorization == null
                || !authorization.regionMatches(true, 0, "Bearer ", 0, "Bearer ".length())) {
            throw new IllegalArgumentException("Please provide a token that should be invalidated");
        }
        // Unlike the authentication filter, the scheme match above ignores case, so "bearer abc"
        // revokes "abc"; the remainder is passed on untrimmed.
        String authToken = authorization.substring("Bearer ".length());
        return tokensService.revokeToken(authToken);
    }
}
