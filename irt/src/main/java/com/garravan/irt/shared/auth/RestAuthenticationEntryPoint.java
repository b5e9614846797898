/*
 * Answers unauthenticated requests with HTTP 401 and a JSON message. The wording depends on a
 * Boolean request attribute that earlier processing may set to mark expired credentials. Without
 * that flag, a generic login prompt is returned.
 */
package com.garravan.irt.shared.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Answers unauthenticated requests with a JSON 401 message.
 */
public class RestAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger log = LoggerFactory.getLogger(RestAuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) throws IOException {

        // The stack trace is attached to the log line only when trace logging is enabled.
        logAuthenticationRequiredInfoToLog(authException);

        response.getWriter().write(createResponseMessage(request));
        response.setHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }

    private void logAuthenticationRequiredInfoToLog(AuthenticationException authException) {
        if (log.isTraceEnabled()) {
            log.info(" authentication exception happened, reason: " + authException.getMessage(), authException);
        } else {
            log.info(" authentication exception happened, reason: " + authException.getMessage());
        }
    }

    private String createResponseMessage(HttpServletRequest request) throws JsonProcessingException {
        String errorMsg;
        // If present, the attribute must be a Boolean or the cast fails. Boolean.TRUE gives "Your
        // session has been expired", while null or FALSE gives "Please login in order to access
        // this resource".
        Boolean isCredentialsExpiredFlagPresent = (Boolean) request.getAttribute("Credentials has been expired");
        if (isCredentialsExpiredFlagPresent != null && isCredentialsExpiredFlagPresent) {
            errorMsg = "Your session has been expired";
            log.debug("Found credentials expired flag. Returning 'session expired' error message");
        } else {
            errorMsg = "Please login in order to access this resource";
        }

        // Serialised through Jackson so the chosen text is JSON-escaped, e.g. {"message":"Your
        // session has been expired"}.
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode responseMessage = objectMapper.createObjectNode();
        responseMessage.put("message", errorMsg);
        return objectMapper.writeValueAsString(responseMessage);
    }
}
