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

/**
 * Where the tenant's runtime node (iflmap) answers: host of the first service endpoint
 * (/api/v1/ServiceEndpoints).
 */
public class InfrastructureClient extends CpiBaseClient {

    public InfrastructureClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public String fetchIflMapHost(RequestContext requestContext) {
        for (JsonNode endpoint : odataResults(getJson(requestContext, API + "/ServiceEndpoints?$expand=EntryPoints"))) {
            for (JsonNode entryPoint : odataResults(endpoint.path("EntryPoints"))) {
                String url = text(entryPoint, "Url");
                if (url != null) {
                    return java.net.URI.create(url).getHost();
                }
            }
        }
        return null;
    }
}
