// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.entity.monitoring.NodeProcessStatisticCommandRequest;
import com.garravan.integration.cpi.entity.monitoring.NodeProcessStatisticCommandResponse;
import com.garravan.integration.cpi.entity.monitoring.ParticipantListCommandResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Commands of the tenant's operations API (/Operations/com.sap.it.op.tmn.commands.dashboard.webui.*).
 */
public class OperationsClient extends CpiBaseClient {

    private static final String COMMANDS = "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.";

    public OperationsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public String getCsrfToken(ConnectionProperties connectionProperties, HttpClient client) {
        HttpGet get = new HttpGet(connectionProperties.getURL() + "/api/v1/");
        get.setHeader("X-CSRF-Token", "Fetch");
        return (String) send(connectionProperties, client, get, null, response -> {
            org.apache.http.Header header = response.getFirstHeader("X-CSRF-Token");
            return header == null ? null : header.getValue();
        });
    }

    public ParticipantListCommandResponse callParticipantListCommand(ConnectionProperties connectionProperties, HttpClient client, String csrfToken) {
        return command(connectionProperties, client, csrfToken, "ParticipantListCommand", "{}", ParticipantListCommandResponse.class);
    }

    public NodeProcessStatisticCommandResponse callNodeProcessStatisticCommand(ConnectionProperties connectionProperties, HttpClient client,
                                                                               String csrfToken, NodeProcessStatisticCommandRequest request) {
        try {
            return command(connectionProperties, client, csrfToken, "NodeProcessStatisticCommand", JSON_MAPPER.writeValueAsString(request),
                NodeProcessStatisticCommandResponse.class);
        } catch (com.fasterxml.jackson.core.JsonProcessingException ex) {
            throw new ClientIntegrationException("Cannot serialise the command", ex);
        }
    }

    /** Calls the statistic overview command (the caller measures its latency). */
    public void callStatisticOverviewCommand(RequestContext requestContext) {
        checked(post(requestContext, COMMANDS + "StatisticOverviewCommand", "{}", ContentType.APPLICATION_JSON));
    }

    private <T> T command(ConnectionProperties connectionProperties, HttpClient client, String csrfToken, String command, String body,
                          Class<T> type) {
        HttpPost post = new HttpPost(connectionProperties.getURL() + COMMANDS + command);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        post.setHeader("Accept", "application/json");
        post.setHeader("X-CSRF-Token", csrfToken);
        return type.cast(send(connectionProperties, client, post, type, null));
    }

    private Object send(ConnectionProperties connectionProperties, HttpClient client, HttpRequestBase request, Class<?> type,
                        java.util.function.Function<HttpResponse, Object> reader) {
        request.setHeader("Authorization", basic(connectionProperties.getUsername(), connectionProperties.getPassword()));
        try {
            HttpResponse response = client.execute(request);
            try {
                if (reader != null) {
                    return reader.apply(response);
                }
                if (response.getStatusLine().getStatusCode() >= 400) {
                    throw new ClientIntegrationException("Operations command answered " + response.getStatusLine().getStatusCode());
                }
                return JSON_MAPPER.readValue(EntityUtils.toByteArray(response.getEntity()), type);
            } finally {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (java.io.IOException ex) {
            throw new ClientIntegrationException("Operations call " + request.getURI() + " failed", ex);
        }
    }
}
