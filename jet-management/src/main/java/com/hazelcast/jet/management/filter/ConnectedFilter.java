package com.hazelcast.jet.management.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.jet.management.service.ClientService;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registered on {@code /api/*} (FilterConfiguration, order 1). While no cluster is connected it
 * answers every API request itself with 503 Service Unavailable and a JSON body
 * ({@code connected: false}), because the controller's calls would only fail. The connection status
 * ({@code /api/getConnectionStatus}) is let through, so that the UI can read "not connected".
 */
@Component
public class ConnectedFilter extends OncePerRequestFilter {

    static final String CONNECTION_STATUS_PATH = "/api/getConnectionStatus";

    private final ClientService clientService;
    private final ObjectMapper mapper = new ObjectMapper();

    public ConnectedFilter(ClientService clientService) {
        this.clientService = clientService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (isConnectionStatus(path) || clientService.isConnected()) {
            chain.doFilter(request, response);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("connected", false);
        body.put("clusterName", clientService.getClusterName());
        body.put("addresses", clientService.getAddresses());
        body.put("message", "Not connected to the Jet cluster");
        response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        mapper.writeValue(response.getOutputStream(), body);
    }

    private static boolean isConnectionStatus(String path) {
        return path.equals(CONNECTION_STATUS_PATH) || path.equals(CONNECTION_STATUS_PATH + "/");
    }
}
