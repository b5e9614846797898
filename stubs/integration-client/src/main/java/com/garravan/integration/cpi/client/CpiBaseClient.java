// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.BaseRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;

import org.apache.http.entity.ContentType;

/**
 * Base of the CPI OData (/api/v1) clients: adds the lock answer and the artifact key helpers.
 */
public abstract class CpiBaseClient extends BaseRestClient {

    protected static final String API = "/api/v1";

    protected CpiBaseClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /** Id='..',Version='..' key of a design-time artifact (version "active" when none is given). */
    protected static String artifactKey(String id, String version) {
        return "(Id=" + literal(id) + ",Version=" + literal(version == null || version.isEmpty() ? "active" : version) + ")";
    }

    protected Response checkedWrite(Response response, String externalId, boolean packageScope) {
        String body = response.bodyAsString();
        if (response.status == 423 || (response.status >= 400 && body != null && body.toLowerCase().contains("locked"))) {
            throw new CpiEntityIsLockedException(body, externalId, packageScope);
        }
        return checked(response);
    }

    protected Response postJson(RequestContext requestContext, String path, Object body, String externalId, boolean packageScope) {
        return checkedWrite(post(requestContext, path, body, ContentType.APPLICATION_JSON), externalId, packageScope);
    }

    protected Response putJson(RequestContext requestContext, String path, Object body, String externalId, boolean packageScope) {
        return checkedWrite(put(requestContext, path, body, ContentType.APPLICATION_JSON), externalId, packageScope);
    }

    protected Response deleteChecked(RequestContext requestContext, String path, String externalId, boolean packageScope) {
        return checkedWrite(delete(requestContext, path), externalId, packageScope);
    }

    protected static String requireText(Response response) {
        String body = response.bodyAsString();
        if (body == null) {
            throw new ClientIntegrationException("Empty answer");
        }
        return body;
    }
}
