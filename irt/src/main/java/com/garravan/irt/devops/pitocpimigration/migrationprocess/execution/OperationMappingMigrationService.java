/*
 * Migrates an operation mapping and the resources under it into an integration flow, in three
 * steps that pass data through a zip archive and a shared process context.
 * checkAndPrepareDataForMigration walks the tracked child tree (message mappings, XSL and Java
 * archive programs, imported archives, and the message types, IDocs, RFC messages, external
 * definitions and function libraries under each message mapping), converts them, records their raw
 * inputs as ResourceConversionInputData and writes those with the request into an archive named in
 * the returned preview. buildIFlow unpacks that archive, rebuilds the conversion results from the
 * stored inputs against a new shared artifact registry, and merges them into the bundle downloaded
 * from the target agent. uploadIFlow then sends the bundle stored on the context. The conversion
 * helpers fill mutable lists, maps and a processed-key set handed down from the entry points, so a
 * resource reached twice in one walk is converted once.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.AbstractMigrationService;
import com.garravan.irt.devops.pitocpimigration.ConversionArchiveDataComponent;
import com.garravan.irt.devops.pitocpimigration.MigrationLogsTaggingRulesService;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ImportedArchiveInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.JavaProgramInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.MessageMappingInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.PayloadEntity;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.XslProgramInputData;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.pro.WsdlClient;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OperationMappingMigrationService extends AbstractMigrationService {

    private static final Logger log = LoggerFactory.getLogger(OperationMappingMigrationService.class);

    /**
     * Used only by uploadIFlow, to find the process context registered under a process id.
     */
    private final MigrationProcessManager migrationProcessManager;
    /**
     * Source of stored payloads; the helpers here read each payload through it and use the
     * decompressed bytes.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    /**
     * Downloads WSDL documents from the source agent: for every message type, and for external
     * definitions only when they report external imports.
     */
    private final WsdlClient wsdlClient;
    /**
     * Resolves the child tree, parent objects, single objects and the latest version of a group
     * that the conversion steps depend on.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * A new registry is built on each check or build call; it answers resource lookups by script
     * name, and in the check step its processed resources are written back to the request.
     */
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    /**
     * Supplies the archives folder, the object mapper used to parse an unpacked archive, and the
     * archive builder used by the check step.
     */
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    /**
     * Downloads the target flow's bundle in buildIFlow and sends the changed bundle in
     * uploadIFlow.
     */
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    public OperationMappingMigrationService(IntegrationObjectServiceFacade integrationObjectServiceFacade,
                                            LicenseService licenseService,
                                            BlobStoreEntryDao blobStoreEntryDao,
                                            TrackedObjectDao trackedObjectDao,
                                            MigrationProcessManager migrationProcessManager,
                                            AgentDao agentDao,
                                            WsdlClient wsdlClient,
                                            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                            MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
                                            RequestContextCreationService requestContextCreationService,
                                            SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
                                            ConversionArchiveDataComponent conversionArchiveDataComponent,
                                            CpiIntegrationFlowClient cpiIntegrationFlowClient) {
        // The tracked object DAO and licence service go to the base class; trackedObjectDao and
        // validateLicenseByTrackedObjectId used below come from there.
        super(integrationObjectServiceFacade, trackedObjectDao, licenseService);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationProcessManager = migrationProcessManager;
        this.agentDao = agentDao;
        this.wsdlClient = wsdlClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.requestContextCreationService = requestContextCreationService;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
    }

    /**
     * Check step: converts the operation mapping once to collect log messages and raw inputs, then
     * stores those inputs in an archive whose name the preview carries to buildIFlow. The same
     * preview object is set on the context and returned.
     */
    public MigrationPreview checkAndPrepareDataForMigration(@Body OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext) {

        log.debug("#checkAndPrepareDataForMigration: operationMappingMigrationCheckProcessContext = {}", operationMappingMigrationCheckProcessContext);

        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationCheckProcessContext.getOperationMappingMigrationCheckRequest();
        String organizationId = operationMappingMigrationCheckRequest.getOrganizationId();
        // This batch SQL flag is passed to each lookup in this method, while most of the
        // conversion helpers below pass false to their lookups.
        boolean batchMode = operationMappingMigrationCheckRequest.isUseBatchSqlSession();

        TrackedObject operationMappingTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
            operationMappingMigrationCheckRequest.getOperationMappingId(),
            organizationId,
            batchMode);
        // The whole child tree is attached because the conversion walk reads children through
        // getChildObjects instead of querying again; a new empty HashSet is passed on each call.
        operationMappingTrackedObject.setChildObjects(
            trackedObjectsServiceFacade.getAllChildObjects(
                operationMappingTrackedObject.getId(),
                new HashSet<>(),
                organizationId,
                batchMode));
        // The source agent's connection properties are later used for the WSDL downloads of
        // message types and external definitions.
        Agent sourceAgent = agentDao.getById(operationMappingTrackedObject.getAgentId(), batchMode);

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        // This list is what goes into the archive; buildIFlow recreates conversion results from it
        // instead of reading tracked objects again.
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();

        MigrationLogData migrationLogData = new MigrationLogData();

        // The registry is handed the same MigrationLogData as the converters, so every message
        // from this call lands in the one log that the preview carries.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            operationMappingMigrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            operationMappingMigrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode);

        // A fresh processed-key set and program-to-script map are passed, so deduplication covers
        // only this operation mapping's walk.
        OperationMappingEntity operationMappingEntity = processOperationMapping(
            operationMappingMigrationCheckProcessContext,
            sourceAgent,
            resourceConversionResults,
            resourceConversionInputDataList,
            migrationLogData,
            sharedArtifactRegistry,
            operationMappingTrackedObject,
            new HashSet<>(),
            new HashMap<>()
        );

        // Runs after the walk, so the tagging information is added to the log data that conversion
        // has already filled.
        migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(migrationLogData, operationMappingTrackedObject);
        // The request's resources are replaced by the ones the registry processed before the
        // request is archived, so buildIFlow builds its registry from this updated list.
        operationMappingMigrationCheckRequest.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());

        try {
            // Writes the request, the input data, the tracked object and the entity into one
            // archive and returns its name; buildIFlow resolves that name under the archives
            // folder.
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForOperationMapping(
                operationMappingMigrationCheckRequest,
                resourceConversionInputDataList,
                operationMappingTrackedObject,
                operationMappingEntity
            );
            MigrationPreview migrationPreview = new MigrationPreview(
                migrationLogData,
                inputDataArchiveName,
                sharedArtifactRegistry.getProcessedCpiResources()
            );
            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        } catch (IOException ex) {
            // A failure to write the archive is rethrown as an unchecked ApplicationException with
            // the IOException as cause, and no preview is set on the context.
            throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
        }
    }

    /**
     * Build step: rebuilds converted resources from the archive named in the request and merges
     * them into the target flow's bundle, which is stored on the context for uploadIFlow. The
     * context must already hold the flow's tracked object and the target agent.
     */
    public void buildIFlow(@Body OperationMappingMigrationProcessContext operationMappingMigrationProcessContext) throws Exception {

        log.debug("#buildIFlow: operationMappingMigrationProcessContext: {}", operationMappingMigrationProcessContext);

        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        String organizationId = operationMappingMigrationRequest.getOrganizationId();
        boolean batchMode = operationMappingMigrationRequest.isUseBatchSqlSession();

        // Both this folder and the archive path below are made absolute and normalized, so ".."
        // segments are resolved before they are compared.
        Path archivesFolder = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath()).toAbsolutePath().normalize();
        Path archivePath = Paths.get(
            conversionArchiveDataComponent.getPiToCpiArchivesPath(),
            operationMappingMigrationRequest.getArchiveName()
        );
        Path normalizedArchivePath = archivePath.toAbsolutePath().normalize();
        // A name such as "../other/x.zip" normalizes to a path outside archivesFolder and is
        // rejected; an empty name resolves to the folder itself and is rejected by the equals
        // test.
        if (!normalizedArchivePath.startsWith(archivesFolder) || normalizedArchivePath.equals(archivesFolder)) {
            throw new IllegalArgumentException(String.format("Invalid archive name: %s", operationMappingMigrationRequest.getArchiveName()));
        }
        // The unnormalized path is used from here on; it names the same file the check above
        // accepted.
        String basePath = archivePath.toString();
        // The unpack target is the archive path with ".zip" removed, e.g. "archives/om1.zip"
        // becomes the folder "archives/om1"; String.replace removes every ".zip" in the path, not
        // just the suffix.
        String unzippedFolderPath = basePath.replace(".zip", "");
        try {
            // zip4j unpacks every entry of the archive into the target folder, creating it as
            // needed.
            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);

            // Parses the unpacked folder back into the request and the input data list that the
            // check step stored.
            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                unzippedFolderPath,
                conversionArchiveDataComponent.getObjectMapper()
            );

            // From here on the archived check request supplies the operation mapping id and
            // resource choices; only the organization id and batch flag come from the build
            // request.
            OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = conversionArchiveData.getOperationMappingMigrationCheckRequest();

            // The licence check runs before any conversion; if it throws, the build stops and the
            // finally block still removes the unpacked folder.
            validateLicenseByTrackedObjectId(operationMappingMigrationCheckRequest.getOperationMappingId(), organizationId, batchMode);

            MigrationLogData migrationLogData = new MigrationLogData();

            TrackedObject operationMappingTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(
                operationMappingMigrationCheckRequest.getOperationMappingId(),
                organizationId,
                batchMode);

            // The registry is rebuilt from the resources saved in the archive, so the choices made
            // during the check step apply again; the source agent id is taken from the tracked
            // object, no agent is loaded.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                operationMappingMigrationCheckRequest.getCpiResources(),
                operationMappingTrackedObject.getAgentId(),
                operationMappingMigrationCheckRequest.getCpiAgentId(),
                migrationLogData,
                organizationId,
                batchMode);

            // Results come only from the archived inputs and keep their stored order; nothing from
            // the tracked child tree is read again here.
            List<ResourceConversionResult> resourceConversionResults = convertResources(
                conversionArchiveData,
                sharedArtifactRegistry,
                migrationLogData);

            // Both values are read from the context and must have been set on it before this
            // method runs.
            TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();
            Agent targetAgent = operationMappingMigrationProcessContext.getTargetAgent();

            // The current bundle is fetched from the target agent using the package id from the
            // tracked object's additional data and the flow's external id.
            byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContextCreationService.createRequestContext(targetAgent),
                iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                iflowTrackedObject.getExternalId()
            );
            // The converted resources are merged into a new byte array held only in memory;
            // nothing is sent to the target agent in this method.
            byte[] newBundledModel = BundledModelUtils.addResources(resourceConversionResults, bundledModel);

            operationMappingMigrationProcessContext.setBundledModel(newBundledModel);
            // The archived resource choices are also put on the context, next to the new bundle.
            operationMappingMigrationProcessContext.setCpiResources(operationMappingMigrationCheckRequest.getCpiResources());

            operationMappingMigrationProcessContext.logProgress("Converted operation mapping is added to the IFlow bundle");
        } finally {
            // The unpacked folder is deleted whether the build succeeds or fails; the zip file
            // itself is kept.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Upload step: reads the context registered under the process id and sends its bundled model,
     * which buildIFlow sets, as an update of the existing flow on the target agent.
     */
    public void uploadIFlow(@Header(value = "processId") String processId) {
        log.debug("#uploadIFlow: processId = {}", processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();
        // The update keeps the tracked object's id, name, description and package data and
        // supplies only the new bundle bytes from the context.
        UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
            .id(iflowTrackedObject.getExternalId())
            .name(iflowTrackedObject.getName())
            .description(iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId())
            .packageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())
            .bundledModel(operationMappingMigrationProcessContext.getBundledModel())
            .build();
        cpiIntegrationFlowClient.updateIFlow(
            requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent()),
            updateIFlowRequest);
        // The progress message names the target agent's system id.
        operationMappingMigrationProcessContext.logProgress(String.format("IFlow is uploaded to %s", operationMappingMigrationProcessContext.getTargetAgent().getSystemId()));
    }

    /**
     * Loads the operation mapping payload, converts the mapping and its children, and enriches the
     * resulting entity. The caller owns the result list, input list, processed-key set and script
     * map, which are filled in place; reusing them across calls converts shared resources only
     * once.
     */
    public OperationMappingEntity processOperationMapping(MigrationProcessAbstractContext migrationProcessAbstractContext,
                                                          Agent sourceAgent,
                                                          List<ResourceConversionResult> resourceConversionResults,
                                                          List<ResourceConversionInputData> resourceConversionInputDataList,
                                                          MigrationLogData migrationLogData,
                                                          SharedArtifactRegistry sharedArtifactRegistry,
                                                          TrackedObject operationMappingTrackedObject,
                                                          Set<String> processedResourceTrackedObjectIds,
                                                          Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        boolean batchMode = false;

        migrationProcessAbstractContext.logProgress(String.format("Convert operation mapping %s", operationMappingTrackedObject.getName()));

        // The payload must be attached before the private overload runs, because that overload
        // builds the entity from getPayloadEntry().
        BlobStoreEntry operationMappingPayload = blobStoreEntryDao.getById(operationMappingTrackedObject.getPayloadId(), false);
        operationMappingTrackedObject.setPayloadEntry(operationMappingPayload);

        OperationMappingEntity operationMappingEntity = processOperationMapping(
            operationMappingTrackedObject,
            sourceAgent,
            resourceConversionResults,
            resourceConversionInputDataList,
            processedResourceTrackedObjectIds,
            archiveProgramNameToCpiScriptResourceMap,
            migrationLogData,
            sharedArtifactRegistry
        );
        // Enrichment runs after every child resource has been handled and writes to the same log
        // data.
        OperationMappingEnricher operationMappingEnricher = new OperationMappingEnricher(operationMappingEntity, migrationLogData, operationMappingTrackedObject);
        operationMappingEnricher.enrich();
        return operationMappingEntity;
    }

    /**
     * Turns each archived input back into its converter and runs it, giving one result per input
     * in archive order; an empty input list gives an empty result list, and any exception from a
     * converter propagates.
     */
    public List<ResourceConversionResult> convertResources(ConversionArchiveData conversionArchiveData,
                                                           SharedArtifactRegistry sharedArtifactRegistry,
                                                           MigrationLogData migrationLogData) {

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();

        for (ResourceConversionInputData resourceConversionInputData : conversionArchiveData.getResourceConversionInputDataList()) {

            ResourceConverter resourceConverter = resourceConversionInputData.toResourceConverter(
                migrationLogData,
                sharedArtifactRegistry
            );
            ResourceConversionResult resourceConversionResult = resourceConverter.convert();
            resourceConversionResults.add(resourceConversionResult);
        }

        return resourceConversionResults;
    }

    /**
     * Builds the entity from the mapping payload, then handles children in a fixed order: message
     * mappings, XSL programs, Java programs, then imported archives. Imported archives must come
     * last because message mappings and their function libraries add to
     * importedArchiveTrackedObjects while they are processed.
     */
    private OperationMappingEntity processOperationMapping(TrackedObject operationMappingTrackedObject,
                                                           Agent sourceAgent,
                                                           List<ResourceConversionResult> resourceConversionResults,
                                                           List<ResourceConversionInputData> resourceConversionInputDataList,
                                                           Set<String> processedResourceTrackedObjectIds,
                                                           Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                           MigrationLogData migrationLogData,
                                                           SharedArtifactRegistry sharedArtifactRegistry) {

        // Relies on getPayloadEntry() being set; the public overload attaches it first.
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity(operationMappingTrackedObject.getPayloadEntry().getDecompressedPayload());

        List<TrackedObject> operationMappingChildObjects = operationMappingTrackedObject.getChildObjects();

        // Only direct ARCHIVE_PROGRAM children are programs here; message mapping children are
        // read from the mappings below.
        List<TrackedObject> archivePrograms = operationMappingChildObjects.stream()
            .filter(object -> TrackedObjectType.ARCHIVE_PROGRAM.equals(object.getObjectType()))
            .collect(Collectors.toList());
        // The program kind is the third pipe-separated part of its name: "A|B|xsl" goes to
        // xsltMappings and "A|B|class" to javaMappings. Any other third part lands in neither list
        // and is not converted, and a name with fewer than three parts makes the filter throw.
        List<TrackedObject> xsltMappings = archivePrograms.stream()
            .filter(object -> object.getName().split("\\|")[2].equals("xsl"))
            .collect(Collectors.toList());
        List<TrackedObject> javaMappings = archivePrograms.stream()
            .filter(object -> object.getName().split("\\|")[2].equals("class"))
            .collect(Collectors.toList());

        // Filled during the message mapping pass with direct imported-archive children and with
        // the imported-archive children of function libraries.
        List<TrackedObject> importedArchiveTrackedObjects = new ArrayList<>();

        // Each MESSAGE_MAPPING child is converted with its own dependencies; repeats by name are
        // skipped inside processMessageMapping.
        operationMappingChildObjects.stream()
            .filter(object -> TrackedObjectType.MESSAGE_MAPPING.equals(object.getObjectType()))
            .forEach(messageMappingTrackedObject ->
                processMessageMapping(
                    sourceAgent,
                    resourceConversionResults,
                    resourceConversionInputDataList,
                    importedArchiveTrackedObjects,
                    migrationLogData,
                    sharedArtifactRegistry,
                    processedResourceTrackedObjectIds,
                    messageMappingTrackedObject
                )
            );

        // XSL programs are deduplicated by name through the shared processed-key set.
        xsltMappings.forEach(archiveProgramTrackedObject ->
            processXslProgram(
                resourceConversionResults,
                processedResourceTrackedObjectIds,
                archiveProgramTrackedObject,
                resourceConversionInputDataList,
                sharedArtifactRegistry
            )
        );

        // Collects the class names of Java programs converted by the built-in path, meaning
        // without a custom script, so they can be reported together in one message below.
        List<String> javaMappingClassNamesWithoutCpiScriptResource = new ArrayList<>();
        javaMappings.forEach(archiveProgramTrackedObject ->
            processJavaProgram(
                resourceConversionResults,
                processedResourceTrackedObjectIds,
                archiveProgramTrackedObject,
                resourceConversionInputDataList,
                archiveProgramNameToCpiScriptResourceMap,
                javaMappingClassNamesWithoutCpiScriptResource,
                sharedArtifactRegistry,
                migrationLogData
            )
        );

        // One manual-action message lists every such class, e.g. two fallback programs with
        // extracted names X and Y give "(X, Y)"; with no such programs nothing is logged.
        if (CollectionUtils.isNotEmpty(javaMappingClassNamesWithoutCpiScriptResource)) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                String.format(
                    "Java objects (%s) are not supported during migration, please consider adding them manually.",
                    StringUtils.join(javaMappingClassNamesWithoutCpiScriptResource, ", ")
                ),
                operationMappingTrackedObject.getName()
            );
        }

        // The same archive may be queued more than once; processImportedArchive skips repeats by
        // tracked object id.
        importedArchiveTrackedObjects.forEach(importedArchiveTrackedObject ->
            processImportedArchive(
                resourceConversionResults,
                processedResourceTrackedObjectIds,
                importedArchiveTrackedObject,
                resourceConversionInputDataList,
                sharedArtifactRegistry
            )
        );

        return operationMappingEntity;
    }

    /**
     * Converts an imported archive at most once per processed-key set, keyed by tracked object id,
     * so an archive reached from a message mapping and from a function library is converted once.
     * The decompressed payload feeds both the converter and the archived input.
     */
    private void processImportedArchive(List<ResourceConversionResult> resourceConversionResults,
                                        Set<String> processedResourceTrackedObjectIds,
                                        TrackedObject importedArchiveTrackedObject,
                                        List<ResourceConversionInputData> resourceConversionInputDataList,
                                        SharedArtifactRegistry sharedArtifactRegistry) {
        if (processedResourceTrackedObjectIds.contains(importedArchiveTrackedObject.getId())) {
            return;
        }

        // Marked before conversion, so if the converter throws, later calls with the same set
        // still skip this archive.
        processedResourceTrackedObjectIds.add(importedArchiveTrackedObject.getId());

        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(importedArchiveTrackedObject.getPayloadId(), false);

        ImportedArchiveConverter importedArchiveConverter = new ImportedArchiveConverter(
            importedArchiveTrackedObject.getName(),
            blobStoreEntry.getDecompressedPayload(),
            sharedArtifactRegistry
        );

        ImportedArchiveConversionResult importedArchiveConversionResult = importedArchiveConverter.convert();
        resourceConversionResults.add(importedArchiveConversionResult);

        ImportedArchiveInputData importedArchiveInputData = new ImportedArchiveInputData(
            new ImportedArchiveInputData.ImportedArchiveMetadata(importedArchiveTrackedObject.getName()),
            blobStoreEntry.getDecompressedPayload()
        );
        resourceConversionInputDataList.add(importedArchiveInputData);
    }

    /**
     * Deduplicated by program name rather than id, so two tracked objects with the same name
     * produce one conversion and one archived input.
     */
    private void processXslProgram(List<ResourceConversionResult> resourceConversionResults,
                                   Set<String> processedResourceTrackedObjectIds,
                                   TrackedObject archiveProgramTrackedObject,
                                   List<ResourceConversionInputData> resourceConversionInputDataList,
                                   SharedArtifactRegistry sharedArtifactRegistry) {
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            // a program with this name has already been processed
            return;
        }

        processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());

        XslProgramConverter xslProgramConverter = createXslProgramConverter(archiveProgramTrackedObject, sharedArtifactRegistry);

        XslProgramConversionResult xslProgramConversionResult = xslProgramConverter.convert();
        resourceConversionResults.add(xslProgramConversionResult);

        // The archived input stores the converter's payload under a file-name-safe form of the
        // program name, and buildIFlow converts it again from that.
        XslProgramInputData xslProgramInputData = new XslProgramInputData();
        xslProgramInputData.setArchiveProgramName(
            FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName())
        );
        xslProgramInputData.setArchiveProgramPayload(
            xslProgramConverter.getPayload()
        );
        resourceConversionInputDataList.add(xslProgramInputData);
    }

    /**
     * Chooses per Java program between a custom script and the built-in conversion. With a
     * USE_CUSTOM_SCRIPT resource naming a script group whose latest version exists, the program is
     * only recorded in archiveProgramNameToCpiScriptResourceMap and not converted; if that latest
     * version is missing, an error is logged and nothing else happens; every other case goes to
     * the converting overload.
     */
    private void processJavaProgram(List<ResourceConversionResult> resourceConversionResults,
                                    Set<String> processedResourceTrackedObjectIds,
                                    TrackedObject archiveProgramTrackedObject,
                                    List<ResourceConversionInputData> resourceConversionInputData,
                                    Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                    List<String> javaMappingClassNamesWithoutCpiScriptResource,
                                    SharedArtifactRegistry sharedArtifactRegistry,
                                    MigrationLogData migrationLogData) {
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            // a program with this name has already been processed
            return;
        }

        processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());

        // The registry is queried by the groovy file name derived from the program name, not by
        // the program name itself.
        String scriptName = MigrationUtils.buildGroovyFileNameFromArchiveProgramName(archiveProgramTrackedObject.getName());
        CpiResource cpiResource = sharedArtifactRegistry.getCpiScriptResource(scriptName);

        if (cpiResource != null && CpiResource.Mode.USE_CUSTOM_SCRIPT.equals(cpiResource.getMode())) {
            CpiScriptResource cpiScriptResource = cpiResource.getCpiScriptResource();
            // A custom-script mode without a script or script group falls through to the warning
            // and the built-in conversion below.
            if (cpiScriptResource != null && cpiScriptResource.getScriptGroupId() != null) {

                TrackedObject cpiScriptTrackedObject = trackedObjectsServiceFacade.getLastVersionOfObjectByGroupId(
                    cpiScriptResource.getScriptGroupId(),
                    archiveProgramTrackedObject.getOrganizationId(),
                    false
                );
                // In this case no conversion, no archived input and no manual-action entry is
                // added, so the program shows up only in this error message.
                if (cpiScriptTrackedObject == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ERROR,
                        MigrationLogStage.JAVA_PROGRAM_HANDLING,
                        String.format("CPI Script is not found for %s", cpiScriptResource),
                        cpiResource.getKey().getName()
                    );
                    return;
                }

                // Keyed by the raw program name; the script resource replaces the conversion for
                // this program.
                archiveProgramNameToCpiScriptResourceMap.put(
                    archiveProgramTrackedObject.getName(),
                    cpiScriptResource
                );
                return;
            }

            // cpiResource is not null on this path, so its key name can label the warning.
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.JAVA_PROGRAM_HANDLING,
                "Custom CPI Script is not selected. Garravan Java Program processing algorithm will be used instead.",
                cpiResource.getKey().getName()
            );
            processJavaProgram(
                resourceConversionResults,
                archiveProgramTrackedObject,
                resourceConversionInputData,
                javaMappingClassNamesWithoutCpiScriptResource,
                sharedArtifactRegistry
            );
            return;
        }

        // Reached when the registry has no resource for the script name or its mode is not
        // USE_CUSTOM_SCRIPT.
        processJavaProgram(
            resourceConversionResults,
            archiveProgramTrackedObject,
            resourceConversionInputData,
            javaMappingClassNamesWithoutCpiScriptResource,
            sharedArtifactRegistry
        );
    }

    /**
     * Converts the program, archives its payload under a file-name-safe name and adds its
     * extracted class name to the manual-action list, so every program converted here is reported
     * for manual handling.
     */
    private void processJavaProgram(List<ResourceConversionResult> resourceConversionResults,
                                    TrackedObject archiveProgramTrackedObject,
                                    List<ResourceConversionInputData> resourceConversionInputData,
                                    List<String> javaMappingClassNamesWithoutCpiScriptResource,
                                    SharedArtifactRegistry sharedArtifactRegistry) {
        JavaProgramConverter javaProgramConverter = createJavaProgramConverter(
            archiveProgramTrackedObject,
            sharedArtifactRegistry
        );

        JavaProgramConversionResult javaProgramConversionResult = javaProgramConverter.convert();
        resourceConversionResults.add(javaProgramConversionResult);

        JavaProgramInputData javaProgramInputData = new JavaProgramInputData();
        javaProgramInputData.setArchiveProgramName(
            FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName())
        );
        javaProgramInputData.setArchiveProgramPayload(
            javaProgramConverter.getPayload()
        );
        resourceConversionInputData.add(javaProgramInputData);

        javaMappingClassNamesWithoutCpiScriptResource.add(
            MigrationUtils.extractClassName(archiveProgramTrackedObject.getName())
        );
    }

    /**
     * Gathers a message mapping's dependencies into local collections for the converter and
     * mirrors each into MessageMappingInputData for the archive, then converts the mapping. The
     * local maps and lists start empty on each call, so dependencies are not shared between
     * message mappings, while importedArchiveTrackedObjects and the processed-key set are shared
     * with the caller.
     */
    private void processMessageMapping(Agent sourceAgent,
                                       List<ResourceConversionResult> resourceConversionResults,
                                       List<ResourceConversionInputData> resourceConversionInputData,
                                       List<TrackedObject> importedArchiveTrackedObjects,
                                       MigrationLogData migrationLogData,
                                       SharedArtifactRegistry sharedArtifactRegistry,
                                       Set<String> processedResourceTrackedObjectIds,
                                       TrackedObject messageMappingTrackedObject) {
        Map<String, ExternalDefinitionEntity> externalDefinitionsMap = new HashMap<>();
        Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
        List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();
        List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
        List<byte[]> iDocPayloads = new ArrayList<>();
        Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();

        MessageMappingInputData messageMappingInputData = new MessageMappingInputData();

        // Children of types not named in the switch are ignored.
        for (TrackedObject messageMappingChild : messageMappingTrackedObject.getChildObjects()) {
            switch (messageMappingChild.getObjectType()) {
                // External messages contribute their parent external definition, not their own
                // payload.
                case EXTERNAL_MESSAGE:
                    processExternalMessageObject(
                        messageMappingChild, sourceAgent, externalDefinitionsMap, messageMappingInputData
                    );
                    break;
                case FUNCTION_LIBRARY:
                    processFunctionLibraryObject(
                        messageMappingChild,
                        functionLibraryEsrObjectToPayloadMap,
                        importedArchiveTrackedObjects,
                        cpiFunctionLibraryEntities,
                        messageMappingInputData,
                        sharedArtifactRegistry,
                        migrationLogData
                    );
                    break;
                case MESSAGE_TYPE:
                    processMessageType(
                        messageMappingChild,
                        sourceAgent,
                        messageTypeWithWsdlList,
                        messageMappingInputData
                    );
                    break;
                case IDOC:
                    processIDoc(
                        messageMappingChild,
                        iDocPayloads,
                        messageMappingInputData
                    );
                    break;
                case RFC_MESSAGE:
                    processRfcMessage(
                        messageMappingChild,
                        rfcMessageOidToRfcMessagePayloadMap,
                        messageMappingInputData
                    );
                    break;
                // Imported archives are only queued here; the caller converts them after all
                // programs.
                case IMPORTED_ARCHIVE:
                    importedArchiveTrackedObjects.add(messageMappingChild);
                    break;
            }
        }

        // Children are gathered before this check, so a repeated message mapping still reloads its
        // dependencies and queues its imported archives, whose repeats are dropped later by id.
        // Message mappings themselves are deduplicated by name.
        if (processedResourceTrackedObjectIds.contains(messageMappingTrackedObject.getName())) {
            // a message mapping with this name has already been processed
            return;
        }

        processedResourceTrackedObjectIds.add(messageMappingTrackedObject.getName());

        MessageMappingConverter messageMappingConverter = createMessageMappingConverter(messageMappingTrackedObject, sharedArtifactRegistry);
        // The input data is added to the archive list before conversion, so a mapping whose
        // conversion fails is still archived and converted again in buildIFlow.
        messageMappingInputData.setMessageMappingMetadata(
            new MessageMappingInputData.MessageMappingMetadata(messageMappingTrackedObject.getName())
        );
        messageMappingInputData.setPiMessageMappingDescriptor(messageMappingConverter.getPiMessageMappingDescriptor());
        messageMappingInputData.setPiMessageMappingPayload(messageMappingConverter.getPiMessageMappingPayload());
        resourceConversionInputData.add(messageMappingInputData);

        // Each dependency collection goes to the converter through a with-method, and convert()
        // runs last with all of them set.
        try {
            MessageMappingConversionResult conversionResult = messageMappingConverter
                .withMigrationLogData(migrationLogData)
                .withExternalDefinitions(new ArrayList<>(externalDefinitionsMap.values()))
                .withFunctionLibraries(functionLibraryEsrObjectToPayloadMap)
                .withIDocs(iDocPayloads)
                .withRfcMessages(rfcMessageOidToRfcMessagePayloadMap)
                .withWsdlPayloads(messageTypeWithWsdlList)
                .withCpiFunctionLibraryEntities(cpiFunctionLibraryEntities)
                .convert();

            resourceConversionResults.add(conversionResult);
        } catch (ConversionException ex) {
            log.error("Conversion exception: ", ex);
        }
    }

    /**
     * Loads two payloads: getPayloadId() gives the descriptor and getInternalPayloadId() the
     * mapping content, both passed with the name to the converter.
     */
    private MessageMappingConverter createMessageMappingConverter(TrackedObject messageMappingTrackedObject,
                                                                  SharedArtifactRegistry sharedArtifactRegistry) {

        BlobStoreEntry messageMappingDescriptorBlobStoreEntry = blobStoreEntryDao.getById(messageMappingTrackedObject.getPayloadId(), false);
        byte[] messageMappingDescriptorPayload = messageMappingDescriptorBlobStoreEntry.getDecompressedPayload();

        BlobStoreEntry messageMappingBlobStoreEntry = blobStoreEntryDao.getById(messageMappingTrackedObject.getInternalPayloadId(), false);
        byte[] messageMappingPayload = messageMappingBlobStoreEntry.getDecompressedPayload();

        return new MessageMappingConverter(
            messageMappingDescriptorPayload,
            messageMappingPayload,
            messageMappingTrackedObject.getName(),
            sharedArtifactRegistry
        );
    }

    /**
     * Reads the program payload and wraps it with the program name in a converter bound to the
     * registry; processXslProgram later reads the payload back from the converter.
     */
    private XslProgramConverter createXslProgramConverter(TrackedObject archiveProgramTrackedObject,
                                                          SharedArtifactRegistry sharedArtifactRegistry) {

        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();
        return new XslProgramConverter(
            archiveProgramTrackedObject.getName(),
            archiveProgramPayload,
            sharedArtifactRegistry
        );
    }

    /**
     * Same shape as the XSL factory, producing a Java program converter whose payload is archived
     * by the converting overload.
     */
    private JavaProgramConverter createJavaProgramConverter(TrackedObject archiveProgramTrackedObject,
                                                            SharedArtifactRegistry sharedArtifactRegistry) {

        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();
        return new JavaProgramConverter(
            archiveProgramTrackedObject.getName(),
            archiveProgramPayload,
            sharedArtifactRegistry
        );
    }

    /**
     * Adds the external definition that owns an external message to the mapping's definitions,
     * building one entity per definition id and appending each message id to that entity's
     * metadata.
     */
    private void processExternalMessageObject(TrackedObject externalMessageTrackedObject,
                                              Agent sourceAgent,
                                              Map<String, ExternalDefinitionEntity> externalDefinitionsMap,
                                              MessageMappingInputData messageMappingInputData) {
        // Parents are queried for this one message only; among them, only EXTERNAL_DEFINITION
        // parents are used.
        List<TrackedObject> externalMessageParents = trackedObjectsServiceFacade.getAllParentObjects(
            Collections.singletonList(externalMessageTrackedObject.getId()),
            externalMessageTrackedObject.getOrganizationId(),
            false);

        for (TrackedObject externalMessageParent : externalMessageParents) {
            if (TrackedObjectType.EXTERNAL_DEFINITION.equals(externalMessageParent.getObjectType())) {
                // A definition already in the map gets this message's external id appended; since
                // the same entity object was also added to messageMappingInputData, the archived
                // metadata sees the id too. The loop then checks the remaining parents.
                if (externalDefinitionsMap.containsKey(externalMessageParent.getExternalId())) {
                    ExternalDefinitionEntity externalDefinitionEntity = externalDefinitionsMap.get(externalMessageParent.getExternalId());
                    externalDefinitionEntity.getExternalDefinitionMetadata().getExternalMessageIds().add(externalMessageTrackedObject.getExternalId());
                    continue;
                }

                BlobStoreEntry externalDefinitionBlobStoreEntry = blobStoreEntryDao.getById(externalMessageParent.getPayloadId(), false);
                byte[] decompressedPayload = externalDefinitionBlobStoreEntry.getDecompressedPayload();
                byte[] wsdlPayload = null;
                // The WSDL is downloaded from the source agent only when the definition reports
                // external imports; otherwise the external WSDL payload stays null.
                if (externalMessageParent.getDeserializedAdditionalData().isHasExternalImports()) {
                    wsdlPayload = wsdlClient.downloadWsdl(
                        ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(sourceAgent),
                        externalMessageParent
                    );
                }
                ExternalDefinitionEntity externalDefinitionEntity = new ExternalDefinitionEntity();
                externalDefinitionEntity.setXiObjectPayload(decompressedPayload);
                externalDefinitionEntity.setExternalWsdlPayload(wsdlPayload);
                ExternalDefinitionEntity.ExternalDefinitionMetadata externalDefinitionMetadata = new ExternalDefinitionEntity.ExternalDefinitionMetadata();
                externalDefinitionMetadata.setExternalId(externalMessageParent.getExternalId());
                externalDefinitionMetadata.setName(externalMessageParent.getName());
                externalDefinitionMetadata.setSwcName(externalMessageParent.getSwcName());
                externalDefinitionMetadata.setCategory(externalMessageParent.getDeserializedAdditionalData().getCategory());
                externalDefinitionMetadata.setHasExternalImports(externalMessageParent.getDeserializedAdditionalData().isHasExternalImports());
                externalDefinitionMetadata.getExternalMessageIds().add(externalMessageTrackedObject.getExternalId());
                externalDefinitionEntity.setExternalDefinitionMetadata(externalDefinitionMetadata);

                // Keyed by the definition's external id, so a later message under the same
                // definition takes the append branch above.
                externalDefinitionsMap.put(
                    externalDefinitionEntity.getExternalDefinitionMetadata().getExternalId(),
                    externalDefinitionEntity
                );
                messageMappingInputData.getExternalDefinitionPayloads().add(externalDefinitionEntity);
                // Returns after the first definition not yet in the map, so at most one new
                // definition entity is created per external message.
                return;
            }
        }
    }

    /**
     * Resolves a function library either to a migrated library chosen in the registry or to its
     * own source payload, and queues its imported-archive children. Only a
     * USE_MIGRATED_FUNCTION_LIBRARY resource with a group id whose latest version exists takes the
     * migrated path; a missing latest version logs an error and adds nothing.
     */
    private void processFunctionLibraryObject(TrackedObject functionLibraryTrackedObject,
                                              Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap,
                                              List<TrackedObject> importedArchiveTrackedObjects,
                                              List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities,
                                              MessageMappingInputData messageMappingInputData,
                                              SharedArtifactRegistry sharedArtifactRegistry,
                                              MigrationLogData migrationLogData) {

        ESRObject functionLibraryEsrObject = buildFunctionLibraryEsrObject(functionLibraryTrackedObject);
        // The lookup key is the groovy script name built from the ESR object with ".groovy"
        // appended; the library name is passed along to initialise the resource.
        CpiResource cpiResource = sharedArtifactRegistry.getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(
            String.format("%s.groovy", MigrationUtils.buildGroovyScriptName(functionLibraryEsrObject)),
            functionLibraryTrackedObject.getName()
        );

        List<TrackedObject> importedArchives = functionLibraryTrackedObject.getChildObjects().stream()
            .filter(trackedObject -> TrackedObjectType.IMPORTED_ARCHIVE.equals(trackedObject.getObjectType()))
            .collect(Collectors.toList());
        // Imported-archive children are queued before the branches below, so they are converted
        // even when the error branch returns.
        importedArchiveTrackedObjects.addAll(importedArchives);

        if (cpiResource != null && CpiResource.Mode.USE_MIGRATED_FUNCTION_LIBRARY.equals(cpiResource.getMode())) {
            CpiResource.CpiFunctionLibraryResource cpiFuncLibResource = cpiResource.getCpiFuncLibResource();
            if (cpiFuncLibResource != null && cpiFuncLibResource.getCpiFunctionLibraryGroupId() != null) {
                TrackedObject cpiFunctionLibraryTrackedObject = trackedObjectsServiceFacade.getLastVersionOfObjectByGroupId(
                    cpiFuncLibResource.getCpiFunctionLibraryGroupId(),
                    functionLibraryTrackedObject.getOrganizationId(),
                    false
                );
                // Neither a migrated library entity nor the source payload is added on this path,
                // so the converter gets nothing for this library.
                if (cpiFunctionLibraryTrackedObject == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ERROR,
                        MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                        String.format("CPI Function library is not found for %s", cpiFuncLibResource),
                        cpiResource.getKey().getName()
                    );
                    return;
                }

                // The entity pairs the source library's object id with the migrated library's oid,
                // package name, parsed name and payload.
                CpiFunctionLibraryEntity cpiFunctionLibraryEntity = new CpiFunctionLibraryEntity();
                cpiFunctionLibraryEntity.setOid(functionLibraryEsrObject.getObjectId());
                cpiFunctionLibraryEntity.setFunctionLibrariesOid(
                    cpiFunctionLibraryTrackedObject.getDeserializedAdditionalData().getCpiFunctionLibrariesOid()
                );
                cpiFunctionLibraryEntity.setCpiPackageName(cpiFunctionLibraryTrackedObject.getSwcName());
                cpiFunctionLibraryEntity.parseName(cpiFunctionLibraryTrackedObject.getName());

                BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiFunctionLibraryTrackedObject.getPayloadId());
                cpiFunctionLibraryEntity.setPayload(blobStoreEntry.getDecompressedPayload());

                // The same entity goes to the converter's list and to the archived input data.
                cpiFunctionLibraryEntities.add(cpiFunctionLibraryEntity);
                messageMappingInputData.getCpiFunctionLibraryEntities().add(cpiFunctionLibraryEntity);
                return;
            }

            // Mode matches but no library or group id is set: a warning is logged and the source
            // library payload is used.
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                "Suitable CPI Function library is not found or not selected. Garravan Function Library conversion algorithm will be used instead.",
                cpiResource.getKey().getName()
            );
            processPiFunctionLibrary(
                functionLibraryTrackedObject,
                functionLibraryEsrObjectToPayloadMap,
                messageMappingInputData,
                functionLibraryEsrObject
            );
            return;
        }

        // No registry resource, or a different mode: the source library payload is used without a
        // warning.
        processPiFunctionLibrary(
            functionLibraryTrackedObject,
            functionLibraryEsrObjectToPayloadMap,
            messageMappingInputData,
            functionLibraryEsrObject
        );
    }

    /**
     * Uses the internal payload, not getPayloadId(). The local map keeps raw bytes for the
     * converter while the archived map keeps them with a file-name-safe library name; a key equal
     * to an earlier ESR object replaces its entry.
     */
    private void processPiFunctionLibrary(TrackedObject functionLibraryTrackedObject,
                                          Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap,
                                          MessageMappingInputData messageMappingInputData,
                                          ESRObject functionLibraryEsrObject) {
        BlobStoreEntry functionLibraryPayloadBlobStoreEntry = blobStoreEntryDao.getById(functionLibraryTrackedObject.getInternalPayloadId(), false);
        byte[] decompressedPayload = functionLibraryPayloadBlobStoreEntry.getDecompressedPayload();
        functionLibraryEsrObjectToPayloadMap.put(functionLibraryEsrObject, decompressedPayload);
        messageMappingInputData.getFunctionLibraryEsrObjectToPayloadMap()
            .put(functionLibraryEsrObject, new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(functionLibraryTrackedObject.getName())));
    }

    /**
     * Every message type downloads a WSDL from the source agent, unlike external definitions,
     * which do so only with external imports; the built object is shared between the local list
     * and the archived input.
     */
    private void processMessageType(TrackedObject messageTypeTrackedObject,
                                    Agent sourceAgent,
                                    List<MessageTypeWithWsdl> messageTypeWithWsdlList,
                                    MessageMappingInputData messageMappingInputData) {

        BlobStoreEntry messageTypePayloadBlobStoreEntry = blobStoreEntryDao.getById(messageTypeTrackedObject.getPayloadId(), false);
        byte[] messageTypePayload = messageTypePayloadBlobStoreEntry.getDecompressedPayload();
        byte[] wsdlPayload = wsdlClient.downloadWsdl(
            ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(sourceAgent),
            messageTypeTrackedObject
        );
        MessageTypeWithWsdl messageTypeWithWsdl = MessageTypeWithWsdl.builder()
            .messageTypeName(messageTypeTrackedObject.getName())
            .xiObjectPayload(messageTypePayload)
            .wsdlPayload(wsdlPayload)
            .build();
        messageTypeWithWsdlList.add(messageTypeWithWsdl);

        messageMappingInputData.getMessageTypeWithWsdlList().add(messageTypeWithWsdl);
    }

    @Deprecated
    private void processDataType(TrackedObject dataTypeTrackedObject,
                                 List<byte[]> dataTypePayloads) {
        BlobStoreEntry dataTypePayloadBlobStoreEntry = blobStoreEntryDao.getById(dataTypeTrackedObject.getPayloadId(), false);
        dataTypePayloads.add(dataTypePayloadBlobStoreEntry.getDecompressedPayload());

        dataTypeTrackedObject.getChildObjects().forEach(childObject -> {
            if (TrackedObjectType.DATA_TYPE.equals(childObject.getObjectType())) {
                processDataType(childObject, dataTypePayloads);
            }
        });
    }

    /**
     * IDoc payloads are appended without deduplication; the raw list feeds the converter and the
     * archived list pairs each payload with a file-name-safe name.
     */
    private void processIDoc(TrackedObject iDocTrackedObject, List<byte[]> iDocPayloads, MessageMappingInputData messageMappingInputData) {
        BlobStoreEntry iDocPayloadBlobStoreEntry = blobStoreEntryDao.getById(iDocTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = iDocPayloadBlobStoreEntry.getDecompressedPayload();
        iDocPayloads.add(decompressedPayload);
        messageMappingInputData.getIDocPayloads().add(new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(iDocTrackedObject.getName())));
    }

    /**
     * RFC payloads are keyed by external id in both maps, so a second message with the same
     * external id replaces the first.
     */
    private void processRfcMessage(TrackedObject rfcMessageTrackedObject, Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap, MessageMappingInputData messageMappingInputData) {
        BlobStoreEntry rfcMessagePayloadBlobStoreEntry = blobStoreEntryDao.getById(rfcMessageTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = rfcMessagePayloadBlobStoreEntry.getDecompressedPayload();
        rfcMessageOidToRfcMessagePayloadMap.put(rfcMessageTrackedObject.getExternalId(), decompressedPayload);

        messageMappingInputData.getRfcMessageOidToRfcMessagePayloadMap().put(rfcMessageTrackedObject.getExternalId(), new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(rfcMessageTrackedObject.getName())));
    }

    /**
     * Splits the library name on "|" into name, namespace and software component id, e.g.
     * "Lib|urn:a|c1" gives name "Lib", namespace "urn:a" and swcId "c1"; a name with fewer than
     * three parts throws. A null tracked object gives null.
     */
    private ESRObject buildFunctionLibraryEsrObject(TrackedObject functionLibraryTrackedObject) {
        if (functionLibraryTrackedObject == null) {
            return null;
        }
        String[] nameParts = functionLibraryTrackedObject.getName().split("\\|");
        return ESRObject.builder()
            .objectId(functionLibraryTrackedObject.getExternalId())
            .name(nameParts[0])
            .namespace(nameParts[1])
            .swcId(nameParts[2])
            .swcName(functionLibraryTrackedObject.getSwcName())
            .objectType(TrackedObjectType.FUNCTION_LIBRARY)
            .build();
    }

}
