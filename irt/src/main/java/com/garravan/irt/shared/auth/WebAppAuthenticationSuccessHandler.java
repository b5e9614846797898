/*
 * Finishes a successful web login by issuing an access token instead of redirecting. It rebuilds
 * the authentication as an IrtAuthenticationToken of account type IRT_USER, stores it through
 * AccessTokensService and returns the resulting token in the Authorization response header.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.AccountType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

public class WebAppAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private final AccessTokensService accessTokensService;

    public WebAppAuthenticationSuccessHandler(AccessTokensService accessTokensService) {
        this.accessTokensService = accessTokensService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // The principal must be the auth-model User; any other principal type fails with
        // ClassCastException.
        User principal = (User) authentication.getPrincipal();
        IrtAuthenticationToken updatedAuth = new IrtAuthenticationToken(
                principal.getUsername(), principal.getOrganizationId(), authentication.getAuthorities(), AccountType.IRT_USER
        );
        // Removes the authentication exception that earlier failed attempts left in the session.
        clearAuthenticationAttributes(request);
        String authToken = accessTokensService.storeToken(updatedAuth);
        response.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);
    }
}
