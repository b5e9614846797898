/*
 * Checks that each example file the service hands out is accepted again by the endpoint or parser
 * that reads such files. Each test signs in through JobTestBase, downloads an example over HTTP
 * and feeds the same bytes back in. The bytes go back either as a multipart upload through the
 * upload helper or to the trace-property parser of Message.AdditionalData. Where the endpoint
 * stores the result, the test reads it back and compares it. The J17 and J18 downloads carry a
 * link token in the path instead of an Authorization header, while the J10 and J62 requests go
 * through exchange with the header.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The example files the service hands out (J17 scenario mapping, J18 anonymisation variables, J10
 * message properties, J62 naming convention rules): each downloads and is taken back by the upload
 * or parser that reads such files.
 */
class ExampleDownloadsJobTest extends JobTestBase {

    /**
     * Inserts the J62 test's agents directly, one per platform, rather than creating them over
     * HTTP.
     */
    @Autowired
    private AgentDao agentDao;

    @Test
    void j17AndJ18ExamplesDownloadWhileNothingIsStoredAndUploadAsTheyAre() {
        String token = signIn();
        // getForEntity sends no Authorization header, so this download is allowed only by the link
        // token placed in the path.
        ResponseEntity<byte[]> mapping = http.getForEntity("/api/scenario-mapping/" + downloadToken(token), byte[].class);
        assertThat(mapping.getHeaders().getFirst("Content-Disposition")).contains("ScenarioMappingExample.csv");
        // The downloaded bytes are uploaded unchanged, so a 200 here shows that the example is in
        // the format the upload accepts.
        upload("/api/scenario-mapping", "payload", mapping.getBody(), token);
        // The stored table comes back under data with columns and rows, and the example must yield
        // the three columns in exactly this order and three rows.
        Map<String, Object> table = (Map<String, Object>) call(HttpMethod.GET, "/api/scenario-mapping", token, null).get("data");
        assertThat((List<String>) table.get("columns")).containsExactly("DEV", "PRD", "QAS");
        assertThat((List<?>) table.get("rows")).hasSize(3);

        // downloadToken is called again rather than reusing the first value for the second
        // download.
        ResponseEntity<byte[]> variables = http.getForEntity("/api/anonymization-variables/" + downloadToken(token), byte[].class);
        assertThat(variables.getHeaders().getFirst("Content-Disposition")).contains("AnonymizationVariableExample.csv");
        upload("/api/anonymization-variables", "payload", variables.getBody(), token);
        // The stored variables come back as a map from variable name to value, and the example
        // must give exactly three entries, one of them customerName.
        assertThat((Map<String, Object>) call(HttpMethod.GET, "/api/anonymization-variables", token, null).get("data"))
            .containsEntry("customerName", "Jane Doe").hasSize(3);
    }

    @Test
    void j10MessagePropertiesTemplateReadsAsTraceProperties() {
        // The template is read as a String so its body can go straight to the parser that the
        // service uses for trace message properties.
        ResponseEntity<String> template = exchange(HttpMethod.GET, "/api/test-case/download-message-properties-template", signIn(), null, String.class);
        assertThat(template.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).contains("message-properties-template.json");
        // The template must parse to exactly two properties, a header property followed by an
        // exchange property, in that order.
        List<RunStepProperty> properties = Message.AdditionalData.deserializeTraceMessageProperties(template.getBody());
        assertThat(properties).extracting(RunStepProperty::getPropertyType)
            .containsExactly(PropertyType.TRACE_MESSAGE_HEADER, PropertyType.TRACE_MESSAGE_EXCHANGE);
    }

    @Test
    void j62SamplesOfEachPlatformUploadAsRules() {
        String token = signIn();
        // Holds one line per platform that must appear in the stored rules file after the sample
        // is uploaded, and Map.of gives no fixed iteration order, so the platforms may run in any
        // order.
        Map<Platform, String> firstRule = Map.of(
            Platform.CPI, "Orders;CPI_IFLOW;ORD_.*",
            Platform.PRO, "OrderChannels;CHANNEL;;BS_.*;CC_ORD_.*",
            Platform.API_MANAGEMENT, "OrderApis;API_PROXY;ORD_.*");
        for (Map.Entry<Platform, String> platform : firstRule.entrySet()) {
            Agent agent = new Agent();
            agent.setOrganizationId(ORGANIZATION);
            // Each agent gets NC plus its platform's enum ordinal as system id, so the agents made
            // in one run get different ids.
            agent.setSystemId("NC" + platform.getKey().ordinal());
            agent.setPlatform(platform.getKey());
            // Calls serializeAdditionalData before the insert, as JobTestBase.insertAgent also
            // does.
            agent.serializeAdditionalData();
            agentDao.insert(agent, false);

            // Asks for the sample per agent through the agentId query parameter, as a POST with no
            // body, and reads it as raw bytes.
            byte[] sample = exchange(HttpMethod.POST, "/api/naming-convention-rules/download-sample?agentId=" + agent.getId(), token, null, byte[].class).getBody();
            // The sample must begin with the header row of the semicolon-separated rules format.
            assertThat(new String(sample, StandardCharsets.UTF_8)).startsWith("Tag;Object type;");
            // This endpoint expects its form part under the name namingConventionRulesFile, unlike
            // the payload part of the J17 and J18 uploads.
            upload("/api/naming-convention-rules?agentId=" + agent.getId(), "namingConventionRulesFile", sample, token);
            String stored = exchange(HttpMethod.POST, "/api/naming-convention-rules/download-existing-rules-file?agentId=" + agent.getId(), token, null, String.class).getBody();
            // as() puts the platform name into any failure message, so a failure shows which loop
            // round broke.
            assertThat(stored).as(platform.getKey().name()).contains(platform.getValue());
        }
    }

    /** A download link's token: each serves one download. */
    private String downloadToken(String token) {
        // Asks the API for a link token with the sign-in token and returns the data field of the
        // JSON answer.
        return (String) call(HttpMethod.GET, "/api/token/generate-token-by-organization-id", token, null).get("data");
    }

    /**
     * Posts the file as a multipart form with a single part named by part, and asserts a 200
     * answer, putting the path and body into any failure message.
     */
    private void upload(String path, String part, byte[] file, String token) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the resource a file name. A plain ByteArrayResource has
        // none, and Spring then writes the part as an ordinary form field rather than a file.
        form.add(part, new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return "upload.csv";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        // The token is sent exactly as signIn returned it, already carrying its Bearer prefix.
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        ResponseEntity<String> response = http.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        assertThat(response.getStatusCode()).as("%s: %s", path, response.getBody()).isEqualTo(HttpStatus.OK);
    }
}
