package com.garravan.irt.devops.pitocpimigration;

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
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OperationMappingMigrationService extends AbstractMigrationService {

    private static final Logger log = LoggerFactory.getLogger(OperationMappingMigrationService.class);
    /**
     * Source of every payload read here; payloads are always taken through getDecompressedPayload,
     * either by getPayloadId or, for message mappings and PI function libraries, by
     * getInternalPayloadId.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    /**
     * Fetches WSDL for message types and for external definitions that have external imports,
     * using connection properties taken from the source agent.
     */
    private final WsdlClient wsdlClient;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final MigrationPostProcessingService migrationPostProcessingService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * A new registry is built for each entry-point call from the CPI resources in the request, so
     * choices about reused scripts and libraries never carry over between calls.
     */
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    /**
     * Used only in migratePreparedArchive, first to download the target iFlow's bundled model and
     * then to upload the changed model.
     */
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    public OperationMappingMigrationService(
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        LicenseService licenseService,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectDao trackedObjectDao,
        AgentDao agentDao,
        WsdlClient wsdlClient,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
        MigrationPostProcessingService migrationPostProcessingService,
        RequestContextCreationService requestContextCreationService,
        SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
        ConversionArchiveDataComponent conversionArchiveDataComponent,
        CpiIntegrationFlowClient cpiIntegrationFlowClient
    ) {
        // trackedObjectDao and the license check used in migratePreparedArchive live in the base
        // class; the remaining collaborators are kept in this class's own fields.
        super(integrationObjectServiceFacade, trackedObjectDao, licenseService);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.wsdlClient = wsdlClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.migrationPostProcessingService = migrationPostProcessingService;
        this.requestContextCreationService = requestContextCreationService;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
    }

    /**
     * Builds the preview for one operation mapping: it reads the mapping and its whole child tree
     * from the database, runs all conversions to collect log messages, and stores the raw
     * conversion inputs in an archive for the later migration step. IOException from archive
     * building is rethrown as ApplicationException; other failures propagate unchanged.
     */
    public MigrationPreview checkAndPrepareDataForMigration(MigrationCheckRequest migrationCheckRequest, String organizationId) {
        log.debug("#checkAndPrepareDataForMigration(MigrationCheckRequest migrationCheckRequest, String organizationId): {}, {}", migrationCheckRequest, organizationId);
        // Every DAO and facade call in this service passes false for this flag.
        boolean batchMode = false;

        TrackedObject operationMappingTrackedObject = trackedObjectDao.getByIdAndOrganizationId(migrationCheckRequest.getOperationMappingId(), organizationId, batchMode);
        // The child tree must be attached before processing, because processOperationMapping
        // selects message mappings and archive programs only from getChildObjects.
        operationMappingTrackedObject.setChildObjects(trackedObjectsServiceFacade.getAllChildObjects(operationMappingTrackedObject.getId(), new HashSet<>(), organizationId, batchMode));

        // The source agent is the PI system that owns the operation mapping; it supplies
        // connection properties for WSDL downloads and its ID seeds the registry.
        Agent sourceAgent = agentDao.getById(operationMappingTrackedObject.getAgentId(), batchMode);
        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        MigrationLogData migrationLogData = new MigrationLogData();

        // The registry receives the CPI agent from the request as the target and the same log
        // data, so registry decisions appear in the preview log.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            migrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            migrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );

        // A fresh key set and script map are passed, so de-duplication covers only this one
        // operation mapping; both accumulating lists are filled as side effects.
        OperationMappingEntity operationMappingEntity = processOperationMapping(
            sourceAgent,
            resourceConversionResults,
            resourceConversionInputDataList,
            migrationLogData,
            sharedArtifactRegistry,
            operationMappingTrackedObject,
            new HashSet<>(),
            new HashMap<>()
        );

        // Tagging-rule information is appended only after processing, so it refers to the same
        // tree the conversions walked.
        migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(migrationLogData, operationMappingTrackedObject);
        try {
            // The archive holds the original request, the collected input data, the tracked object
            // and the enriched entity; its name is what a caller later hands back as the archive
            // name of a MigrationRequest.
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForOperationMapping(
                migrationCheckRequest,
                resourceConversionInputDataList,
                operationMappingTrackedObject,
                operationMappingEntity
            );
            // The preview also lists the CPI resources the registry processed, which may differ
            // from those in the request.
            return new MigrationPreview(migrationLogData, inputDataArchiveName, sharedArtifactRegistry.getProcessedCpiResources());
        } catch (IOException ex) {
            throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
        }
    }

    /**
     * Applies a prepared archive to an existing CPI iFlow: validates the archive location, unpacks
     * it, checks the license, converts the stored inputs, patches the downloaded bundled model and
     * uploads it. Any failure propagates, and the unpacked folder is removed in every case.
     */
    @Transactional
    public void migratePreparedArchive(MigrationRequest migrationRequest, String organizationId) throws Exception {
        log.debug("#migratePreparedArchive(MigrateRequest migrateRequest, String organizationId): {}, {}", migrationRequest, organizationId);
        boolean batchMode = false;

        // Both the zip path and the folder it is unpacked into are derived from the
        // caller-supplied archive name, so both are checked before any file is touched.
        String archivesFolderPath = conversionArchiveDataComponent.getPiToCpiArchivesPath();
        String basePath = Paths.get(archivesFolderPath, migrationRequest.getArchiveName()).toString();
        // The unpacked folder sits next to the zip with the extension removed, for example archive
        // name om1.zip gives folder om1 inside the archives folder.
        String unzippedFolderPath = basePath.replace(".zip", "");
        validatePathInsideFolder(archivesFolderPath, basePath);
        validatePathInsideFolder(archivesFolderPath, unzippedFolderPath);

        // Everything from extraction onward runs inside try so the finally block removes the
        // unpacked folder even when conversion or upload fails; the zip file itself is left in
        // place.
        try {
            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);
            // The archive content, not the database, is the source of the conversion inputs and of
            // the original check request, so this step migrates exactly what the preview prepared.
            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper());
            MigrationCheckRequest migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();

            // The license is validated against the operation mapping named inside the archive
            // before any conversion or remote call.
            validateLicenseByTrackedObjectId(
                migrationCheckRequest.getOperationMappingId(),
                organizationId,
                batchMode
            );

            MigrationLogData migrationLogData = new MigrationLogData();

            TrackedObject operationMappingTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(
                conversionArchiveData.getMigrationCheckRequest().getOperationMappingId(),
                organizationId,
                batchMode
            );

            // The registry is rebuilt from the CPI resources stored in the archive, with the
            // operation mapping's agent as source and the stored CPI agent as target, matching how
            // the preview built it.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                conversionArchiveData.getMigrationCheckRequest().getCpiResources(),
                operationMappingTrackedObject.getAgentId(),
                conversionArchiveData.getMigrationCheckRequest().getCpiAgentId(),
                migrationLogData,
                organizationId,
                batchMode
            );

            // Conversion results are produced in the order of the stored input list; this list is
            // what gets merged into the iFlow.
            List<ResourceConversionResult> resourceConversionResults = convertResources(
                conversionArchiveData,
                sharedArtifactRegistry,
                migrationLogData
            );

            // The target iFlow comes from the migration request, not from the archive, and its
            // agent supplies the request context for both CPI calls.
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(migrationRequest.getIflowTrackedObjectId(), organizationId, batchMode);
            Agent targetAgent = agentDao.getById(iflowTrackedObject.getAgentId(), batchMode);

            // The iFlow is addressed by its package external ID and its own external ID from the
            // tracked object's additional data.
            byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContextCreationService.createRequestContext(targetAgent),
                iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                iflowTrackedObject.getExternalId()
            );

            // Converted resources are merged into a copy of the downloaded model, and the result
            // replaces the model in the update request.
            byte[] newBundledModel = BundledModelUtils.addResources(resourceConversionResults, bundledModel);
            // ID, name, description and package data are copied unchanged from the tracked iFlow,
            // so only the bundled model content changes on upload.
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest
                .builder()
                .id(iflowTrackedObject.getExternalId())
                .name(iflowTrackedObject.getName())
                .description(iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId())
                .packageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())
                .bundledModel(newBundledModel)
                .build();

            cpiIntegrationFlowClient.updateIFlow(
                requestContextCreationService.createRequestContext(targetAgent),
                updateIFlowRequest
            );

            // Post-processing is requested only after the upload call returns, for the iFlow's
            // agent, name and package and the CPI resources stored in the archive.
            migrationPostProcessingService.sendCttSynchronizationRequestForMigrationPostProcessing(
                iflowTrackedObject.getAgentId(),
                iflowTrackedObject.getName(),
                iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
                conversionArchiveData.getMigrationCheckRequest().getCpiResources(),
                organizationId
            );

        } finally {
            // Removes the extracted folder whether the migration succeeded or threw.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Rejects any path that, after making it absolute and resolving . and .. segments, is the
     * folder itself or lies outside it. For folder /data/archives, name om1.zip resolves to
     * /data/archives/om1.zip and passes, while ../other.zip resolves to /data/other.zip and fails
     * with IllegalArgumentException.
     */
    private static void validatePathInsideFolder(String folder, String path) {
        Path folderPath = Paths.get(folder).toAbsolutePath().normalize();
        Path targetPath = Paths.get(path).toAbsolutePath().normalize();
        // The equality test also rejects an empty archive name, since that resolves to the folder
        // itself.
        if (targetPath.equals(folderPath) || !targetPath.startsWith(folderPath)) {
            throw new IllegalArgumentException("Invalid archive name: " + path);
        }
    }

    /**
     * Loads the operation mapping payload, runs all child conversions and then enriches the
     * resulting entity with log data. The lists, key set and script map are mutated in place, so a
     * caller that reuses the same set and map across calls skips resources already handled in an
     * earlier call.
     */
    public OperationMappingEntity processOperationMapping(
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        TrackedObject operationMappingTrackedObject,
        Set<String> processedResourceTrackedObjectIds,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap
    ) {
        boolean batchMode = false;
        BlobStoreEntry operationMappingPayload = blobStoreEntryDao.getById(operationMappingTrackedObject.getPayloadId(), batchMode);
        // The payload entry must be set on the tracked object before delegation, because the
        // private overload reads it through getPayloadEntry to build the entity.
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

        // Enrichment runs after all child conversions, so it sees the log messages they added.
        OperationMappingEnricher operationMappingEnricher = new OperationMappingEnricher(operationMappingEntity, migrationLogData, operationMappingTrackedObject);
        operationMappingEnricher.enrich();
        return operationMappingEntity;
    }

    /**
     * Turns each stored input record into its own converter and collects the results in input
     * order; nothing is de-duplicated here because the archive already holds each resource once.
     */
    public List<ResourceConversionResult> convertResources(ConversionArchiveData conversionArchiveData, SharedArtifactRegistry sharedArtifactRegistry, MigrationLogData migrationLogData) {
        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();

        for (ResourceConversionInputData resourceConversionInputData : conversionArchiveData.getResourceConversionInputDataList()) {
            ResourceConverter resourceConverter = resourceConversionInputData.toResourceConverter(migrationLogData, sharedArtifactRegistry);
            ResourceConversionResult resourceConversionResult = resourceConverter.convert();
            resourceConversionResults.add(resourceConversionResult);
        }
        return resourceConversionResults;
    }

    /**
     * Converts the children of one operation mapping in a fixed order: message mappings first,
     * then XSL programs, then Java programs, then imported archives. Imported archives come last
     * because the list of them is filled while message mappings and their function libraries are
     * processed.
     */
    private OperationMappingEntity processOperationMapping(
        TrackedObject operationMappingTrackedObject,
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        Set<String> processedResourceTrackedObjectIds,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry
        ) {
        // The entity is built from the decompressed operation mapping payload alone; child
        // conversions below do not change it.
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity(operationMappingTrackedObject.getPayloadEntry().getDecompressedPayload());

        List<TrackedObject> operationMappingChildObjects = operationMappingTrackedObject.getChildObjects();
        List<TrackedObject> archivePrograms = operationMappingChildObjects
            .stream()
            .filter(object -> TrackedObjectType.ARCHIVE_PROGRAM.equals(object.getObjectType()))
            .collect(Collectors.toList());
        // Archive program names are read as pipe-separated parts whose third part is the file
        // kind; names with fewer than three parts make this index throw.
        List<TrackedObject> xsltMappings = archivePrograms
            .stream()
            .filter(object -> object.getName().split("\\|")[2].equals("xsl"))
            .collect(Collectors.toList());
        // Programs whose third name part is neither xsl nor class fall into neither list and are
        // not converted.
        List<TrackedObject> javaMappings = archivePrograms
            .stream()
            .filter(object -> object.getName().split("\\|")[2].equals("class"))
            .collect(Collectors.toList());
        List<TrackedObject> importedArchiveTrackedObjects = new ArrayList<>();

        // Each message mapping child is processed separately, but all of them share the
        // imported-archive list, the key set and the result lists.
        operationMappingChildObjects
            .stream()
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

        xsltMappings
            .forEach(archiveProgramTrackedObject ->
                processXslProgram(
                    resourceConversionResults,
                    processedResourceTrackedObjectIds,
                    archiveProgramTrackedObject,
                    resourceConversionInputDataList,
                    sharedArtifactRegistry
                )
            );

        // Collects class names of Java programs that were converted by the built-in algorithm, so
        // one manual-action message can list them all.
        List<String> javaMappingClassNamesWithoutCpiScriptResource = new ArrayList<>();
        javaMappings
            .forEach(archiveProgramTrackedObject ->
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

        // Raised once per operation mapping; for classes A and B the message reads Java objects
        // (A, B) are not supported during migration, with the names joined by a comma and a space.
        if (CollectionUtils.isNotEmpty(javaMappingClassNamesWithoutCpiScriptResource)) {
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.OPERATION_MAPPING_HANDLING, String.format(
                "Java objects (%s) are not supported during migration, please consider adding them manually.",
                StringUtils.join(javaMappingClassNamesWithoutCpiScriptResource, ", ")
            ), operationMappingTrackedObject.getName());
        }

        // Imported archives gathered from several message mappings or function libraries are
        // de-duplicated by tracked object ID inside processImportedArchive.
        importedArchiveTrackedObjects
            .forEach(importedArchiveTrackedObject ->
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
     * Converts one imported archive and records its name and raw payload for the archive step. The
     * key set is checked by tracked object ID, so the same archive reached through two message
     * mappings is converted once.
     */
    private void processImportedArchive(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject importedArchiveTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        if (processedResourceTrackedObjectIds.contains(importedArchiveTrackedObject.getId())) {
            return;
        }
        processedResourceTrackedObjectIds.add(importedArchiveTrackedObject.getId());

        // The payload is decompressed twice, once for the converter and once for the input record.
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
     * Converts one XSL archive program and records its file-name-safe name and the converter's
     * payload. De-duplication uses the program name rather than its ID.
     */
    private void processXslProgram(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject archiveProgramTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            return;
        }
        processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());

        XslProgramConverter xslProgramConverter = createXslProgramConverter(
            archiveProgramTrackedObject,
            sharedArtifactRegistry
        );
        XslProgramConversionResult xslProgramConversionResult = xslProgramConverter.convert();
        resourceConversionResults.add(xslProgramConversionResult);

        XslProgramInputData xslProgramInputData = new XslProgramInputData();
        xslProgramInputData.setArchiveProgramName(FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName()));
        xslProgramInputData.setArchiveProgramPayload(xslProgramConverter.getPayload());
        resourceConversionInputDataList.add(xslProgramInputData);
    }

    /**
     * Decides how one Java archive program is migrated. With a USE_CUSTOM_SCRIPT resource that
     * names a script group, the latest script version is looked up and, if found, mapped to the
     * program name with no conversion and no input record; if not found an error is logged and
     * nothing else happens. Every other case, including no matching resource, falls back to
     * conversion by the built-in algorithm.
     */
    private void processJavaProgram(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject archiveProgramTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputData,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        List<String> javaMappingClassNamesWithoutCpiScriptResource,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            return;
        }
        // The name is marked as handled before any lookup, so a program whose custom script is
        // missing is not retried for another message mapping in the same call.
        processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());

        // The registry is queried by the Groovy file name derived from the archive program name,
        // which is also the key the registry holds CPI script resources under.
        String scriptName = MigrationUtils.buildGroovyFileNameFromArchiveProgramName(archiveProgramTrackedObject.getName());
        CpiResource cpiResource = sharedArtifactRegistry.getCpiScriptResource(scriptName);
        if (cpiResource != null && CpiResource.Mode.USE_CUSTOM_SCRIPT.equals(cpiResource.getMode())) {
            CpiScriptResource cpiScriptResource = cpiResource.getCpiScriptResource();
            // A custom-script resource without a script group ID is treated as no script selected
            // and falls through to the warning and conversion branch.
            if (cpiScriptResource != null && cpiScriptResource.getScriptGroupId() != null) {
                TrackedObject cpiScriptTrackedObject = trackedObjectsServiceFacade.getLastVersionOfObjectByGroupId(cpiScriptResource.getScriptGroupId(), archiveProgramTrackedObject.getOrganizationId(), false);
                if (cpiScriptTrackedObject == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ERROR,
                        MigrationLogStage.JAVA_PROGRAM_HANDLING, String.format("CPI Script is not found for %s", cpiScriptResource),
                        cpiResource.getKey().getName()
                    );
                    return;
                }
                // Only this branch fills the script map; the program then stays out of the
                // converted results, the input records and the manual-action list.
                archiveProgramNameToCpiScriptResourceMap.put(
                    archiveProgramTrackedObject.getName(),
                    cpiScriptResource
                );
                return;
            } else {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.JAVA_PROGRAM_HANDLING,
                    "Custom CPI Script is not selected. Acme Java Program processing algorithm will be used instead.",
                    cpiResource.getKey().getName()
                );
                processJavaProgram(
                    resourceConversionResults,
                    archiveProgramTrackedObject,
                    resourceConversionInputData,
                    javaMappingClassNamesWithoutCpiScriptResource,
                    sharedArtifactRegistry
                );
            }
        } else {
            processJavaProgram(
                resourceConversionResults,
                archiveProgramTrackedObject,
                resourceConversionInputData,
                javaMappingClassNamesWithoutCpiScriptResource,
                sharedArtifactRegistry
            );
        }
    }

    /**
     * Converts a Java program with the built-in algorithm, records its name and payload for the
     * archive step, and adds its class name to the manual-action list, so every program taking
     * this path is reported for manual handling.
     */
    private void processJavaProgram(
        List<ResourceConversionResult> resourceConversionResults,
        TrackedObject archiveProgramTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputData,
        List<String> javaMappingClassNamesWithoutCpiScriptResource,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        JavaProgramConverter javaProgramConverter = createJavaProgramConverter(archiveProgramTrackedObject, sharedArtifactRegistry);
        JavaProgramConversionResult javaProgramConversionResult = javaProgramConverter.convert();
        resourceConversionResults.add(javaProgramConversionResult);

        JavaProgramInputData javaProgramInputData = new JavaProgramInputData();
        javaProgramInputData.setArchiveProgramName(FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName()));
        javaProgramInputData.setArchiveProgramPayload(javaProgramConverter.getPayload());
        resourceConversionInputData.add(javaProgramInputData);

        javaMappingClassNamesWithoutCpiScriptResource.add(MigrationUtils.extractClassName(archiveProgramTrackedObject.getName()));
    }

    /**
     * Gathers the dependencies of one message mapping by child type, filling two parallel sets of
     * collections: plain ones handed to the converter and the input-data record stored in the
     * archive. Children are scanned before the key check, so their WSDL downloads happen and their
     * imported archives are queued even when this message mapping name was already handled.
     */
    private void processMessageMapping(
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputData,
        List<TrackedObject> importedArchiveTrackedObjects,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject messageMappingTrackedObject
    ) {
        Map<String, ExternalDefinitionEntity> externalDefinitionsMap = new HashMap<>();
        Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
        List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();
        List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
        List<byte[]> iDocPayloads = new ArrayList<>();
        Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
        MessageMappingInputData messageMappingInputData = new MessageMappingInputData();

        // Children of types not listed in the switch are ignored.
        for (TrackedObject messageMappingChild : messageMappingTrackedObject.getChildObjects()) {
            switch (messageMappingChild.getObjectType()) {
                case EXTERNAL_MESSAGE:
                    processExternalMessageObject(
                        messageMappingChild,
                        sourceAgent,
                        externalDefinitionsMap,
                        messageMappingInputData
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
                case IMPORTED_ARCHIVE:
                    // Imported archives are only queued here; the caller converts them after all
                    // message mappings and programs.
                    importedArchiveTrackedObjects.add(messageMappingChild);
                    break;
                default:
                    break;
            }
        }

        // De-duplication by message mapping name happens only after the child scan.
        if (processedResourceTrackedObjectIds.contains(messageMappingTrackedObject.getName())) {
            return;
        }
        processedResourceTrackedObjectIds.add(messageMappingTrackedObject.getName());

        // The converter is created before the input record is completed because the record takes
        // the PI descriptor and payload from it.
        MessageMappingConverter messageMappingConverter = createMessageMappingConverter(
            messageMappingTrackedObject, sharedArtifactRegistry
        );

        messageMappingInputData.setMessageMappingMetadata(new MessageMappingInputData.MessageMappingMetadata(messageMappingTrackedObject.getName()));
        messageMappingInputData.setPiMessageMappingDescriptor(messageMappingConverter.getPiMessageMappingDescriptor());
        messageMappingInputData.setPiMessageMappingPayload(messageMappingConverter.getPiMessageMappingPayload());

        // The input record is added before conversion, so it is archived even when conversion then
        // fails.
        resourceConversionInputData.add(messageMappingInputData);

        // A ConversionException is logged and swallowed: this mapping then contributes no
        // conversion result, while other mappings continue.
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
     * Builds a converter from two stored payloads: the descriptor under getPayloadId and the
     * mapping itself under getInternalPayloadId.
     */
    private MessageMappingConverter createMessageMappingConverter(TrackedObject messageMappingTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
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
     * Reads the program payload under getPayloadId and passes it with the program name to the
     * converter.
     */
    private XslProgramConverter createXslProgramConverter(TrackedObject archiveProgramTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();

        return new XslProgramConverter(
            archiveProgramTrackedObject.getName(),
            archiveProgramPayload,
            sharedArtifactRegistry
        );
    }

    /**
     * Same loading as the XSL factory, but yields a Java converter.
     */
    private JavaProgramConverter createJavaProgramConverter(TrackedObject archiveProgramTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();

        return new JavaProgramConverter(
            archiveProgramTrackedObject.getName(),
            archiveProgramPayload,
            sharedArtifactRegistry
        );
    }

    /**
     * Attaches the external definition that contains this external message. Parents are scanned in
     * order; a definition already in the map, keyed by its external ID, only gets this message's
     * ID appended and the scan continues. The first definition parent not yet in the map is
     * loaded, added to both the map and the input record, and ends the scan. For messages M1 and
     * M2 of definition D, one entry for D results, holding IDs M1 and M2.
     */
    private void processExternalMessageObject(
        TrackedObject externalMessageTrackedObject,
        Agent sourceAgent,
        Map<String, ExternalDefinitionEntity> externalDefinitionsMap,
        MessageMappingInputData messageMappingInputData
    ) {
        List<TrackedObject> externalMessageParents = trackedObjectsServiceFacade.getAllParentObjects(
            Collections.singletonList(externalMessageTrackedObject.getId()),
            externalMessageTrackedObject.getOrganizationId(),
            false
        );
        for (TrackedObject externalMessageParent : externalMessageParents) {
            if (TrackedObjectType.EXTERNAL_DEFINITION.equals(externalMessageParent.getObjectType())) {
                if (externalDefinitionsMap.containsKey(externalMessageParent.getExternalId())) {
                    ExternalDefinitionEntity externalDefinitionEntity = externalDefinitionsMap.get(externalMessageParent.getExternalId());
                    externalDefinitionEntity.getExternalDefinitionMetadata().getExternalMessageIds().add(externalMessageTrackedObject.getExternalId());
                    continue;
                }

                BlobStoreEntry externalDefinitionBlobStoreEntry = blobStoreEntryDao.getById(externalMessageParent.getPayloadId(), false);
                byte[] decompressedPayload = externalDefinitionBlobStoreEntry.getDecompressedPayload();
                // Stays null unless the definition is flagged as having external imports, so WSDL
                // is downloaded only when needed.
                byte[] wsdlPayload = null;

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

                externalDefinitionsMap.put(externalDefinitionEntity.getExternalDefinitionMetadata().getExternalId(), externalDefinitionEntity);
                messageMappingInputData.getExternalDefinitionPayloads().add(externalDefinitionEntity);
                // Stops after the first new definition, so at most one definition entry is created
                // per external message.
                break;
            }
        }
    }

    /**
     * Chooses between a migrated CPI function library and converting the PI function library. The
     * registry is looked up by the Groovy script name built from the library's ESR data plus the
     * .groovy suffix. Imported archives under the library are queued first, on every path.
     * USE_MIGRATED_FUNCTION_LIBRARY with a group ID uses the latest version of that CPI library,
     * or logs an error and records nothing if none exists; every other case converts the PI
     * library.
     */
    private void processFunctionLibraryObject(
        TrackedObject functionLibraryTrackedObject,
        Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap,
        List<TrackedObject> importedArchiveTrackedObjects,
        List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities,
        MessageMappingInputData messageMappingInputData,
        SharedArtifactRegistry sharedArtifactRegistry, MigrationLogData migrationLogData
    ) {

        ESRObject functionLibraryEsrObject = buildFunctionLibraryEsrObject(functionLibraryTrackedObject);
        CpiResource cpiResource = sharedArtifactRegistry.getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(
            String.format("%s.groovy", MigrationUtils.buildGroovyScriptName(functionLibraryEsrObject)),
            functionLibraryTrackedObject.getName()
        );

        List<TrackedObject> importedArchives = functionLibraryTrackedObject
            .getChildObjects()
            .stream()
            .filter(trackedObject -> TrackedObjectType.IMPORTED_ARCHIVE.equals(trackedObject.getObjectType()))
            .collect(Collectors.toList());
        // Queued before any branch, so the library's imported archives are converted even when the
        // CPI library lookup later fails.
        importedArchiveTrackedObjects.addAll(importedArchives);

        if (cpiResource != null && CpiResource.Mode.USE_MIGRATED_FUNCTION_LIBRARY.equals(cpiResource.getMode())) {
            CpiResource.CpiFunctionLibraryResource cpiFuncLibResource = cpiResource.getCpiFuncLibResource();
            // A migrated-library resource without a group ID is handled as not selected and falls
            // back to PI conversion with a warning.
            if (cpiFuncLibResource != null && cpiFuncLibResource.getCpiFunctionLibraryGroupId() != null) {
                TrackedObject cpiFunctionLibraryTrackedObject = trackedObjectsServiceFacade.getLastVersionOfObjectByGroupId(
                    cpiFuncLibResource.getCpiFunctionLibraryGroupId(),
                    functionLibraryTrackedObject.getOrganizationId(),
                    false
                );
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
                // The entity links the PI library object ID to the CPI library's OID, package name
                // taken from its SWC name, parsed name and payload.
                CpiFunctionLibraryEntity cpiFunctionLibraryEntity = new CpiFunctionLibraryEntity();
                cpiFunctionLibraryEntity.setOid(functionLibraryEsrObject.getObjectId());
                cpiFunctionLibraryEntity.setFunctionLibrariesOid(cpiFunctionLibraryTrackedObject.getDeserializedAdditionalData().getCpiFunctionLibrariesOid());
                cpiFunctionLibraryEntity.setCpiPackageName(cpiFunctionLibraryTrackedObject.getSwcName());
                cpiFunctionLibraryEntity.parseName(cpiFunctionLibraryTrackedObject.getName());
                BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiFunctionLibraryTrackedObject.getPayloadId());
                cpiFunctionLibraryEntity.setPayload(blobStoreEntry.getDecompressedPayload());
                cpiFunctionLibraryEntities.add(cpiFunctionLibraryEntity);
                // Added both to the converter list and to the input record, so the archive step
                // sees the same library choice.
                messageMappingInputData.getCpiFunctionLibraryEntities().add(cpiFunctionLibraryEntity);
            } else {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                    "Suitable CPI Function library is not found or not selected. Acme Function Library conversion algorithm will be used instead.",
                    cpiResource.getKey().getName()
                );
                processPiFunctionLibrary(
                    functionLibraryTrackedObject,
                    functionLibraryEsrObjectToPayloadMap,
                    messageMappingInputData,
                    functionLibraryEsrObject
                );
            }
        } else {
            // With no registry entry or another mode, the PI library is converted without a log
            // message.
            processPiFunctionLibrary(functionLibraryTrackedObject, functionLibraryEsrObjectToPayloadMap, messageMappingInputData, functionLibraryEsrObject);
        }
    }

    /**
     * Records the PI function library payload, read under getInternalPayloadId, in the converter
     * map and, with a file-name-safe name, in the input record, both keyed by the library's ESR
     * object.
     */
    private void processPiFunctionLibrary(
        TrackedObject functionLibraryTrackedObject,
        Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap,
        MessageMappingInputData messageMappingInputData,
        ESRObject functionLibraryEsrObject
    ) {
        BlobStoreEntry functionLibraryPayloadBlobStoreEntry = blobStoreEntryDao.getById(functionLibraryTrackedObject.getInternalPayloadId(), false);
        byte[] decompressedPayload = functionLibraryPayloadBlobStoreEntry.getDecompressedPayload();
        functionLibraryEsrObjectToPayloadMap.put(functionLibraryEsrObject, decompressedPayload);
        messageMappingInputData
            .getFunctionLibraryEsrObjectToPayloadMap()
            .put(
                functionLibraryEsrObject,
                new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(functionLibraryTrackedObject.getName()))
            );
    }

    /**
     * Pairs a message type payload with WSDL downloaded from the source system; unlike external
     * definitions, the download is made for every message type.
     */
    private void processMessageType(
        TrackedObject messageTypeTrackedObject,
        Agent sourceAgent,
        List<MessageTypeWithWsdl> messageTypeWithWsdlList,
        MessageMappingInputData messageMappingInputData
    ) {
        BlobStoreEntry messageTypePayloadBlobStoreEntry = blobStoreEntryDao.getById(messageTypeTrackedObject.getPayloadId(), false);
        byte[] messageTypePayload = messageTypePayloadBlobStoreEntry.getDecompressedPayload();
        byte[] wsdlPayload = wsdlClient.downloadWsdl(
            ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(sourceAgent),
            messageTypeTrackedObject
        );
        MessageTypeWithWsdl messageTypeWithWsdl = MessageTypeWithWsdl
            .builder()
            .messageTypeName(messageTypeTrackedObject.getName())
            .xiObjectPayload(messageTypePayload)
            .wsdlPayload(wsdlPayload)
            .build();
        messageTypeWithWsdlList.add(messageTypeWithWsdl);
        messageMappingInputData.getMessageTypeWithWsdlList().add(messageTypeWithWsdl);
    }

    @Deprecated
    private void processDataType(TrackedObject dataTypeTrackedObject, List<byte[]> dataTypePayloads) {
        BlobStoreEntry dataTypePayloadBlobStoreEntry = blobStoreEntryDao.getById(dataTypeTrackedObject.getPayloadId(), false);
        dataTypePayloads.add(dataTypePayloadBlobStoreEntry.getDecompressedPayload());
        dataTypeTrackedObject.getChildObjects().forEach(childObject -> {
            if (TrackedObjectType.DATA_TYPE.equals(childObject.getObjectType())) {
                processDataType(childObject, dataTypePayloads);
            }
        });
    }

    /**
     * Keeps IDoc payloads as a list, so repeated IDoc children each add an entry; the input record
     * also stores a file-name-safe name.
     */
    private void processIDoc(
        TrackedObject iDocTrackedObject,
        List<byte[]> iDocPayloads,
        MessageMappingInputData messageMappingInputData
    ) {
        BlobStoreEntry iDocPayloadBlobStoreEntry = blobStoreEntryDao.getById(iDocTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = iDocPayloadBlobStoreEntry.getDecompressedPayload();
        iDocPayloads.add(decompressedPayload);
        messageMappingInputData
            .getIDocPayloads()
            .add(new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(iDocTrackedObject.getName())));
    }

    /**
     * RFC message payloads are keyed by external ID in both maps, so a second child with the same
     * ID replaces the first.
     */
    private void processRfcMessage(
        TrackedObject rfcMessageTrackedObject,
        Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap,
        MessageMappingInputData messageMappingInputData
    ) {
        BlobStoreEntry rfcMessagePayloadBlobStoreEntry = blobStoreEntryDao.getById(rfcMessageTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = rfcMessagePayloadBlobStoreEntry.getDecompressedPayload();
        rfcMessageOidToRfcMessagePayloadMap.put(rfcMessageTrackedObject.getExternalId(), decompressedPayload);
        messageMappingInputData
            .getRfcMessageOidToRfcMessagePayloadMap()
            .put(
                rfcMessageTrackedObject.getExternalId(),
                new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(rfcMessageTrackedObject.getName()))
            );
    }

    /**
     * Builds the ESR identity of a function library from its tracked object. The name must hold at
     * least three pipe-separated parts, read as name, namespace and SWC ID; for FL|urn:ns|swc1
     * these are FL, urn:ns and swc1. Object ID comes from the external ID and SWC name from the
     * tracked object.
     */
    private ESRObject buildFunctionLibraryEsrObject(TrackedObject functionLibraryTrackedObject) {
        if (functionLibraryTrackedObject == null) {
            return null;
        }
        String[] nameParts = functionLibraryTrackedObject.getName().split("\\|");
        return ESRObject
            .builder()
            .objectId(functionLibraryTrackedObject.getExternalId())
            .name(nameParts[0])
            .namespace(nameParts[1])
            .swcId(nameParts[2])
            .swcName(functionLibraryTrackedObject.getSwcName())
            .objectType(TrackedObjectType.FUNCTION_LIBRARY)
            .build();
    }
}
