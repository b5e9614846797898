/*
 * Authenticates requests that carry an opaque bearer token. It looks the token up through
 * AccessTokensService and puts the returned Authentication into the Spring Security context before
 * the chain continues. getAuthToken pulls the token from the Authorization header.
 * doFilterInternal skips tokens that TokenUtils identifies as JWTs, and tokens with no stored
 * authentication, leaving the context untouched for both. shouldNotFilter exempts the revoke
 * endpoint, so a DELETE to it reaches TokensController without a lookup.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.shared.auth.utils.TokenUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class TokenAuthenticationFilter extends OncePerRequestFilter {

    private final AccessTokensService accessTokensService;

    @Autowired
    public TokenAuthenticationFilter(AccessTokensService accessTokensService) {
        this.accessTokensService = accessTokensService;
    }

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull FilterChain filterChain
    ) throws ServletException, IOException {
        log.debug("processing bearer authentication token");
        String authToken = getAuthToken(request);

        // A missing header and a JWT-shaped token both skip the lookup but still reach
        // filterChain.doFilter below.
        if (null != authToken && !TokenUtils.isJwtToken(authToken)) {
            try {
                // Surrounding whitespace is trimmed before the lookup, so the header "Bearer  abc
                // " looks up "abc".
                Authentication authentication = accessTokensService.retrieveAuthentication(authToken.trim());
                if (null != authentication) {
                    log.debug("found serialized authentication context");
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            } catch (CredentialsExpiredException cee) {
                // An expired token is not an error here: the request goes on unauthenticated,
                // flagged by a request attribute whose name is the message text.
                request.setAttribute("Credentials has been expired", Boolean.TRUE);
            } catch (DataAccessException | IllegalArgumentException | IllegalStateException e) {
               log.error(String.format(
                       "Error occurred during processing authentication token, type: %s, reason: %s ",
                       e.getClass().getSimpleName(), e.getMessage()
               ));
               // Storage or argument failures stop the request, because the chain is not called.
               // The cause goes only to the log, not into the thrown message.
               throw new BadCredentialsException("Sorry, however credentials that you provided are invalid. If this issue is constantly repeated please contact your system administrator");
            }
        }
        filterChain.doFilter(request, response);
    }

    private String getAuthToken(HttpServletRequest request) {
        String receivedAuthToken = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix check is case-sensitive, so a header starting with "bearer " yields null and
        // the request is treated as carrying no token.
        if (receivedAuthToken != null && receivedAuthToken.startsWith("Bearer ")) {
            log.debug(
                    "found bearer token in headers that ends in: {}, trying to bind with session",
                    StringMaskUtils.getMaskedStringEnding(receivedAuthToken)
            );
            return receivedAuthToken.substring("Bearer ".length());
        }
        return null;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // With context path "/irt" this is "/irt/tokens/revoke". getRequestURI excludes the query
        // string, so the match is exact on method and path only.
        String fullLogoutUrl = request.getContextPath() + "/tokens/revoke";
        return request.getMethod().equals(HttpMethod.DELETE.name()) && request.getRequestURI().equals(fullLogoutUrl);
    }
}
