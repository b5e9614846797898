/*
 * Tests the synchronisation of CPI objects into tracked objects from four sides. First, a run over
 * a package, two iFlows and a URL document is followed by the REST status, search, payload search
 * with paging, and clear endpoints. Second, a run with Git integration pushes into a bare
 * repository in a temporary folder, which is then cloned for inspection. Third, the service method
 * that writes an iFlow bundle into its repository folder is called directly. Fourth, the test
 * checks the default schedule of an agent's additional data. Runs go through
 * CttSynchronizationSupport, whose returned id keys the status call.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.git.CpiGitRepositoryManagementService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.IrtCipher;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.CamelContext;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J29: synchronisation of CPI objects into tracked objects from just behind the licence check
 * (CttSynchronizationSupport), against the cloud stand-in; then search and clear. With Git integration,
 * the synchronised iFlow is pushed to the repository of the agent (a local bare one).
 */
@SuppressWarnings("unchecked")
class CttSynchronizationJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private CpiGitRepositoryManagementService cpiGitRepositoryManagementService;

    @Test
    void j29SynchronizesPackagesAndIFlowsThenSearchesAndClears() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J29");
        CloudStandInSupport.deployIFlow("J29Package", "J29_Orders", "/j29/orders", Map.of("src/main/resources/script/orders.groovy", "def run() { 1 }"));
        CloudStandInSupport.deployIFlow("J29Package", "J29_Invoices", "/j29/invoices");
        // Adds a URL document to the package through the workspace API; it is not named in the
        // filter, yet the search below expects it as J29_Guide.
        CloudStandInSupport.call("POST", "/itspaces/api/1.0/workspace/J29Package/documents", "{\"name\":\"J29_Guide\",\"additionalAttrs\":{\"url\":[\""
            + CloudStandInSupport.url() + "/api/v1/\"]}}");
        // Built by hand instead of with createRequestForCpiIflows, so that URL_DOCUMENT can be
        // listed beside packages and iFlows; the synchronisation id is a fresh random UUID.
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(java.util.UUID.randomUUID().toString());
        request.setTrackedObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW, TrackedObjectType.URL_DOCUMENT));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Set.of("J29Package"), TrackedObjectType.PACKAGE);
        filter.setTrackedObjectNames(Set.of("J29_Orders", "J29_Invoices"), TrackedObjectType.CPI_IFLOW);
        request.setTrackedObjectsSynchronizationFilter(filter);

        String synchronizationId = CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, request);

        String token = signIn();
        // The status endpoint is keyed by the id the synchronisation returned, and its result sits
        // under data.
        Map<String, Object> result = (Map<String, Object>) call(HttpMethod.GET, "/api/ctt/agent/" + agent.getId() + "/sync/" + synchronizationId, token, null).get("data");
        assertThat(result).containsEntry("synchronizationFailed", false);
        // Matched on the toString of the response map, where each object shows as name=...; a page
        // size of 50 keeps all four objects on the first page.
        String search = call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString();
        assertThat(search).contains("name=J29Package").contains("name=J29_Orders").contains("name=J29_Invoices").contains("name=J29_Guide");
        // A script is named after its iFlow and its path below src/main/resources:
        // src/main/resources/script/orders.groovy of J29_Orders gives
        // J29_Orders|script/orders.groovy. containsExactly also proves that J29_Invoices, deployed
        // without resources, yields no script.
        assertThat(trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.SCRIPT)).isLastObjects(true).build(), false)).extracting(TrackedObject::getName)
            .containsExactly("J29_Orders|script/orders.groovy");
        // J29: a search in the scripts' payloads answers a page past its matches with an empty page
        Map<String, Object> inPayloads = new HashMap<>(Map.of("searchQuery", "def run", "searchInPayloads", true, "countOfObjectsOnPage", 50,
            "trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50, "trackedObjectTypes", List.of("SCRIPT"))));
        assertThat(call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token, inPayloads).toString()).contains("name=J29_Orders|script/orders.groovy");
        // One match with a page size of 50 fits on page 1, so page 2 lies past the matches and
        // must come back as an empty list.
        inPayloads.put("currentPage", 2);
        assertThat((List<?>) ((Map<String, Object>) call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token, inPayloads).get("data"))
            .get("trackedObjects")).isEmpty();

        // After the agent is cleared, the same search must no longer show J29_Orders.
        call(HttpMethod.DELETE, "/api/ctt/agent/" + agent.getId() + "/clear", token, null);
        assertThat(call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString()).doesNotContain("J29_Orders");
    }

    @Test
    void j29WithGitIntegrationTheSynchronisedIFlowIsPushedToTheRepository(@TempDir Path directory) throws Exception {
        // A bare repository serves as the remote; the handle is closed at once because only its
        // folder is needed.
        Git.init().setBare(true).setDirectory(directory.resolve("remote.git").toFile()).call().close();
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J29Git");
        // Git settings are changed on the deserialised additional data, then serialised back and
        // stored, so both the agent passed on and the stored row carry them.
        Agent.AdditionalData git = agent.getDeserializedAdditionalData();
        git.setGitIntegrationEnabled(true);
        git.setGitRemoteUrl(directory.resolve("remote.git").toUri().toString());
        git.setLocalPathToRepo(directory.resolve("work").toString());
        git.setBranchName("main");
        git.setGitUsername("irt");
        // The password is handed over encrypted with IrtCipher.
        git.setGitPassword(IrtCipher.encrypt("irt"));
        // As AgentService.addDefaultIgnoreFiles stores them, just behind the licence check of agents with Git integration.
        git.setIgnoreFiles(new HashSet<>(Set.of("src/test", "build.gradle", "gradle.properties", "settings.gradle", "Documentation.xlsx", "pipeline-validation.txt")));
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
        CloudStandInSupport.deployIFlow("J29GitPackage", "J29Git_Flow", "/j29/git", Map.of("src/main/resources/script/git.groovy", "def run() { 1 }"));
        CttSynchronizationRequest request = CttSynchronizationRequest.createRequestForCpiIflows();
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.addTrackedObjectName("J29Git_Flow", TrackedObjectType.CPI_IFLOW);
        filter.addTrackedObjectName("J29GitPackage", TrackedObjectType.PACKAGE);
        request.setTrackedObjectsSynchronizationFilter(filter);
        // Requests Git repository initialisation as part of this run.
        request.setInitializeGitRepository(true);

        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, request);

        Path check = directory.resolve("check");
        // Clones the pushed main branch into a separate folder, so the check sees only what
        // reached the remote; the try block closes both the clone and the file walk.
        try (Git pushed = Git.cloneRepository().setURI(git.getGitRemoteUrl()).setBranch("main").setDirectory(check.toFile()).call();
             Stream<Path> files = Files.walk(check)) {
            // Paths are made relative to the clone. The iFlow's folder must hold both its script
            // and its .iflw file, and settings-irt.gradle at the root must name the iFlow.
            assertThat(files.map(file -> check.relativize(file).toString()).toList())
                .anyMatch(file -> file.contains("J29Git_Flow") && file.endsWith("git.groovy"))
                .anyMatch(file -> file.contains("J29Git_Flow") && file.endsWith(".iflw"))
                .contains("settings-irt.gradle");
            assertThat(Files.readString(check.resolve("settings-irt.gradle"))).contains("J29Git_Flow");
        }
    }

    /** J29: a script dropped from an iFlow's new bundle leaves the iFlow's folder in the repository; the kept test folder stays. */
    @Test
    void j29AScriptDroppedFromTheBundleLeavesTheRepositoryFolder(@TempDir Path iFlow) throws Exception {
        // The iFlow folder starts with a script the new bundle lacks and a file under src/test.
        Files.createDirectories(iFlow.resolve("src/main/resources/script"));
        Files.createDirectories(iFlow.resolve("src/test"));
        Files.writeString(iFlow.resolve("src/main/resources/script/old.groovy"), "def run() { 1 }");
        Files.writeString(iFlow.resolve("src/test/FlowTest.groovy"), "");
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so toByteArray below gets a complete
        // zip that holds only new.groovy.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/script/new.groovy"));
            zip.write("def run() { 2 }".getBytes());
        }
        // Called by name through ReflectionTestUtils with the bundle bytes, src/test as the set of
        // kept paths, the iFlow name and its folder.
        ReflectionTestUtils.invokeMethod(cpiGitRepositoryManagementService, "addTrackedObjectToGitRepository",
            bundle.toByteArray(), Set.of("src/test"), "J29_Flow", iFlow);
        // old.groovy goes because the bundle lacks it, new.groovy comes from the bundle, and
        // FlowTest.groovy stays because src/test is in the kept set.
        assertThat(iFlow.resolve("src/main/resources/script/old.groovy")).doesNotExist();
        assertThat(iFlow.resolve("src/main/resources/script/new.groovy")).exists();
        assertThat(iFlow.resolve("src/test/FlowTest.groovy")).exists();
    }

    // J29: the default synchronisation schedule of an agent

    /** J29: a new agent, and one whose stored data lacks the schedule, synchronise on the two-hour default, not on the hourly pooling one. */
    @Test
    void j29AgentWithoutSynchronizationScheduleTakesTheTwoHourDefault() {
        // Six-field cron with second 0, minute 30 and every second hour, so 00:30, 02:30 and so
        // on. The same default must hold for stored data of {} that lacks the field.
        assertThat(new Agent.AdditionalData().getSynchronizationCronExpression()).isEqualTo("0 30 */2 * * *");
        assertThat(Agent.deserializeAdditionalData("{}").getSynchronizationCronExpression()).isEqualTo("0 30 */2 * * *");
    }
}
