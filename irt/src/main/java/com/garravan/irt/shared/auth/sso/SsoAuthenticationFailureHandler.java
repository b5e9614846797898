/*
 * Handles a failed SSO login by logging the exception and redirecting the browser to the front
 * end's login route. The errorCode query parameter is fixed, so every failure type gets the same
 * error code.
 */
package com.garravan.irt.shared.auth.sso;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class SsoAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private static final Logger log = LoggerFactory.getLogger(SsoAuthenticationFailureHandler.class);

    private final String irtURI;

    public SsoAuthenticationFailureHandler(String irtURI) {
        this.irtURI = irtURI;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
        // Logs the full exception, including its stack trace.
        log.error("Error occurred during SSO authentication, details ", exception);
        // irtURI must not end with a slash, or the path gets a double slash.
        response.sendRedirect(irtURI + "/index.html#/login?errorCode=001_lack_of_user_permissions");
    }
}
