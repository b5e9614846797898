package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.irt.CloudStandInSupport;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.PiStandIn;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.ConversionArchiveDataComponent;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.OperationMappingMigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.util.AopTestUtils;

/**
 * J60: an ICO of the PI/PO stand-in (its objects read from PI and stored as a synchronisation
 * stores them) is checked for migration into an iFlow of a package on the cloud stand-in; its migration
 * stops at the licence check, and from just behind it the iFlow is built and uploaded to the stand-in.
 */
class PiToCpiMigrationJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private ProIntegrationObjectDataMapper proIntegrationObjectDataMapper;
    @Autowired
    private IntegratedConfigurationClient integratedConfigurationClient;
    @Autowired
    private CommunicationChannelClient communicationChannelClient;
    /**
     * Marshals the stored channel and ICO into the payloads kept for their tracked objects.
     */
    @Autowired
    @Qualifier("IntegrationDirectoryMarshaller")
    private Jaxb2Marshaller marshaller;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    /**
     * Supplies the folder holding migration archives and the ObjectMapper used to parse them.
     */
    @Autowired
    private ConversionArchiveDataComponent archives;
    @Autowired
    private SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    @Autowired
    private OperationMappingMigrationService operationMappingMigrationService;
    @Autowired
    private MigrationService migrationService;
    @Autowired
    private CpiIntegrationFlowClient cpiIntegrationFlowClient;
    @Autowired
    private RequestContextCreationService requestContextCreationService;
    @Autowired
    private MigrationProcessManager migrationProcessManager;

    @Test
    void j60IcoIsCheckedForMigrationIntoAnIFlow() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        Agent pi = PiStandIn.agent(agentDao, "PIM" + suffix);
        Agent cpi = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "CPM" + suffix);
        CloudStandInSupport.call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"Mig" + suffix + "\",\"Name\":\"Mig" + suffix + "\"}");
        ConnectionProperties properties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(pi);
        ChannelInfo sender = channel(pi, properties, "BS_SENDER", "SOAP_SENDER", CommunicationChannelDirection.SENDER);
        ChannelInfo receiver = channel(pi, properties, "BS_RECV", "SOAP_RECEIVER", CommunicationChannelDirection.RECEIVER);
        // The ICO key is sender component BS_SENDER with interface SI_Mig_Out. The receiver fields
        // stay empty, because the receiver is given by the ICO's receiver rule.
        MessageHeaderID header = MessageHeaderID.builder().senderPartyID("").senderComponentID("BS_SENDER").interfaceName("SI_Mig_Out")
            .interfaceNamespace("urn:orders").receiverPartyID("").receiverComponentID("").build();
        IntegrationObject ico = ico(pi, properties, header, sender, receiver);
        String token = signIn();

        // With initialCheck true the answer's data is the id of a process, which finished then
        // polls.
        Object processId = call(HttpMethod.POST, "/api/migration/check", token, Map.of("piIntegrationObjectId", ico.getId(),
            "cpiAgentId", cpi.getId(), "iflowTechnicalName", "Orders_" + suffix, "iflowDisplayedName", "Orders " + suffix,
            "packageName", "Mig" + suffix, "initialCheck", true)).get("data");
        Map<String, Object> preview = (Map<String, Object>) finished(token, processId).get("migrationPreview");
        // The preview names the receiver step after component BS_RECV and interface SI_Mig_In, and
        // refers to both channels' components.
        assertThat((String) preview.get("bpmnXml")).contains("name=\"BS_RECV||SI_Mig_In\"", "componentID=BS_SENDER", "componentID=BS_RECV");

        // the migration of the checked archive stops at its licence check, before anything reaches the cloud
        String migrationId = (String) call(HttpMethod.POST, "/api/migration", token, Map.of("cpiAgentId", cpi.getId(),
            "packageName", "Mig" + suffix, "iflowTechnicalName", "Orders_" + suffix, "iflowDisplayedName", "Orders " + suffix,
            "archiveName", preview.get("inputDataArchiveName"), "calculatedXml", preview.get("bpmnXml"))).get("data");
        // The licence error arrives as the finished process's errorMessage, not as a failure of
        // the start request.
        assertThat((String) finished(token, migrationId).get("errorMessage")).contains("Cannot find License");

        // from just behind that check in buildIFlow: the checked archive is converted (its private step) and the route's next step
        // uploads the iFlow into the package on the cloud stand-in
        Path folder = Files.createTempDirectory("j60");
        // The check wrote its archive to the archives folder under the name the preview reported;
        // zip4j unpacks it into the temp folder.
        new ZipFile(Paths.get(archives.getPiToCpiArchivesPath(), (String) preview.get("inputDataArchiveName")).toFile()).extractAll(folder.toString());
        ConversionArchiveData archive = ConversionArchiveData.parseFolder(folder.toString(), archives.getObjectMapper());
        MigrationCheckRequest checked = archive.getMigrationCheckRequest();
        MigrationLogData log = new MigrationLogData();
        // The registry is built from the cloud resources recorded in the checked request, for this
        // PI and CPI agent pair.
        SharedArtifactRegistry registry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(checked.getCpiResources(), pi.getId(),
            cpi.getId(), log, ORGANIZATION, false);
        // convertAndGetMigrationResult is private, so it is found by name among the declared
        // methods and made accessible.
        Method convert = Arrays.stream(MigrationService.class.getDeclaredMethods())
            .filter(method -> method.getName().equals("convertAndGetMigrationResult")).findFirst().orElseThrow();
        convert.setAccessible(true);
        // AopTestUtils unwraps a Spring proxy, so the private method runs on the bean itself,
        // where its injected fields are set. The arguments are the parsed input, the converted
        // operation mappings, both iFlow names, the checked options, the log, the preview BPMN,
        // both agent ids, the registry and the organisation.
        MigrationResult result = (MigrationResult) convert.invoke(AopTestUtils.getTargetObject(migrationService), archive.getConversionInputData(),
            operationMappingMigrationService.convertResources(archive, registry, log), "Orders_" + suffix, "Orders " + suffix,
            checked.getMigrationOptions(), log, preview.get("bpmnXml"), pi.getId(), cpi.getId(), registry, ORGANIZATION);
        // Passing the refused migration's id ties the upload to that migration's process context,
        // which is also where the package's external id is read from below.
        migrationService.uploadIFlow(result, migrationId);

        RequestContext context = requestContextCreationService.createRequestContext(cpi);
        String packageExternalId = migrationProcessManager.getMigrationProcessContext(migrationId).getIntegrationPackage().getExternalId();
        // Package id and name are both Mig plus the suffix, as created above; the iFlow with the
        // requested technical name is picked from them.
        CpiArtifact iflow = cpiIntegrationFlowClient.getIFlowsByPackage(context, "Mig" + suffix, "Mig" + suffix, packageExternalId).stream()
            .filter(artifact -> artifact.getTechnicalName().equals("Orders_" + suffix)).findFirst().orElseThrow();
        assertThat(iflow.getDisplayedName()).isEqualTo("Orders " + suffix);
        String iflw = "";
        // The downloaded iFlow is a zip bundle. readAllBytes on a ZipInputStream stops at the end
        // of the current entry, so only the .iflw entry's text is kept, the last one if several
        // match.
        try (ZipInputStream bundle = new ZipInputStream(new ByteArrayInputStream(cpiIntegrationFlowClient.downloadIFlow(context,
            packageExternalId, iflow.getExternalId())))) {
            for (ZipEntry entry = bundle.getNextEntry(); entry != null; entry = bundle.getNextEntry()) {
                iflw = entry.getName().endsWith(".iflw") ? new String(bundle.readAllBytes(), StandardCharsets.UTF_8) : iflw;
            }
        }
        // Besides the preview's names, the uploaded flow also carries the sender interface
        // SI_Mig_Out.
        assertThat(iflw).contains("name=\"BS_RECV||SI_Mig_In\"", "componentID=BS_SENDER", "componentID=BS_RECV", "SI_Mig_Out");
    }

    /** J60: an archive is downloaded by its name; one that isn't there is answered 404, not with the error text as the archive. */
    @Test
    void j60ArchiveIsDownloadedAndAMissingOneIsNotFound() throws Exception {
        String name = "j60-" + UUID.randomUUID() + ".zip";
        Path archive = Paths.get(archives.getPiToCpiArchivesPath(), name);
        // The folder is created if absent, so the write below cannot fail on a missing directory.
        Files.createDirectories(archive.getParent());
        // Four fixed bytes stand in for the archive content, so the body can be compared byte for
        // byte.
        Files.write(archive, new byte[] {'P', 'K', 3, 4});
        String token = signIn();

        ResponseEntity<byte[]> found = download(token, name);
        assertThat(found.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(found.getBody()).containsExactly('P', 'K', 3, 4);
        assertThat(download(token, "missing-" + name).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    private ResponseEntity<byte[]> download(String token, String name) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.TEXT_PLAIN);
        // The endpoint takes the bare archive name as a text/plain body and answers raw bytes. A
        // missing archive therefore shows in the status code, not the body.
        return http.exchange("/api/migration/download-archive", HttpMethod.POST, new HttpEntity<>(name, headers), byte[].class);
    }

    /**
     * Polls every 500 ms, at most 60 times (about 30 seconds), until data.finished is true. It
     * returns the last data seen whether the process finished or not, and the callers' assertions
     * decide the outcome.
     */
    private Map<String, Object> finished(String token, Object processId) throws InterruptedException {
        Map<String, Object> result = null;
        for (int i = 0; i < 60 && (result == null || !Boolean.TRUE.equals(result.get("finished"))); i++) {
            Thread.sleep(500);
            result = (Map<String, Object>) call(HttpMethod.GET, "/api/migration/result/" + processId, token, null).get("data");
        }
        return result;
    }

    private ChannelInfo channel(Agent pi, ConnectionProperties properties, String component, String name,
                                CommunicationChannelDirection direction) throws Exception {
        // The party is empty, so the tracked name below becomes, for the sender,
        // |BS_SENDER|SOAP_SENDER.
        CommunicationChannelID id = CommunicationChannelID.builder().partyID("").componentID(component).channelID(name).build();
        CommunicationChannel channel = new CommunicationChannel();
        channel.setCommunicationChannelID(id);
        channel.setAdapterMetadata(DesignObjectID.builder().name("SOAP").namespace("http://sap.com/xi/XI/System").build());
        channel.setDirection(direction);
        channel.setModuleProcess(new ModuleProcess());
        communicationChannelClient.saveOrUpdate(properties, List.of(channel), null, true);
        CommunicationChannel stored = communicationChannelClient.read(properties, List.of(id)).get(0);
        ChannelInfo info = ChannelInfoUtils.buildChannelInfoFromCommunicationChannel(stored);
        // The ChannelInfo carries the id of the tracked CHANNEL object recorded for it.
        info.setTrackedObjectId(trackedObject(pi, TrackedObjectType.CHANNEL, "|" + component + "|" + name,
            IntegrationDirectoryUtils.serializeDirectoryObject(stored, marshaller)).getId());
        return info;
    }

    private IntegrationObject ico(Agent pi, ConnectionProperties properties, MessageHeaderID header, ChannelInfo sender,
                                  ChannelInfo receiver) throws Exception {
        // BS_RECV is both the target of the receiver rule and the receiver whose interface rule
        // names SI_Mig_In, which the preview's receiver step name echoes.
        CommunicationComponentID receiverComponent = CommunicationComponentID.builder().partyID("").componentID("BS_RECV").build();
        IntegratedConfiguration configuration = new IntegratedConfiguration();
        configuration.setIntegratedConfigurationID(header);
        Receivers receivers = new Receivers();
        IntegratedConfigurationReceiverRule rule = new IntegratedConfigurationReceiverRule();
        rule.getReceiver().add(receiverComponent);
        receivers.getReceiverRule().add(rule);
        configuration.setReceivers(receivers);
        ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
        receiverInterfaces.setReceiver(receiverComponent);
        IntegratedConfigurationReceiverInterfaceRule interfaceRule = new IntegratedConfigurationReceiverInterfaceRule();
        interfaceRule.getInterface().add(DesignObjectID.builder().name("SI_Mig_In").namespace("urn:orders").build());
        receiverInterfaces.getReceiverInterfaceRule().add(interfaceRule);
        configuration.getReceiverInterfaces().add(receiverInterfaces);
        integratedConfigurationClient.saveOrUpdate(properties, List.of(configuration), null, true);
        IntegratedConfiguration stored = integratedConfigurationClient.read(properties, List.of(header)).get(0);
        // The tracked ICO is named by the stringified header. Its payload is the stored
        // configuration, wrapped in CommonIntegratedConfiguration before marshalling.
        TrackedObject trackedIco = trackedObject(pi, TrackedObjectType.ICO, ProIntegrationObjectData.getStringifiedHeader(header),
            IntegrationDirectoryUtils.serializeDirectoryObject(new CommonIntegratedConfiguration(stored), marshaller));

        // The integration object links the tracked ICO to the sender channel and the single
        // receiver channel.
        return PiStandIn.integrationObject(proIntegrationObjectDataMapper, integrationObjectDao, pi, header, trackedIco.getId(), sender, Set.of(receiver));
    }

    private TrackedObject trackedObject(Agent pi, TrackedObjectType type, String name, byte[] payload) {
        // The payload goes into the blob store first, so the id it gets on insert can be set as
        // the tracked object's payload id.
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION);
        entry.setPayload(payload);
        blobStoreEntryDao.insert(entry);
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(pi.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setPayloadId(entry.getId());
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    // J60: mapping programs compare by their fields

    /** J60: two message mappings made apart with the same id and type are equal and hash alike; another type is not equal. */
    @Test
    void j60MessageMappingsWithTheSameIdAndTypeAreEqual() {
        DesignObjectID id = DesignObjectID.builder().name("MM_Orders").namespace("urn:orders").build();
        // The third constructor argument differs between the two mappings, yet they must be equal,
        // so only id and type decide equality.
        MessageMappingEntity mapping = new MessageMappingEntity(id, MappingProgram.Type.REQUEST, 1);
        // toBuilder().build() gives a separate DesignObjectID instance, so equality rests on field
        // values, not on sharing one id object.
        MessageMappingEntity same = new MessageMappingEntity(id.toBuilder().build(), MappingProgram.Type.REQUEST, 2);

        assertThat(mapping).isEqualTo(same).hasSameHashCodeAs(same);
        assertThat(mapping).isNotEqualTo(new MessageMappingEntity(id, MappingProgram.Type.RESPONSE, 1));
    }
}
