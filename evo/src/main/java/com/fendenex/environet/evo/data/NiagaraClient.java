/*
 * Talks to the station server over HTTP with the JDK client, rebuilding the base URL from
 * getNiagaraServerUrl on every call. loginNiagara and logoutNiagara obtain and end a session id,
 * and send attaches the current user's session id as a cookie to each data request, so that
 * request runs with that user's rights on the server. Both sendRequest overloads go through send,
 * which turns a GET 404 into null and any other non-2xx answer into an exception, then read the
 * body with one Jackson mapper. The mapper and the HTTP client are built once per instance and
 * shared by all calls.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.svc.JndiService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.login.LoginException;
import javax.ws.rs.ForbiddenException;

import org.springframework.stereotype.Service;

/**
 * HTTP client of the Niagara station's REST interface. The server URL comes from the setting
 * evo/niagaraServerUrl (JNDI environment or system property evo.niagaraServerUrl). Requests carry
 * the Niagara session of the logged-in user.
 */
@Service
public class NiagaraClient {

    /**
     * Used when neither setting name yields a value: a server on the local host, port 8080.
     */
    static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/evo/api";
    /**
     * Name of the session cookie, both looked for in the login answer and sent with later
     * requests.
     */
    static final String SESSION_COOKIE = "JSESSIONID";
    /**
     * Compared without case to the scheme text the grid stores for a user.
     */
    static final String DIGEST_SCHEME = "DIGEST";

    /**
     * Unknown properties are ignored, so extra fields in an answer do not make reading fail; the
     * JAXB module lets the DTOs' JAXB annotations steer the mapping.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Only connecting has a ten-second limit here; a whole request has a time limit only where a
     * method sets one, as isRunning does.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public String getNiagaraServerUrl() {
        // When neither of the two setting names yields a value, the default URL is used.
        String url = JndiService.lookup("evo/niagaraServerUrl", "evo.niagaraServerUrl");
        url = url != null ? url : DEFAULT_SERVER_URL;
        // One trailing slash is dropped so that appending a path such as "/ping" leaves a single
        // slash: a value ending in "api/" becomes one ending in "api".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** True when the server answers its ping within the timeout (milliseconds). */
    public boolean isRunning(int timeoutMillis) {
        try {
            // Math.max keeps the timeout at 1 ms or more, because the request builder refuses a
            // zero or negative duration; 0 becomes 1 ms.
            HttpRequest request = HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + "/ping"))
                    .timeout(Duration.ofMillis(Math.max(1, timeoutMillis))).GET().build();
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // Integer division by 100 accepts the whole 2xx range: 204 / 100 is 2, while 302 / 100
            // is 3.
            return response.statusCode() / 100 == 2;
        } catch (IOException e) {
            // A request timeout arrives as HttpTimeoutException, an IOException, so it counts as
            // not running, like a refused connection.
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Logs the user in on the server and returns the session id. */
    public String loginNiagara(String username, String password) throws LoginException {
        try {
            // Jackson escapes the credentials into JSON; Map.of throws on a null username or
            // password before any request is sent.
            String body = mapper.writeValueAsString(Map.of("username", username, "password", password));
            HttpRequest request = HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + "/login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new LoginException("Niagara login refused (" + response.statusCode() + ")");
            }
            // The session id is taken first from a Set-Cookie header for the session cookie, and
            // only when there is none from a sessionId field in the JSON body.
            Optional<String> cookie = response.headers().allValues("Set-Cookie").stream()
                    .filter(c -> c.startsWith(SESSION_COOKIE + "=")).findFirst();
            if (cookie.isPresent()) {
                // For "JSESSIONID=abc; Path=/" cutting the name and '=' leaves "abc; Path=/", and
                // dropping everything from the first ';' leaves "abc".
                String value = cookie.get().substring(SESSION_COOKIE.length() + 1);
                int end = value.indexOf(';');
                return end >= 0 ? value.substring(0, end) : value;
            }
            // An empty body is not parsed; a body that is not JSON throws an IOException, which
            // becomes a LoginException below.
            JsonNode json = response.body().isEmpty() ? null : mapper.readTree(response.body());
            if (json != null && json.hasNonNull("sessionId")) {
                return json.get("sessionId").asText();
            }
            throw new LoginException("Niagara login returned no session");
        } catch (IOException e) {
            // LoginException has no constructor that takes a cause, so initCause attaches the I/O
            // error.
            LoginException loginException = new LoginException("Niagara login failed: " + e.getMessage());
            loginException.initCause(e);
            throw loginException;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LoginException("Niagara login interrupted");
        }
    }

    /** Ends the session on the server; a null session does nothing. */
    public void logoutNiagara(String sessionId) throws IOException {
        if (sessionId == null) {
            return;
        }
        // The session to end is sent in the same cookie that send adds to data requests.
        HttpRequest request = HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + "/logout"))
                .header("Cookie", SESSION_COOKIE + "=" + sessionId)
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        try {
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // Any non-2xx answer becomes an IOException, the only checked exception this method
            // declares; an interrupt is wrapped the same way.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Niagara logout failed (" + response.statusCode() + ")");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Niagara logout interrupted", e);
        }
    }

    /** True when the server authenticates the user by digest, as the grid records per user. */
    public boolean isAuthenticationDigest(String username) {
        // A null user skips the grid lookup; the stored value is compared as text without case, so
        // "digest" and "DIGEST" both count.
        Object scheme = username == null ? null
                : ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.USER_AUTH_SCHEME, username);
        return scheme != null && DIGEST_SCHEME.equalsIgnoreCase(scheme.toString());
    }

    /** Sends the request; the answer is read as the type, or ignored when the type is null. */
    public <T> T sendRequest(NiagaraRequestDto requestDto, Class<T> responseType) {
        String body = send(requestDto);
        // A null type means the caller wants no answer, as a delete does; a null body (a GET
        // answered 404) or an empty one also gives null.
        if (responseType == null || body == null || body.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(body, responseType);
        } catch (IOException e) {
            throw new DataSourceException("Cannot read the Niagara answer to " + requestDto.getMethod() + " " + requestDto.getPath(), e);
        }
    }

    /** Sends the request and reads a query result of the element type. */
    @SuppressWarnings("rawtypes")
    public <T> QueryResult<T> sendRequest(NiagaraRequestDto requestDto, Class<? extends QueryResult> resultType, Class<T> elementType) {
        String body = send(requestDto);
        // No answer gives an empty QueryResult rather than null, unlike the single-object
        // overload.
        if (body == null || body.isEmpty()) {
            return new QueryResult<>();
        }
        try {
            // The element type is bound into the generic result class, so QueryResult with
            // AlarmClassDto is read with typed elements; without it Jackson would fill the erased
            // list with maps.
            JavaType type = mapper.getTypeFactory().constructParametricType(resultType, elementType);
            return mapper.readValue(body, type);
        } catch (IOException e) {
            throw new DataSourceException("Cannot read the Niagara answer to " + requestDto.getMethod() + " " + requestDto.getPath(), e);
        }
    }

    /** Makes the links that point into the server absolute. */
    public void addNiagaraServerToExternalLinks(List<LinkDto> links) {
        if (links == null) {
            return;
        }
        for (LinkDto link : links) {
            // Only hrefs starting with '/' are relative to the server: "/alarms/1" gets the base
            // URL in front, while absolute or null hrefs are left as they are.
            if (link != null && link.getHref() != null && link.getHref().startsWith("/")) {
                link.setHref(getNiagaraServerUrl() + link.getHref());
            }
        }
    }

    private String send(NiagaraRequestDto requestDto) {
        // The path is appended exactly as given, so callers must percent-encode path segments
        // themselves, as the alarm-class DAO does.
        StringBuilder uri = new StringBuilder(getNiagaraServerUrl()).append(requestDto.getPath());
        if (requestDto.getParams() != null && !requestDto.getParams().isEmpty()) {
            // The first parameter follows '?' and each later one '&'; keys and values are
            // form-encoded in UTF-8 and a null value is sent empty, so {a="x y", b=null} gives
            // "?a=x+y&b=".
            char separator = '?';
            for (Map.Entry<String, String> param : requestDto.getParams().entrySet()) {
                uri.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        // A null body sends no body and no Content-Type; any other body is sent as JSON text in
        // UTF-8.
        HttpRequest.BodyPublisher publisher = requestDto.getBody() == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(requestDto.getBody(), StandardCharsets.UTF_8);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(uri.toString()))
                .header("Accept", "application/json")
                .method(requestDto.getMethod(), publisher);
        if (requestDto.getBody() != null) {
            builder.header("Content-Type", "application/json");
        }
        // With no current user or no session id the request goes out without a session cookie.
        UserPrincipal user = EvoContext.getUserPrincipal();
        if (user != null && user.getNiagaraSessionId() != null) {
            builder.header("Cookie", SESSION_COOKIE + "=" + user.getNiagaraSessionId());
        }
        try {
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only a GET maps 404 to null; a 404 answer to PUT, POST or DELETE goes on to the
            // error branch below.
            if (response.statusCode() == 404 && "GET".equals(requestDto.getMethod())) {
                // What was asked for does not exist: the callers take a null answer for that.
                return null;
            }
            // Every other non-2xx answer is logged and then thrown, with the server's body in the
            // message.
            if (response.statusCode() / 100 != 2) {
                EvoLogger.warning("Niagara " + requestDto.getMethod() + " " + requestDto.getPath() + " answered " + response.statusCode());
                if (response.statusCode() == 403) {
                    // The user's Niagara permissions refuse the request: so does evo.
                    throw new ForbiddenException(response.body());
                }
                throw new DataSourceException("Niagara server answered " + response.statusCode() + " to "
                        + requestDto.getMethod() + " " + requestDto.getPath() + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            // Connection failures and timeouts become a DataSourceException that names the base
            // URL.
            throw new DataSourceException("Niagara server not reachable at " + getNiagaraServerUrl(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DataSourceException("Niagara request interrupted", e);
        }
    }
}
