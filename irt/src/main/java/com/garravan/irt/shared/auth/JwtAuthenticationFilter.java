/*
 * Runs once per request and checks whether authentication has already put a JwtAuthenticationToken
 * into the security context. If so, the token goes to ExternalUserInfoProcessor.createOrUpdate;
 * otherwise only a debug line is logged. The request then always continues down the chain, so this
 * filter never answers a request itself. It must sit after the filter that sets the JWT
 * authentication, or it only ever sees other authentications.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);

    private final ExternalUserInfoProcessor userInfoProcessor;

    public JwtAuthenticationFilter(ExternalUserInfoProcessor userInfoProcessor) {
        this.userInfoProcessor = userInfoProcessor;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext.getAuthentication() instanceof JwtAuthenticationToken) {
            log.debug("JWT authentication: {}", securityContext.getAuthentication());
            handleJwtAuthenticationToken(securityContext);
        } else {
            log.debug("Non-JWT authentication: " + securityContext.getAuthentication());
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Package-visible, so direct callers must make sure the context holds a JwtAuthenticationToken
     * or null, because any other type fails the cast.
     */
    void handleJwtAuthenticationToken(SecurityContext securityContext) {
        JwtAuthenticationToken jwtAuthenticationToken = (JwtAuthenticationToken) securityContext.getAuthentication();
        if (jwtAuthenticationToken != null) {
            userInfoProcessor.createOrUpdate(jwtAuthenticationToken);
        }
    }
}
