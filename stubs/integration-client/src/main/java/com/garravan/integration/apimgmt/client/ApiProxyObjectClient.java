// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.common.client.BaseRestClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API Management proxies: /apiportal/api/1.0/Management.svc/APIProxies and the transport export.
 */
public class ApiProxyObjectClient extends BaseRestClient {

    private static final String MANAGEMENT = "/apiportal/api/1.0/Management.svc";

    public ApiProxyObjectClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected com.fasterxml.jackson.databind.ObjectMapper entityMapper() {
        return JSON_MAPPER;
    }

    @Override
    protected String csrfTokenPath() {
        return MANAGEMENT + "/";
    }

    public List<ApiProxyMetaData> getApiObjectMetaData(RequestContext requestContext) {
        return odataList(getJson(requestContext, MANAGEMENT + "/APIProxies"), ApiProxyMetaData.class);
    }

    /** The proxy with this name, or null. */
    public ApiProxyMetaData getApiObjectMetaData(RequestContext requestContext, String name) {
        Response response = get(requestContext, MANAGEMENT + "/APIProxies(" + literal(name) + ")", "application/json");
        return response.status == 404 ? null : convert(odataEntity(readTree(checked(response))), ApiProxyMetaData.class);
    }

    /** Metadata of objects the proxy uses (policies, target endpoints ...), by name, for the given navigation types. */
    public Map<String, ApiProxyMetaData> getApiObjectMetaDataForInnerObjects(RequestContext requestContext, String name,
                                                                       java.util.Collection<String> innerObjectTypes) {
        Map<String, ApiProxyMetaData> result = new LinkedHashMap<>();
        for (String type : innerObjectTypes) {
            for (ApiProxyMetaData metaData : odataList(getJson(requestContext, MANAGEMENT + "/APIProxies(" + literal(name) + ")/" + type),
                ApiProxyMetaData.class)) {
                result.put(metaData.getName(), metaData);
            }
        }
        return result;
    }

    /** The proxy as the transport export ZIP. */
    public byte[] downloadApiProxy(RequestContext requestContext, String name) {
        return getBytes(requestContext, "/apiportal/api/1.0/Transport.svc/APIProxies?name=" + encode(name));
    }

    /** Imports a proxy from its transport ZIP (creates or replaces it). */
    public void uploadApiProxy(RequestContext requestContext, String name, byte[] zip) {
        checked(post(requestContext, "/apiportal/api/1.0/Transport.svc/APIProxies?name=" + encode(name), zip, ContentType.APPLICATION_OCTET_STREAM));
    }

    public void deleteApiProxy(String name, RequestContext requestContext) {
        checked(delete(requestContext, MANAGEMENT + "/APIProxies(" + literal(name) + ")"));
    }
}
