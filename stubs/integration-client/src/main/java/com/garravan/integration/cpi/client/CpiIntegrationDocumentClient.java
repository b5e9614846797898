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
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileUploadRequest;
import com.garravan.integration.cpi.entity.cpi_api_package.document.UrlUploadRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * File and URL documents of integration packages, through the workspace API
 * (/itspaces/api/1.0/workspace/{package}/documents).
 */
public class CpiIntegrationDocumentClient extends CpiBaseClient {

    public CpiIntegrationDocumentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    private static String documents(String packageExternalId) {
        return DesigntimeArtifactClientSupport.WORKSPACE + "/" + encode(packageExternalId) + "/documents";
    }

    /** Documents of a package of the given type (FILE_DOCUMENT or URL_DOCUMENT). */
    public List<CpiIntegrationDocument> getDocumentsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                              String packageDisplayedName, String packageExternalId, String documentType) {
        JsonNode answer = getJson(requestContext, documents(packageExternalId));
        List<CpiIntegrationDocument> result = new ArrayList<>();
        for (JsonNode node : answer.isArray() ? answer : odataResults(answer)) {
            CpiIntegrationDocument document = JSON_MAPPER.convertValue(node, CpiIntegrationDocument.class);
            String type = text(node, "type");
            document.setTrackedObjectType("Url".equalsIgnoreCase(type) ? "URL_DOCUMENT" : "FILE_DOCUMENT");
            if (text(node, "reg_id") != null) {
                document.setExternalId(text(node, "reg_id"));
            }
            if (documentType == null || documentType.equals(document.getTrackedObjectType())) {
                result.add(document);
            }
        }
        return result;
    }

    /** Content of a file document. */
    public byte[] downloadFileDocument(RequestContext requestContext, String documentId) {
        return getBytes(requestContext, API + "/Documents(" + literal(documentId) + ")/$value");
    }

    /** Content behind a URL document (fetched without credentials). */
    public byte[] downloadUrlDocument(String url) {
        try (org.apache.http.impl.client.CloseableHttpClient client = httpClientsFactory.createHttpClient()) {
            return client.execute(new HttpGet(url), response -> org.apache.http.util.EntityUtils.toByteArray(response.getEntity()));
        } catch (java.io.IOException ex) {
            throw new ClientIntegrationException("Cannot download " + url, ex);
        }
    }

    public void uploadFile(RequestContext requestContext, String packageExternalId, FileUploadRequest request) {
        String fileName = request.getFileMetaData() != null && request.getFileMetaData().getFileName() != null
            ? request.getFileMetaData().getFileName() : "file";
        HttpPost post = new HttpPost(url(requestContext, documents(packageExternalId)));
        try {
            post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("metadata", JSON_MAPPER.writeValueAsString(request.getFileMetaData()), ContentType.APPLICATION_JSON)
                .addBinaryBody("file", request.getFile(), ContentType.APPLICATION_OCTET_STREAM, fileName)
                .build());
        } catch (java.io.IOException ex) {
            throw new ClientIntegrationException("Cannot serialise document metadata", ex);
        }
        checkedWrite(execute(requestContext, post, true), packageExternalId, true);
    }

    public void uploadUrl(RequestContext requestContext, String packageExternalId, UrlUploadRequest request) {
        postJson(requestContext, documents(packageExternalId), request, packageExternalId, true);
    }

    /** Deletes a document (type FILE_DOCUMENT or URL_DOCUMENT) by its id. */
    public void deleteDocument(RequestContext requestContext, String documentType, String documentId) {
        deleteChecked(requestContext, API + "/Documents(" + literal(documentId) + ")", documentId, true);
    }
}
