package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private SecurityContentManagementManager securityContentManagementManager;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private OperationMappingUsageService operationMappingUsageService;
    @Autowired
    private BlobStoreEntryMapper blobStoreEntryMapper;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private CpiIFlowDistributionConfigManagementService distributionConfigService;

    @Test
    void j36UserCredentialsAreDeployedOnTheTenant() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J36");
        var dto = objectMapper.readValue(objectMapper.writeValueAsString(Map.of("agentId", agent.getId(), "operation", "CREATE", "name", "J36Backend",
                "kind", "DEFAULT", "user", "backend", "password", "secret", "description", "backend user")),
            SecurityContentSubmissionRequestDto.class);
        var request = new SecurityContentManagementProcessRequest(
            "superUser", "superUser", ORGANIZATION, false, dto);
        request.validate();
        dto.encryptCredentials();

        var process = securityContentManagementManager.registerNewProcess(request);
        producerTemplate.sendBodyAndHeaders("seda:securityContentManagement?purgeWhenStopping=true", process,
            Map.of("requestId", process.getRequestId(), "organizationId", ORGANIZATION));

        await(() -> CloudStandInSupport.call("GET", "/api/v1/UserCredentials('J36Backend')", "").statusCode() == 200);
        assertThat(CloudStandInSupport.call("GET", "/api/v1/UserCredentials('J36Backend')", "").body())
            .contains("\"User\":\"backend\"").doesNotContain("secret");
    }

    @Test
    void j32ADeletedIFlowIsRestoredOnTheTenant() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J32");
        CloudStandInSupport.deployIFlow("J32Package", "J32_Flow", "/j32/flow");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J32Package", "J32_Flow"));
        CloudStandInSupport.call("DELETE", "/api/v1/IntegrationDesigntimeArtifacts(Id='J32_Flow',Version='active')", "");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J32Package", "J32_Flow"));
        TrackedObject deleted = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).objectNames(List.of("J32_Flow")).isLastObjects(true).build(), false).get(0);
        assertThat(deleted.isDeleted()).isTrue();

        RestoreArtifactsRequest restore = new RestoreArtifactsRequest();
        restore.setArtifactIds(List.of(deleted.getId()));
        Exchange exchange = new DefaultExchange(camelContext);
        exchange.getIn().setHeaders(new HashMap<>(Map.of("agentId", agent.getId(), "organizationId", ORGANIZATION, "requestId", UUID.randomUUID().toString(),
            "destinationRoute", "direct:restoreArtifacts", "restoreArtifactsResultStage", RestoreArtifactsResult.Stage.INITIAL_SYNCHRONIZATION)));
        exchange.getIn().setBody(restore);
        for (String step : List.of("registerCpiRestoreArtifactsProcess", "checkObjectsBeforeArtifactsRestore", "createSynchronizationRequestForArtifactsRestoreProcess")) {
            producerTemplate.send("bean:cpiArtifactsRestoringService?method=" + step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, exchange.getIn().getBody(CttSynchronizationRequest.class));

        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J32_Flow',Version='active')", "").statusCode()).isEqualTo(200);
    }

    @Test
    void j40TheUsageReportListsTheScenariosOfAnUploadedStatistic() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "J40");
        ByteArrayOutputStream statistic = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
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
        form.add("payload", new ByteArrayResource(statistic.toByteArray()) {
            @Override
            public String getFilename() {
                return "statistic.xlsx";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, signIn());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        http.exchange("/api/ctt/agent/" + agent.getId() + "/operation-mapping-usage/build-report", HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);

        Supplier<List<BlobStoreEntry>> reports = () -> operationMappingUsageService.getOperationMappingUsageReports(ORGANIZATION, agent.getId());
        await(() -> reports.get().stream().anyMatch(report -> report.getDeserializedAdditionalData().isFinished()));
        BlobStoreEntry report = blobStoreEntryMapper.getById(reports.get().get(0).getId());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report.getDecompressedPayload()))) {
            XSSFRow scenario = workbook.getSheetAt(1).getRow(2);
            assertThat(scenario.getCell(0).getStringCellValue()).isEqualTo("|BS_J40|SI_Orders||BS_TARGET");
            assertThat(scenario.getCell(9).getNumericCellValue()).isEqualTo(7);
        }
    }

    @Test
    void j35GarravanPoliciesAreAddedToAnApiProxy() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J35");
        agent.setPlatform(Platform.API_MANAGEMENT);
        agentDao.update(agent, false);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            for (Map.Entry<String, String> file : Map.of("APIProxy/J35Proxy.xml", "<APIProxy><name>J35Proxy</name><title>J35Proxy</title></APIProxy>",
                "APIProxy/APIProxyEndPoint/default.xml", "<ProxyEndPoint><name>default</name></ProxyEndPoint>",
                "APIProxy/APITargetEndPoint/default.xml", "<TargetEndPoint><name>default</name></TargetEndPoint>").entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        CloudStandInSupport.call("POST", "/apiportal/api/1.0/Transport.svc/APIProxies?name=J35Proxy", bundle.toByteArray());
        CttSynchronizationRequest synchronization = CttSynchronizationRequest.createRequestForGarravanPoliciesUpdate(Platform.API_MANAGEMENT);
        synchronization.setAgentId(agent.getId());
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, synchronization);
        TrackedObject proxy = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.API_PROXY)).objectNames(List.of("J35Proxy")).isLastObjects(true).build(), false).get(0);

        UpdateGarravanPoliciesRequest update = new UpdateGarravanPoliciesRequest();
        update.setTrackedObjectId(proxy.getId());
        update.setAction(UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET);
        Exchange exchange = new DefaultExchange(camelContext);
        exchange.getIn().setHeaders(new HashMap<>(Map.of("requestId", UUID.randomUUID().toString(), "organizationId", ORGANIZATION)));
        exchange.getIn().setBody(update);
        for (String step : List.of("registerNewApiProxyPoliciesProcess", "createInitialSynchronizationRequests")) {
            producerTemplate.send("bean:apiProxyGarravanPoliciesService?method=" + step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, (CttSynchronizationRequest) exchange.getIn().getBody(List.class).get(0));

        Supplier<String> policies = () -> CloudStandInSupport.call("GET", "/apiportal/api/1.0/Management.svc/APIProxies('J35Proxy')/policies", "").body();
        await(() -> policies.get().contains("GarravanErrorLog"));
        assertThat(policies.get()).contains("GarravanErrorLog").contains("GarravanLogErrorKVM").contains("GarravanProxyErrorKVM");
    }

    @Test
    void j31ATargetIFlowIsCreatedFromTheDistributionConfigurationWithItsParameterValue() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J31");
        CloudStandInSupport.deployIFlow("J31Package", "J31_Source", "/j31/source");
        CloudStandInSupport.call("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='J31_Source',Version='active')/$links/Configurations('ReceiverUrl')",
            "{\"ParameterValue\":\"https://source.test\",\"DataType\":\"xsd:string\"}");
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, iFlowSynchronization("J31Package", "J31_Source"));
        TrackedObject source = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).objectNames(List.of("J31_Source")).isLastObjects(true).build(), false).get(0);
        String token = signIn();
        String configurationId = (String) call(HttpMethod.POST, "/api/tracked-object/create-distribution-configuration", token,
            Map.of("agentId", agent.getId(), "sourceObjectId", source.getId())).get("data");

        // Adding a target makes a new configuration version, which reads the product licence (createNewVersionOfDistributionConfiguration):
        // the planned target and its parameter value are put into the configuration's payload through the DAO wrapper instead.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObjectDao.getByIdAndOrganizationId(configurationId, ORGANIZATION).getPayloadId(), ORGANIZATION, false);
        CpiIFlowDistributionConfig model = CpiIFlowDistributionConfig.getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
        assertThat(model.getDistributionConfigurationParameters().get(0).getCpiIFlowTechnicalNameToValue()).containsExactly(Map.entry("J31_Source", "https://source.test"));
        model.getCpiIFlowMetaDataList().add(new CpiIFlowMetaData("J31_Source_DE", "J31_Source DE"));
        model.getDistributionConfigurationParameters().get(0).getCpiIFlowTechnicalNameToValue().put("J31_Source_DE", "https://de.test");
        payload.decompress();
        payload.setPayload(CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(model));
        payload.compress();
        blobStoreEntryDao.update(payload, false);

        // As createOrUpdateTargetIFlows asks for it; the route's steps are run around its synchronisations' licence check.
        UpdateTargetIFlowsFromDistributionConfigurationRequestEntry entry = new UpdateTargetIFlowsFromDistributionConfigurationRequestEntry();
        entry.setCpiIFlowDistributionConfigurationId(configurationId);
        entry.setSourceIFlowName("J31_Source");
        entry.setSourceIFlowPackageName("J31Package");
        entry.setIFlowNameToPackageNameMap(new HashMap<>(Map.of("J31_Source_DE", "J31Package")));
        UpdateTargetIFlowsFromDistributionConfigurationsRequest update = new UpdateTargetIFlowsFromDistributionConfigurationsRequest();
        update.setUpdateTargetIFlowsFromDistributionConfigurationEntries(List.of(entry));
        String requestId = UUID.randomUUID().toString();
        distributionConfigService.registerUpdateTargetIFlowsFromDistributionConfigurationProcess(requestId, ORGANIZATION, update);
        distributionConfigService.checkObjectsBeforeIFlowsUpdate(requestId, ORGANIZATION, agent.getId());
        for (var prepared : distributionConfigService.prepareDistributionConfigurationsForUpdate(requestId, ORGANIZATION)) {
            distributionConfigService.updateOrAddTargetIFlows(requestId, ORGANIZATION, agent, prepared);
        }
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, distributionConfigService.createSynchronizationRequestForTargetIFlowsUpdateProcess(
            requestId, "direct:finishUpdateTargetIFlowsProcess", UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.POST_SYNCHRONIZATION));

        Supplier<String> result = () -> call(HttpMethod.GET, "/api/tracked-object/distribution-configuration/" + configurationId + "/update-target-iflows/result/" + requestId, token, null).toString();
        await(() -> result.get().contains("finished=true"));
        assertThat(result.get()).contains("stage=TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY,");
        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J31_Source_DE',Version='active')/Configurations", "").body())
            .contains("https://de.test").doesNotContain("https://source.test");
        Map<String, Object> configuration = (Map<String, Object>) call(HttpMethod.GET, "/api/tracked-object/distribution-configuration/" + configurationId, token, null).get("data");
        assertThat((Map<String, Object>) configuration.get("technicalNameToActualObjectIdMap")).containsKeys("J31_Source", "J31_Source_DE");
        assertThat((List<Object>) configuration.get("cpiIFlowMetaDataList")).isEmpty();
    }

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

    public static void await(Supplier<Boolean> condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.get() && System.nanoTime() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
