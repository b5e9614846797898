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

import com.garravan.integration.cpi.entity.tags.CustomTagsConfiguration;

/**
 * CPI custom tag definitions of the tenant: /api/v1/CustomTagConfigurations.
 */
public class CustomTagsConfigurationClient extends CpiBaseClient {

    public CustomTagsConfigurationClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<CustomTagsConfiguration> getCustomTagsConfiguration(RequestContext requestContext) {
        JsonNode answer = getJson(requestContext, API + "/CustomTagConfigurations('CustomTags')/$value");
        JsonNode tags = answer.has("customTagsConfiguration") ? answer.get("customTagsConfiguration") : answer;
        List<CustomTagsConfiguration> list = new ArrayList<>();
        for (JsonNode node : tags.isArray() ? tags : odataResults(tags)) {
            list.add(convertCamel(node));
        }
        return list;
    }

    public void createCustomTagsConfiguration(RequestContext requestContext, List<CustomTagsConfiguration> configurations) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.set("customTagsConfiguration", JSON_MAPPER.valueToTree(configurations));
        postJson(requestContext, API + "/CustomTagConfigurations", body, "CustomTags", false);
    }

    private static CustomTagsConfiguration convertCamel(JsonNode node) {
        try {
            return JSON_MAPPER.treeToValue(node, CustomTagsConfiguration.class);
        } catch (java.io.IOException ex) {
            throw new com.garravan.integration.common.exception.ClientIntegrationException("Cannot read custom tag configuration", ex);
        }
    }
}
