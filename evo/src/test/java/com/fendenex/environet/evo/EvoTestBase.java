/*
 * Brings up the whole application once in the test JVM and gives tests helpers to call its HTTP
 * API. startEvo recreates the test database and migrates it with Flyway, starts a Hazelcast member
 * and the Niagara test server on free loopback ports, and sets the system properties the
 * application is given. It then starts the web application in Jetty behind a JAAS realm. call, csv
 * and json build on the api base URL, which startEvo sets last, so they work only after startEvo
 * has finished.
 */
package com.fendenex.environet.evo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenex.environet.evo.security.RolePrincipal;
import com.garravan.stubs.niagara.NiagaraStandIn;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;
import com.hazelcast.core.Hazelcast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts evo once for all tests as the README does: the Hazelcast member, the Niagara stand-in, the
 * Flyway schema (in the database -Devo.test.database, default evo_test, made anew) and the web
 * application (web.xml) in Jetty 9.4 with the JAAS realm "Evo" of src/main/jetty/login.conf. Ports
 * are free ones on loopback.
 */
abstract class EvoTestBase {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Server URL without a database; DATABASE is appended to it for the migration and the
     * application.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    static final String DATABASE = System.getProperty("evo.test.database", "evo_test");
    /** The module's folder (the tests run in target/jetty/base, see the pom). */
    static final Path BASE = Path.of(System.getProperty("basedir", ".")).toAbsolutePath();
    /**
     * Set last in startEvo, so a non-null value means the whole setup succeeded; if a step throws,
     * it stays null and the next test class runs the setup again.
     */
    static String api;
    /**
     * Kept so tests can reach the servlet context and, through it, the Spring beans.
     */
    static WebAppContext app;

    /**
     * Static and synchronized, so all test classes in the same JVM share one running application.
     */
    @BeforeAll
    static synchronized void startEvo() throws Exception {
        if (api != null) {
            return;
        }
        // Connects as root without selecting a database, so the test database can be dropped and
        // created again and no data survives from earlier runs.
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
            s.execute("drop database if exists " + DATABASE);
            s.execute("create database " + DATABASE);
        }
        // Flyway builds the schema from the db/migration scripts on the classpath.
        Flyway.configure().dataSource(DB + DATABASE, "root", "").locations("classpath:db/migration").load().migrate();

        int imdgPort = freePort();
        Config imdg = new FileSystemXmlConfig(BASE.resolve("src/main/jetty/imdg-member.xml").toString());
        // The member uses TCP/IP join with only itself listed, on the free port, so it forms a
        // cluster of one.
        imdg.getNetworkConfig().setPort(imdgPort).getJoin().getTcpIpConfig().setMembers(List.of("127.0.0.1:" + imdgPort));
        Hazelcast.newHazelcastInstance(imdg);

        int niagaraPort = freePort();
        Path target = BASE.resolve("target");
        // These properties are set before NiagaraStandIn.main runs; AlarmSummariesTest reads
        // niagara.port to post to the same server.
        System.setProperty("niagara.port", String.valueOf(niagaraPort));
        System.setProperty("niagara.users", "admin:admin,viewer:viewer:r");
        System.setProperty("niagara.home", Files.createDirectories(target.resolve("niagara/daemonhome/stations")).toString());
        NiagaraStandIn.main(new String[0]);

        // Set before jetty.start, pointing the application at the Hazelcast port, database,
        // Niagara server and target folders chosen above.
        System.setProperty("imdg.server.port", String.valueOf(imdgPort));
        System.setProperty("evo.jdbcUrl", DB + DATABASE);
        System.setProperty("evo.niagaraServerUrl", "http://127.0.0.1:" + niagaraPort + "/evo/api");
        System.setProperty("evo.fileStoreLocation", target.resolve("evo-files").toString());
        System.setProperty("evo.backupsLocation", target.resolve("evo-backups").toString());
        System.setProperty("evo.niagaraAdminUserName", "admin");
        System.setProperty("evo.niagaraAdminPassword", "admin");
        System.setProperty("environet.locale.dir", BASE.resolve("src/main/resources/locale").toString());
        System.setProperty("java.security.auth.login.config", BASE.resolve("src/main/jetty/login.conf").toString());

        // Port 0 lets the system choose the port, which is read back from the connector once Jetty
        // has started.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        app = new WebAppContext(BASE.resolve("src/main/webapp").toString(), "/evo");
        // Parent-first class loading makes the web application use the classes already on the test
        // classpath.
        app.setParentLoaderPriority(true);
        // A web application that fails to start makes jetty.start throw instead of leaving the
        // context unavailable.
        app.setThrowUnavailableOnStartupException(true);
        JAASLoginService realm = new JAASLoginService("Evo");
        realm.setLoginModuleName("evo");
        // Roles are taken from the principals of type RolePrincipal.
        realm.setRoleClassNames(new String[] {RolePrincipal.class.getName()});
        app.getSecurityHandler().setLoginService(realm);
        jetty.setHandler(app);
        jetty.setStopAtShutdown(true);
        jetty.start();
        api = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/evo/api/v1";
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket before returning the number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An API call as the given user; body is JSON or null. */
    static HttpResponse<byte[]> call(String user, String password, String method, String path, String accept, String body)
            throws Exception {
        // Basic authentication is user:password in UTF-8, Base64-encoded; for example, user a with
        // password b gives Basic YTpi.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .header("Accept", accept)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Content-Type is sent only along with a body, and that body is JSON.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // The body is kept as bytes so callers can read JSON and CSV answers alike.
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A CSV upload as admin:admin, answered with a JSON batch result. */
    static JsonNode csv(String method, String path, String csv) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(api + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .header("Accept", "application/json").header("Content-Type", "text/csv")
                .method(method, HttpRequest.BodyPublishers.ofString(csv)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails with the method, path, status and body.
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return JSON.readTree(response.body());
    }

    /** A JSON call as the stand-in's default user admin:admin, answered with the expected status. */
    static JsonNode json(String method, String path, String body, int status) throws Exception {
        HttpResponse<byte[]> response = call("admin", "admin", method, path, "application/json", body);
        // The body is decoded as UTF-8 before the status check, so a failure message shows the
        // server's text.
        String text = new String(response.body(), StandardCharsets.UTF_8);
        if (response.statusCode() != status) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + text);
        }
        return JSON.readTree(text);
    }
}
