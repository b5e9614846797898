/*
 * Runs end-to-end checks against the started service over HTTP: each test signs in through the
 * form login, takes the Bearer value from the Authorization response header, and hands it to call,
 * which sends JSON and fails the test on any status but 200. FreshDatabase runs as a context
 * initializer, so the database named by DATABASE is dropped and recreated before the datasource
 * and the changelog start. The Spring test context is reused across the test methods of this
 * class, so users and properties written by one test stay in the database the others see.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The whole service on a real port, on a fresh PostgreSQL database that Liquibase fills at start,
 * signed in as the first local user of the changelog (superUser / default).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + IrtServiceTest.DATABASE
})
@ContextConfiguration(initializers = IrtServiceTest.FreshDatabase.class)
class IrtServiceTest {

    // Used in the annotation's datasource URL and in the DROP and CREATE statements, so it has to
    // be a compile-time constant and a plain SQL identifier, as it is joined into the statements
    // unquoted.
    static final String DATABASE = "irt_test";

    // TestRestTemplate is bound to the random port, so relative paths reach this service, and it
    // returns 4xx responses instead of throwing, which lets tests assert 401 directly.
    @Autowired
    TestRestTemplate http;

    @Test
    void appFeaturesAndHealthAnswer() {
        // Both endpoints here are called without a token; the features map must report
        // LOCAL_USERS, the mode that the form sign-in used by the other tests belongs to.
        assertThat(http.getForEntity("/health", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        ResponseEntity<Map> features = http.getForEntity("/api/public/configuration/features", Map.class);
        assertThat(features.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(features.getBody()).containsEntry("logonMode", "LOCAL_USERS");
    }

    @Test
    void localUserSignsInAndWrongPasswordIsRefused() {
        // The login form sends "superUser" in its email field, and the current-user endpoint
        // reports that same value under data.email.
        Map<String, Object> current = call(HttpMethod.GET, "/api/user/current", signIn(), null);
        assertThat((Map<String, Object>) current.get("data")).containsEntry("email", "superUser");
        // The raw login response is checked here, since signIn would fail the test on a non-200
        // status.
        assertThat(login("superUser", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void apiRequestWithoutTokenIsRefused() {
        // No Authorization header is sent at all, and the API answers 401.
        assertThat(http.getForEntity("/api/user", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void usersAreListedAndCreated() {
        String token = signIn();
        // The random email keeps this check apart from users created by other tests; anySatisfy
        // passes when at least one listed user matches, and roles compare as exact lists, so an
        // extra role would fail it.
        String email = createUser(token);
        List<Map<String, Object>> users = (List) ((Map<String, Object>) call(HttpMethod.GET, "/api/user", token, null).get("data")).get("users");
        assertThat(users).anySatisfy(user -> assertThat(user).containsEntry("email", "superUser").containsEntry("userRoles", List.of("IRTAdmin")));
        assertThat(users).anySatisfy(user -> assertThat(user).containsEntry("email", email).containsEntry("userRoles", List.of("IRTUser")));
    }

    @Test
    void propertiesAreUpdatedAndRead() {
        String token = signIn();
        // The POST body maps property names to values; the GET by name then returns the stored
        // value under data.value.
        call(HttpMethod.POST, "/api/properties", token, Map.of("emailFrom", "irt@example.com"));
        Map<String, Object> property = (Map<String, Object>) call(HttpMethod.GET, "/api/properties/emailFrom", token, null).get("data");
        assertThat(property).containsEntry("value", "irt@example.com");
    }

    @Test
    void auditLogHoldsTheCreatedUser() {
        String token = signIn();
        String email = createUser(token);
        // The search body is a list of criteria; this one sets no date range, marks
        // allowEmptyDateRangeFilter true and narrows to ACCOUNT_CREATED events of USER_MANAGEMENT,
        // and the match is on a header that contains this test's random email.
        List<Map<String, Object>> entries = (List) call(HttpMethod.POST, "/api/audit/search", token,
            List.of(Map.of("allowEmptyDateRangeFilter", true, "eventTypeAndNames", Map.of("USER_MANAGEMENT", List.of("ACCOUNT_CREATED"))))).get("data");
        assertThat(entries).anySatisfy(entry -> assertThat((String) entry.get("messageHeader")).contains(email));
    }

    // Sends email and password as a form URL-encoded body and returns the whole response, so
    // callers can check a refused login too.
    private ResponseEntity<String> login(String email, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return http.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    /** Signs in as the first local user and gives back the Authorization header to send. */
    private String signIn() {
        ResponseEntity<String> response = login("superUser", "default");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The whole header value, "Bearer " prefix included, is handed back and sent unchanged by
        // call.
        String token = response.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        assertThat(token).startsWith("Bearer ");
        return token;
    }

    private String createUser(String token) {
        // A UUID makes the email unique among all tests that share the one database.
        String email = "user-" + UUID.randomUUID() + "@example.com";
        call(HttpMethod.POST, "/api/user", token, Map.of("email", email, "name", "Test user", "password", "Secret-123", "active", true,
            "userRoles", List.of("IRTUser")));
        return email;
    }

    // A null body sends no content; the assertion message shows method, path and body, so a failed
    // status reveals the server's answer, and callers read their payload from the "data" key of
    // the returned map.
    private Map<String, Object> call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<Map> response = http.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
        assertThat(response.getStatusCode()).as("%s %s: %s", method, path, response.getBody()).isEqualTo(HttpStatus.OK);
        return response.getBody();
    }

    /** Drops and creates the test database before the context (and Liquibase) starts. */
    static class FreshDatabase implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // Connects to the maintenance database postgres instead of DATABASE, because
            // PostgreSQL cannot drop the database a session is connected to.
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement statement = connection.createStatement()) {
                // WITH (FORCE) ends sessions still open on the test database, which would
                // otherwise make the drop fail.
                statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
                statement.execute("CREATE DATABASE " + DATABASE);
            } catch (SQLException e) {
                // Throwing here stops the context from starting, so no test runs against an old
                // database.
                throw new IllegalStateException("Cannot create the database " + DATABASE, e);
            }
        }
    }
}
