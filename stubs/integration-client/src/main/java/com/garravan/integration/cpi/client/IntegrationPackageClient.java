// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;

/**
 * CPI integration packages: /api/v1/IntegrationPackages.
 */
public class IntegrationPackageClient extends CpiBaseClient {

    public IntegrationPackageClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /** All packages, or those that the given OData filter (e.g. TechnicalName eq '..') selects. */
    public List<IntegrationPackage> getIntegrationPackages(RequestContext requestContext, String filter) {
        String path = API + "/IntegrationPackages";
        if (filter != null && !filter.isEmpty()) {
            path += "?$filter=" + encode(filter);
        }
        List<IntegrationPackage> packages = new ArrayList<>();
        for (JsonNode node : odataResults(getJson(requestContext, path))) {
            IntegrationPackage integrationPackage = convert(node, IntegrationPackage.class);
            integrationPackage.setTechnicalName(text(node, "Id"));
            integrationPackage.setDisplayedName(text(node, "Name"));
            integrationPackage.setShortDescription(text(node, "ShortText"));
            if (text(node, "ExternalId") == null) {
                integrationPackage.setExternalId(text(node, "Id"));
            }
            packages.add(integrationPackage);
        }
        return packages;
    }

    /** Creates the package; returns its external id as getIntegrationPackages gives it (ExternalId, else Id). */
    public String createIntegrationPackage(RequestContext requestContext, CreateOrUpdatePackageRequest request) {
        JsonNode created = odataEntity(readTree(postJson(requestContext, API + "/IntegrationPackages", toBody(request), request.getTechnicalName(), true)));
        String externalId = text(created, "ExternalId");
        return externalId != null ? externalId : Optional.ofNullable(text(created, "Id")).orElse(request.getTechnicalName());
    }

    public void updateIntegrationPackage(RequestContext requestContext, String technicalName, CreateOrUpdatePackageRequest request) {
        putJson(requestContext, API + "/IntegrationPackages(" + literal(technicalName) + ")", toBody(request), technicalName, true);
    }

    public void deletePackage(String technicalName, RequestContext requestContext) {
        deleteChecked(requestContext, API + "/IntegrationPackages(" + literal(technicalName) + ")", technicalName, true);
    }

    public byte[] downloadPackage(RequestContext requestContext, String technicalName) {
        return getBytes(requestContext, API + "/IntegrationPackages(" + literal(technicalName) + ")/$value");
    }

    private static ObjectNode toBody(CreateOrUpdatePackageRequest request) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Id", request.getTechnicalName());
        body.put("Name", request.getDisplayName());
        body.put("ShortText", request.getShortDescription());
        body.put("Version", request.getVersion());
        body.put("Vendor", request.getVendor());
        body.put("Keywords", request.getKeyword());
        body.put("Countries", request.getCountry());
        body.put("Industries", request.getIndustry());
        body.put("LineOfBusiness", request.getLineOfBusiness());
        body.put("Products", request.getProduct());
        return body;
    }
}
