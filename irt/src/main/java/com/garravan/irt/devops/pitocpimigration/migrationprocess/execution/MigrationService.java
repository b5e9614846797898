/*
 * Converts a PI integration object into a CPI IFlow bundled model in two phases, then uploads it
 * to a target agent. checkAndPrepareDataForMigration collects channels, the integrated
 * configuration, operation mappings and operations. It converts them, packs the inputs into a
 * named archive and returns a preview. buildIFlow later unpacks that archive by name, reruns
 * resource and main conversion, and returns the result that uploadIFlow creates or updates in the
 * target package. Both phases share convertAndGetMigrationResult, which builds BPMN, applies
 * parameter replacements and assembles the bundled model. saveMigrationSettings stores the chosen
 * options per target agent and IFlow name, and the next initial check reads them back.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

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
import com.garravan.irt.devops.pitocpimigration.AbstractMigrationService;
import com.garravan.irt.devops.pitocpimigration.ContentConverterLoader;
import com.garravan.irt.devops.pitocpimigration.ConversionArchiveDataComponent;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationLogsTaggingRulesService;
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
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationTemplatesDirectoryMissingException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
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
import java.util.Collections;
import java.util.Date;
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
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose public methods take Camel message bodies and headers, so each is invoked as
 * one step of a migration route, with state passed between steps through the process contexts.
 */
@Service
public class MigrationService extends AbstractMigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    private final DualStackMigrationService dualStackMigrationService;
    private final OperationMappingMigrationService operationMappingMigrationService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final MigrationProcessManager migrationProcessManager;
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
     * Serializes and parses the MigrationSettings JSON kept in blob store entries; it is the
     * qualified "jsonObjectMapper" bean.
     */
    private final ObjectMapper jsonMapper;
    /**
     * Classpath IFlow template archive; it is read again on every bundled model build and passed
     * as the base archive to BundledModelUtils.buildBundledModel.
     */
    private final Resource templateIFlowArchive;
    /**
     * Classpath XSLT added to B2B scenario bundles when no shared artifact with the same file name
     * is registered.
     */
    private final Resource b2bXsltTransformerResource;

    /**
     * Receives every collaborator by constructor injection; three of them go only to the
     * superclass, which exposes the integration object facade and tracked object DAO used by the
     * methods below.
     */
    public MigrationService(ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
                            DualStackMigrationService dualStackMigrationService,
                            OperationMappingMigrationService operationMappingMigrationService,
                            ConversionArchiveDataComponent conversionArchiveDataComponent,
                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                            IntegrationObjectServiceFacade integrationObjectServiceFacade,
                            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                            LicenseService licenseService,
                            CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
                            TrackedObjectDao trackedObjectDao,
                            MigrationConfigurationService migrationConfigurationService,
                            MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
                            MigrationProcessManager migrationProcessManager,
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
        // The superclass keeps the integration object facade, the tracked object DAO and the
        // license service, which back the integrationObjectServiceFacade and trackedObjectDao
        // fields and validateLicenseByIntegrationObjectId.
        super(integrationObjectServiceFacade, trackedObjectDao, licenseService);
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.dualStackMigrationService = dualStackMigrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.migrationConfigurationService = migrationConfigurationService;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.migrationProcessManager = migrationProcessManager;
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
     * First phase: loads the PI object and everything it links to, picks the channels and
     * integrated configuration by object type, then delegates conversion and preview building. The
     * preview is both stored on the context and returned, and any object type other than ICO or
     * receiver determination is rejected.
     */
    public MigrationPreview checkAndPrepareDataForMigration(@Body MigrationCheckProcessContext migrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForMigration: migrationCheckProcessContext = {}", migrationCheckProcessContext);
        // The stage is recorded as a string name here, while the second phase stores the enum
        // itself.
        migrationCheckProcessContext.setStage(MigrationCheckProcessStage.COLLECT_DATA_AND_CONVERT_RESOURCES.name());
        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();
        String organizationId = migrationCheckRequest.getOrganizationId();
        boolean batchMode = migrationCheckRequest.isUseBatchSqlSession();

        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectWithRelatedObjects(migrationCheckRequest.getPiIntegrationObjectId(), organizationId);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // Must run before initProfileTypeIfNull, because stored settings may supply migration
        // options; the default profile type is applied only if neither the request nor the stored
        // settings set one.
        enrichMigrationCheckRequestWithStoreMigrationSettings(migrationCheckRequest, proIntegrationObjectData, batchMode);
        migrationCheckRequest.initProfileTypeIfNull();

        Agent sourceAgent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationCheckRequest.getCpiAgentId(), organizationId, batchMode);

        // The tracked object id comes from the PI object's additional data; its payload id points
        // at the serialized integrated configuration in the blob store.
        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);

        // Read once for both branches, though the receiver determination branch builds its
        // configuration through the dual stack service instead.
        CommonIntegratedConfiguration commonIntegratedConfiguration = getCommonIntegratedConfiguration(
            trackedObject.getPayloadId(), batchMode
        );

        Map<CommunicationChannelID, ChannelData> channelsMap;
        IntegratedConfiguration750 integratedConfiguration;
        // Holds the tracked objects whose children later supply operation mappings and operations:
        // the ICO itself, or every interface determination found for a receiver determination.
        List<TrackedObject> icoOrInterfaceDeterminations = new ArrayList<>();

        // Each branch must assign channelsMap and integratedConfiguration, and the default branch
        // throws so that later code never sees them unset.
        switch (integrationObject.getObjectType()) {
            case ICO:
                channelsMap = buildChannelMap(integrationObject);
                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
                // When only the older configuration form is present, it is mapped to the 750 form
                // so the rest of the conversion handles one model. If both forms are null,
                // integratedConfiguration stays null.
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper
                        .integratedConfigurationToIntegratedConfiguration750(commonIntegratedConfiguration.getIntegratedConfiguration());
                }
                icoOrInterfaceDeterminations.add(trackedObject);
                break;

            case RECEIVER_DETERMINATION:
                // A receiver determination has no channels of its own, so sender and receiver
                // channels are gathered from the related sender agreement and every receiver
                // agreement.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, batchMode);
                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();
                channelsMap = new HashMap<>();

                // A missing sender agreement is allowed here and simply contributes no sender
                // channel; a present one without a sender channel throws in
                // addSenderChannelToChannelsMap.
                if (senderAgreement != null) {
                    addSenderChannelToChannelsMap(senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class), channelsMap);
                }

                // Channels are keyed by CommunicationChannelID, so a channel shared by several
                // receiver agreements ends up in the map once, holding the last data read.
                for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
                    ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                    addReceiverChannelsToChannelsMap(receiverAgreementProIntegrationObjectData, channelsMap);
                }

                // Builds the integrated configuration from the receiver determination, its dual
                // stack data and the optional sender agreement.
                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(proIntegrationObjectData, dualStackData, senderAgreement, organizationId, batchMode);
                List<TrackedObject> interfaceDeterminationsTrackedObjects = dualStackMigrationService
                        .searchInterfaceDeterminationTrackedObjects(dualStackData, integrationObject, organizationId, batchMode);
                icoOrInterfaceDeterminations.addAll(interfaceDeterminationsTrackedObjects);
                break;

            default:
                throw new ApplicationException(String.format("Migration of %s is not supported", integrationObject.getObjectType()));
        }

        // Builds the converted model and the preview from the inputs chosen above. Failures come
        // back as ApplicationException, or as MissingLinkException unchanged.
        MigrationPreview migrationPreview = buildIFlowBundledModelAndPrepareMigrationPreview(
            migrationCheckProcessContext, integrationObject, icoOrInterfaceDeterminations, channelsMap, integratedConfiguration,
            sourceAgent, targetAgent, migrationCheckRequest, organizationId, batchMode
        );
        // Also set inside the builder when conversion fails, so the context holds a preview
        // whether or not conversion succeeded.
        migrationCheckProcessContext.setMigrationPreview(migrationPreview);
        migrationCheckProcessContext.logProgress("PI Integration object is converted to CPI IFlow");
        return migrationPreview;
    }

    /**
     * Second phase: works only from the archive built in the first phase, named by the request. It
     * reruns resource conversion and main conversion with the IFlow names from the migration
     * request, then fills the process context for the upload and settings steps. The unpacked
     * folder is removed on every exit path.
     */
    public MigrationResult buildIFlow(@Body MigrationProcessContext migrationProcessContext) throws Exception {
        log.debug("#buildIFlow: migrationProcessContext = {}", migrationProcessContext);
        migrationProcessContext.setStage(MigrationProcessStage.CONVERT_FROM_PI_OBJECT);

        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        String organizationId = migrationRequest.getOrganizationId();
        boolean batchMode = migrationRequest.isUseBatchSqlSession();

        // Normalized absolute form of the archives root, used as the base for the containment
        // checks below.
        Path archivesFolder = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath()).toAbsolutePath().normalize();
        String basePath = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName()).toString();
        // Strips every ".zip" occurrence, not only a trailing one. For example, an archive
        // "order.zip" unpacks into the sibling folder "order".
        String unzippedFolderPath = basePath.replace(".zip", "");
        // Both the archive and its unpack folder must resolve strictly below the archives root. A
        // name like "../x.zip" normalizes outside it and is rejected before any file is read or
        // written.
        if (!isInsideFolder(archivesFolder, basePath) || !isInsideFolder(archivesFolder, unzippedFolderPath)) {
            throw new ApplicationException(String.format("Invalid archive name %s", migrationRequest.getArchiveName()));
        }

        try {
            // Extracts the whole first-phase archive, then rebuilds the conversion inputs,
            // including the original MigrationCheckRequest, from the unpacked files.
            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);
            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper());
            MigrationCheckRequest migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();

            // Replaces the IFlow parameters stored in the archive with the names the user
            // confirmed. The package displayed name comes from the package already on the context,
            // and the profile type from the archived check request.
            conversionArchiveData.getConversionInputData().setIflowParameters(
                new IFlowParameters(
                    migrationRequest.getIflowTechnicalName(), migrationRequest.getIflowDisplayedName(),
                    migrationRequest.getPackageName(), migrationProcessContext.getIntegrationPackage().getDisplayedName(),
                    migrationCheckRequest.getMigrationOptions().getProfileType()
                )
            );
            // The license is checked against the PI object recorded in the archive before any
            // conversion work is done.
            validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

            IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

            MigrationLogData migrationLogData = new MigrationLogData();
            // A fresh registry is built from the archived resource choices, so shared artifacts
            // are matched again for this run. The same log data object collects messages from
            // resource conversion and main conversion.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                conversionArchiveData.getMigrationCheckRequest().getCpiResources(),
                integrationObject.getAgentId(), conversionArchiveData.getMigrationCheckRequest().getCpiAgentId(),
                migrationLogData, organizationId, batchMode
            );
            // Resource conversion is repeated from the archived inputs; the first phase's results
            // are not reused.
            List<ResourceConversionResult> resourceConversionResults = operationMappingMigrationService.convertResources(
                conversionArchiveData, sharedArtifactRegistry, migrationLogData
            );

            // Unlike the first phase, this call passes the request's calculated XML on to the BPMN
            // converter.
            MigrationResult migrationResult = convertAndGetMigrationResult(
                conversionArchiveData.getConversionInputData(), resourceConversionResults, migrationRequest.getIflowTechnicalName(),
                migrationRequest.getIflowDisplayedName(), migrationCheckRequest.getMigrationOptions(), migrationLogData,
                migrationRequest.getCalculatedXml(), integrationObject.getAgentId(), migrationCheckRequest.getCpiAgentId(),
                sharedArtifactRegistry, organizationId
            );
            // Writes the produced bundled model back into the original archive file for debugging.
            conversionArchiveDataComponent.writeBundledModelToArchiveForDebugging(zipFile, migrationResult.getBundledModel(), migrationRequest.getIflowTechnicalName());
            migrationProcessContext.setPiIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId());
            migrationProcessContext.setCpiResources(migrationCheckRequest.getCpiResources());
            migrationProcessContext.setPiReceiverInfoToIFlowElementId(migrationResult.getPiReceiverInfoToIFlowElementId());
            migrationProcessContext.setMigrationCheckRequest(migrationCheckRequest);
            migrationProcessContext.setIflowDescription(String.format("Migrated from %s", conversionArchiveData.getObjectName()));
            migrationProcessContext.logProgress("PI Integration object is converted to CPI IFlow");
            return migrationResult;
        } finally {
            // Runs on success and failure alike, so the unpacked files never outlive the call.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * True only when the normalized path lies strictly below the folder. For example, with folder
     * /a, "/a/b.zip" passes, "/a" fails because it equals the folder, and "/a/../c" fails because
     * it normalizes to "/c".
     */
    private static boolean isInsideFolder(Path folder, String path) {
        Path normalizedPath = Paths.get(path).toAbsolutePath().normalize();
        return normalizedPath.startsWith(folder) && !normalizedPath.equals(folder);
    }

    /**
     * Looks up the process context by the processId header and uploads the bundled model from the
     * message body. It updates the IFlow when one with the requested technical name already exists
     * in the target package, and creates it otherwise.
     */
    public void uploadIFlow(@Body MigrationResult migrationResult, @Header("processId") String processId) {
        log.debug("#uploadIFlow: processId = {}", processId);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);

        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();

        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);

        IntegrationPackage integrationPackage = migrationProcessContext.getIntegrationPackage();
        // Returns null when no IFlow in the package has the requested technical name, which
        // selects the create path below.
        CpiIntegrationObjectData iflowData = getArtifactData(
            migrationProcessContext.getTargetAgent(),
            integrationPackage,
            migrationRequest.getIflowTechnicalName()
        );
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        // The timestamp is taken before the upload call, but it is stored on the context only
        // after the call returns without throwing.
        Date migratedAt = new Date();

        // An update addresses the existing artifact by its external id, while a create uses the
        // technical name as the new id. Name, description, package and model are filled the same
        // way on both paths.
        if (iflowData != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(iflowData.getExternalId())
                .name(migrationRequest.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(migrationResult.getBundledModel())
                .build();

            cpiIntegrationFlowClient.updateIFlow(targetRequestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(migrationRequest.getIflowTechnicalName())
                .name(migrationRequest.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(migrationResult.getBundledModel())
                .build();

            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
        }
        // Stored only after a successful create or update, so a failed upload leaves migratedAt
        // unchanged on the context.
        migrationProcessContext.setMigratedAt(migratedAt);
        migrationProcessContext.logProgress(
            String.format("IFlow is uploaded to %s", migrationProcessContext.getTargetAgent().getSystemId())
        );
    }

    /**
     * Restores settings saved by an earlier migration of the same PI object to the same target
     * agent and IFlow name. This happens only on the initial check, so later checks keep the
     * values the user edited.
     */
    private void enrichMigrationCheckRequestWithStoreMigrationSettings(
        MigrationCheckRequest migrationCheckRequest, ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        if (!migrationCheckRequest.isInitialCheck()) {
            return;
        }
        try {
            ProIntegrationObjectData.AdditionalData.MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
                    migrationCheckRequest.getCpiAgentId(), migrationCheckRequest.getIflowTechnicalName());
            // Lookup keys are the target agent id and IFlow technical name; without a saved item
            // the request is left as received.
            if (migrationSettingsItem != null) {
                BlobStoreEntry migrationSettingsPayloadEntry = blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode);
                if (migrationSettingsPayloadEntry != null) {
                    MigrationSettings migrationSettings = jsonMapper.readValue(migrationSettingsPayloadEntry.getDecompressedPayload(), MigrationSettings.class);
                    // XSLT keys, receiver projections and CPI resources are overwritten with the
                    // stored values whenever a stored entry exists, even if the request carried
                    // its own.
                    migrationCheckRequest.setXsltKeysWithFilePath(migrationSettings.getXsltKeyWithFilePaths());
                    migrationCheckRequest.setReceiverProjectionConfigs(migrationSettings.getReceiverProjectionConfigs());
                    migrationCheckRequest.setCpiResources(migrationSettings.getCpiResources());
                    // Migration options are taken from storage only when the request has none or
                    // has no profile type, so an explicit profile choice in the request wins.
                    if (migrationCheckRequest.getMigrationOptions() == null || migrationCheckRequest.getMigrationOptions().getProfileType() == null) {
                        migrationCheckRequest.setMigrationOptions(migrationSettings.getMigrationOptions());
                    }
                }
            }

        } catch (Exception ex) {
            // Failures are logged and swallowed, so the check continues. Any fields assigned
            // before the failure stay set. For example, a JSON parse error leaves the request
            // untouched.
            log.error(String.format("Can't enrich migrationCheckRequest for scenario '%s': ", proIntegrationObjectData), ex);
        }
    }

    /**
     * Stores the current check request's XSLT keys, receiver projections, CPI resources and
     * migration options as compressed JSON. It updates the entry already linked for this agent and
     * IFlow name, or inserts a new entry and links it. Being transactional, the blob insert and
     * the object data update commit or roll back together.
     */
    @Transactional
    public void saveMigrationSettings(@Header("processId") String processId, @Header("organizationId") String organizationId, @Header("batchMode") boolean batchMode) throws IOException {
        log.debug("#saveMigrationSettings: processId: {}, organizationId: {}, batchMode: {}", processId, organizationId, batchMode);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        ProIntegrationObjectData.AdditionalData.MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
                migrationCheckRequest.getCpiAgentId(), migrationCheckRequest.getIflowTechnicalName()
        );
        // The same lookup as during enrichment, so saved settings and restored settings always
        // refer to the same pair of agent id and IFlow technical name.
        BlobStoreEntry migrationSettingsPayloadEntry = migrationSettingsItem != null
                ? blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode)
                : null;

        // These are the four fields that enrichment restores; a field added here is read back only
        // if enrichment sets it too.
        byte[] migrationSettingsPayload = jsonMapper.writeValueAsBytes(
                new MigrationSettings(
                        migrationCheckRequest.getXsltKeysWithFilePath(), migrationCheckRequest.getReceiverProjectionConfigs(),
                        migrationCheckRequest.getCpiResources(), migrationCheckRequest.getMigrationOptions()
                )
        );
        // For an existing entry only the payload changes; the link in the PI object's additional
        // data already points at it.
        if (migrationSettingsPayloadEntry != null) {
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            // The payload just set is raw JSON, so the flag is reset to match it before compress()
            // is called.
            migrationSettingsPayloadEntry.setCompressed(false);
            migrationSettingsPayloadEntry.compress();
            blobStoreEntryDao.update(migrationSettingsPayloadEntry, batchMode);
        } else {
            // A new entry needs its organization, type and creation date set before insert; it is
            // compressed before insert too.
            migrationSettingsPayloadEntry = new BlobStoreEntry();
            migrationSettingsPayloadEntry.setOrganizationId(organizationId);
            migrationSettingsPayloadEntry.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS);
            migrationSettingsPayloadEntry.setCreationDate(new Date());
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            migrationSettingsPayloadEntry.compress();
            blobStoreEntryDao.insert(migrationSettingsPayloadEntry, batchMode);

            // The new item references the entry's id as it stands after insert, which lets the
            // next initial check find this entry.
            proIntegrationObjectData.getDeserializedAdditionalData().getMigrationSettingsItems().add(
                    new ProIntegrationObjectData.AdditionalData.MigrationSettingsItem(
                            migrationCheckRequest.getCpiAgentId(),
                            migrationCheckRequest.getIflowTechnicalName(),
                            migrationSettingsPayloadEntry.getId()
                    )
            );
            // The additional data is re-serialized before the update, so the appended settings
            // item is part of what gets persisted.
            proIntegrationObjectData.serializeAdditionalData();
            proIntegrationObjectDataDao.update(proIntegrationObjectData, batchMode);
        }
    }

    /**
     * Reads the blob entry, decompresses it in place and parses the payload as an integrated
     * configuration, which may come back in either supported form. Only IOException is converted
     * to ApplicationException.
     */
    private CommonIntegratedConfiguration getCommonIntegratedConfiguration(String payloadId, boolean batchMode) {
        try {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(payloadId, batchMode);
            blobStoreEntry.decompress();
            byte[] payload = blobStoreEntry.getPayload();
            return IntegrationDirectoryUtils.deserializeIntegratedConfiguration(
                payload
            );

        } catch (IOException e) {
            throw new ApplicationException("Can't get payload:", e);
        }

    }

    /**
     * Lists every IFlow in the package on the target agent and returns the first whose technical
     * name equals the given one, or null when none matches.
     */
    private CpiIntegrationObjectData getArtifactData(Agent cpiAgent, IntegrationPackage iflowPackage, String iflowTechnicalName) {
        List<CpiIntegrationObjectData> artifactsInThePackage = cpiClientsDecoratorFacade.getIFlowsByPackage(
            cpiAgent,
            iflowPackage.getTechnicalName(),
            iflowPackage.getDisplayedName(),
            iflowPackage.getExternalId()
        );
        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(iflowTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }

    /**
     * Does the conversion work of the first phase. It builds the XSLT map and shared artifact
     * registry, applies receiver and interface projections, and processes child mappings and
     * operations. It then converts everything and archives the inputs for the second phase. On
     * conversion failure it still archives the inputs and stores an error preview on the context
     * before rethrowing.
     */
    private MigrationPreview buildIFlowBundledModelAndPrepareMigrationPreview(
        MigrationCheckProcessContext migrationCheckProcessContext,
        IntegrationObject integrationObject,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        IntegratedConfiguration750 integratedConfiguration,
        Agent sourceAgent,
        Agent targetAgent,
        MigrationCheckRequest migrationCheckRequest, String organizationId, boolean batchMode) {
        try {
            MigrationLogData migrationLogData = new MigrationLogData();
            // The integrated configuration id is used as the object name in log messages, so a
            // null configuration fails here and is wrapped by the outer catch.
            Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest, migrationLogData, integratedConfiguration.getIntegratedConfigurationID().toString(), organizationId);
            List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
            Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
            Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
            List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();

            // Registry keyed by the source agent's id and the requested target agent id; it is
            // later queried for shared archives and mappings, and asked for the processed resource
            // list.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                migrationCheckRequest.getCpiResources(),
                sourceAgent.getId(), migrationCheckRequest.getCpiAgentId(),
                migrationLogData, organizationId, batchMode
            );
            List<ReceiverProjectionConfig> receiverProjectionConfigs;

            // The pipeline inbound profile skips projections and child processing entirely, so the
            // operation and operation mapping maps stay empty and no resources are converted.
            if (ProfileType.PIPELINE_INBOUND.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
                receiverProjectionConfigs = Collections.emptyList();
            } else {
                // Projections supplied in the request, for example restored from saved settings,
                // take precedence over ones derived from the configuration.
                if (CollectionUtils.isNotEmpty(migrationCheckRequest.getReceiverProjectionConfigs())) {
                    receiverProjectionConfigs = migrationCheckRequest.getReceiverProjectionConfigs();
                } else {
                    receiverProjectionConfigs = receiversAndInterfacesProjectionService.getReceiverProjectionConfigsFromIntegratedConfiguration(integratedConfiguration);
                }
                // May mutate the list in place so that a single receiver and interface remain
                // included before mappings are collected from it.
                includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(migrationCheckRequest, receiverProjectionConfigs);

                Set<DesignObjectID> allMappings = new HashSet<>();
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                // allMappings gets every non-empty mapping in the projections and
                // notExcludedMappings only those on included interfaces. Their difference is the
                // set of mappings to skip.
                fetchMappingsFromInterfaceProjectionConfigs(allMappings, notExcludedMappings, receiverProjectionConfigs);

                // For example, interfaces with mappings M1 included and M2 excluded give
                // allMappings {M1, M2}, notExcludedMappings {M1}, and excludedMappings {M2}.
                Set<DesignObjectID> excludedMappings = SetUtils.difference(allMappings, notExcludedMappings);

                // Checked after the automatic trimming, so it fires when a non-initial check has
                // more than one included mapping, such as after the user re-included interfaces.
                if (ProfileType.isB2bScenarioOrPipelineOutbound(migrationCheckRequest.getMigrationOptions().getProfileType()) && notExcludedMappings.size() > 1) {
                    throw new ApplicationException("Please include only one interface");
                }
                // Applies the receiver and interface exclusions to the configuration before child
                // objects are processed and before conversion.
                receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
                    new CommonIntegratedConfiguration(integratedConfiguration), receiverProjectionConfigs
                );

                // Operation mappings and operations from all parents go into shared maps, so a
                // mapping reached through several interface determinations is processed once.
                for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
                    processIcoOrInterfaceDeterminationChildren(
                        migrationCheckProcessContext, icoOrInterfaceDeterminationTrackedObject,
                        sourceAgent, excludedMappings, resourceConversionResults,
                        operationMappingEntityMap, resourceConversionInputDataList,
                        operationEntityMap, archiveProgramNameToCpiScriptResourceMap,
                        migrationLogData, sharedArtifactRegistry
                    );
                }
                log.debug("resourceConversionResults size: {}", resourceConversionResults.size());
            }
            // Reached for every profile, including pipeline inbound, once the collection step is
            // done.
            migrationCheckProcessContext.setStage(MigrationCheckProcessStage.CONVERT_FROM_PI_OBJECT.name());

            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
                migrationLogData, integrationObject, icoOrInterfaceDeterminationTrackedObjects
            );

            // Adds only a warning to the log data; a missing script collection does not stop the
            // check.
            checkIfGarravanMigrationScriptCollectionIsDeployed(targetAgent, migrationCheckRequest, migrationLogData);
            List<ModuleReplacement> moduleReplacements = getModuleReplacementsAndMakeProjectionToTargetAgent(targetAgent, organizationId);

            MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
            // Bundles everything the conversion processor needs. The IFlow parameters require a
            // package lookup on the target agent, and the scenario processing type comes from the
            // PI object's additional data.
            ConversionInputData conversionInputData = new ConversionInputData(integratedConfiguration, channelsMap, xsltDataMap, operationMappingEntityMap, operationEntityMap)
                .withMigrationLogData(migrationLogData).withMigrationOptions(migrationOptions)
                .withIflowParameters(buildIFlowParameters(migrationCheckRequest, batchMode))
                .withIcoParameters(new ICOParameters(integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType()))
                .withModuleReplacements(moduleReplacements).withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap);
            // This inner try lets a failed conversion still produce an archive and a preview with
            // error messages before the exception propagates.
            try {
                MigrationResult migrationResult = convertAndGetMigrationResult(
                    conversionInputData, resourceConversionResults,
                    migrationCheckRequest.getIflowTechnicalName(), migrationCheckRequest.getIflowDisplayedName(),
                    migrationOptions, migrationLogData, null,
                    sourceAgent.getId(), migrationCheckRequest.getCpiAgentId(), sharedArtifactRegistry, organizationId
                );
                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();

                // The request is updated with the registry's processed resources before archiving,
                // so the second phase starts from the resources actually used here.
                migrationCheckRequest.setCpiResources(processedCpiResources);
                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                    migrationCheckRequest, resourceConversionInputDataList, conversionInputData);

                migrationResult.setInputDataArchiveName(inputDataArchiveName);
                migrationResult.setReceiverProjectionConfigs(receiverProjectionConfigs);
                migrationResult.setCpiResources(processedCpiResources);
                migrationResult.setMigrationOptions(migrationOptions);

                return migrationResult.toMigrationPreview();
            } catch (Exception ex) {
                // The error goes into the migration log as well, so the preview stored below shows
                // it to the user.
                log.error("Can't convertAndGetMigrationResult: ", ex);
                MigrationLogger.addMessage(
                    migrationLogData, MigrationLogType.ERROR,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION, ExceptionUtils.getMessage(ex),
                    integratedConfiguration.getIntegratedConfigurationID().toString()
                );

                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                migrationCheckRequest.setCpiResources(processedCpiResources);

                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                    migrationCheckRequest, resourceConversionInputDataList, conversionInputData);
                MigrationResult migrationResult = new MigrationResult(migrationLogData, inputDataArchiveName);
                // A missing templates directory adds a structured validation result, which records
                // whether the default directory itself was missing.
                if (ex instanceof MigrationTemplatesDirectoryMissingException) {
                    migrationResult.setMigrationTemplatesDirectoryExistenceValidationResult(
                            MigrationTemplatesDirectoryExistenceValidationResult
                                    .builder()
                                    .notFoundDirectoryMessage(ex.getMessage())
                                    .defaultDirectoryNotFound(((MigrationTemplatesDirectoryMissingException) ex).isDefaultDirectoryMissing())
                                    .build()
                    );
                }
                migrationResult.setReceiverProjectionConfigs(receiverProjectionConfigs);
                migrationResult.setCpiResources(processedCpiResources);
                migrationResult.setMigrationOptions(migrationOptions);
                // On failure the preview reaches the caller only through the context, since the
                // method exits by throwing.
                migrationCheckProcessContext.setMigrationPreview(migrationResult.toMigrationPreview());

                // Rethrown to the outer handlers: MissingLinkException passes through unchanged
                // and any other exception is wrapped.
                throw ex;
            }
        } catch (MissingLinkException e) {
            // Kept separate so this exception type reaches the caller as is, instead of being
            // wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Every other failure, including one from before the inner try such as the
            // single-interface check, becomes an ApplicationException carrying the cause's
            // message.
            throw new ApplicationException(String.format("Can't build IFlow bundled model: %s", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Shared by both phases: runs the conversion processor, renders BPMN, loads the converter jar
     * and static resources, applies parameter replacements, and assembles the bundled model.
     * calculatedXml is null in the first phase and comes from the migration request in the second.
     */
    private MigrationResult convertAndGetMigrationResult(
        ConversionInputData conversionInputData, List<ResourceConversionResult> resourceConversionResults,
        String iflowTechnicalName, String iflowDisplayedName,
        MigrationOptions migrationOptions, MigrationLogData migrationLogData,
        String calculatedXml,
        String sourcePiAgentId, String targetCpiAgentId, SharedArtifactRegistry sharedArtifactRegistry, String organizationId
    ) throws IOException {
        // File content converter data is computed from the inputs before the main conversion; it
        // decides below whether the converter jar has to be loaded.
        FileContentConverterGenerator fileContentConverterGenerator = new FileContentConverterGenerator();
        FileContentConverterData fileContentConverterData = fileContentConverterGenerator
            .getFileContentConverterData(conversionInputData, sharedArtifactRegistry);

        // The pipeline inbound profile gets its own processor configuration; every other profile
        // uses the default build.
        ConversionProcessor conversionProcessor;
        if (ProfileType.PIPELINE_INBOUND.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            conversionProcessor = ConversionProcessor.buildForPipelineInboundProfile();
        } else {
            conversionProcessor = ConversionProcessor.build();
        }

        MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);

        // BPMN generation uses the migration options and the XSLT map from the conversion inputs,
        // and writes its messages to the same log data.
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(
            migrationOptions, conversionInputData.getXsltMap()
        ).withMigrationLogData(migrationLogData);

        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(
            conversionResult, calculatedXml
        );

        String bpmnXml = graphToBpmnConversionResult.getBpmnXmlCpiIflow();
        log.trace("bpmnXml = {}", bpmnXml);
        log.debug("piReceiverInfoToIFlowElementId = {}", graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId());

        // Fills the jar into the converter data in place, so it must run before the bundled model
        // is assembled.
        loadContentConverterJarIfNecessary(
            fileContentConverterData, conversionInputData, sharedArtifactRegistry, migrationLogData
        );
        // Contains the B2B XSLT only for the B2B scenario profile and is empty otherwise.
        List<StaticResource> staticResources = loadStaticResources(conversionInputData, sharedArtifactRegistry);

        // Organization-level configuration, read here for its parameter value replacement table.
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
        // Rewrites values in the external properties map in place. It must come before
        // buildBundledModel, which receives that same map.
        applyParameterValueReplacementRules(conversionResult.getIflowExternalProperties(), parameterValueReplacementTable, sourcePiAgentId, targetCpiAgentId);
        // The template archive bytes, the UTF-8 BPMN, names, options, external properties,
        // converted resources, converter data, linked script collections and static resources are
        // combined into one bundled model.
        byte[] bundledModel = BundledModelUtils.buildBundledModel(
            readResource(templateIFlowArchive),
            bpmnXml.getBytes(StandardCharsets.UTF_8),
            iflowTechnicalName, iflowDisplayedName,
            migrationOptions,
            conversionResult.getIflowExternalProperties(),
            resourceConversionResults,
            fileContentConverterData,
            conversionResult.getLinkedScriptCollectionNames(),
            staticResources
        );
        // All of the organization's migration templates, not only the defaults, are attached to
        // the result.
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);
        return new MigrationResult(
            bpmnXml, graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId(), bundledModel,
            conversionResult.getChannelsMapping(), migrationTemplates,
            migrationLogData
        );
    }

    /**
     * Sets the content converter jar only when groovy scripts were generated. A shared jar
     * registered under the same name is used in preference to loading one.
     */
    private void loadContentConverterJarIfNecessary(
        FileContentConverterData fileContentConverterData,
        ConversionInputData conversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        if (CollectionUtils.isEmpty(fileContentConverterData.getGroovyScriptDataList())) {
            return;
        }
        // A match in the shared artifact registry returns early, so the loader is not called.
        byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(
            fileContentConverterData.getContentConverterJarName(), TrackedObjectType.ARCHIVE);
        if (sharedJar != null) {
            fileContentConverterData.setContentConverterJar(sharedJar);
            return;
        }
        // The integrated configuration id is passed for attributing log messages written during
        // loading.
        byte[] contentConverterJar = contentConverterLoader.loadContentConverterJar(
            migrationLogData, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
        );
        fileContentConverterData.setContentConverterJar(contentConverterJar);
    }

    /**
     * Returns the extra files to bundle for the chosen profile; only B2B_SCENARIO adds one.
     */
    private List<StaticResource> loadStaticResources(ConversionInputData conversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry) {
        List<StaticResource> staticResources = new ArrayList<>();
        if (ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            byte[] b2bXsltMapping = null;
            // A shared mapping with the same file name takes precedence over the classpath copy.
            byte[] sharedXsltMapping = sharedArtifactRegistry.matchWithSharedArtifact("B2B_XSLT_transformer.xsl",
                TrackedObjectType.MAPPING);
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
            // Stored under the mapping folder of the bundle, keeping the same file name.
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
     * Collects channel data keyed by communication channel id: the sender channel first, then the
     * receiver channels unless the object is a sender agreement.
     */
    private Map<CommunicationChannelID, ChannelData> buildChannelMap(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        addSenderChannelToChannelsMap(proIntegrationObjectData, channelsMap);

        // A sender agreement has only a sender side, so receiver channels are not read.
        if (integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT)) {
            return channelsMap;
        }
        addReceiverChannelsToChannelsMap(proIntegrationObjectData, channelsMap);
        return channelsMap;
    }

    /**
     * Throws when the additional data has no sender channel; otherwise it loads the channel and
     * puts it under its own id, replacing any entry with the same id.
     */
    private void addSenderChannelToChannelsMap(ProIntegrationObjectData proIntegrationObjectData, Map<CommunicationChannelID, ChannelData> channelsMap) {
        ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();
        if (senderChannel == null) {
            throw new ApplicationException(String.format("Sender channel is null for %s", proIntegrationObjectData.getTitle()));
        }
        ChannelData senderChannelData = getChannelData(senderChannel.getTrackedObjectId());
        // The key is read from the deserialized channel itself rather than from the ChannelInfo.
        channelsMap.put(senderChannelData.getCommunicationChannel().getCommunicationChannelID(), senderChannelData);
    }

    /**
     * A null receiver channel set throws, while an empty set adds nothing.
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
     * Resolves a channel via its tracked object's payload, keeping both the deserialized channel
     * and the raw bytes.
     */
    private ChannelData getChannelData(String trackedObjectId) {
        // Both lookups here use batch mode off, whatever mode the calling request uses.
        TrackedObject channelTrackedObject = trackedObjectDao.getById(trackedObjectId, false);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), false);
        byte[] payload = blobStoreEntry.getDecompressedPayload();
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        return ChannelData.of(communicationChannel, payload);
    }

    /**
     * Combines the organization's default templates with templates chosen per key in the request.
     * With no chosen keys, only the defaults are returned.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(
            MigrationCheckRequest migrationCheckRequest, MigrationLogData migrationLogData, String integrationObjectName,
            String organizationId) {
        Map<XsltKey, XsltData> xsltKeyXsltDataMapWithDefaultValues = initXsltDataMapWithDefaultValues(organizationId);
        if (CollectionUtils.isEmpty(migrationCheckRequest.getXsltKeysWithFilePath())) {
            return xsltKeyXsltDataMapWithDefaultValues;
        }
        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(
                migrationCheckRequest.getXsltKeysWithFilePath(), migrationLogData, integrationObjectName, organizationId);
        // Defaults are added last, so for a key present in both maps the default template's data
        // is what remains.
        xsltDataMap.putAll(xsltKeyXsltDataMapWithDefaultValues);
        return xsltDataMap;
    }

    /**
     * Keys each default template by direction, adapter type and retry flag. Two defaults with the
     * same key leave the one listed later.
     */
    private Map<XsltKey, XsltData> initXsltDataMapWithDefaultValues(String organizationId) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
                .filter(MigrationTemplate::isDefaultTemplate)
                .collect(Collectors.toList());
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            XsltData xsltData = XsltData.of(
                    migrationTemplate.getId(),
                    migrationTemplate.getName(),
                    migrationTemplate.getXsltPayload()
            );
            xsltDataMap.put(
                    XsltKey.of(migrationTemplate.getDirection(), migrationTemplate.getAdapterType(), migrationTemplate.isOnlyForRetry()),
                    xsltData
            );
        }
        return xsltDataMap;
    }

    /**
     * Turns chosen template ids into XSLT data under their keys. Entries without a template id are
     * skipped, and ids with no template in the organization add a warning and are skipped too.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(
        List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeysWithFilePath, MigrationLogData migrationLogData,
        String integrationObjectName, String organizationId
    ) {
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationCheckRequest.XsltKeyWithFilePath xsltKeyWithFilePath : xsltKeysWithFilePath) {
            // An empty template id means no template was chosen for that key, so the key does not
            // appear in the result.
            if (StringUtils.isEmpty(xsltKeyWithFilePath.getMigrationTemplateId())) {
                continue;
            }
            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(
                xsltKeyWithFilePath.getMigrationTemplateId(), organizationId
            );
            // A missing template does not fail the check; the warning is logged against the
            // integration object name.
            if (migrationTemplate == null) {
                MigrationLogger.addMessage(
                    migrationLogData, MigrationLogType.WARNING, MigrationLogStage.CHANNEL_MAPPING_PROCESSING,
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
     * Loads every child of one ICO or interface determination, stores the list on the tracked
     * object, and fills the shared maps. Operation mappings are converted through the operation
     * mapping service, and operations are recorded as entities; other child types are ignored.
     */
    private void processIcoOrInterfaceDeterminationChildren(
        MigrationCheckProcessContext migrationCheckProcessContext,
        TrackedObject icoOrInterfaceDeterminationTrackedObject,
        Agent sourceAgent,
        Set<DesignObjectID> excludedMappings,
        List<ResourceConversionResult> resourceConversionResults,
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        Map<DesignObjectID, OperationEntity> operationEntityMap,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        // Starts with an empty visited set and batch mode off, in the tracked object's own
        // organization.
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.getAllChildObjects(
            icoOrInterfaceDeterminationTrackedObject.getId(), new HashSet<>(),
            icoOrInterfaceDeterminationTrackedObject.getOrganizationId(), false
        );
        icoOrInterfaceDeterminationTrackedObject.setChildObjects(trackedObjects);

        // New for each parent, so resource tracking ids are shared only among mappings of this
        // parent; the operation mapping map is what prevents repeat work across parents.
        Set<String> processedResourceTrackedObjectIds = new HashSet<>();

        for (TrackedObject trackedObject : trackedObjects) {
            switch (trackedObject.getObjectType()) {
                case OPERATION_MAPPING:
                    DesignObjectID designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    // A mapping already converted through another parent, or excluded by the
                    // projections, is skipped.
                    if (!operationMappingEntityMap.containsKey(designObjectID) && !excludedMappings.contains(designObjectID)) {
                        OperationMappingEntity operationMappingEntity = operationMappingMigrationService.processOperationMapping(
                            migrationCheckProcessContext, sourceAgent,
                            resourceConversionResults, resourceConversionInputDataList, migrationLogData,
                            sharedArtifactRegistry, trackedObject, processedResourceTrackedObjectIds, archiveProgramNameToCpiScriptResourceMap
                        );
                        operationMappingEntityMap.put(designObjectID, operationMappingEntity);
                    }
                    break;

                // Operations are always put, so a later duplicate id replaces the earlier entity
                // with equal content from the same tracked data.
                case OPERATION:
                    DesignObjectID designObjectID2 = MigrationUtils.buildDesignObjectId(trackedObject);
                    operationEntityMap.put(
                        designObjectID2,
                        OperationEntity.of(
                            designObjectID2,
                            trackedObject.getDeserializedAdditionalData().getRequestMessageName(),
                            trackedObject.getDeserializedAdditionalData().getSynchronousOperation()
                        )
                    );
                    break;
            }
        }
    }

    /**
     * For B2B scenario or pipeline outbound profiles, trims the projections to one included
     * interface. The trimming applies when the profile matches, the list is non-empty, more than
     * one interface is included, and this is the initial check or nothing has been excluded yet.
     */
    private void includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(
        MigrationCheckRequest migrationCheckRequest, List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        // After the initial check, a user's partial exclusion is left untouched; only a list with
        // every interface included is trimmed.
        if (
                ProfileType.isB2bScenarioOrPipelineOutbound(migrationCheckRequest.getMigrationOptions().getProfileType())
                        && CollectionUtils.isNotEmpty(receiverProjectionConfigs)
                        && (migrationCheckRequest.isInitialCheck() || areAllInterfacesIncluded(receiverProjectionConfigs))) {
            // Counts included interfaces across all receivers. A count of 0 or 1 leaves the list
            // unchanged.
            long notExcludedInterfacesCount = receiverProjectionConfigs.stream()
                    .flatMap(receiverProjectionConfig -> receiverProjectionConfig.getInterfaceProjectionConfigs().stream())
                    .filter(interfaceProjectionConfig -> !interfaceProjectionConfig.isExcluded())
                    .count();
            if (notExcludedInterfacesCount > 1) {
                // Keeps only the first receiver and its first interface. For example, R0 with I0
                // and I1 plus R1 with I2 leaves I0 included and excludes I1, R1 and I2.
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
     * True when no interface in any receiver is excluded, including when there are no interfaces
     * at all.
     */
    private boolean areAllInterfacesIncluded(List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        long excludedInterfacesCount = receiverProjectionConfigs.stream()
                .flatMap(receiverProjectionConfig -> receiverProjectionConfig.getInterfaceProjectionConfigs().stream())
                .filter(InterfaceProjectionConfig::isExcluded)
                .count();
        return excludedInterfacesCount == 0;
    }

    /**
     * Fills the two caller-owned sets in place from the interfaces across all receivers.
     */
    private void fetchMappingsFromInterfaceProjectionConfigs(
            Set<DesignObjectID> allMappings, Set<DesignObjectID> notExcludedMappings, List<ReceiverProjectionConfig> receiverProjectionConfigs
    ) {
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                // Interfaces without a mapping contribute to neither set.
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
     * Resolves the target agent by id alone and looks up the package by technical name to obtain
     * its displayed name for the IFlow parameters.
     */
    private IFlowParameters buildIFlowParameters(MigrationCheckRequest migrationCheckRequest, boolean batchMode) {
        Agent targetAgent = agentDao.getById(migrationCheckRequest.getCpiAgentId(), batchMode);
        IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(
            targetAgent, migrationCheckRequest.getPackageName()
        );
        return new IFlowParameters(
            migrationCheckRequest.getIflowTechnicalName(), migrationCheckRequest.getIflowDisplayedName(),
            migrationCheckRequest.getPackageName(), integrationPackage.getDisplayedName(), migrationCheckRequest.getMigrationOptions().getProfileType()
        );
    }

    /**
     * Rewrites external parameter values in place using the row cells for the source and target
     * agents. For each parameter, the first row whose non-empty source value occurs in it replaces
     * every occurrence with the row's target value, and later rows are not tried.
     */
    public void applyParameterValueReplacementRules(
        Map<String, String> iflowExternalParameters, ParameterValueReplacementTable parameterValueReplacementTable,
        String sourcePiAgentId,
        String targetCpiAgentId) {
        // A missing table or a table without rows leaves the parameters unchanged.
        if (parameterValueReplacementTable == null || CollectionUtils.isEmpty(parameterValueReplacementTable.getRows())) {
            return;
        }
        // Values are replaced through entry.setValue during iteration, which changes the map
        // without adding or removing keys.
        for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
            String iflowParameterValue = entry.getValue();
            // Rows lacking a cell for either agent, or with an empty value in either cell, are
            // passed over.
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                ParameterValueReplacementTable.Cell sourceCell = row.get(sourcePiAgentId);
                ParameterValueReplacementTable.Cell targetCell = row.get(targetCpiAgentId);
                if (sourceCell != null && targetCell != null
                        && StringUtils.isNotEmpty(sourceCell.getValue())
                        && StringUtils.isNotEmpty(targetCell.getValue())
                        && StringUtils.isNotEmpty(iflowParameterValue)
                        && iflowParameterValue.contains(sourceCell.getValue())
                ) {
                    // For example, value "SRC_DIR/in" with source cell "SRC" and target cell "DST"
                    // becomes "DST_DIR/in", and the row loop stops.
                    iflowParameterValue = iflowParameterValue.replace(sourceCell.getValue(), targetCell.getValue());
                    entry.setValue(iflowParameterValue);
                    break;
                }
            }
        }
    }

    /**
     * For the local processes profile only, checks that the runtime artifact named
     * "GarravanMigration" exists on the target agent with status STARTED, and logs a warning when
     * it does not.
     */
    private void checkIfGarravanMigrationScriptCollectionIsDeployed(
        Agent targetAgent,
        MigrationCheckRequest migrationCheckRequest,
        MigrationLogData migrationLogData
    ) {
        if (ProfileType.LOCAL_PROCESSES.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            boolean garravanMigrationScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(
                    requestContextCreationService.createRequestContext(targetAgent), "GarravanMigration"
                );
                // Any status other than "STARTED" counts as not deployed.
                garravanMigrationScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                // Lookup failures only log at warn level and leave the flag false, which produces
                // the user-facing warning below.
                log.warn(ExceptionUtils.getMessage(ex));
            }
            if (!garravanMigrationScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData, MigrationLogType.WARNING, MigrationLogStage.LOCAL_PROCESSES_CREATION,
                    "'GarravanMigration' script collection is not deployed. It is required for error handling. Please deploy it.",
                    "Exception Handler"
                );
            }
        }
    }

    /**
     * Returns the organization's module replacements whose script belongs to the target agent, so
     * replacements meant for other agents are dropped.
     */
    private List<ModuleReplacement> getModuleReplacementsAndMakeProjectionToTargetAgent(Agent targetAgent,
                                                                                        String organizationId) {
        List<ModuleReplacement> moduleReplacements = migrationConfigurationService.getMigrationConfiguration(organizationId).getModuleReplacements();
        // Matching compares the target agent id with the agent id of each replacement's script;
        // the result is a new list.
        moduleReplacements = moduleReplacements.stream().filter(moduleReplacement -> targetAgent.getId().equals(moduleReplacement.getCpiScript().getAgentId()))
            .collect(Collectors.toList());
        return moduleReplacements;
    }
}
