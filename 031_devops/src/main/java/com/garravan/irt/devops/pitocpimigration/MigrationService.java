/*
 * Converts an integration object from a source agent into an iFlow bundled model for a target
 * agent, in two phases. checkAndPrepareDataForMigration gathers channels, the integrated
 * configuration and mapping resources, runs the conversion once to build a preview, and packs all
 * inputs into a zip archive whose name is returned in the preview. migratePreparedArchive takes
 * that archive name, unpacks it and reruns the conversion from the packed data. It then creates or
 * updates the iFlow in the target package and stores the settings it used. Both phases share
 * convertAndGetMigrationResult, and settings stored per target agent and iFlow technical name are
 * restored on later initial checks.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.FileContentConverterGenerator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationSettings;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationResponse;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationTemplatesDirectoryMissingException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.StaticResource;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.LicenseService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose collaborators are all constructor-injected and final, so per-migration
 * state lives only in locals such as MigrationLogData and SharedArtifactRegistry, created fresh in
 * each phase and passed down explicitly.
 */
@Service
public class MigrationService extends AbstractMigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    private final DualStackMigrationService dualStackMigrationService;
    private final OperationMappingMigrationService operationMappingMigrationService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final MigrationPostProcessingService migrationPostProcessingService;
    private final RequestContextCreationService requestContextCreationService;
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    private final ContentConverterLoader contentConverterLoader;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Reads and writes the MigrationSettings JSON kept in blob entries; the qualifier selects the
     * bean named jsonObjectMapper.
     */
    private final ObjectMapper jsonMapper;
    /**
     * Classpath zip that BundledModelUtils.buildBundledModel receives as its base archive;
     * readResource reads it into bytes again on every conversion.
     */
    private final Resource templateIFlowArchive;
    /**
     * Bundled stylesheet used as the mapping/B2B_XSLT_transformer.xsl static resource for
     * B2B_SCENARIO profiles whenever the shared artifact registry has no matching mapping.
     */
    private final Resource b2bXsltTransformerResource;


    /**
     * The facade, tracked-object DAO and license service go to the superclass and are used here
     * through its inherited integrationObjectServiceFacade and trackedObjectDao fields and its
     * license check; Spring resolves the two Resource parameters from the classpath at injection
     * time.
     */
    public MigrationService(ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
                            DualStackMigrationService dualStackMigrationService,
                            OperationMappingMigrationService operationMappingMigrationService,
                            MigrationPostProcessingService migrationPostProcessingService,
                            ConversionArchiveDataComponent conversionArchiveDataComponent,
                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                            IntegrationObjectServiceFacade integrationObjectServiceFacade,
                            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                            LicenseService licenseService,
                            CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
                            TrackedObjectDao trackedObjectDao,
                            MigrationConfigurationService migrationConfigurationService,
                            MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
                            RequestContextCreationService requestContextCreationService,
                            ContentConverterLoader contentConverterLoader,
                            IntegrationContentClient integrationContentClient,
                            SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
                            BlobStoreEntryDao blobStoreEntryDao,
                            AgentDao agentDao,
                            ProIntegrationObjectDataDao proIntegrationObjectDataDao,
                            MigrationTemplateDao migrationTemplateDao,
                            @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
                            @Value("classpath:pitocpimigration/iflow-template.zip") Resource templateIFlowArchive,
                            @Value("classpath:pitocpimigration/B2B_XSLT_transformer.xsl") Resource b2bXsltTransformerResource) {
        super(integrationObjectServiceFacade, trackedObjectDao, licenseService);
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.dualStackMigrationService = dualStackMigrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.migrationPostProcessingService = migrationPostProcessingService;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.migrationConfigurationService = migrationConfigurationService;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.requestContextCreationService = requestContextCreationService;
        this.contentConverterLoader = contentConverterLoader;
        this.integrationContentClient = integrationContentClient;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.proIntegrationObjectDataDao = proIntegrationObjectDataDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.jsonMapper = jsonMapper;
        this.templateIFlowArchive = templateIFlowArchive;
        this.b2bXsltTransformerResource = b2bXsltTransformerResource;
    }

    /**
     * Builds the migration preview for one integration object. Stored settings are merged into the
     * request before anything reads it. The object's type then decides how channels, the
     * integrated configuration and the root tracked objects whose children hold mappings are
     * collected, and the shared preview builder does the rest. Only ICO and RECEIVER_DETERMINATION
     * are accepted; any other type raises ApplicationException before any conversion work starts.
     */
    @Transactional
    public MigrationPreview checkAndPrepareDataForMigration(MigrationCheckRequest migrationCheckRequest, String organizationId) {
        log.debug("#checkAndPrepareDataForMigration(MigrationCheckRequest migrationCheckRequest, String organizationId): {}, {}", migrationCheckRequest, organizationId);
        boolean batchMode = false;
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectWithRelatedObjects(
            migrationCheckRequest.getPiIntegrationObjectId(), organizationId
        );

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        // Must run before initProfileTypeIfNull: stored migration options only replace the
        // request's options when no profile type is set, so applying the default first would keep
        // a saved profile type from being restored.
        enrichMigrationCheckRequestWithStoreMigrationSettings(migrationCheckRequest, proIntegrationObjectData, false);
        migrationCheckRequest.initProfileTypeIfNull();

        // Both agents are looked up within the organization: the source is the agent the
        // integration object belongs to, and the target is the agent named in the request.
        Agent sourceAgent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, false);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationCheckRequest.getCpiAgentId(), organizationId, false);

        // The tracked object is reached through the id kept in the object's additional data, and
        // its payload id points at the blob that holds the serialized integrated configuration.
        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, false);

        CommonIntegratedConfiguration commonIntegratedConfiguration = getCommonIntegratedConfiguration(trackedObject.getPayloadId(), false);

        // Roots whose child objects are scanned later for operations and operation mappings; the
        // switch below fills this list.
        List<TrackedObject> icoOrInterfaceDeterminations = new ArrayList<>();
        IntegratedConfiguration750 integratedConfiguration;

        Map<CommunicationChannelID, ChannelData> channelsMap;

        switch (integrationObject.getObjectType()) {
            case ICO:
                // For an ICO, the sender channel and every receiver channel come from the object's
                // own additional data.
                channelsMap = buildChannelMap(integrationObject);

                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
                // When the payload carries only the non-750 configuration, it is mapped to the 750
                // form so that the rest of the pipeline works on a single model.
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfigurationToIntegratedConfiguration750(
                        commonIntegratedConfiguration.getIntegratedConfiguration()
                    );
                }
                // The ICO's own tracked object is the only root whose children get scanned.
                icoOrInterfaceDeterminations.add(trackedObject);
                break;
            case RECEIVER_DETERMINATION:

                // Receiver determinations are migrated together with their related agreements. The
                // sender agreement may be absent, in which case no sender channel is added; each
                // receiver agreement contributes its receiver channels to the same map.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, false);
                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();

                channelsMap = new HashMap<>();

                if (senderAgreement != null) {
                    ProIntegrationObjectData senderAgreementProIntegrationObjectData = senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                    addSenderChannelToChannelsMap(senderAgreementProIntegrationObjectData, channelsMap);
                }

                for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
                    ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                    addReceiverChannelsToChannelsMap(receiverAgreementProIntegrationObjectData, channelsMap);
                }

                // The integrated configuration is assembled from the determination and its
                // agreements. The interface determinations found become the roots for child
                // scanning in place of the determination itself.
                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(
                    proIntegrationObjectData, dualStackData, senderAgreement, organizationId, false
                );
                List<TrackedObject> interfaceDeterminationsTrackedObjects = dualStackMigrationService.searchInterfaceDeterminationTrackedObjects(
                    dualStackData, integrationObject, organizationId, false
                );
                icoOrInterfaceDeterminations.addAll(interfaceDeterminationsTrackedObjects);
                break;
            default:
                // Covers SENDER_AGREEMENT and every other type; nothing has been converted or
                // stored when this is thrown.
                throw new ApplicationException(String.format("Migration of %s is not supported", integrationObject.getObjectType()));
        }

        MigrationPreview migrationPreview = buildIFlowBundledModelAndPrepareMigrationPreview(
            integrationObject,
            icoOrInterfaceDeterminations,
            channelsMap,
            integratedConfiguration,
            sourceAgent,
            targetAgent,
            migrationCheckRequest,
            organizationId,
            false
        );

        return migrationPreview;
    }

    /**
     * Second phase, which finishes a migration from the archive produced by the preview. The
     * archive name is resolved under the configured archives folder and checked, and the archive
     * is extracted next to itself. The packed ConversionArchiveData is re-read, so the conversion
     * uses the inputs captured at preview time together with the request's iFlow names and
     * calculatedXml. The result is written to the target package, and post-processing is
     * requested. Finally the settings used are saved.
     */
    @Transactional
    public MigrationResponse migratePreparedArchive(MigrationRequest migrationRequest, String currentUserName, String organizationId) throws Exception {
        log.debug("#migratePreparedArchive(MigrateRequest migrateRequest, String currentUserName, String organizationId): {}, {}, {}", migrationRequest, currentUserName, organizationId);
        boolean batchMode = false;
        // Worked example: archive name flow.zip gives basePath <archives>/flow.zip. Because
        // replace drops every ".zip" in the string, the extraction folder becomes <archives>/flow.
        String basePath = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName()).toString();
        String unzippedFolderPath = basePath.replace(".zip", "");
        Path archivesFolder = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath()).toAbsolutePath().normalize();
        // Both checks run before the try, so a rejected name throws without reaching the finally
        // block that deletes the extraction folder. The second check matters on its own: a name of
        // just ".zip" passes the first, but its extraction path collapses to the archives folder
        // itself and is rejected, which keeps the finally block from deleting that folder.
        requireInsideFolder(archivesFolder, basePath, migrationRequest.getArchiveName());
        requireInsideFolder(archivesFolder, unzippedFolderPath, migrationRequest.getArchiveName());
        try {
            Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationRequest.getCpiAgentId(), organizationId, false);
            // The package is looked up by technical name; its display name and external id feed
            // the iFlow parameters and the create or update request below.
            IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(targetAgent, migrationRequest.getPackageName());

            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);

            // parseFolder restores the MigrationCheckRequest and ConversionInputData packed by the
            // preview. The iFlow parameters are then replaced with the request's names and the
            // package display name just fetched from the target agent.
            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper());
            MigrationCheckRequest migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();
            conversionArchiveData.getConversionInputData().setIflowParameters(
                new IFlowParameters(
                    migrationRequest.getIflowTechnicalName(),
                    migrationRequest.getIflowDisplayedName(),
                    migrationRequest.getPackageName(),
                    integrationPackage.getDisplayedName(),
                    migrationCheckRequest.getMigrationOptions().getProfileType()
                )
            );

            // The license check runs after extraction, so a failure here still reaches the finally
            // block that removes the extracted folder.
            validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, false);
            IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, false);

            MigrationLogData migrationLogData = new MigrationLogData();
            // A new registry is built from the resources stored with the archived request, which
            // the preview had replaced with the registry's processed list, so the same
            // shared-artifact matches apply again.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                conversionArchiveData.getMigrationCheckRequest().getCpiResources(),
                integrationObject.getAgentId(),
                conversionArchiveData.getMigrationCheckRequest().getCpiAgentId(),
                migrationLogData,
                organizationId,
                false
            );

            // Converts the packed resource inputs into results that the bundled model embeds
            // later.
            List<ResourceConversionResult> resourceConversionResults = operationMappingMigrationService.convertResources(
                conversionArchiveData,
                sharedArtifactRegistry,
                migrationLogData
            );
            MigrationResult migrationResult = convertAndGetMigrationResult(
                conversionArchiveData.getConversionInputData(),
                resourceConversionResults,
                migrationRequest.getIflowTechnicalName(),
                migrationRequest.getIflowDisplayedName(),
                migrationCheckRequest.getMigrationOptions(),
                migrationLogData,
                migrationRequest.getCalculatedXml(),
                integrationObject.getAgentId(),
                migrationCheckRequest.getCpiAgentId(),
                sharedArtifactRegistry,
                organizationId
            );
            // Adds the final bundled model to the archive zip; the finally block removes only the
            // extracted folder, not this zip.
            conversionArchiveDataComponent.writeBundledModelToArchiveForDebugging(
                zipFile,
                migrationResult.getBundledModel(),
                migrationRequest.getIflowTechnicalName()
            );

            // Null when the package has no artifact with this technical name, which selects the
            // create branch below.
            CpiIntegrationObjectData iflowData = getArtifactData(targetAgent, integrationPackage, migrationRequest.getIflowTechnicalName());

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // Captured before the remote write and passed to post-processing as the migration
            // time.
            Date migratedAt = new Date();
            String description = String.format("Migrated from %s", conversionArchiveData.getObjectName());
            if (iflowData != null) {
                // The update keeps the existing artifact's external id and replaces its name, its
                // description ("Migrated from" plus the object name) and its bundled model.
                UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                    .id(iflowData.getExternalId())
                    .name(migrationRequest.getIflowDisplayedName())
                    .description(description)
                    .packageExternalId(integrationPackage.getExternalId())
                    .packageTechnicalName(integrationPackage.getTechnicalName())
                    .bundledModel(migrationResult.getBundledModel())
                    .build();

                cpiIntegrationFlowClient.updateIFlow(targetRequestContext, updateIFlowRequest);
            } else {
                // The create uses the requested technical name as the new artifact's id.
                CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                    .id(migrationRequest.getIflowTechnicalName())
                    .name(migrationRequest.getIflowDisplayedName())
                    .description(description)
                    .packageExternalId(integrationPackage.getExternalId())
                    .packageTechnicalName(integrationPackage.getTechnicalName())
                    .bundledModel(migrationResult.getBundledModel())
                    .build();

                cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
            }

            // Post-processing receives the mapping from source receivers to iFlow element ids
            // produced by the conversion, together with the target identifiers, the resources, the
            // user and the migration time.
            migrationPostProcessingService.sendCttSynchronizationRequestForMigrationPostProcessing(
                migrationCheckRequest.getPiIntegrationObjectId(),
                migrationRequest.getCpiAgentId(),
                migrationRequest.getIflowTechnicalName(),
                migrationRequest.getPackageName(),
                migrationResult.getPiReceiverInfoToIFlowElementId(),
                migrationCheckRequest.getCpiResources(),
                currentUserName,
                migratedAt,
                organizationId
            );

            // Saved last, after the remote write, under the target agent id and iFlow technical
            // name, so the next initial check for that pair restores these settings.
            saveMigrationSettings(migrationCheckRequest, organizationId, false);
            return migrationResult.toMigrationResponse();
        } finally {
            // Runs on success and on failure alike and removes only the extraction folder.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }
    /**
     * Accepts a path only if, once made absolute and normalized, it lies strictly below folder.
     * Example: archive name ../other.zip normalizes to the parent of the archives folder and fails
     * startsWith, and an empty name resolves to the folder itself and fails the equality check.
     * Path.startsWith compares whole name segments, so a sibling folder whose name only begins
     * with the same characters is rejected too.
     */
    private static void requireInsideFolder(Path folder, String path, String archiveName) {
        Path resolvedPath = Paths.get(path).toAbsolutePath().normalize();
        if (!resolvedPath.startsWith(folder) || resolvedPath.equals(folder)) {
            throw new ApplicationException(String.format("Invalid archive name: %s", archiveName));
        }
    }

    /**
     * Clones the fixed default templates repository into a PItoCPIMigrationTemplates folder,
     * resolved against the process working directory. Only GitAPIException is translated: it is
     * logged and rethrown as MigrationTemplatesDirectoryMissingException with the
     * default-directory flag set, the flag the preview later reports as defaultDirectoryNotFound.
     */
    @Deprecated
    public void downloadDefaultTemplatesDirectory() {
        try {
            Git.cloneRepository()
                .setURI("https://repo.example/migration/PItoCPIMigrationTemplates.git")
                .setDirectory(
                    Paths.get("PItoCPIMigrationTemplates").toFile()
                ).call();
        } catch (GitAPIException ex) {
            log.error(
                "Error occurred while cloning default repository from remote repo {} to  local directory {}: {}",
                "https://repo.example/migration/PItoCPIMigrationTemplates.git",
                "PItoCPIMigrationTemplates",
                ex.getMessage(),
                ex
            );
            throw new MigrationTemplatesDirectoryMissingException(
                ex.getMessage(),
                true
            );
        }
    }

    /**
     * Restores saved settings only on the initial check; later checks keep what the caller sent.
     * The lookup key is the target agent id plus the iFlow technical name. Xslt keys, receiver
     * projection configs and resources are overwritten outright, while migration options come from
     * the store only when the request has none or has no profile type. A missing item or a null
     * blob entry is skipped, and any exception such as unreadable JSON is logged and swallowed, so
     * the check continues with the request as it was.
     */
    private void enrichMigrationCheckRequestWithStoreMigrationSettings(MigrationCheckRequest migrationCheckRequest, ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        if (!migrationCheckRequest.isInitialCheck()) {
            return;
        }
        try {
            ProIntegrationObjectData.AdditionalData.MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
                migrationCheckRequest.getCpiAgentId(),
                migrationCheckRequest.getIflowTechnicalName()
            );
            if (migrationSettingsItem != null) {
                BlobStoreEntry migrationSettingsPayloadEntry = blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode);
                if (migrationSettingsPayloadEntry != null) {
                    MigrationSettings migrationSettings = jsonMapper.readValue(
                        migrationSettingsPayloadEntry.getDecompressedPayload(),
                        MigrationSettings.class
                    );

                    migrationCheckRequest.setXsltKeysWithFilePath(migrationSettings.getXsltKeyWithFilePaths());
                    migrationCheckRequest.setReceiverProjectionConfigs(migrationSettings.getReceiverProjectionConfigs());
                    migrationCheckRequest.setCpiResources(migrationSettings.getCpiResources());
                    if (migrationCheckRequest.getMigrationOptions() == null || migrationCheckRequest.getMigrationOptions().getProfileType() == null) {
                        migrationCheckRequest.setMigrationOptions(migrationSettings.getMigrationOptions());
                    }
                }
            }
        } catch (Exception ex) {
            log.error(String.format("Can't enrich migrationCheckRequest for scenario '%s': ", proIntegrationObjectData), ex);
        }
    }

    /**
     * Persists the request's xslt keys, projection configs, resources and options as compressed
     * JSON. When an item already exists for the same target agent and iFlow technical name, its
     * blob is rewritten in place. Otherwise a new MIGRATION_SETTINGS blob is inserted, and an item
     * pointing at it is appended to the object's additional data, which is then re-serialized and
     * saved. The integration object is reloaded by id here.
     */
    private void saveMigrationSettings(MigrationCheckRequest migrationCheckRequest, String organizationId, boolean batchMode) throws IOException {
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        ProIntegrationObjectData.AdditionalData.MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
            migrationCheckRequest.getCpiAgentId(),
            migrationCheckRequest.getIflowTechnicalName()
        );
        BlobStoreEntry migrationSettingsPayloadEntry = migrationSettingsItem != null
            ? blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode)
            : null;

        byte[] migrationSettingsPayload = jsonMapper.writeValueAsBytes(
            new MigrationSettings(
                migrationCheckRequest.getXsltKeysWithFilePath(),
                migrationCheckRequest.getReceiverProjectionConfigs(),
                migrationCheckRequest.getCpiResources(),
                migrationCheckRequest.getMigrationOptions()
            )
        );

        if (migrationSettingsPayloadEntry != null) {
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            // The new bytes are plain JSON, so the compressed flag is cleared before compress() is
            // applied to them.
            migrationSettingsPayloadEntry.setCompressed(false);
            migrationSettingsPayloadEntry.compress();
            blobStoreEntryDao.update(migrationSettingsPayloadEntry, batchMode);
        } else {
            migrationSettingsPayloadEntry = new BlobStoreEntry();
            migrationSettingsPayloadEntry.setOrganizationId(organizationId);
            migrationSettingsPayloadEntry.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS);
            migrationSettingsPayloadEntry.setCreationDate(new Date());
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            migrationSettingsPayloadEntry.compress();
            blobStoreEntryDao.insert(migrationSettingsPayloadEntry, batchMode);

            // getId is read after the insert, so the new item references the stored entry. The
            // item is appended to the deserialized view, then serializeAdditionalData runs before
            // the DAO update saves the object data.
            proIntegrationObjectData.getDeserializedAdditionalData().getMigrationSettingsItems().add(
                new ProIntegrationObjectData.AdditionalData.MigrationSettingsItem(
                    migrationCheckRequest.getCpiAgentId(),
                    migrationCheckRequest.getIflowTechnicalName(),
                    migrationSettingsPayloadEntry.getId()
                )
            );
            proIntegrationObjectData.serializeAdditionalData();
            proIntegrationObjectDataDao.update(proIntegrationObjectData, batchMode);
        }
    }

    /**
     * Loads the blob, decompresses it in place and deserializes the configuration from the raw
     * bytes; an IOException is wrapped in ApplicationException with the cause kept.
     */
    private CommonIntegratedConfiguration getCommonIntegratedConfiguration(String payloadId, boolean batchMode) {
        try {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(
                payloadId,
                batchMode
            );
            blobStoreEntry.decompress();
            byte[] payload = blobStoreEntry.getPayload();
            CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
            return commonIntegratedConfiguration;
        } catch (IOException e) {
            throw new ApplicationException("Can't get payload:", e);
        }
    }

    /**
     * Linear scan of the package's iFlows for an exact, case-sensitive technical-name match. The
     * first match wins, and null means no such artifact exists.
     */
    private CpiIntegrationObjectData getArtifactData(Agent agent, IntegrationPackage integrationPackage, String artifactTechnicalName) {
        List<CpiIntegrationObjectData> artifactsInThePackage = cpiClientsDecoratorFacade.getIFlowsByPackage(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId()
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }

        return artifactCpiIntegrationObjectData;
    }

    /**
     * Core of the preview phase. It settles which receivers and interfaces are kept, derives the
     * excluded mappings, and scans child objects to build operation and mapping entities plus
     * resource inputs. It then assembles ConversionInputData and runs the shared conversion.
     * Whether the conversion succeeds or fails, the inputs are packed into an archive and a
     * preview is returned. Failures outside the conversion step escape, as an unchanged
     * MissingLinkException or as ApplicationException wrapping anything else.
     */
    private MigrationPreview buildIFlowBundledModelAndPrepareMigrationPreview(IntegrationObject integrationObject,
                                                                              List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
                                                                              Map<CommunicationChannelID, ChannelData> channelsMap,
                                                                              IntegratedConfiguration750 integratedConfiguration,
                                                                              Agent sourceAgent,
                                                                              Agent targetAgent,
                                                                              MigrationCheckRequest migrationCheckRequest,
                                                                              String organizationId,
                                                                              boolean batchMode) {
        try {
            MigrationLogData migrationLogData = new MigrationLogData();

            // The configuration id string is the subject recorded on log messages about template
            // lookups.
            Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest, migrationLogData, integratedConfiguration.getIntegratedConfigurationID().toString(), organizationId);
            List<ReceiverProjectionConfig> receiverProjectionConfigs;
            // Projection configs supplied by the request, or restored from stored settings, take
            // priority; otherwise they are derived from the integrated configuration.
            if (CollectionUtils.isNotEmpty(migrationCheckRequest.getReceiverProjectionConfigs())) {
                receiverProjectionConfigs = migrationCheckRequest.getReceiverProjectionConfigs();
            } else {
                receiverProjectionConfigs = receiversAndInterfacesProjectionService.getReceiverProjectionConfigsFromIntegratedConfiguration(integratedConfiguration);
            }
            // Called before mappings are collected, so the B2B narrowing on an initial check shows
            // up in the excluded set below.
            includeOnlyOneInterfaceForB2BScenarioInitialCheck(migrationCheckRequest, receiverProjectionConfigs);

            Set<DesignObjectID> allMappings = new HashSet<>();
            Set<DesignObjectID> notExcludedMappings = new HashSet<>();
            fetchMappingsFromInterfaceProjectionConfigs(allMappings, notExcludedMappings, receiverProjectionConfigs);
            // A mapping counts as excluded only when no included interface uses it. Example:
            // mapping M on one excluded and one included interface lands in both sets, so the
            // difference leaves M out and M is still processed.
            Set<DesignObjectID> excludedMappings = SetUtils.difference(allMappings, notExcludedMappings);

            // Counts distinct included mappings, so two interfaces sharing one mapping pass, and
            // interfaces without a mapping are not counted. This ApplicationException is caught by
            // the outer handler and rewrapped with the bundled-model prefix.
            if (ProfileType.B2B_SCENARIO.equals(migrationCheckRequest.getMigrationOptions().getProfileType())
                && notExcludedMappings.size() > 1) {
                throw new ApplicationException("Please include only one interface");
            }

            // Applies the include and exclude choices to the configuration before it goes into
            // ConversionInputData.
            receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
                new CommonIntegratedConfiguration(integratedConfiguration), receiverProjectionConfigs
            );

            List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
            Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
            Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
            List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
            // One registry per preview records which shared artifacts were matched; its processed
            // resources are written back into the request afterwards.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                migrationCheckRequest.getCpiResources(),
                sourceAgent.getId(),
                migrationCheckRequest.getCpiAgentId(),
                migrationLogData,
                organizationId,
                batchMode
            );
            // The maps passed in accumulate across all roots, so a mapping reached under two
            // interface determinations is processed only once.
            for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
                processIcoOrInterfaceDeterminationChildren(
                    icoOrInterfaceDeterminationTrackedObject,
                    sourceAgent,
                    excludedMappings,
                    resourceConversionResults,
                    operationMappingEntityMap,
                    resourceConversionInputDataList,
                    operationEntityMap,
                    archiveProgramNameToCpiScriptResourceMap,
                    migrationLogData,
                    sharedArtifactRegistry
                );
            }

            log.debug("resourceConversionResults size: {}", resourceConversionResults.size());

            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(migrationLogData, integrationObject, icoOrInterfaceDeterminationTrackedObjects);

            // Can only add a warning to the log; it never stops the preview.
            checkIfGarravanMigrationScriptCollectionIsDeployed(targetAgent, migrationCheckRequest, migrationLogData);

            // Keeps only those replacements whose script belongs to the target agent.
            List<ModuleReplacement> moduleReplacements = getModuleReplacementsAndMakeProjectionToTargetAgent(targetAgent, organizationId);

            MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();

            // The ICO parameters take the scenario processing type from the object's own
            // additional data, for receiver determinations as well as ICOs.
            ConversionInputData conversionInputData = new ConversionInputData(integratedConfiguration, channelsMap, xsltDataMap, operationMappingEntityMap, operationEntityMap)
                .withMigrationLogData(migrationLogData)
                .withMigrationOptions(migrationOptions)
                .withIflowParameters(buildIFlowParameters(migrationCheckRequest, batchMode))
                .withIcoParameters(new ICOParameters(integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType()))
                .withModuleReplacements(moduleReplacements)
                .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap);

            try {
                MigrationResult migrationResult = convertAndGetMigrationResult(
                    conversionInputData, resourceConversionResults,
                    migrationCheckRequest.getIflowTechnicalName(),
                    migrationCheckRequest.getIflowDisplayedName(),
                    migrationOptions,
                    migrationLogData,
                    null,
                    sourceAgent.getId(),
                    migrationCheckRequest.getCpiAgentId(),
                    sharedArtifactRegistry,
                    organizationId
                );

                // Processed resources replace the request's list before archiving, so the archive,
                // and later migratePreparedArchive, see the registry's outcome.
                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                migrationCheckRequest.setCpiResources(processedCpiResources);
                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(migrationCheckRequest, resourceConversionInputDataList, conversionInputData);

                migrationResult.setInputDataArchiveName(inputDataArchiveName);
                migrationResult.setReceiverProjectionConfigs(receiverProjectionConfigs);
                migrationResult.setCpiResources(processedCpiResources);
                migrationResult.setMigrationOptions(migrationOptions);
                return migrationResult.toMigrationPreview();
            } catch (Exception ex) {
                // Conversion failures do not fail the check. The error is added to the migration
                // log against the configuration id, the archive is still built from the same
                // inputs, and a preview built only from the log and the archive name is returned.
                // A MissingLinkException thrown by the conversion is handled here as well.
                log.error("Can't convertAndGetMigrationResult: ", ex);
                MigrationLogger.addMessage(
                    migrationLogData, MigrationLogType.ERROR, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION, ExceptionUtils.getMessage(ex),
                    integratedConfiguration.getIntegratedConfigurationID().toString()
                );

                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                migrationCheckRequest.setCpiResources(processedCpiResources);
                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(migrationCheckRequest, resourceConversionInputDataList, conversionInputData);

                MigrationResult migrationResult = new MigrationResult(migrationLogData, inputDataArchiveName);
                // A missing template directory additionally reports its message and whether the
                // default directory was the missing one.
                if (ex instanceof MigrationTemplatesDirectoryMissingException) {
                    migrationResult.setMigrationTemplatesDirectoryExistenceValidationResult(
                        MigrationTemplatesDirectoryExistenceValidationResult.builder()
                            .notFoundDirectoryMessage(ex.getMessage())
                            .defaultDirectoryNotFound(((MigrationTemplatesDirectoryMissingException) ex).isDefaultDirectoryMissing())
                            .build()
                    );
                }
                migrationResult.setReceiverProjectionConfigs(receiverProjectionConfigs);
                migrationResult.setCpiResources(processedCpiResources);
                migrationResult.setMigrationOptions(migrationOptions);
                return migrationResult.toMigrationPreview();
            }
        } catch (MissingLinkException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(String.format("Can't build IFlow bundled model: %s", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Conversion pipeline shared by both phases. Converter data is derived from the inputs, the
     * main process graph is converted and rendered to iFlow BPMN XML, and content converter jars
     * and static resources are gathered. Parameter replacements are applied, and everything is
     * packed into a bundled model on top of the template archive. calculatedXml is null in the
     * preview phase and the caller's value in the migrate phase; only GraphToBpmnConverter uses
     * it.
     */
    private MigrationResult convertAndGetMigrationResult(ConversionInputData conversionInputData,
                                                         List<ResourceConversionResult> resourceConversionResults,
                                                         String iflowTechnicalName,
                                                         String iflowDisplayedName,
                                                         MigrationOptions migrationOptions,
                                                         MigrationLogData migrationLogData,
                                                         String calculatedXml,
                                                         String sourcePiAgentId,
                                                         String targetCpiAgentId,
                                                         SharedArtifactRegistry sharedArtifactRegistry,
                                                         String organizationId) throws IOException {
        // Computed from the raw inputs before conversion; its groovy script list later decides
        // whether a content converter jar is needed.
        FileContentConverterGenerator fileContentConverterGenerator = new FileContentConverterGenerator();
        FileContentConverterData fileContentConverterData = fileContentConverterGenerator.getFileContentConverterData(
            conversionInputData,
            sharedArtifactRegistry
        );

        ConversionProcessor conversionProcessor = ConversionProcessor.build();
        MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);
        // The xslt map taken from the inputs gives the BPMN converter the channel mapping
        // templates.
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(migrationOptions, conversionInputData.getXsltMap()).withMigrationLogData(migrationLogData);
        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(conversionResult, calculatedXml);

        String bpmnXml = graphToBpmnConversionResult.getBpmnXmlCpiIflow();
        log.trace("bpmnXml = {}", bpmnXml);
        log.debug("piReceiverInfoToIFlowElementId = {}", graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId());

        // Runs after the BPMN is built and before bundling, and fills in the jar that
        // buildBundledModel reads from fileContentConverterData.
        loadContentConverterJarIfNecessary(fileContentConverterData, conversionInputData, sharedArtifactRegistry, migrationLogData);
        List<StaticResource> staticResources = loadStaticResources(conversionInputData, sharedArtifactRegistry);

        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
        // Rewrites external property values in place from the organization's replacement table,
        // and runs before buildBundledModel reads the external properties.
        applyParameterValueReplacementRules(
            conversionResult.getIflowExternalProperties(),
            parameterValueReplacementTable,
            sourcePiAgentId,
            targetCpiAgentId
        );

        // Combines the template archive bytes, the BPMN as UTF-8, the external properties,
        // converted resources, converter data, linked script collection names and static resources
        // into the final model bytes.
        byte[] bundledModel = BundledModelUtils.buildBundledModel(
            readResource(templateIFlowArchive),
            bpmnXml.getBytes(StandardCharsets.UTF_8),
            iflowTechnicalName,
            iflowDisplayedName,
            migrationOptions,
            conversionResult.getIflowExternalProperties(),
            resourceConversionResults,
            fileContentConverterData,
            conversionResult.getLinkedScriptCollectionNames(),
            staticResources
        );

        // Fetched after the model is built, only to be returned with the result.
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);

        return new MigrationResult(
            bpmnXml,
            graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId(),
            bundledModel,
            conversionResult.getChannelsMapping(),
            migrationTemplates,
            migrationLogData
        );
    }

    /**
     * Does nothing when no groovy scripts were generated. A jar matched in the shared artifact
     * registry by its name as an ARCHIVE takes priority; only without such a match is the jar
     * loaded through contentConverterLoader, which logs against the configuration id.
     */
    private void loadContentConverterJarIfNecessary(FileContentConverterData fileContentConverterData,
                                                    ConversionInputData conversionInputData,
                                                    SharedArtifactRegistry sharedArtifactRegistry,
                                                    MigrationLogData migrationLogData) {
        if (CollectionUtils.isEmpty(fileContentConverterData.getGroovyScriptDataList())) {
            return;
        }
        byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(fileContentConverterData.getContentConverterJarName(), TrackedObjectType.ARCHIVE);
        if (sharedJar != null) {
            fileContentConverterData.setContentConverterJar(sharedJar);
            return;
        }
        byte[] contentConverterJar = contentConverterLoader.loadContentConverterJar(
            migrationLogData,
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
        );
        fileContentConverterData.setContentConverterJar(contentConverterJar);
    }

    /**
     * Returns an empty list unless the profile is B2B_SCENARIO. For B2B, the stylesheet comes from
     * a shared MAPPING artifact named B2B_XSLT_transformer.xsl when the registry matches one,
     * otherwise from the bundled classpath copy, and it is placed at
     * mapping/B2B_XSLT_transformer.xsl in the model.
     */
    private List<StaticResource> loadStaticResources(ConversionInputData conversionInputData, SharedArtifactRegistry sharedArtifactRegistry) {
        List<StaticResource> staticResources = new ArrayList<>();
        if (ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            byte[] b2bXsltMapping = null;
            byte[] sharedXsltMapping = sharedArtifactRegistry.matchWithSharedArtifact(
                "B2B_XSLT_transformer.xsl",
                TrackedObjectType.MAPPING
            );
            if (sharedXsltMapping != null) {
                b2bXsltMapping = sharedXsltMapping;
            }
            if (b2bXsltMapping == null) {
                try {
                    b2bXsltMapping = readResource(b2bXsltTransformerResource);
                } catch (IOException ex) {
                    throw new ApplicationException("Can't read pitocpimigration/B2B_XSLT_transformer.xsl", ex);
                }
            }
            staticResources.add(new StaticResource("mapping/B2B_XSLT_transformer.xsl", b2bXsltMapping));
        }
        return staticResources;
    }

    /**
     * Reads the whole resource into memory; try-with-resources closes the stream even when reading
     * fails.
     */
    private static byte[] readResource(Resource resource) throws IOException {
        try (InputStream inputStream = resource.getInputStream()) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    /**
     * The sender channel is added first and receivers after it. Entries are keyed by channel id,
     * so a channel id seen twice keeps only the ChannelData put last. A SENDER_AGREEMENT stops
     * after its sender channel.
     */
    private Map<CommunicationChannelID, ChannelData> buildChannelMap(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        addSenderChannelToChannelsMap(proIntegrationObjectData, channelsMap);
        if (integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT)) {
            return channelsMap;
        }
        addReceiverChannelsToChannelsMap(proIntegrationObjectData, channelsMap);
        return channelsMap;
    }

    /**
     * A missing sender channel raises ApplicationException rather than leaving the map without a
     * sender.
     */
    private void addSenderChannelToChannelsMap(ProIntegrationObjectData proIntegrationObjectData, Map<CommunicationChannelID, ChannelData> channelsMap) {
        ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();
        if (senderChannel == null) {
            throw new ApplicationException(String.format("Sender channel is null for %s", proIntegrationObjectData.getTitle()));
        }
        ChannelData senderChannelData = getChannelData(senderChannel.getTrackedObjectId());
        channelsMap.put(senderChannelData.getCommunicationChannel().getCommunicationChannelID(), senderChannelData);
    }

    /**
     * A null receiver set raises ApplicationException, while an empty set adds nothing.
     */
    private void addReceiverChannelsToChannelsMap(ProIntegrationObjectData proIntegrationObjectData, Map<CommunicationChannelID, ChannelData> channelsMap) {
        Set<ChannelInfo> receiverChannels = proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();
        if (receiverChannels == null) {
            throw new ApplicationException(String.format("Receiver channels is null for %s", proIntegrationObjectData.getTitle()));
        }
        for (ChannelInfo receiverChannel : receiverChannels) {
            ChannelData receiverChannelData = getChannelData(receiverChannel.getTrackedObjectId());
            channelsMap.put(receiverChannelData.getCommunicationChannel().getCommunicationChannelID(), receiverChannelData);
        }
    }

    /**
     * Loads the channel's tracked object and its decompressed payload; ChannelData keeps the raw
     * bytes alongside the deserialized channel.
     */
    private ChannelData getChannelData(String trackedObjectId) {
        TrackedObject channelTrackedObject = trackedObjectDao.getById(trackedObjectId, false);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), false);
        byte[] payload = blobStoreEntry.getDecompressedPayload();
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        return ChannelData.of(communicationChannel, payload);
    }

    /**
     * Starts from the organization's default templates. With no request selections, the defaults
     * are returned directly. Otherwise the selections are resolved into a new map, and putAll then
     * copies every default entry into it, replacing any selection that has the same key.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(MigrationCheckRequest migrationCheckRequest, MigrationLogData migrationLogData, String integrationObjectName, String organizationId) {
        Map<XsltKey, XsltData> xsltKeyXsltDataMapWithDefaultValues = initXsltDataMapWithDefaultValues(organizationId);
        if (CollectionUtils.isEmpty(migrationCheckRequest.getXsltKeysWithFilePath())) {
            return xsltKeyXsltDataMapWithDefaultValues;
        }
        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest.getXsltKeysWithFilePath(), migrationLogData, integrationObjectName, organizationId);
        xsltDataMap.putAll(xsltKeyXsltDataMapWithDefaultValues);
        return xsltDataMap;
    }

    /**
     * Only templates flagged as default count. The key is direction, adapter type and the
     * retry-only flag; when two defaults share a key, the one later in the DAO's order is kept.
     */
    private Map<XsltKey, XsltData> initXsltDataMapWithDefaultValues(String organizationId) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
            .filter(MigrationTemplate::isDefaultTemplate)
            .collect(Collectors.toList());
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            XsltData xsltData = XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload());
            xsltDataMap.put(XsltKey.of(migrationTemplate.getDirection(), migrationTemplate.getAdapterType(), migrationTemplate.isOnlyForRetry()), xsltData);
        }
        return xsltDataMap;
    }

    /**
     * Entries without a template id are skipped silently. Ids that resolve to no template in the
     * organization add a warning under CHANNEL_MAPPING_PROCESSING and are skipped too, so the map
     * can hold fewer entries than the input list.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeysWithFilePath, MigrationLogData migrationLogData, String integrationObjectName, String organizationId) {
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationCheckRequest.XsltKeyWithFilePath xsltKeyWithFilePath : xsltKeysWithFilePath) {
            if (StringUtils.isEmpty(xsltKeyWithFilePath.getMigrationTemplateId())) {
                continue;
            }
            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(xsltKeyWithFilePath.getMigrationTemplateId(), organizationId);
            if (migrationTemplate == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.CHANNEL_MAPPING_PROCESSING,
                    String.format("Channel mapping template with id %s is not found", xsltKeyWithFilePath.getMigrationTemplateId()),
                    integrationObjectName
                );
                continue;
            }
            xsltDataMap.put(
                xsltKeyWithFilePath.getXsltKey(),
                XsltData.of(
                    migrationTemplate.getId(),
                    migrationTemplate.getName(),
                    migrationTemplate.getXsltPayload()
                )
            );
        }
        return xsltDataMap;
    }

    /**
     * Loads every child of one root, stores the list on that root tracked object, and routes
     * operation mappings and operations into the shared maps. processedResourceTrackedObjectIds is
     * created fresh for each root, so the set of processed resource ids spans one root only, while
     * operationMappingEntityMap spans all roots.
     */
    private void processIcoOrInterfaceDeterminationChildren(TrackedObject icoOrInterfaceDeterminationTrackedObject,
                                                            Agent sourceAgent,
                                                            Set<DesignObjectID> excludedMappings,
                                                            List<ResourceConversionResult> resourceConversionResults,
                                                            Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
                                                            List<ResourceConversionInputData> resourceConversionInputDataList,
                                                            Map<DesignObjectID, OperationEntity> operationEntityMap,
                                                            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                            MigrationLogData migrationLogData,
                                                            SharedArtifactRegistry sharedArtifactRegistry) {
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.getAllChildObjects(
            icoOrInterfaceDeterminationTrackedObject.getId(), new HashSet<>(),
            icoOrInterfaceDeterminationTrackedObject.getOrganizationId(),
            false
        );

        icoOrInterfaceDeterminationTrackedObject.setChildObjects(trackedObjects);

        Set<String> processedResourceTrackedObjectIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            switch (trackedObject.getObjectType()) {
                case OPERATION_MAPPING:
                    DesignObjectID designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    // Each mapping is processed at most once per preview and never when excluded;
                    // excluded mappings get no entry in the map.
                    if (!operationMappingEntityMap.containsKey(designObjectID) && !excludedMappings.contains(designObjectID)) {
                        OperationMappingEntity operationMappingEntity = operationMappingMigrationService.processOperationMapping(
                            sourceAgent, resourceConversionResults, resourceConversionInputDataList, migrationLogData,
                            sharedArtifactRegistry, trackedObject, processedResourceTrackedObjectIds,
                            archiveProgramNameToCpiScriptResourceMap
                        );
                        operationMappingEntityMap.put(
                            designObjectID,
                            operationMappingEntity
                        );
                    }
                    break;
                case OPERATION:
                    // Operations are recorded whether or not they are excluded. A repeated
                    // operation id is overwritten with the later tracked object's request message
                    // name and synchronous flag.
                    designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    operationEntityMap.put(
                        designObjectID,
                        OperationEntity.of(
                            designObjectID,
                            trackedObject.getDeserializedAdditionalData().getRequestMessageName(),
                            trackedObject.getDeserializedAdditionalData().getSynchronousOperation()
                        )
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On an initial B2B check with more than one included interface across all receivers, keeps
     * only the first interface of the first receiver and excludes everything else, whatever was
     * included before. Example: R0 with [i1, i2] and R1 with [i3], all included, gives a count of
     * 3, so R0 and i1 stay included while i2, R1 and i3 become excluded. With one included
     * interface, nothing changes.
     */
    private void includeOnlyOneInterfaceForB2BScenarioInitialCheck(MigrationCheckRequest migrationCheckRequest, List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        if (
            ProfileType.B2B_SCENARIO.equals(migrationCheckRequest.getMigrationOptions().getProfileType())
                && CollectionUtils.isNotEmpty(receiverProjectionConfigs)
                && migrationCheckRequest.isInitialCheck()) {
            long notExcludedInterfacesCount = receiverProjectionConfigs.stream()
                .flatMap(receiverProjectionConfig -> receiverProjectionConfig.getInterfaceProjectionConfigs().stream())
                .filter(interfaceProjectionConfig -> !interfaceProjectionConfig.isExcluded())
                .count();
            if (notExcludedInterfacesCount > 1) {
                for (int i = 0; i < receiverProjectionConfigs.size(); i++) {
                    ReceiverProjectionConfig receiverProjectionConfig = receiverProjectionConfigs.get(i);
                    receiverProjectionConfig.setExcluded(i != 0);
                    for (int j = 0; j < receiverProjectionConfig.getInterfaceProjectionConfigs().size(); j++) {
                        InterfaceProjectionConfig interfaceProjectionConfig = receiverProjectionConfig.getInterfaceProjectionConfigs().get(j);
                        interfaceProjectionConfig.setExcluded(receiverProjectionConfig.isExcluded() || j != 0);
                    }
                }
            }
        }

    }

    /**
     * Interfaces without a mapping name are ignored. Both sets belong to the caller and are filled
     * in place, and equal mapping ids collapse to one element.
     */
    private void fetchMappingsFromInterfaceProjectionConfigs(Set<DesignObjectID> allMappings,
                                                             Set<DesignObjectID> notExcludedMappings,
                                                             List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                if (StringUtils.isEmpty(interfaceProjectionConfig.getMapping())) {
                    continue;
                }
                DesignObjectID mapping = MigrationUtils.buildDesignObjectId(interfaceProjectionConfig.getMapping());
                allMappings.add(mapping);
                if (!interfaceProjectionConfig.isExcluded()) {
                    notExcludedMappings.add(mapping);
                }
            }
        }
    }

    /**
     * Fetches the package from the target agent for its display name; the other parameters come
     * straight from the request.
     */
    private IFlowParameters buildIFlowParameters(MigrationCheckRequest migrationCheckRequest, boolean batchMode) {
        Agent targetAgent = agentDao.getById(migrationCheckRequest.getCpiAgentId(), batchMode);
        IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(targetAgent, migrationCheckRequest.getPackageName());
        return new IFlowParameters(
            migrationCheckRequest.getIflowTechnicalName(),
            migrationCheckRequest.getIflowDisplayedName(),
            migrationCheckRequest.getPackageName(),
            integrationPackage.getDisplayedName(),
            migrationCheckRequest.getMigrationOptions().getProfileType()
        );
    }

    /**
     * Rewrites iFlow external parameter values in place using rows keyed by agent id. For each
     * parameter, rows are tried in order, and the first row whose source-agent cell value occurs
     * in the current value replaces every occurrence with the target-agent cell value; no later
     * row is tried for that parameter. Rows missing either cell or holding an empty value are
     * skipped, as are empty parameter values. Example: host-a/inbound with a row mapping host-a to
     * host-b becomes host-b/inbound. The map's entries must support setValue.
     */
    public void applyParameterValueReplacementRules(
        Map<String, String> iflowExternalParameters,
        ParameterValueReplacementTable parameterValueReplacementTable,
        String sourcePiAgentId,
        String targetCpiAgentId) {
        // A null table, or one with no rows, leaves every value untouched.
        if (parameterValueReplacementTable == null || CollectionUtils.isEmpty(parameterValueReplacementTable.getRows())) {
            return;
        }
        Map.Entry<String, String> entry;
        String iflowParameterValue;
        for (Map.Entry<String, String> stringStringEntry : iflowExternalParameters.entrySet()) {
            entry = stringStringEntry;
            iflowParameterValue = entry.getValue();
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                ParameterValueReplacementTable.Cell sourceCell = row.get(sourcePiAgentId);
                ParameterValueReplacementTable.Cell targetCell = row.get(targetCpiAgentId);
                if (sourceCell != null && targetCell != null
                    && StringUtils.isNotEmpty(sourceCell.getValue()) && StringUtils.isNotEmpty(targetCell.getValue())
                    && StringUtils.isNotEmpty(iflowParameterValue) && iflowParameterValue.contains(sourceCell.getValue())) {
                    iflowParameterValue = iflowParameterValue.replace(sourceCell.getValue(), targetCell.getValue());
                    entry.setValue(iflowParameterValue);
                    break;
                }
            }
        }
    }

    /**
     * Applies only to the LOCAL_PROCESSES profile. It asks the target agent for the runtime
     * artifact with the name given in the call, and only status STARTED counts as deployed. Any
     * exception during the lookup is logged at warn level and counts as not deployed. The outcome
     * is at most a warning in the migration log under LOCAL_PROCESSES_CREATION, never an
     * exception.
     */
    private void checkIfGarravanMigrationScriptCollectionIsDeployed(Agent targetAgent, MigrationCheckRequest migrationCheckRequest, MigrationLogData migrationLogData) {
        if (ProfileType.LOCAL_PROCESSES.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            boolean garravanMigrationScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(
                    requestContextCreationService.createRequestContext(targetAgent),
                    "GarravanMigration"
                );
                garravanMigrationScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                log.warn(ExceptionUtils.getMessage(ex));
            }

            if (!garravanMigrationScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.LOCAL_PROCESSES_CREATION,
                    "'GarravanMigration' script collection is not deployed. It is required for error handling. Please deploy it.",
                    "Exception Handler"
                );
            }
        }
    }


    /**
     * Reads the module replacements from the organization's migration configuration and keeps
     * those whose script's agent id equals the target agent's id; a script with no agent id never
     * matches and is dropped.
     */
    private List<ModuleReplacement> getModuleReplacementsAndMakeProjectionToTargetAgent(Agent targetAgent, String organizationId) {
        List<ModuleReplacement> moduleReplacements = migrationConfigurationService.getMigrationConfiguration(organizationId).getModuleReplacements();
        moduleReplacements = moduleReplacements.stream()
            .filter(moduleReplacement -> targetAgent.getId().equals(moduleReplacement.getCpiScript().getAgentId()))
            .collect(Collectors.toList());
        return moduleReplacements;
    }

}
