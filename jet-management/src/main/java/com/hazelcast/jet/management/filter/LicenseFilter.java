package com.hazelcast.jet.management.filter;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * The licence check of the management center, registered on {@code /api/*} before ConnectedFilter
 * (FilterConfiguration, order 0).
 * <p>
 * The API is served only under a valid Hazelcast Jet Management Center licence. This build holds no
 * licence key and no means to verify one, and none may be made here, so the check cannot succeed:
 * every API request is refused with 403 Forbidden and a JSON body, and never reaches
 * ConnectedFilter or the controller. No key, setting, date or class makes it pass. It reads nothing
 * from the request or the environment on purpose.
 */
@Component
public class LicenseFilter extends OncePerRequestFilter {

    static final String REFUSAL = "{\"licensed\":false,"
            + "\"message\":\"No valid Hazelcast Jet Management Center licence is installed; "
            + "the API is refused.\"}";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException {
        // no licence, so the chain is never called
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(REFUSAL);
    }
}
