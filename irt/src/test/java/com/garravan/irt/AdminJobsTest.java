/*
 * Drives administration features over HTTP against the running service: licence endpoints, OAuth
 * client tokens and their revocation, SAML response signing for an agent, and scheduled Camel
 * routes. Each test signs in, calls endpoints through the base class helpers, and checks status
 * codes, response bodies or log output. Scheduled routes are run on demand by firing their Quartz
 * jobs directly. Their log lines are captured by attaching a Logback ListAppender to the logging
 * class and polling it until the text appears.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garravan.irt.common.jobs.TestingResultsCleanerJob;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.routes.MemoryStatisticsLogger;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.camel.CamelContext;
import org.apache.camel.component.quartz.QuartzComponent;
import org.apache.camel.component.quartz.QuartzEndpoint;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.TriggerKey;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Administration jobs (J67, J69, J70, J73) through the running service. The licence server setting
 * points at this machine, where nothing grants a licence.
 */
class AdminJobsTest extends JobTestBase {

    /**
     * Used to insert the agent directly, without going through the API, for the SAML test.
     */
    @Autowired
    private AgentDao agentDao;
    /**
     * Used to find routes and their Quartz endpoints when firing them.
     */
    @Autowired
    private CamelContext camelContext;

    /** J67: without a licence, the licence view, its sync and object licence requests all refuse. */
    @Test
    void j67LicenceViewSyncAndObjectLicencesRefuse() {
        String token = signIn();
        ResponseEntity<String> view = exchange(HttpMethod.GET, "/api/license", token, null, String.class);
        assertThat(view.getStatusCode()).isNotEqualTo(HttpStatus.OK);
        assertThat(view.getBody()).contains("Cannot find License");
        // The sync is refused as well.
        assertThat(exchange(HttpMethod.POST, "/api/license/sync", token, "LIC-TEST-0001", String.class).getStatusCode()).isNotEqualTo(HttpStatus.OK);
        // An empty request list is enough to get a refusal.
        assertThat(exchange(HttpMethod.POST, "/api/license/request-object-licenses", token, List.of(), String.class).getStatusCode())
            .isNotEqualTo(HttpStatus.OK);
        // The GET still fails after the sync, so the refused sync did not install a licence.
        assertThat(exchange(HttpMethod.GET, "/api/license", token, null, String.class).getBody()).contains("Cannot find License");
    }

    /** J69: a client gets a token for its scopes only; after the client is deleted its credentials are refused. */
    @Test
    void j69OauthClientGetsATokenForItsScopes() {
        String token = signIn();
        // A random name keeps runs apart and lets the client be found again in the list below.
        String clientName = "client-" + UUID.randomUUID();
        Map<String, Object> client = clientCredentials(token, clientName, "agent:read");
        String clientToken = "Bearer " + clientToken(client);

        // An endpoint within the agent:read scope is allowed.
        assertThat(exchange(HttpMethod.GET, "/api/v1/agent/search", clientToken, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // An endpoint outside the scope may be refused or treated as unauthenticated; either
        // status passes.
        assertThat(exchange(HttpMethod.GET, "/api/user", clientToken, null, String.class).getStatusCode()).isIn(HttpStatus.FORBIDDEN, HttpStatus.UNAUTHORIZED);
        // The response is not checked here; the next call shows that the token no longer works.
        exchange(HttpMethod.DELETE, "/tokens/revoke", clientToken, null, String.class);
        assertThat(exchange(HttpMethod.GET, "/api/v1/agent/search", clientToken, null, String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        // Raw cast: data holds the organization's clients as maps, each with clientName and id.
        List<Map<String, Object>> clients = (List) call(HttpMethod.GET, "/api/irt-oauth-client", token, null).get("data");
        Object id = clients.stream().filter(c -> clientName.equals(c.get("clientName"))).findFirst().orElseThrow().get("id");
        call(HttpMethod.DELETE, "/api/irt-oauth-client/" + id, token, null);
        // Once the client is deleted, its id and secret no longer get a token.
        assertThat(tokenResponse(client).getStatusCode()).isNotEqualTo(HttpStatus.OK);
    }

    /** J69: a token that is already revoked is revoked again without an error, as a second sign-out does. */
    @Test
    void j69RevokedTokenIsRevokedAgain() {
        String clientToken = "Bearer " + clientToken(clientCredentials(signIn(), "client-" + UUID.randomUUID(), "agent:read"));
        // The same revocation twice; the second must be accepted like the first.
        call(HttpMethod.DELETE, "/tokens/revoke", clientToken, null);
        call(HttpMethod.DELETE, "/tokens/revoke", clientToken, null);
    }

    /** J70: the IdP signs a SAML response for the agent's tenant with the key of its entity descriptor. */
    @Test
    void j70IdpSignsSamlResponseWithTheDescriptorsKey() throws Exception {
        String token = signIn();
        Agent agent = new Agent();
        agent.setOrganizationId(ORGANIZATION);
        agent.setSystemId("IDP" + UUID.randomUUID().toString().substring(0, 6));
        agent.setUsername("cpi-user");
        // The audience asserted below is the alias that ends this URL.
        agent.getDeserializedAdditionalData().setSamlUrl("https://tenant.example.org/saml2/sp/acs/alias/tenant-alias");
        agent.serializeAdditionalData();
        // The false flag takes the non-batch DAO path.
        agentDao.insert(agent, false);

        // The PUT returns the entity descriptor as XML; its certificate holds the key that the
        // signature must verify with.
        String descriptor = exchange(HttpMethod.PUT, "/api/agent/" + agent.getId() + "/entity-descriptor", token, null, String.class).getBody();
        // The certificate element holds base64 text, trimmed of surrounding whitespace before
        // decoding.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
            Base64.getDecoder().decode(element(parse(descriptor), "X509Certificate").getTextContent().trim())));
        // A separate client with only the idp:sign scope calls the signing endpoint.
        String idpToken = "Bearer " + clientToken(clientCredentials(token, "idp-" + UUID.randomUUID(), "idp:sign"));
        // REQ-1 is the request id that the response must echo in InResponseTo.
        String samlResponse = exchange(HttpMethod.GET, "/api/idp/sign-saml-response/" + agent.getId() + "/REQ-1", idpToken, null, String.class).getBody();

        // The response body is base64-encoded XML.
        Document response = parse(new String(Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8));
        assertThat(response.getDocumentElement().getAttribute("InResponseTo")).isEqualTo("REQ-1");
        assertThat(element(response, "Audience").getTextContent()).isEqualTo("tenant-alias");
        Element assertion = element(response, "Assertion");
        // Marks ID as the id attribute so that the signature's reference to the assertion
        // resolves; otherwise validation can't find the signed element.
        assertion.setIdAttribute("ID", true);
        // Validating with the descriptor's public key means a signature made with any other key
        // fails.
        DOMValidateContext validation = new DOMValidateContext(certificate.getPublicKey(), element(response, "Signature"));
        assertThat(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation)).isTrue();
    }

    /** J73: the hourly memory statistics route logs the heap, and the testing-results cleaner an organisation enables refuses at its licence check. */
    @Test
    void j73MemoryStatisticsAreLoggedAndTheCleanerRefusesAtTheLicence() throws Exception {
        // Both appenders are attached before anything fires, so no log line is missed.
        ListAppender<ILoggingEvent> memoryLog = logOf(MemoryStatisticsLogger.class);
        ListAppender<ILoggingEvent> cleanerLog = logOf(TestingResultsCleanerJob.class);
        fire("memoryStatisticsLoggingRoute");
        // Turning on the cleaner is expected to add a route for this organization, which the loop
        // below waits for. The test does not wait on the cron schedule; it fires the trigger
        // itself.
        call(HttpMethod.POST, "/api/properties", signIn(), Map.of("enableCleanerTask", "true", "testRunCleaningCron", "0 0 0 1 1 ? 2099"));
        String cleanerRoute = "testingResultsCleanerSchedulerRoute-" + ORGANIZATION;
        // Polls up to 100 times, 100 ms apart (about 10 s), for the route to exist.
        for (int i = 0; i < 100 && camelContext.getRoute(cleanerRoute) == null; i++) {
            Thread.sleep(100);
        }
        // If the route never appeared, getRoute returns null and fire fails with
        // NullPointerException.
        fire(cleanerRoute);

        // The jobs run on scheduler threads, so logged polls rather than checking once.
        assertThat(logged(memoryLog, "Memory: used")).isTrue();
        assertThat(logged(cleanerLog, "Cannot find License")).isTrue();
    }

    private void fire(String routeId) throws Exception {
        // Reads the trigger key from the route's Quartz endpoint and builds the job key from the
        // same name and group.
        TriggerKey trigger = ((QuartzEndpoint) camelContext.getRoute(routeId).getEndpoint()).getTriggerKey();
        // triggerJob runs the job now, whatever its cron says.
        camelContext.getComponent("quartz", QuartzComponent.class).getScheduler().triggerJob(JobKey.jobKey(trigger.getName(), trigger.getGroup()));
    }

    private static ListAppender<ILoggingEvent> logOf(Class<?> type) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A ListAppender records events only once it is started.
        appender.start();
        ((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
        return appender;
    }

    private static boolean logged(ListAppender<ILoggingEvent> appender, String text) throws InterruptedException {
        // Up to 100 checks, 100 ms apart.
        for (int i = 0; i < 100; i++) {
            // Copied with List.copyOf because a scheduler thread may append while the stream
            // reads.
            if (List.copyOf(appender.list).stream().anyMatch(event -> event.getFormattedMessage().contains(text))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private Map<String, Object> clientCredentials(String token, String clientName, String scope) {
        // Returns the data object of the creation response; tokenResponse reads its clientId and
        // clientSecret.
        return (Map<String, Object>) call(HttpMethod.POST, "/api/irt-oauth-client", token,
            Map.of("clientName", clientName, "scopes", List.of(scope))).get("data");
    }

    private ResponseEntity<Map> tokenResponse(Map<String, Object> client) {
        HttpHeaders headers = new HttpHeaders();
        // The client id and secret are sent as HTTP Basic credentials with a form-encoded
        // client_credentials grant.
        headers.setBasicAuth((String) client.get("clientId"), (String) client.get("clientSecret"));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Calls the test client directly instead of exchange, so no bearer token is sent.
        return http.exchange("/oauth/token", HttpMethod.POST, new HttpEntity<>("grant_type=client_credentials", headers), Map.class);
    }

    private String clientToken(Map<String, Object> client) {
        ResponseEntity<Map> response = tokenResponse(client);
        // Fails the calling test at this point if no token is issued.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return (String) response.getBody().get("access_token");
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS in element.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element element(Document document, String localName) {
        // Returns the first element with that local name in any namespace, or null if there is
        // none.
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }
}
