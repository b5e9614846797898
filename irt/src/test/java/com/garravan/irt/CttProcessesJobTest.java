/*
 * Drives change-tracking processes against the tenant served through CloudStandInSupport
 * (PiStandIn for J40), after CttSynchronizationSupport.synchronize has recorded the tenant's
 * artifacts as tracked objects. A process is started either over HTTP or by sending one Camel
 * Exchange through a service bean's methods in a set order, its body and headers carrying state
 * from step to step. Several tests first show the HTTP run ending in a failed stage, then repeat
 * the steps directly. All tests share the database, the organization and the tenant, and keep
 * apart only through their own agent and artifact names. Results that arrive asynchronously are
 * polled with await, directly or through finished.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.OperationMappingUsageService;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationRequestEntry;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.process.SecurityContentManagementManager;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.apiproxy.UpdateGarravanPoliciesRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsRequest;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.support.DefaultExchange;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Change-tracking processes that synchronise around their work (J31-J37, J40), each started from
 * just behind its licence check: the process is registered and handed on as the starter does, the
 * work runs through its Camel pipeline against the stand-ins.
 */
@SuppressWarnings("unchecked")
public class CttProcessesJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Sends both to the seda queue and to bean endpoints of the form "bean:name?method=step".
     */
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private SecurityContentManagementManager securityContentManagementManager;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    /**
     * Passed to every synchronisation and used to build each DefaultExchange.
     */
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private OperationMappingUsageService operationMappingUsageService;
    /**
     * Reads and inserts blob entries by id; the DAO wrapper below is used where the organization
     * id is also given.
     */
    @Autowired
    private BlobStoreEntryMapper blobStoreEntryMapper;
    @Autowired
    private CpiObjectService cpiObjectService;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private CpiIFlowDistributionConfigManagementService distributionConfigService;

    @Test
    void j36UserCredentialsAreDeployedOnTheTenant() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J36");
        // The map is written to JSON and read back, so the DTO is filled the way Jackson fills it
        // from a request body.
        var dto = objectMapper.readValue(objectMapper.writeValueAsString(Map.of("agentId", agent.getId(), "operation", "CREATE", "name", "J36Backend",
                "kind", "DEFAULT", "user", "backend", "password", "secret", "description", "backend user")),
            SecurityContentSubmissionRequestDto.class);
        var request = new SecurityContentManagementProcessRequest(
            "superUser", "superUser", ORGANIZATION, false, dto);
        // Validation runs on the DTO as submitted, before encryptCredentials changes it.
        request.validate();
        dto.encryptCredentials();

        var process = securityContentManagementManager.registerNewProcess(request);
        // sendBodyAndHeaders to a seda endpoint returns once the message is queued, so the result
        // is polled below; purgeWhenStopping drops queued messages when the endpoint stops.
        producerTemplate.sendBodyAndHeaders("seda:securityContentManagement?purgeWhenStopping=true", process,
            Map.of("requestId", process.getRequestId(), "organizationId", ORGANIZATION));

        await(() -> CloudStandInSupport.call("GET", "/api/v1/UserCredentials('J36Backend')", "").statusCode() == 200);
        // The tenant must report the user but must not expose the plain password "secret".
        assertThat(CloudStandInSupport.call("GET", "/api/v1/UserCredentials('J36Backend')", "").body())
            .contains("\"User\":\"backend\"").doesNotContain("secret");
    }

    @Test
    void j32ADeletedIFlowIsRestoredOnTheTenant() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J32");
        CloudStandInSupport.deployIFlow("J32Package", "J32_Flow", "/j32/flow");
        // The first synchronisation records the iFlow; the second, after the DELETE, marks its
        // tracked object deleted.
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J32Package", "J32_Flow"));
        CloudStandInSupport.call("DELETE", "/api/v1/IntegrationDesigntimeArtifacts(Id='J32_Flow',Version='active')", "");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J32Package", "J32_Flow"));
        // get(0) throws if no last CPI_IFLOW named J32_Flow exists for the agent.
        TrackedObject deleted = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).objectNames(List.of("J32_Flow")).isLastObjects(true).build(), false).get(0);
        assertThat(deleted.isDeleted()).isTrue();
        // over HTTP the restore stops at its refused synchronisation: the tenant stays without the iFlow
        String token = signIn();
        // The POST returns the process's request id in data, which is appended to the result path
        // that finished polls.
        Map<?, ?> refused = finished("/api/tracked-object/upload-deleted-artifacts/result/" + call(HttpMethod.POST, "/api/tracked-object/upload-deleted-artifacts", token,
            Map.of("agentId", agent.getId(), "artifactIds", List.of(deleted.getId()))).get("data"), token);
        assertThat(refused.get("stage")).isEqualTo("ARTIFACTS_UPLOADING_FAILED");
        // A 404 confirms that the refused run left the tenant without the iFlow.
        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J32_Flow',Version='active')", "").statusCode()).isEqualTo(404);

        RestoreArtifactsRequest restore = new RestoreArtifactsRequest();
        restore.setArtifactIds(List.of(deleted.getId()));
        Exchange exchange = new DefaultExchange(camelContext);
        // Map.of is immutable, so the headers are copied into a HashMap that the bean steps can
        // change.
        exchange.getIn().setHeaders(new HashMap<>(Map.of("agentId", agent.getId(), "organizationId", ORGANIZATION, "requestId", UUID.randomUUID().toString(),
            "destinationRoute", "direct:restoreArtifacts", "restoreArtifactsResultStage", RestoreArtifactsResult.Stage.INITIAL_SYNCHRONIZATION)));
        exchange.getIn().setBody(restore);
        // Each step works on the same exchange; the as(step) description names the step whose
        // exception stopped the chain, and after the last step the body is a
        // CttSynchronizationRequest.
        for (String step : List.of("registerCpiRestoreArtifactsProcess", "checkObjectsBeforeArtifactsRestore", "createSynchronizationRequestForArtifactsRestoreProcess")) {
            producerTemplate.send("bean:cpiArtifactsRestoringService?method=" + step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, exchange.getIn().getBody(CttSynchronizationRequest.class));

        // 200 shows the restore route put the iFlow back on the tenant after the synchronisation.
        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J32_Flow',Version='active')", "").statusCode()).isEqualTo(200);
    }

    @Test
    void j40TheUsageReportListsTheScenariosOfAnUploadedStatistic() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "J40");
        ByteArrayOutputStream statistic = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            // One header row and one data row; every cell, counts included, is written as a
            // string, e.g. Successful is "7".
            List<List<String>> rows = List.of(List.of("Error", "Scheduled", "Successful", "Terminated", "SenderParty", "SenderComponent", "ReceiverParty",
                "ReceiverComponent", "Interface", "Namespace", "ScenarioId"), List.of("1", "0", "7", "0", "", "BS_J40", "", "BS_TARGET", "SI_Orders", "urn:j40", "|BS_J40|SI_Orders||BS_TARGET"));
            for (int row = 0; row < rows.size(); row++) {
                XSSFRow created = sheet.createRow(row);
                for (int cell = 0; cell < rows.get(row).size(); cell++) {
                    created.createCell(cell).setCellValue(rows.get(row).get(cell));
                }
            }
            workbook.write(statistic);
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a filename so the multipart part is sent as a file
        // upload rather than as plain bytes.
        form.add("payload", new ByteArrayResource(statistic.toByteArray()) {
            @Override
            public String getFilename() {
                return "statistic.xlsx";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, signIn());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The response is ignored; the report is built asynchronously and observed through the
        // reports supplier.
        http.exchange("/api/ctt/agent/" + agent.getId() + "/operation-mapping-usage/build-report", HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);

        // Re-queries the stored reports on every get, so await sees new entries.
        Supplier<List<BlobStoreEntry>> reports = () -> operationMappingUsageService.getOperationMappingUsageReports(ORGANIZATION, agent.getId());
        await(() -> reports.get().stream().anyMatch(report -> report.getDeserializedAdditionalData().isFinished()));
        // The first report is reloaded by id through the mapper to obtain its payload.
        BlobStoreEntry report = blobStoreEntryMapper.getById(reports.get().get(0).getId());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report.getDecompressedPayload()))) {
            // Second sheet, third row: cell 0 holds the scenario id and cell 9 the successful
            // count 7 taken from the uploaded Successful column.
            XSSFRow scenario = workbook.getSheetAt(1).getRow(2);
            assertThat(scenario.getCell(0).getStringCellValue()).isEqualTo("|BS_J40|SI_Orders||BS_TARGET");
            assertThat(scenario.getCell(9).getNumericCellValue()).isEqualTo(7);
        }
    }

    @Test
    void j35GarravanPoliciesAreAddedToAnApiProxy() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J35");
        agent.setPlatform(Platform.API_MANAGEMENT);
        // The platform is saved as API_MANAGEMENT before synchronising, so the API proxy
        // synchronisation runs for this agent.
        agentDao.update(agent, false);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            // Builds a zip with the proxy descriptor and one proxy and one target endpoint; Map.of
            // gives no fixed entry order.
            for (Map.Entry<String, String> file : Map.of("APIProxy/J35Proxy.xml", "<APIProxy><name>J35Proxy</name><title>J35Proxy</title></APIProxy>",
                "APIProxy/APIProxyEndPoint/default.xml", "<ProxyEndPoint><name>default</name></ProxyEndPoint>",
                "APIProxy/APITargetEndPoint/default.xml", "<TargetEndPoint><name>default</name></TargetEndPoint>").entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        CloudStandInSupport.call("POST", "/apiportal/api/1.0/Transport.svc/APIProxies?name=J35Proxy", bundle.toByteArray());
        // The factory builds the request for the platform; the agent id is set on it afterwards.
        CttSynchronizationRequest synchronization = CttSynchronizationRequest.createRequestForGarravanPoliciesUpdate(Platform.API_MANAGEMENT);
        synchronization.setAgentId(agent.getId());
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, synchronization);
        TrackedObject proxy = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.API_PROXY)).objectNames(List.of("J35Proxy")).isLastObjects(true).build(), false).get(0);

        UpdateGarravanPoliciesRequest update = new UpdateGarravanPoliciesRequest();
        update.setTrackedObjectId(proxy.getId());
        update.setAction(UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET);
        Exchange exchange = new DefaultExchange(camelContext);
        // Unlike the other processes, only requestId and organizationId headers are set here.
        exchange.getIn().setHeaders(new HashMap<>(Map.of("requestId", UUID.randomUUID().toString(), "organizationId", ORGANIZATION)));
        exchange.getIn().setBody(update);
        for (String step : List.of("registerNewApiProxyPoliciesProcess", "createInitialSynchronizationRequests")) {
            producerTemplate.send("bean:apiProxyGarravanPoliciesService?method=" + step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        // createInitialSynchronizationRequests leaves a List as the body; only its first request
        // is synchronised.
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, (CttSynchronizationRequest) exchange.getIn().getBody(List.class).get(0));

        Supplier<String> policies = () -> CloudStandInSupport.call("GET", "/apiportal/api/1.0/Management.svc/APIProxies('J35Proxy')/policies", "").body();
        await(() -> policies.get().contains("GarravanErrorLog"));
        // All three policy names must appear once the first has shown up.
        assertThat(policies.get()).contains("GarravanErrorLog").contains("GarravanLogErrorKVM").contains("GarravanProxyErrorKVM");
    }

    /**
     * J33: a script of an iFlow becomes a shared resource under a new name, the script is set back to
     * the shared content, then detached. The steps of CreateOrAddSharedResourceToIFlowRouter and
     * UpdateSharedResourceRouter run in their order; the first synchronisation stands for the ones
     * before them, the ones after them run from just behind their licence check and hand their
     * result to the routers. The iFlow's new version holding the created script is made under the
     * licence (version pruning reads it), so that script goes in through the DAO, as changed since.
     */
    @Test
    void j33AScriptOfAnIFlowBecomesASharedResource() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J33");
        // The extra map adds one Groovy script to the deployed iFlow's content.
        CloudStandInSupport.deployIFlow("J33Package", "J33_Flow", "/j33/flow", Map.of("src/main/resources/script/j33.groovy", "def run() { 33 }"));
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J33Package", "J33_Flow"));
        // Returns the first last object of the given type for this agent; get(0) throws when none
        // exists.
        Function<TrackedObjectType, TrackedObject> last = type -> trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION)
            .agentId(agent.getId()).objectTypes(List.of(type)).isLastObjects(true).build(), false).get(0);
        TrackedObject iFlow = last.apply(TrackedObjectType.CPI_IFLOW);
        TrackedObject script = last.apply(TrackedObjectType.SCRIPT);
        String token = signIn();
        String path = "/api/ctt/agent/" + agent.getId();
        // The resource name is "shared_" plus the requested name J33Common plus ".groovy".
        String resource = "/api/v1/IntegrationDesigntimeArtifacts(Id='J33_Flow',Version='active')/Resources(Name='shared_J33Common.groovy',ResourceType='groovy')";
        // over HTTP the creation stops at its refused synchronisation: the iFlow on the tenant gets no shared script
        Map<?, ?> refused = finished(path + "/create-or-add-shared-resource/result/" + call(HttpMethod.POST, path + "/create-or-add-shared-resource", token,
            Map.of("createNewResource", true, "integrationFlowId", iFlow.getId(), "resourceId", script.getId(), "newResourceName", "J33Common")).get("data"), token);
        assertThat(refused.get("stage")).isEqualTo("CREATION_OF_SHARED_RESOURCE_FAILED");
        // 404 shows that the refused creation wrote no shared script to the tenant.
        assertThat(CloudStandInSupport.call("GET", resource + "/$value", "").statusCode()).isEqualTo(404);

        CreateOrAddSharedResourceToIFlowRequest request = new CreateOrAddSharedResourceToIFlowRequest();
        request.setCreateNewResource(true);
        request.setIntegrationFlowId(iFlow.getId());
        request.setResourceId(script.getId());
        request.setNewResourceName("J33Common");
        // The four steps run in the router's order with createOrAddSharedResourceToIFlowResult set
        // to POST_SYNCHRONIZATION, and the result goes to the post-synchronisation route.
        Exchange creation = sharedResourceProcess(agent, request, "direct:processSynchronizationResultAfterPostSynchronization", "createOrAddSharedResourceToIFlowResult",
            "registerSharedResourceCreationOrAdditionProcess", "checkObjectsBeforeSharedResourceCreation", "createOrAddResource",
            "createSynchronizationRequestForSharedResourceCreationOrAdditionProcess");
        // After createOrAddResource the tenant holds the shared script with the script's original
        // content.
        assertThat(CloudStandInSupport.call("GET", resource + "/$value", "").body()).isEqualTo("def run() { 33 }");
        // Changing the tenant's copy to "def run() { 0 }" lets the later update be seen setting it
        // back.
        CloudStandInSupport.call("PUT", resource, "{\"ResourceContent\":\"" + Base64.getEncoder().encodeToString("def run() { 0 }".getBytes(StandardCharsets.UTF_8)) + "\"}");
        BlobStoreEntry content = blobStoreEntryMapper.getById(script.getPayloadId());
        // Decompressed before copying so the copy's payload can be set as plain bytes; the insert
        // gives the copy its own id.
        content.decompress();
        BlobStoreEntry changed = BlobStoreEntry.copyBlobStoreEntry(content);
        changed.setPayload("def run() { 0 }".getBytes(StandardCharsets.UTF_8));
        blobStoreEntryMapper.insert(changed);
        // The replace keeps whatever precedes "j33.groovy" in the script's name and swaps only
        // that part for the shared name.
        TrackedObject created = cpiObjectService.createSharedResourceTrackedObjectFromResource(script, TrackedObjectType.SCRIPT,
            script.getName().replace("j33.groovy", "shared_J33Common.groovy"), "J33");
        created.setPayloadId(changed.getId());
        trackedObjectDao.insert(created, false);
        // The link runs from the iFlow to the created script, matching how synchronised scripts
        // hang under their iFlow.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iFlow.getId(), created.getId()), false);
        // The returned synchronisation id is used below to read that synchronisation's warnings.
        String postSynchronization = CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent,
            creation.getIn().getBody(CttSynchronizationRequest.class));

        // the shared resource, not linked yet, is not one to bring up to date
        assertThat(call(HttpMethod.GET, path + "/sync/" + postSynchronization, token, null).get("data")).extracting("synchronizationWarnings").asList().isEmpty();
        // The creation's result is looked up by the requestId header set in sharedResourceProcess.
        Map<?, ?> result = finished(path + "/create-or-add-shared-resource/result/" + creation.getIn().getHeader("requestId"), token);
        assertThat(result.get("stage")).as("%s", result.get("errorMessage")).isEqualTo("SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY");
        TrackedObject shared = last.apply(TrackedObjectType.SHARED_SCRIPT);
        assertThat(shared.getName()).isEqualTo("shared_J33Common.groovy");
        // The shared script's only child must be the created script.
        assertThat(trackedObjectDao.getAllChildLinksByObjectId(shared.getId())).containsExactly(created.getId());
        // over HTTP the update stops at its refused synchronisation: the script on the tenant keeps its change
        refused = finished(path + "/update-shared-resource/result/" + call(HttpMethod.POST, path + "/update-shared-resource", token,
            Map.of("resourceId", created.getId())).get("data"), token);
        assertThat(refused.get("stage")).isEqualTo("UPDATING_RESOURCE_FAILED");
        // The refused update left the tenant script at its changed content.
        assertThat(CloudStandInSupport.call("GET", resource + "/$value", "").body()).isEqualTo("def run() { 0 }");

        UpdateSharedResourceRequest update = new UpdateSharedResourceRequest();
        update.setResourceId(created.getId());
        // The update steps run with updateSharedResourceResultStage at POST_SYNCHRONIZATION and
        // hand their result to direct:finishUpdateSharedResourceProcess.
        Exchange updating = sharedResourceProcess(agent, update, "direct:finishUpdateSharedResourceProcess", "updateSharedResourceResultStage",
            "registerUpdateSharedResourceProcess", "checkObjectsBeforeSharedResourceUpdate", "updateResource", "createSynchronizationRequestForSharedResourceUpdateProcess");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, updating.getIn().getBody(CttSynchronizationRequest.class));
        result = finished(path + "/update-shared-resource/result/" + updating.getIn().getHeader("requestId"), token);
        assertThat(result.get("stage")).as("%s", result.get("errorMessage")).isEqualTo("RESOURCE_IS_UPDATED_SUCCESSFULLY");
        // The update brought the tenant script back to the shared content, overwriting the earlier
        // PUT.
        assertThat(CloudStandInSupport.call("GET", resource + "/$value", "").body()).isEqualTo("def run() { 33 }");

        call(HttpMethod.DELETE, path + "/" + created.getId() + "/detach-shared-resource", token, null);
        // Detaching removes the shared script's link to the created script.
        assertThat(trackedObjectDao.getAllChildLinksByObjectId(shared.getId())).isEmpty();
    }

    /**
     * The checks before a shared resource is created (J33): the bare name's characters, a name
     * another resource of the iFlow has (its own name only links), a resource already shared.
     */
    @Test
    void sharedResourceNamesAreCheckedBeforeCreation() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J33Rules");
        CloudStandInSupport.deployIFlow("J33RulesPackage", "J33Rules_Flow", "/j33/rules", Map.of("src/main/resources/script/a.groovy", "def a() { 1 }",
            "src/main/resources/script/b.groovy", "def b() { 2 }"));
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J33RulesPackage", "J33Rules_Flow"));
        List<TrackedObject> objects = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW, TrackedObjectType.SCRIPT)).isLastObjects(true).build(), false);
        // Picks the first object whose name ends with the given suffix; orElseThrow fails when
        // none does.
        Function<String, TrackedObject> named = name -> objects.stream().filter(object -> object.getName().endsWith(name)).findFirst().orElseThrow();
        // Runs only the register and check steps for a.groovy without the shared prefix and
        // returns the exchange's exception, null when every check passes.
        Function<String, Exception> check = name -> {
            CreateOrAddSharedResourceToIFlowRequest request = new CreateOrAddSharedResourceToIFlowRequest();
            request.setCreateNewResource(true);
            request.setIntegrationFlowId(named.apply("J33Rules_Flow").getId());
            request.setResourceId(named.apply("a.groovy").getId());
            request.setUseSharedPrefix(false);
            request.setNewResourceName(name);
            Exchange exchange = new DefaultExchange(camelContext);
            exchange.getIn().setHeaders(new HashMap<>(Map.of("requestId", UUID.randomUUID().toString(), "organizationId", ORGANIZATION, "agentId", agent.getId())));
            exchange.getIn().setBody(request);
            for (String step : List.of("registerSharedResourceCreationOrAdditionProcess", "checkObjectsBeforeSharedResourceCreation")) {
                producerTemplate.send("bean:sharedResourceManagementService?method=" + step, exchange);
            }
            return exchange.getException();
        };

        // "a.groovy" is refused for its dot, a character outside the allowed set.
        assertThat(check.apply("a.groovy")).hasMessageContaining("must contain only letters, digits");
        // "b" becomes b.groovy, the name of the iFlow's other script.
        assertThat(check.apply("b")).hasMessageContaining("Shared resource with name b.groovy already exist");
        // "a" is a.groovy's own name, which is allowed.
        assertThat(check.apply("a")).isNull();
        TrackedObject shared = cpiObjectService.createSharedResourceTrackedObjectFromResource(named.apply("a.groovy"), TrackedObjectType.SHARED_SCRIPT, "a.groovy", "J33");
        trackedObjectDao.insert(shared, false);
        // Linking a.groovy under a shared script makes any further creation from it fail, whatever
        // the name.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(shared.getId(), named.apply("a.groovy").getId()), false);
        assertThat(check.apply("c")).hasMessageContaining("already linked with shared resource");
    }

    /**
     * A shared-resource process of the agent run through the given steps of its service as its
     * router runs them, up to the synchronisation request after them (left as the body), whose
     * result goes to the destination route.
     */
    private Exchange sharedResourceProcess(Agent agent, Object request, String destinationRoute, String stageHeader, String... steps) {
        Exchange exchange = new DefaultExchange(camelContext);
        // The stage header's name comes from the caller and its value is always
        // POST_SYNCHRONIZATION; a HashMap keeps the headers changeable by the steps.
        exchange.getIn().setHeaders(new HashMap<>(Map.of("requestId", UUID.randomUUID().toString(), "organizationId", ORGANIZATION, "agentId", agent.getId(),
            "destinationRoute", destinationRoute, stageHeader, "POST_SYNCHRONIZATION")));
        exchange.getIn().setBody(request);
        for (String step : steps) {
            producerTemplate.send("bean:sharedResourceManagementService?method=" + step, exchange);
            // The chain stops at the first step leaving an exception, named through as(step).
            assertThat(exchange.getException()).as(step).isNull();
        }
        return exchange;
    }

    /** The data of a process result endpoint once the process has finished. */
    private Map<?, ?> finished(String path, String token) {
        Supplier<Map<?, ?>> result = () -> (Map<?, ?>) call(HttpMethod.GET, path, token, null).get("data");
        // Boolean.TRUE.equals treats a missing or null finished flag as not finished.
        await(() -> Boolean.TRUE.equals(result.get().get("finished")));
        // Fetched once more after waiting; if await timed out, the data returned may still be
        // unfinished.
        return result.get();
    }

    @Test
    void j31ATargetIFlowIsCreatedFromTheDistributionConfigurationWithItsParameterValue() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J31");
        CloudStandInSupport.deployIFlow("J31Package", "J31_Source", "/j31/source");
        // Sets the ReceiverUrl parameter on the source iFlow so the configuration created below
        // picks up its value.
        CloudStandInSupport.call("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='J31_Source',Version='active')/$links/Configurations('ReceiverUrl')",
            "{\"ParameterValue\":\"https://source.test\",\"DataType\":\"xsd:string\"}");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J31Package", "J31_Source"));
        TrackedObject source = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).objectNames(List.of("J31_Source")).isLastObjects(true).build(), false).get(0);
        String token = signIn();
        // The endpoint returns the new configuration's tracked-object id as data.
        String configurationId = (String) call(HttpMethod.POST, "/api/tracked-object/create-distribution-configuration", token,
            Map.of("agentId", agent.getId(), "sourceObjectId", source.getId())).get("data");

        // Adding a target makes a new configuration version, which reads the product licence (createNewVersionOfDistributionConfiguration):
        // the planned target and its parameter value are put into the configuration's payload through the DAO wrapper instead.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObjectDao.getByIdAndOrganizationId(configurationId, ORGANIZATION).getPayloadId(), ORGANIZATION, false);
        CpiIFlowDistributionConfig model = CpiIFlowDistributionConfig.getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
        // The configuration starts with only the source's name mapped to its parameter value.
        assertThat(model.getDistributionConfigurationParameters().get(0).getCpiIFlowTechnicalNameToValue()).containsExactly(Map.entry("J31_Source", "https://source.test"));
        model.getCpiIFlowMetaDataList().add(new CpiIFlowMetaData("J31_Source_DE", "J31_Source DE"));
        model.getDistributionConfigurationParameters().get(0).getCpiIFlowTechnicalNameToValue().put("J31_Source_DE", "https://de.test");
        // The payload is decompressed before being replaced and compressed again before it is
        // stored.
        payload.decompress();
        payload.setPayload(CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(model));
        payload.compress();
        blobStoreEntryDao.update(payload, false);

        // As createOrUpdateTargetIFlows asks for it; the route's steps are run around its synchronisations' licence check.
        UpdateTargetIFlowsFromDistributionConfigurationRequestEntry entry = new UpdateTargetIFlowsFromDistributionConfigurationRequestEntry();
        entry.setCpiIFlowDistributionConfigurationId(configurationId);
        entry.setSourceIFlowName("J31_Source");
        entry.setSourceIFlowPackageName("J31Package");
        // A HashMap is used so the map stays mutable, unlike Map.of.
        entry.setIFlowNameToPackageNameMap(new HashMap<>(Map.of("J31_Source_DE", "J31Package")));
        UpdateTargetIFlowsFromDistributionConfigurationsRequest update = new UpdateTargetIFlowsFromDistributionConfigurationsRequest();
        update.setUpdateTargetIFlowsFromDistributionConfigurationEntries(List.of(entry));
        String requestId = UUID.randomUUID().toString();
        // Register, check, prepare and update must run in this order under one requestId before
        // the synchronisation request is built.
        distributionConfigService.registerUpdateTargetIFlowsFromDistributionConfigurationProcess(requestId, ORGANIZATION, update);
        distributionConfigService.checkObjectsBeforeIFlowsUpdate(requestId, ORGANIZATION, agent.getId());
        for (var prepared : distributionConfigService.prepareDistributionConfigurationsForUpdate(requestId, ORGANIZATION)) {
            distributionConfigService.updateOrAddTargetIFlows(requestId, ORGANIZATION, agent, prepared);
        }
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, distributionConfigService.createSynchronizationRequestForTargetIFlowsUpdateProcess(
            requestId, "direct:finishUpdateTargetIFlowsProcess", UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.POST_SYNCHRONIZATION));

        // The map's toString is searched; the comma after the stage name stops a longer stage name
        // with the same beginning from matching.
        Supplier<String> result = () -> call(HttpMethod.GET, "/api/tracked-object/distribution-configuration/" + configurationId + "/update-target-iflows/result/" + requestId, token, null).toString();
        await(() -> result.get().contains("finished=true"));
        assertThat(result.get()).contains("stage=TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY,");
        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J31_Source_DE',Version='active')/Configurations", "").body())
            .contains("https://de.test").doesNotContain("https://source.test");
        Map<String, Object> configuration = (Map<String, Object>) call(HttpMethod.GET, "/api/tracked-object/distribution-configuration/" + configurationId, token, null).get("data");
        assertThat((Map<String, Object>) configuration.get("technicalNameToActualObjectIdMap")).containsKeys("J31_Source", "J31_Source_DE");
        // The planned entry added to cpiIFlowMetaDataList is no longer listed once the target
        // exists.
        assertThat((List<Object>) configuration.get("cpiIFlowMetaDataList")).isEmpty();
    }

    /**
     * Limits a synchronisation to the PACKAGE and CPI_IFLOW types, naming exactly one package and
     * one iFlow, under a fresh random synchronisation id.
     */
    private static CttSynchronizationRequest iFlowSynchronization(String packageName, String iFlow) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setTrackedObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Set.of(packageName), TrackedObjectType.PACKAGE);
        filter.setTrackedObjectNames(Set.of(iFlow), TrackedObjectType.CPI_IFLOW);
        request.setTrackedObjectsSynchronizationFilter(filter);
        return request;
    }

    /**
     * Polls every 200 ms until the condition holds or 20 seconds pass; it returns without failing
     * on timeout, leaving the caller's assertions to decide.
     */
    public static void await(Supplier<Boolean> condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // The condition is evaluated before the deadline check, so it is always tried at least
        // once.
        while (!condition.get() && System.nanoTime() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before returning early, so callers can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
