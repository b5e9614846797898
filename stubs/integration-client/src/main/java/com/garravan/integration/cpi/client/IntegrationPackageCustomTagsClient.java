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

import com.garravan.integration.cpi.entity.tags.CustomTag;

/**
 * Custom tag values of a package: /api/v1/IntegrationPackages('..')/CustomTags.
 */
public class IntegrationPackageCustomTagsClient extends CpiBaseClient {

    public IntegrationPackageCustomTagsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<CustomTag> getCustomTags(RequestContext requestContext, String packageTechnicalName) {
        return odataList(getJson(requestContext, API + "/IntegrationPackages(" + literal(packageTechnicalName) + ")/CustomTags"), CustomTag.class);
    }

    public void updateCustomTags(RequestContext requestContext, String packageTechnicalName, String tagName, String value) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Value", value);
        putJson(requestContext, API + "/IntegrationPackages(" + literal(packageTechnicalName) + ")/$links/CustomTags(" + literal(tagName) + ")",
            body, packageTechnicalName, true);
    }
}
