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
import java.util.Optional;

import org.apache.http.entity.ContentType;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import com.garravan.integration.cpi.entity.partner_directory.*;

/**
 * CPI Partner Directory: /api/v1/StringParameters and /api/v1/BinaryParameters. The irt code
 * injects it without a bean method, so it is a component.
 */
@Component
public class PartnerDirectoryClient extends CpiBaseClient {

    public PartnerDirectoryClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    private static String key(String id, String pid) {
        return "(Pid=" + literal(pid) + ",Id=" + literal(id) + ")";
    }

    private static String filter(PartnerDirectoryParameterFilterRequest request) {
        if (request == null || request.getKeys() == null || request.getKeys().isEmpty()) {
            return "";
        }
        StringBuilder filter = new StringBuilder();
        for (PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey key : request.getKeys()) {
            if (filter.length() > 0) {
                filter.append(" or ");
            }
            filter.append("(Pid eq '").append(key.getPid().replace("'", "''")).append("'");
            if (key.getId() != null) {
                filter.append(" and Id eq '").append(key.getId().replace("'", "''")).append("'");
            }
            filter.append(")");
        }
        return "?$filter=" + encode(filter.toString());
    }

    public List<PartnerDirectoryParameter> retrieveStringParameters(RequestContext requestContext, PartnerDirectoryParameterFilterRequest request) {
        return odataList(getJson(requestContext, API + "/StringParameters" + filter(request)), PartnerDirectoryParameter.class);
    }

    public List<PartnerDirectoryParameter> retrieveBinaryParametersMetadata(RequestContext requestContext, PartnerDirectoryParameterFilterRequest request) {
        String path = API + "/BinaryParameters" + filter(request);
        path += (path.contains("?") ? "&" : "?") + "$select=Pid,Id,ContentType,CreatedBy,CreatedTime,LastModifiedBy,LastModifiedTime";
        return odataList(getJson(requestContext, path), PartnerDirectoryParameter.class);
    }

    public Optional<PartnerDirectoryParameter> retrieveStringParameter(String id, String pid, RequestContext requestContext) {
        return retrieve(requestContext, API + "/StringParameters" + key(id, pid));
    }

    public Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, RequestContext requestContext) {
        return retrieve(requestContext, API + "/BinaryParameters" + key(id, pid));
    }

    private Optional<PartnerDirectoryParameter> retrieve(RequestContext requestContext, String path) {
        Response response = get(requestContext, path, "application/json");
        if (response.status == 404) {
            return Optional.empty();
        }
        return Optional.of(convert(odataEntity(readTree(checked(response))), PartnerDirectoryParameter.class));
    }

    public PartnerDirectoryParameter createStringParameter(StringParameterCreationRequest request, RequestContext requestContext) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Pid", request.getPid());
        body.put("Id", request.getId());
        body.put("Value", request.getValue());
        return convert(odataEntity(readTree(postJson(requestContext, API + "/StringParameters", body, request.getId(), false))), PartnerDirectoryParameter.class);
    }

    public PartnerDirectoryParameter createBinaryParameter(BinaryParameterCreationRequest request, RequestContext requestContext) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Pid", request.getPid());
        body.put("Id", request.getId());
        body.put("ContentType", request.getContentType());
        body.put("Value", request.getValue());
        return convert(odataEntity(readTree(postJson(requestContext, API + "/BinaryParameters", body, request.getId(), false))), PartnerDirectoryParameter.class);
    }

    public void updateStringParameter(String id, String pid, StringParameterUpdateRequest request, RequestContext requestContext) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Value", request.getValue());
        putJson(requestContext, API + "/StringParameters" + key(id, pid), body, id, false);
    }

    public void updateBinaryParameter(String id, String pid, BinaryParameterUpdateRequest request, RequestContext requestContext) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("ContentType", request.getContentType());
        body.put("Value", request.getValue());
        putJson(requestContext, API + "/BinaryParameters" + key(id, pid), body, id, false);
    }

    public void deleteStringParameter(String id, String pid, RequestContext requestContext) {
        deleteChecked(requestContext, API + "/StringParameters" + key(id, pid), id, false);
    }

    public void deleteBinaryParameter(String id, String pid, RequestContext requestContext) {
        deleteChecked(requestContext, API + "/BinaryParameters" + key(id, pid), id, false);
    }
}
