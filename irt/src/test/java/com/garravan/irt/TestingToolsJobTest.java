/*
 * Covers several tools of the service, mostly through HTTP with a token from signIn and the base
 * class call and exchange helpers. Where a test needs state that no endpoint creates (polling
 * cache entries, blob store payloads, PI agents), it writes that state directly through injected
 * services and DAOs and then reads it back over HTTP. Effects that happen asynchronously, such as
 * audit entries of an import or a Camel route created by a property change, are awaited with
 * bounded sleep loops. Raw JDBC, the CamelContext and the Quartz scheduler behind it are used to
 * check stored results that no endpoint exposes.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.component.quartz.QuartzEndpoint;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The testing tools of the service: J19 encoding rules, J21 runtime statistics, J22 import, J23 job
 * info, J24 downloads, J26 script test cases and script parsing.
 */
class TestingToolsJobTest extends JobTestBase {

    /**
     * Called directly to check the encoding decision without going through an endpoint.
     */
    @Autowired
    private EncodingDeterminationService encodingDeterminationService;
    /**
     * Written directly so the statistics show a test run as being polled without a real poll.
     */
    @Autowired
    private IntegrationObjectPollingCache integrationObjectPollingCache;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private AgentDao agentDao;
    /**
     * Used for a raw JDBC read of the audit_entry table.
     */
    @Autowired
    private DataSource dataSource;
    /**
     * Used to find the scheduler route and, through its Quartz endpoint, the trigger it
     * registered.
     */
    @Autowired
    private CamelContext camelContext;

    /** J19: uploaded rules download as they were and decide the encoding, the most specific matching rule first. */
    @Test
    void j19EncodingRulesAreStoredAndTheMostSpecificMatchingRuleDecides() {
        String token = signIn();
        // Two rules for partner J19 and XML: a general one giving ISO-8859-1, and a more specific
        // one that also names message "Orders" and the payload expression "<Order", giving
        // windows-1252.
        String rules = "[{\"partners\":[\"J19\"],\"fileType\":\"XML\",\"encoding\":\"ISO-8859-1\"},{\"partners\":[\"J19\"],"
            + "\"messages\":[\"Orders\"],\"fileType\":\"XML\",\"payloadMatchingExpression\":\"<Order\",\"encoding\":\"windows-1252\"}]";
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a filename, so the part is sent as an uploaded file
        // rather than a plain form value.
        form.add("payload", new ByteArrayResource(rules.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "rules.json";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Uses the raw template because the multipart body needs its own headers; the token goes
        // in as the Authorization value as it is.
        assertThat(http.exchange("/api/encoding-determination-rules", HttpMethod.POST, new HttpEntity<>(form, headers), String.class)
            .getStatusCode()).isEqualTo(HttpStatus.OK);

        // An exact string match shows the rules are stored and returned unchanged.
        assertThat(exchange(HttpMethod.GET, "/api/encoding-determination-rules/download", token, null, String.class).getBody()).isEqualTo(rules);
        // The payload contains "<Order", so the specific rule's payload expression can match.
        byte[] order = "<Order>Grüße aus Köln</Order>".getBytes(StandardCharsets.UTF_8);
        // "Orders" matches both rules and the more specific one wins.
        assertThat(encodingDeterminationService.determineEncoding(FileType.XML, "J19", "Orders", ORGANIZATION, order)).isEqualTo("windows-1252");
        // "Invoices" misses the message list of the specific rule, so the general J19 rule
        // decides.
        assertThat(encodingDeterminationService.determineEncoding(FileType.XML, "J19", "Invoices", ORGANIZATION, order)).isEqualTo("ISO-8859-1");
        // Partner "OTHER" matches neither rule, and the answer is UTF-8.
        assertThat(encodingDeterminationService.determineEncoding(FileType.XML, "OTHER", "Orders", ORGANIZATION, order)).isEqualTo("UTF-8");
    }

    /** J21: a test run that is being polled shows in the runtime statistics of its organisation. */
    @Test
    void j21TestRunBeingPolledIsInTheRuntimeStatistics() {
        // Random ids keep this entry apart from others; the statistics map is keyed by the test
        // run id.
        TestRun testRun = new TestRun();
        testRun.setId(UUID.randomUUID().toString());
        testRun.setOrganizationId(ORGANIZATION);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setId(UUID.randomUUID().toString());
        // A test run polling request nested inside the integration object's request is what marks
        // the run as being polled.
        IntegrationObjectPollingRequest request = new IntegrationObjectPollingRequest("j21", integrationObject);
        request.getTestRunPollingRequests().add(new TestRunPollingRequest("j21", new Date(), testRun));
        integrationObjectPollingCache.save(request);

        Map<String, Object> statistics = (Map<String, Object>) call(HttpMethod.GET, "/api/runtime-statistics/test-runs", signIn(), null).get("data");
        // Nothing was scheduled for sending, so that count is 0.
        assertThat((Map<String, Object>) statistics.get(testRun.getId())).containsEntry("pollingInProgress", true)
            .containsEntry("countOfMessagesScheduledForSending", 0);
    }

    /** J22: importing a test case the old installation does not hold ends in a failed import entry with its answer. */
    @Test
    void j22ImportOfAnUnknownOldTestCaseIsAuditedAsFailed() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIJ22");
        // The answer is the group id under which the import writes its audit entries.
        String groupId = (String) call(HttpMethod.POST, "/api/transfer-data/" + agent.getSystemId() + "/testcases", signIn(), List.of("tc-7")).get("data");

        // The import runs asynchronously, so the table is polled up to 100 times at 100 ms, about
        // 10 s, until a row with that group id appears.
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        List<Map<String, Object>> entries = List.of();
        for (int i = 0; i < 100 && entries.isEmpty(); i++) {
            Thread.sleep(100);
            entries = jdbc.queryForList("SELECT event_level, message_header, message FROM audit_entry WHERE group_id = ?", groupId);
        }
        // Exactly one entry: the import of the unknown "tc-7" failed and its error text is kept.
        assertThat(entries).singleElement().satisfies(entry -> {
            assertThat(entry).containsEntry("event_level", "ERROR").containsEntry("message_header", "Import of Test Case tc-7 was not successful");
            assertThat((String) entry.get("message")).contains("Test case tc-7 wasn't found");
        });
    }

    /** J23: the job info lists the scheduled jobs; enabling one schedules it. */
    @Test
    void j23JobInfoShowsAnEnabledJobAsScheduled() {
        String token = signIn();
        // Seven jobs are listed; the test relies on index 3 naming the same job in both calls.
        List<Map<String, Object>> jobs = (List) call(HttpMethod.GET, "/api/utils/jobs/info", token, null).get("data");
        assertThat(jobs).hasSize(7);
        Map<String, Object> alertsCleaner = jobs.get(3);
        assertThat(alertsCleaner).containsEntry("scheduled", false);

        // The property names come from the job info itself; a cron in year 2099 gets the job
        // scheduled without letting it fire during the test.
        call(HttpMethod.POST, "/api/properties", token, Map.of((String) alertsCleaner.get("jobEnablePropertyName"), "true",
            (String) alertsCleaner.get("jobCronExpressionPropertyName"), "0 0 0 1 1 ? 2099"));
        Map<String, Object> scheduled = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/utils/jobs/info", token, null).get("data")).get(3);
        assertThat(scheduled).containsEntry("jobTitle", alertsCleaner.get("jobTitle")).containsEntry("scheduled", true);
        // A scheduled job reports a delay until its next run.
        assertThat((String) scheduled.get("delay")).isNotBlank();
    }

    /** J23: a job scheduled for one weekday is scheduled on that weekday, not every day. */
    @Test
    void j23AJobScheduledOnAWeekdayKeepsItsWeekday() throws Exception {
        // This cron sets both day-of-month and day-of-week; Quartz needs one of them to be "?",
        // and the expected trigger turns day-of-month into "?" so Monday is kept.
        call(HttpMethod.POST, "/api/properties", signIn(), Map.of("enableTemplateRunnerJob", "true", "schedulerCron", "0 0 3 * * MON 2099"));

        // The route name carries the organisation id.
        String route = "templateRunnerSchedulerRoute-" + ORGANIZATION;
        // The route is created after the property change, so the loop waits up to about 10 s for
        // it.
        for (int i = 0; i < 100 && camelContext.getRoute(route) == null; i++) {
            Thread.sleep(100);
        }

        QuartzEndpoint schedule = (QuartzEndpoint) camelContext.getRoute(route).getEndpoint();
        // The trigger is read from the Quartz scheduler by the endpoint's trigger key.
        CronTrigger trigger = (CronTrigger) schedule.getComponent().getScheduler().getTrigger(schedule.getTriggerKey());
        assertThat(trigger.getCronExpression()).isEqualTo("0 0 3 ? * MON 2099");
    }

    /** J24: a stored gzip payload downloads unpacked under its name, reads as text, and a confidential one is masked for a client. */
    @Test
    void j24PayloadsDownloadUnpackedAndConfidentialOnesMasked() throws Exception {
        String token = signIn();
        // Stored compressed; the download and the payload endpoint both return it unpacked.
        BlobStoreEntry order = payload("order1.json", "{\"customer\":\"Jane Doe\"}", false);
        ResponseEntity<String> download = exchange(HttpMethod.GET, "/api/download/" + order.getId(), token, null, String.class);
        // The filename comes from the name kept in the entry's additional data.
        assertThat(download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment; filename=\"order1.json\"");
        assertThat(download.getBody()).isEqualTo("{\"customer\":\"Jane Doe\"}");
        assertThat((Map<String, Object>) call(HttpMethod.GET, "/api/payload/" + order.getId(), token, null).get("data"))
            .containsEntry("stringifiedPayload", "{\"customer\":\"Jane Doe\"}");

        // The same content, but flagged as confidential.
        BlobStoreEntry secret = payload("secret.json", "{\"customer\":\"Jane Doe\"}", true);
        // An OAuth client with the "download" scope; a random 6-character suffix keeps client
        // names apart between runs.
        Map<String, Object> client = (Map<String, Object>) call(HttpMethod.POST, "/api/irt-oauth-client", token,
            Map.of("clientName", "j24" + UUID.randomUUID().toString().substring(0, 6), "scopes", List.of("download"))).get("data");
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth((String) client.get("clientId"), (String) client.get("clientSecret"));
        basic.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // A client credentials token is requested with the client id and secret as basic auth.
        Map<String, Object> clientToken = http.postForObject("/oauth/token", new HttpEntity<>("grant_type=client_credentials", basic), Map.class);
        // With a client bearer token on the v1 endpoint, the field name stays but its confidential
        // value is removed.
        String masked = exchange(HttpMethod.GET, "/api/v1/download/" + secret.getId(), "Bearer " + clientToken.get("access_token"), null, String.class).getBody();
        assertThat(masked).contains("customer").doesNotContain("Jane Doe");
    }

    /** J24: a download token for an object comes from a plain GET, with no body and no Content-Type. */
    @Test
    void j24DownloadTokenForAnObjectComesFromAPlainGet() {
        // An entity holding only headers sends no body and no Content-Type.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, signIn());
        ResponseEntity<Map> answer = http.exchange("/api/token/generate-token-by-id/order1", HttpMethod.GET, new HttpEntity<>(headers), Map.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(answer.getBody().get("data")).isNotNull();
    }

    /** J26: a saved script test case keeps the values of its function's arguments. */
    @Test
    void j26ScriptTestCaseKeepsItsArgumentValues() throws Exception {
        // A random group id keeps this test's script test cases apart from others.
        String group = UUID.randomUUID().toString();
        // One String argument "s" with value "abc" and an expected result of "ABCABC".
        call(HttpMethod.POST, "/api/groovy-ide/script-test-case/save", signIn(), Map.of("name", "upper twice", "trackedObjectGroupId", group,
            "functionHash", "h1", "arguments", List.of(Map.of("type", "String", "name", "s", "category", "VALUE", "value", "abc")),
            "expectedResult", Map.of("body", "ABCABC")));

        List<Map<String, Object>> saved = (List) call(HttpMethod.GET, "/api/groovy-ide/script-test-case/" + group, signIn(), null).get("data");
        // additionalData comes back as a JSON string and is parsed again to reach the arguments.
        Map<String, Object> additionalData = new ObjectMapper().readValue((String) saved.get(0).get("additionalData"), Map.class);
        assertThat((List<Map<String, Object>>) additionalData.get("arguments")).singleElement()
            .satisfies(argument -> assertThat(argument).containsEntry("name", "s").containsEntry("value", "abc"));
    }

    /**
     * J26 rule: each function of a script is listed, declared with def or with its return type alone, a one-Message function
     * as a script step, others as mapping functions.
     */
    @Test
    void j26ParsedScriptListsEachFunctionWithItsKind() {
        // processData is declared with def plus a return type and takes one Message; upper is
        // declared with its return type alone and takes two arguments.
        String script = "def Message processData(Message message) {\n  return message\n}\n"
            + "String upper(String s, int n) {\n  return s.toUpperCase() * n\n}\n";
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, signIn());
        headers.setContentType(MediaType.TEXT_PLAIN);
        List<Map<String, Object>> functions = (List) http.exchange("/api/groovy-ide/parse", HttpMethod.POST, new HttpEntity<>(script, headers), Map.class)
            .getBody().get("data");
        // Checks name, kind and argument count of each function in order: one Message argument
        // makes a script step, two arguments a mapping function.
        assertThat(functions).extracting(f -> f.get("functionName"), f -> f.get("functionType"), f -> ((List<?>) f.get("arguments")).size())
            .containsExactly(tuple("processData", "GROOVY_SCRIPT_STEP", 1), tuple("upper", "USE_IN_MESSAGE_MAPPING", 2));
    }

    /**
     * Compresses the payload before storing; name and confidential flag go into the additional
     * data, which is serialized before the insert so they are stored with it.
     */
    private BlobStoreEntry payload(String name, String text, boolean confidential) throws Exception {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(text.getBytes(StandardCharsets.UTF_8));
        entry.compress();
        entry.getDeserializedAdditionalData().setName(name);
        entry.getDeserializedAdditionalData().setHasConfidentialData(confidential);
        entry.serializeAdditionalData();
        blobStoreEntryDao.insert(entry);
        return entry;
    }
}
