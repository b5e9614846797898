package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.IrtCipher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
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
 * Base of the irt job tests: the whole service on a random port, on a PostgreSQL database that is
 * dropped and created once and that Liquibase fills at start. Every subclass shares the one
 * application context (same configuration, so Spring's test context cache keeps it). The database
 * name is the system property irt.test.database (default irt_test); the Hazelcast member gets a
 * cluster of its own, so that two runs on one machine stay apart.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/${irt.test.database:irt_test}",
    "irt.hazelcast.cluster-name=irt-test-${random.uuid}",
    "irt.config.pi-to-cpi-archives=target/pi-to-cpi-archives"
})
@ContextConfiguration(initializers = JobTestBase.FreshDatabase.class)
public abstract class JobTestBase {

    /** The default organisation, seeded by the changelog. */
    protected static final String ORGANIZATION = "00000000-0000-0000-0000-000000000001";

    @Autowired
    protected TestRestTemplate http;

    protected ResponseEntity<String> login(String email, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return http.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    /** Signs in as the first local user and gives back the Authorization header to send. */
    protected String signIn() {
        ResponseEntity<String> response = login("superUser", "default");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        String token = response.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        assertThat(token).startsWith("Bearer ");
        return token;
    }

    /** A JSON call that must answer 200; gives back the answer's body. */
    protected Map<String, Object> call(HttpMethod method, String path, String token, Object body) {
        ResponseEntity<Map> response = exchange(method, path, token, body, Map.class);
        assertThat(response.getStatusCode()).as("%s %s: %s", method, path, response.getBody()).isEqualTo(HttpStatus.OK);
        return response.getBody();
    }

    /** A JSON request with the token; accept, where given, replaces the types that the client asks for by default. */
    protected <T> ResponseEntity<T> exchange(HttpMethod method, String path, String token, Object body, Class<T> type, MediaType... accept) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (accept.length > 0) {
            headers.setAccept(List.of(accept));
        }
        return http.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /** An agent of the platform on a closed loopback port, put in through the DAO (agent creation is licence-checked). */
    protected static Agent insertAgent(AgentDao agentDao, Platform platform) {
        Agent agent = new Agent();
        agent.setOrganizationId(ORGANIZATION);
        agent.setPlatform(platform);
        agent.setSystemId("S" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        agent.setProtocol(Protocol.http);
        agent.setHost("127.0.0.1");
        agent.setPort(9);
        agent.setUsername("user");
        agent.setPassword(IrtCipher.encrypt("secret"));
        agent.serializeAdditionalData();
        agentDao.insert(agent, false);
        return agent;
    }

    /** Drops and creates the test database before the context (and Liquibase) starts. */
    static class FreshDatabase implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            String database = System.getProperty("irt.test.database", "irt_test");
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
                statement.execute("CREATE DATABASE " + database);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot create the database " + database, e);
            }
            // the bot (J72) talks to the chat-completions endpoint of the cloud stand-in
            TestPropertyValues.of("irt.garravan-bot.chat-completions-url=" + CloudStandInSupport.url() + "/v1/chat/completions").applyTo(context);
        }
    }
}
