/*
 * Answers authenticated requests that lack permission with HTTP 403 and a JSON body holding a
 * fixed message, after logging the reason for the denial.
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
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

public class RestAccessDeniedHandler implements AccessDeniedHandler {

    private static final Logger log = LoggerFactory.getLogger(RestAccessDeniedHandler.class);

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {

        // Logging comes first, so the reason is recorded even if writing the body fails.
        logAccessDeniedReason(accessDeniedException);

        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().println(createResponseMessage());
    }

    private void logAccessDeniedReason(AccessDeniedException accessDeniedException) {
        // The exception's stack trace is attached only when debug is enabled for this logger.
        if (log.isDebugEnabled()) {
            log.info("access denied, reason:" + accessDeniedException.getMessage(), accessDeniedException);
        } else {
            log.info("access denied, reason:" + accessDeniedException.getMessage());
        }
    }

    /**
     * A new ObjectMapper builds the body so the text is JSON-escaped, giving {"message":"Access
     * Denied: Insufficient permissions in order to access this resource"}.
     */
    private String createResponseMessage() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode responseMessage = objectMapper.createObjectNode();
        responseMessage.put("message", "Access Denied: Insufficient permissions in order to access this resource");
        return objectMapper.writeValueAsString(responseMessage);
    }
}
