// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.client;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Common HTTP plumbing of the REST/OData clients: one session (HTTP client, cookies, OAuth token)
 * per request-context key, basic or OAuth client-credentials authentication, CSRF token fetch for
 * modifying calls, and JSON reading with OData v2 envelopes and /Date(..)/ values unwrapped.
 */
public abstract class BaseRestClient {

    private static final Pattern ODATA_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");

    /** Reads OData-style properties (UpperCamelCase) into the camelCase DTO fields. */
    protected static final ObjectMapper ODATA_MAPPER = new ObjectMapper()
        .setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
        .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

    /** Reads and writes plain camelCase JSON. */
    protected static final ObjectMapper JSON_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    protected final HttpClientsFactory httpClientsFactory;
    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    protected BaseRestClient(HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /** One cached HTTP session of an agent. */
    protected static class Session {
        final CloseableHttpClient httpClient;
        final BasicCookieStore cookieStore = new BasicCookieStore();
        volatile String accessToken;

        Session(CloseableHttpClient httpClient) {
            this.httpClient = httpClient;
        }
    }

    /** Status, headers and body of one answer. */
    public static class Response {
        public final int status;
        public final byte[] body;
        public final Header[] headers;

        Response(int status, byte[] body, Header[] headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String bodyAsString() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }
    }

    protected String baseUrl(RequestContext requestContext) {
        return requestContext.getConnectionProperties().getURL();
    }

    private String sessionKey(RequestContext requestContext) {
        String key = requestContext.getRestTemplateWrapperKey();
        if (key == null) {
            ConnectionProperties properties = requestContext.getConnectionProperties();
            key = properties.getUsername() + "@" + properties.getURL();
        }
        return key;
    }

    /**
     * Whether this client's sessions are kept with the "with interceptors" wrappers (the ones of
     * the test message senders) rather than with the plain ones.
     */
    protected boolean sessionWithInterceptors() {
        return false;
    }

    /** The session cached under the context's key; deleting the key in the holder drops it. */
    protected Session session(RequestContext requestContext) {
        if (sessionWithInterceptors()) {
            return RestTemplateWrapperHolder.getRestTemplateWrapperSingletonWithInterceptors(sessionKey(requestContext),
                key -> new Session(httpClientsFactory.createHttpClient()));
        }
        return RestTemplateWrapperHolder.getRestTemplateWrapper(sessionKey(requestContext),
            key -> new Session(httpClientsFactory.createHttpClient()));
    }

    // ---- requests ------------------------------------------------------------------------------

    public Response get(RequestContext requestContext, String path, String accept) {
        HttpGet get = new HttpGet(url(requestContext, path));
        if (accept != null) {
            get.setHeader("Accept", accept);
        }
        return execute(requestContext, get, false);
    }

    public JsonNode getJson(RequestContext requestContext, String path) {
        return readTree(checked(get(requestContext, path, "application/json")));
    }

    public byte[] getBytes(RequestContext requestContext, String path) {
        return checked(get(requestContext, path, "*/*")).body;
    }

    public Response post(RequestContext requestContext, String path, Object body, ContentType contentType) {
        HttpPost post = new HttpPost(url(requestContext, path));
        post.setEntity(entity(body, contentType));
        post.setHeader("Accept", "application/json");
        return execute(requestContext, post, true);
    }

    public Response put(RequestContext requestContext, String path, Object body, ContentType contentType) {
        HttpPut put = new HttpPut(url(requestContext, path));
        put.setEntity(entity(body, contentType));
        put.setHeader("Accept", "application/json");
        return execute(requestContext, put, true);
    }

    public Response delete(RequestContext requestContext, String path) {
        return execute(requestContext, new HttpDelete(url(requestContext, path)), true);
    }

    protected String url(RequestContext requestContext, String path) {
        return path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl(requestContext) + path;
    }

    private HttpEntity entity(Object body, ContentType contentType) {
        if (body == null) {
            return null;
        }
        if (body instanceof byte[]) {
            return new ByteArrayEntity((byte[]) body, contentType);
        }
        if (body instanceof String) {
            return new ByteArrayEntity(((String) body).getBytes(StandardCharsets.UTF_8), contentType);
        }
        try {
            return new ByteArrayEntity(JSON_MAPPER.writeValueAsBytes(body), ContentType.APPLICATION_JSON);
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot serialise request body", ex);
        }
    }

    protected Response execute(RequestContext requestContext, HttpRequestBase request, boolean modifying) {
        Session session = session(requestContext);
        authorize(requestContext, session, request);
        if (modifying) {
            String token = fetchCsrfToken(requestContext, session);
            if (token != null) {
                request.setHeader("X-CSRF-Token", token);
            }
        }
        return send(session, request);
    }

    private Response send(Session session, HttpRequestBase request) {
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(session.cookieStore);
        try (CloseableHttpResponse response = session.httpClient.execute(request, context)) {
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            return new Response(response.getStatusLine().getStatusCode(), body, response.getAllHeaders());
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("%s %s failed: %s", request.getMethod(), request.getURI(), ex.getMessage()), ex);
        }
    }

    private String fetchCsrfToken(RequestContext requestContext, Session session) {
        HttpGet get = new HttpGet(baseUrl(requestContext) + csrfTokenPath());
        get.setHeader("X-CSRF-Token", "Fetch");
        authorize(requestContext, session, get);
        Response response = send(session, get);
        String token = response.header("X-CSRF-Token");
        csrfTokenHolder.setCsrfToken(requestContext.getRestTemplateWrapperKey(), token);
        return token;
    }

    /** Path answered with a CSRF token on GET with "X-CSRF-Token: Fetch". */
    protected String csrfTokenPath() {
        return "/api/v1/";
    }

    private void authorize(RequestContext requestContext, Session session, HttpRequestBase request) {
        if (requestContext.getAuthenticationType() == AuthenticationType.OAUTH && requestContext.getOauthUrl() != null) {
            if (session.accessToken == null) {
                session.accessToken = fetchAccessToken(requestContext, session);
            }
            request.setHeader("Authorization", "Bearer " + session.accessToken);
        } else {
            ConnectionProperties properties = requestContext.getConnectionProperties();
            request.setHeader("Authorization", basic(properties.getUsername(), properties.getPassword()));
        }
    }

    private String fetchAccessToken(RequestContext requestContext, Session session) {
        HttpPost post = new HttpPost(requestContext.getOauthUrl());
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        post.setHeader("Authorization", basic(requestContext.getClientId(), requestContext.getClientSecret()));
        Response response = checked(send(session, post));
        JsonNode token = readTree(response).get("access_token");
        if (token == null) {
            throw new ClientIntegrationException("No access_token in the answer of " + requestContext.getOauthUrl());
        }
        return token.asText();
    }

    protected static String basic(String user, String password) {
        String pair = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** Throws for an answer with an error status. */
    protected Response checked(Response response) {
        if (response.status >= 400) {
            throw new ClientIntegrationException(String.format("Remote system answered %d: %s", response.status, response.bodyAsString()));
        }
        return response;
    }

    // ---- JSON ------------------------------------------------------------------------------------

    protected static JsonNode readTree(Response response) {
        try {
            return response.body == null || response.body.length == 0 ? JSON_MAPPER.createObjectNode() : unwrapDates(JSON_MAPPER.readTree(response.body));
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot read the answer as JSON: " + ex.getMessage(), ex);
        }
    }

    /** The entities of an OData v2 answer: d.results, d, or the node itself. */
    protected static List<JsonNode> odataResults(JsonNode node) {
        JsonNode d = node.has("d") ? node.get("d") : node;
        JsonNode results = d.has("results") ? d.get("results") : d;
        List<JsonNode> list = new ArrayList<>();
        if (results.isArray()) {
            results.forEach(list::add);
        } else if (results.size() > 0) {
            list.add(results);
        }
        return list;
    }

    protected static JsonNode odataEntity(JsonNode node) {
        return node.has("d") ? node.get("d") : node;
    }

    /** Mapper that turns the remote system's entities into DTOs; OData (UpperCamelCase) by default. */
    protected ObjectMapper entityMapper() {
        return ODATA_MAPPER;
    }

    protected <T> List<T> odataList(JsonNode node, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (JsonNode item : odataResults(node)) {
            list.add(convert(item, type));
        }
        return list;
    }

    protected <T> T convert(JsonNode node, Class<T> type) {
        try {
            return entityMapper().treeToValue(node, type);
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot read " + type.getSimpleName() + ": " + ex.getMessage(), ex);
        }
    }

    protected static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static JsonNode unwrapDates(JsonNode node) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
            List<String> names = new ArrayList<>();
            fields.forEachRemaining(entry -> names.add(entry.getKey()));
            for (String name : names) {
                object.set(name, unwrapDates(object.get(name)));
            }
        } else if (node instanceof ArrayNode) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, unwrapDates(array.get(i)));
            }
        } else if (node != null && node.isTextual()) {
            Matcher matcher = ODATA_DATE.matcher(node.asText());
            if (matcher.matches()) {
                return LongNode.valueOf(Long.parseLong(matcher.group(1)));
            }
        }
        return node;
    }

    protected static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** An OData string literal in a key or $filter: quoted, quotes doubled, URL-encoded. */
    protected static String literal(String value) {
        return encode("'" + value.replace("'", "''") + "'");
    }
}
