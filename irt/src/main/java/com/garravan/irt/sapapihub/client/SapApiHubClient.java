/*
 * Reads an API hub's OData catalog. Each public method builds a catalog URI from the context's
 * base URL and fetches it with basic authentication through a new RestTemplate. The result is
 * either returned as raw bytes or parsed as JSON and mapped to ApiPackage or ApiSpecification.
 * List calls go through readResults, the single-entity call through readJson, and all of them end
 * in download. The only state kept is the HTTP client factory and one ObjectMapper shared by every
 * call.
 */
package com.garravan.irt.sapapihub.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.io.IOException;
import java.net.URI;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of the API hub's OData catalog service (/odata/1.0/catalog.svc), with the user and
 * password of the request context's connection properties. Lists are read from the JSON answers
 * (d.results), single entities from d; payloads are returned as the hub sends them.
 */
@Slf4j
public class SapApiHubClient {

    private static final String CATALOG_SERVICE_PATH = "/odata/1.0/catalog.svc";
    /**
     * Group 1 is the signed millisecond count and group 2 an optional offset such as +0120. Only
     * group 1 is used, so "/Date(1500000000000+0120)/" becomes the instant 1500000000000 ms after
     * the epoch.
     */
    private static final Pattern ODATA_DATE_PATTERN = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");

    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SapApiHubClient(HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * The packages the hub user marked as favorites.
     */
    public List<ApiPackage> getFavoritesPackages(RequestContext requestContext) {
        // encode() runs after build, so the spaces in "IsFavorite eq true" are sent
        // percent-encoded as %20.
        URI uri = catalogUri(requestContext, "/ContentEntities.ContentPackages")
            .queryParam("$filter", "IsFavorite eq true")
            .queryParam("$format", "json")
            .build()
            .encode()
            .toUri();
        List<ApiPackage> apiPackages = new ArrayList<>();
        // A missing field gives null from text and date, and HasSynchronizedObjects defaults to
        // false when it is absent.
        for (JsonNode packageNode : readResults(requestContext, uri)) {
            ApiPackage apiPackage = new ApiPackage();
            apiPackage.setExternalId(text(packageNode, "Id"));
            apiPackage.setTechnicalName(text(packageNode, "TechnicalName"));
            apiPackage.setDisplayedName(text(packageNode, "DisplayName"));
            apiPackage.setVersion(text(packageNode, "Version"));
            apiPackage.setModificationDate(date(packageNode, "ModifiedAt"));
            apiPackage.setModifiedBy(text(packageNode, "ModifiedBy"));
            apiPackage.setHasSynchronizedObjects(packageNode.path("HasSynchronizedObjects").asBoolean(false));
            apiPackages.add(apiPackage);
        }
        return apiPackages;
    }

    /**
     * The APIs of the package whose kind matches the object type (REST_API, ODATA_API, ODATAV4_API
     * or SOAP_API).
     */
    public List<ApiSpecification> getHubApiSpecificationsByPackage(RequestContext requestContext, String packageName, TrackedObjectType objectType) {
        // buildAndExpand puts the package name into the quoted key before encode(), so characters
        // such as spaces in the name are percent-encoded instead of breaking the URI.
        URI uri = catalogUri(requestContext, "/ContentEntities.ContentPackages('{packageName}')/Artifacts")
            .queryParam("$format", "json")
            .buildAndExpand(packageName)
            .encode()
            .toUri();
        List<ApiSpecification> apiSpecifications = new ArrayList<>();
        for (JsonNode artifactNode : readResults(requestContext, uri)) {
            // Artifacts of other types are skipped, and the comparison is exact and
            // case-sensitive.
            if (!"API".equals(text(artifactNode, "Type"))) {
                continue;
            }
            ApiSpecification apiSpecification = toApiSpecification(artifactNode);
            // toTrackedObjectType gives null for sub types it does not know, and equals against
            // null is false, so such APIs never match.
            if (objectType.equals(apiSpecification.getTrackedObjectType())) {
                apiSpecifications.add(apiSpecification);
            }
        }
        return apiSpecifications;
    }

    /**
     * One API with its author and last modifier.
     */
    public ApiSpecification getHubApiSpecificationByName(RequestContext requestContext, String technicalName) {
        URI uri = catalogUri(requestContext, "/APIContent.APIs('{technicalName}')")
            .queryParam("$format", "json")
            .buildAndExpand(technicalName)
            .encode()
            .toUri();
        // A single entity sits directly under d, not under d.results. If d is missing, path yields
        // a missing node whose get returns null for every field, so the result is an
        // ApiSpecification with all fields null rather than an exception.
        JsonNode apiNode = readJson(requestContext, uri).path("d");
        return toApiSpecification(apiNode);
    }

    /**
     * The package as XML.
     */
    public byte[] downloadApiPackage(RequestContext requestContext, String packageName) {
        URI uri = catalogUri(requestContext, "/ContentEntities.ContentPackages('{packageName}')")
            .queryParam("$format", "xml")
            .buildAndExpand(packageName)
            .encode()
            .toUri();
        return download(requestContext, uri);
    }

    /**
     * The API's specification in the given format, such as "json" or "wsdl".
     */
    public byte[] downloadApiObject(RequestContext requestContext, String technicalName, String format) {
        URI uri = catalogUri(requestContext, "/APIContent.APIs('{technicalName}')/$value")
            .queryParam("type", format)
            .buildAndExpand(technicalName)
            .encode()
            .toUri();
        return download(requestContext, uri);
    }

    /**
     * Shared by the package listing and the single-API lookup, so both map the same field names.
     * Here the technical name comes from Name, while packages read TechnicalName.
     */
    private ApiSpecification toApiSpecification(JsonNode apiNode) {
        ApiSpecification apiSpecification = new ApiSpecification();
        apiSpecification.setExternalId(text(apiNode, "Id"));
        apiSpecification.setTechnicalName(text(apiNode, "Name"));
        apiSpecification.setDisplayedName(text(apiNode, "DisplayName"));
        apiSpecification.setVersion(text(apiNode, "Version"));
        apiSpecification.setModificationDate(date(apiNode, "ModifiedAt"));
        apiSpecification.setCreatedBy(text(apiNode, "CreatedBy"));
        apiSpecification.setModifiedBy(text(apiNode, "ModifiedBy"));
        apiSpecification.setTrackedObjectType(toTrackedObjectType(text(apiNode, "SubType")));
        return apiSpecification;
    }

    /**
     * Null for a kind of API that is not tracked.
     */
    private static TrackedObjectType toTrackedObjectType(String apiSubType) {
        if (apiSubType == null) {
            return null;
        }
        // Upper-casing makes the match case-insensitive: "OData" becomes "ODATA" and maps to
        // ODATA_API, and "ODataV4" maps to ODATAV4_API.
        switch (apiSubType.toUpperCase()) {
            case "REST":
                return TrackedObjectType.REST_API;
            case "ODATA":
                return TrackedObjectType.ODATA_API;
            case "ODATAV4":
                return TrackedObjectType.ODATAV4_API;
            case "SOAP":
                return TrackedObjectType.SOAP_API;
            default:
                return null;
        }
    }

    private UriComponentsBuilder catalogUri(RequestContext requestContext, String path) {
        // Base URL, service path and entity path are joined as plain strings, with the path's
        // {placeholder} still unexpanded. fromHttpUrl throws IllegalArgumentException when the
        // joined text is not a valid http or https URL.
        return UriComponentsBuilder.fromHttpUrl(requestContext.getConnectionProperties().getURL() + CATALOG_SERVICE_PATH + path);
    }

    private List<JsonNode> readResults(RequestContext requestContext, URI uri) {
        List<JsonNode> results = new ArrayList<>();
        // path never returns null: if d or results is absent it yields a missing node whose
        // forEach adds nothing, so the list comes back empty instead of failing.
        readJson(requestContext, uri).path("d").path("results").forEach(results::add);
        return results;
    }

    private JsonNode readJson(RequestContext requestContext, URI uri) {
        byte[] body = download(requestContext, uri);
        try {
            return objectMapper.readTree(body);
        } catch (IOException ex) {
            // Parse errors are rethrown unchecked, with the requested URI in the message.
            throw new IllegalStateException(String.format("API hub answered %s with invalid JSON: %s", uri, ex.getMessage()), ex);
        }
    }

    /**
     * Any status other than 2xx is thrown by the template as an HTTP client or server error.
     */
    private byte[] download(RequestContext requestContext, URI uri) {
        log.debug("API hub request: {}", uri);
        ConnectionProperties connectionProperties = requestContext.getConnectionProperties();
        // A new RestTemplate with a basic-auth interceptor is made for each request, so the
        // credentials always come from the given context and no client is shared between contexts.
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(
            new BasicAuthenticationInterceptor(connectionProperties.getUsername(), connectionProperties.getPassword())
        );
        byte[] body = restTemplate.getForObject(uri, byte[].class);
        // A response without a body becomes an empty array, so callers never receive null.
        return body != null ? body : new byte[0];
    }

    private static String text(JsonNode node, String fieldName) {
        JsonNode value = node.get(fieldName);
        // Absent fields and JSON nulls both become null; any other value becomes its text, so a
        // number 3 becomes "3".
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Reads OData's "/Date(1700000000000)/" form as well as ISO-8601 date-times.
     */
    private static Date date(JsonNode node, String fieldName) {
        String value = text(node, fieldName);
        // Blank and absent values give null before any parsing is tried.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Matcher matcher = ODATA_DATE_PATTERN.matcher(value);
        if (matcher.matches()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        // A value that is neither an OData date nor an ISO-8601 date-time with an offset makes
        // OffsetDateTime.parse throw DateTimeParseException, which is not caught here.
        return Date.from(OffsetDateTime.parse(value).toInstant());
    }
}
