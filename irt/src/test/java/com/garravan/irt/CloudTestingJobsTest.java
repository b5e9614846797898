package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** The CPI testing jobs against the cloud stand-in: J27 artifact transformation. */
class CloudTestingJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    /** J27: a REST API of the tenant is listed, turned into an iFlow of the same name, and the API is removed. */
    @Test
    void j27RestApiIsTransformedIntoAnIFlow() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J27");
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nSAP-BundleType: RestAPIProvider\r\nBundle-SymbolicName: RestJ27\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/RestJ27.iflw"));
            zip.write("<bpmn2:definitions/>".getBytes(StandardCharsets.UTF_8));
        }
        CloudStandInSupport.call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"PkgJ27\",\"Name\":\"PkgJ27\"}");
        CloudStandInSupport.call("POST", "/api/v1/RestApiDesigntimeArtifacts", "{\"Id\":\"RestJ27\",\"Name\":\"REST J27\",\"PackageId\":\"PkgJ27\","
            + "\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(bundle.toByteArray()) + "\"}");
        String token = signIn();

        List<Map<String, Object>> apis = (List) call(HttpMethod.GET, "/api/cpi-artifact-transformation/" + agent.getId(), token, null).get("data");
        Map<String, Object> api = apis.stream().filter(a -> "RestJ27".equals(a.get("technicalName"))).findFirst().orElseThrow();
        call(HttpMethod.POST, "/api/cpi-artifact-transformation/" + agent.getId() + "/transform", token,
            Map.of("cpiArtifacts", List.of(api), "deleteInitialArtifacts", true));

        byte[] iFlow = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CloudStandInSupport.url()
            + "/api/v1/IntegrationDesigntimeArtifacts(Id='RestJ27',Version='active')/$value")).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("cpi:cpi".getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(iFlow))) {
            assertThat(jar.getManifest().getMainAttributes().getValue("SAP-BundleType")).isEqualTo("IntegrationFlow");
        }
        assertThat(CloudStandInSupport.call("GET", "/api/v1/RestApiDesigntimeArtifacts(Id='RestJ27',Version='active')", "").statusCode()).isEqualTo(404);
    }
}
