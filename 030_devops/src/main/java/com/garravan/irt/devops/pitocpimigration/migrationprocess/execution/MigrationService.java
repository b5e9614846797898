/*
 * Converts a PI integration object (an ICO or a receiver determination) into CPI iFlows in two
 * passes, exposed as Camel bean methods. checkAndPrepareDataForMigration gathers channels, the
 * integrated configuration and receiver settings, converts each included iFlow through
 * convertIcoToSingleCpiIflow and convertAndGetMigrationResult, saves each conversion input as a
 * zip archive and returns a preview. buildIFlows reopens those archives, converts again into
 * bundled models, and stores the results, the request and the object id in the
 * MigrationProcessContext. uploadIFlow, deployIFlow and uploadPartnerDirectoryObjects then fetch
 * that context by processId and act on the target agent.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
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
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.AbstractMigrationService;
import com.garravan.irt.devops.pitocpimigration.ContentConverterLoader;
import com.garravan.irt.devops.pitocpimigration.ConversionArchiveDataComponent;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationLogsTaggingRulesService;
import com.garravan.irt.devops.pitocpimigration.MigrationUtilsService;
import com.garravan.irt.devops.pitocpimigration.PartnerDirectoryService;
import com.garravan.irt.devops.pitocpimigration.PipelineAllProfileService;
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
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class MigrationService extends AbstractMigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    /**
     * Applies the receiver and interface exclusions of one iFlow to its own copy of the integrated
     * configuration before conversion.
     */
    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    private final ReceiverSettingsService receiverSettingsService;
    private final PartnerDirectoryService partnerDirectoryService;
    private final PipelineAllProfileService pipelineAllProfileService;
    private final DualStackMigrationService dualStackMigrationService;
    private final MigrationUtilsService migrationUtilsService;
    /**
     * Converts operation mappings and their resources, both while checking and again from the
     * archive when building.
     */
    private final OperationMappingMigrationService operationMappingMigrationService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final MigrationSettingsService migrationSettingsService;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    /**
     * Holds MigrationProcessContext instances by processId; the upload, deploy and partner
     * directory steps get their state only through it.
     */
    private final MigrationProcessManager migrationProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Reads and writes the zip archives that connect the check pass to the build pass, and owns
     * the folder where they are stored.
     */
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    private final ContentConverterLoader contentConverterLoader;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    /**
     * Makes a new SharedArtifactRegistry for each check or build call; conversions consult it
     * before loading jars or mappings themselves.
     */
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final MigrationTemplateDao migrationTemplateDao;

    /**
     * Template iFlow zip; its bytes are read again on every conversion and form the base into
     * which the BPMN XML and resources are packed.
     */
    private final Resource templateIFlowArchive;
    /**
     * Default B2B XSLT, used only when the shared artifact registry has no mapping of the same
     * file name.
     */
    private final Resource b2bXsltTransformerResource;

    /**
     * Constructor injection only; integrationObjectServiceFacade, trackedObjectDao and
     * licenseService are handed to the superclass, and the inherited fields are used here for
     * object lookups, channel loading and licence checks.
     */
    public MigrationService(
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        PartnerDirectoryService partnerDirectoryService,
        DualStackMigrationService dualStackMigrationService,
        OperationMappingMigrationService operationMappingMigrationService,
        ConversionArchiveDataComponent conversionArchiveDataComponent,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        LicenseService licenseService,
        ReceiverSettingsService receiverSettingsService,
        MigrationSettingsService migrationSettingsService,
        CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
        TrackedObjectDao trackedObjectDao,
        PipelineAllProfileService pipelineAllProfileService,
        MigrationUtilsService migrationUtilsService,
        MigrationConfigurationService migrationConfigurationService,
        MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
        MigrationProcessManager migrationProcessManager,
        RequestContextCreationService requestContextCreationService,
        ContentConverterLoader contentConverterLoader,
        IntegrationContentClient integrationContentClient,
        SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        MigrationTemplateDao migrationTemplateDao,
        @Value("classpath:pitocpimigration/iflow-template.zip") Resource templateIFlowArchive,
        @Value("classpath:pitocpimigration/B2B_XSLT_transformer.xsl") Resource b2bXsltTransformerResource
    ) {
        super(integrationObjectServiceFacade, trackedObjectDao, licenseService);
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.partnerDirectoryService = partnerDirectoryService;
        this.dualStackMigrationService = dualStackMigrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.receiverSettingsService = receiverSettingsService;
        this.migrationSettingsService = migrationSettingsService;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.pipelineAllProfileService = pipelineAllProfileService;
        this.migrationUtilsService = migrationUtilsService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.migrationProcessManager = migrationProcessManager;
        this.requestContextCreationService = requestContextCreationService;
        this.contentConverterLoader = contentConverterLoader;
        this.integrationContentClient = integrationContentClient;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.templateIFlowArchive = templateIFlowArchive;
        this.b2bXsltTransformerResource = b2bXsltTransformerResource;
    }

    /**
     * Check pass for one PI object: loads it with related objects, builds the channel map and
     * integrated configuration, works out receiver settings and the iFlows to produce, converts
     * each one and packages the results into a MigrationPreview. The preview is stored on the
     * context on success and also on failure, so a caller that catches the exception still sees
     * the logs and archive name.
     */
    public MigrationPreview checkAndPrepareDataForMigration(@Body MigrationCheckProcessContext migrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForMigration: migrationCheckProcessContext = {}", migrationCheckProcessContext);

        // Stage is set first so an error anywhere below is reported against data collection and
        // resource conversion.
        migrationCheckProcessContext.setStage(MigrationCheckProcessStage.COLLECT_DATA_AND_CONVERT_RESOURCES.name());

        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();
        String organizationId = migrationCheckRequest.getOrganizationId();
        // Every DAO and service call below gets this flag, so one check runs with the same SQL
        // session mode throughout.
        boolean batchMode = migrationCheckRequest.isUseBatchSqlSession();
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectWithRelatedObjects(
            migrationCheckRequest.getPiIntegrationObjectId(),
            organizationId
        );

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // Request fields are filled from the settings stored on the PI object before defaults are
        // applied, so the next line only fills a profile type that is still missing after that.
        migrationSettingsService.enrichMigrationCheckRequestWithStoreMigrationSettings(
            migrationCheckRequest,
            proIntegrationObjectData,
            batchMode
        );
        migrationCheckRequest.initProfileTypeIfNull();

        Agent sourceAgent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationCheckRequest.getCpiAgentId(), organizationId, batchMode);

        // The PI object keeps the id of its tracked object in its deserialized additional data;
        // the tracked object's payload holds the integrated configuration.
        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);

        CommonIntegratedConfiguration commonIntegratedConfiguration = migrationUtilsService.getCommonIntegratedConfiguration(
            trackedObject.getPayloadId(), batchMode
        );

        // Parent objects whose children are scanned for operation mappings and operations: the ICO
        // tracked object itself, or the interface determinations found for a receiver
        // determination.
        List<TrackedObject> icoOrInterfaceDeterminations = new ArrayList<>();
        Map<CommunicationChannelID, ChannelData> channelsMap;
        IntegratedConfiguration750 integratedConfiguration;

        // Only ICO and RECEIVER_DETERMINATION are handled; any other object type stops the check
        // before any conversion with an ApplicationException.
        switch (integrationObject.getObjectType()) {
            case ICO:
                channelsMap = buildChannelMap(integrationObject);
                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();

                // When only the older integrated configuration form is present it is mapped to the
                // 750 form, which the rest of the conversion works on.
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfigurationToIntegratedConfiguration750(
                        commonIntegratedConfiguration.getIntegratedConfiguration()
                    );
                }

                // Neither form being present is fatal, since every later step reads the integrated
                // configuration id.
                if (integratedConfiguration == null) {
                    throw new ApplicationException(
                        String.format("Unexpected error: integratedConfiguration is null. Tracked object: %s", trackedObject)
                    );
                }

                icoOrInterfaceDeterminations.add(trackedObject);
                break;
            case RECEIVER_DETERMINATION:
                // For a receiver determination the channels come from the agreements: the sender
                // agreement is optional, and each receiver agreement adds its receiver channels.
                // The map is keyed by channel id, so a channel used by two agreements is stored
                // once, the later put replacing the earlier.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, batchMode);
                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();
                channelsMap = new HashMap<>();

                if (senderAgreement != null) {
                    addSenderChannelToChannelsMap(senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class), channelsMap);
                }
                for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
                    ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                    addReceiverChannelsToChannelsMap(receiverAgreementProIntegrationObjectData, channelsMap);
                }

                // No ICO exists in this case, so an integrated configuration is assembled from the
                // dual stack data for the converters.
                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(
                    proIntegrationObjectData, dualStackData, senderAgreement, organizationId, batchMode
                );

                List<TrackedObject> interfaceDeterminationsTrackedObjects = dualStackMigrationService.searchInterfaceDeterminationTrackedObjects(
                    dualStackData, integrationObject, organizationId, batchMode
                );
                icoOrInterfaceDeterminations.addAll(interfaceDeterminationsTrackedObjects);

                break;
            default:
                throw new ApplicationException(
                    String.format("Migration of %s is not supported", integrationObject.getObjectType())
                );
        }

        // Loaded once per check; the list goes into the result so the preview can offer the
        // organization's channel mapping templates.
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);
        MigrationLogData migrationLogData = new MigrationLogData();

        // One registry serves every iFlow converted in this call; its processed CPI resources are
        // copied into the request and into the result afterwards.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            migrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            migrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );

        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        ProfileType profileType = migrationOptions.getProfileType();

        // Receiver settings are derived from the integrated configuration, merged with those sent
        // in the request and adjusted for an initial check and the profile type, then written back
        // so the archive and later steps see the same list.
        List<ReceiverSettings> receiverSettingsList = receiverSettingsService.getReceiverSettingsList(
            integratedConfiguration,
            migrationCheckRequest.getReceiverSettingsList(),
            migrationCheckRequest.isInitialCheck(),
            profileType
        );

        migrationCheckRequest.setReceiverSettingsList(receiverSettingsList);

        // PIPELINE_ALL produces several iFlows: sender name and interface get defaults, inbound
        // iFlows are prepared and projection configs are spread over the outbound iFlows held in
        // the receiver settings.
        if (ProfileType.PIPELINE_ALL.equals(profileType)) {
            initSenderNameAndSenderInterface(integratedConfiguration, migrationOptions);

            pipelineAllProfileService.handlePipelineInboundIflows(migrationCheckRequest);
            pipelineAllProfileService.distributeProjectionConfigsForPipelineOutboundIflows(migrationCheckRequest, receiverSettingsList);

            // With the P2P option, distinct included mappings are counted over all receivers; a
            // mapping shared by two interfaces counts once. Two included interfaces with mappings
            // A and B give a count of 2 and stop the check.
            if (isP2pScenario(migrationOptions)) {
                List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                fetchMappingsFromInterfaceProjectionConfigs(new HashSet<>(), notExcludedMappings, receiverProjectionConfigs);
                if (notExcludedMappings.size() > 1) {
                    throw new ApplicationException("'P2P Scenario' option may be used if only one interface is included. Exclude the rest of the interfaces or disable 'P2P Scenario' option.");
                }
            }
        } else {
            // Other profiles produce one iFlow, so the first IFlowMigrationData receives the
            // projection configs built from the whole receiver settings list, after B2B and
            // pipeline outbound were cut down to one interface.
            includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(migrationCheckRequest, receiverSettingsList);
            List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
            migrationCheckRequest.getFirstIflowMigrationData().setReceiverProjectionConfigs(receiverProjectionConfigs);
        }

        // Inbound iFlows come first, then the iFlow data of each included interface of each
        // included receiver; interfaces without iFlow data are dropped.
        List<IFlowMigrationData> iFlowMigrationDataList = new ArrayList<>();

        iFlowMigrationDataList.addAll(migrationCheckRequest.getInboundIflowMigrationDataList());

        iFlowMigrationDataList.addAll(
            receiverSettingsList.stream()
                .filter(receiverSettings -> !receiverSettings.isExcluded())
                .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                .filter(interfaceSettings -> !interfaceSettings.isExcluded())
                .map(InterfaceSettings::getIflowMigrationData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );

        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();

        try {
            // Excluded iFlows still get a result built from their data, so the preview lists them;
            // they are not converted.
            for (IFlowMigrationData iFlowMigrationData : iFlowMigrationDataList) {
                if (iFlowMigrationData.isExcluded()) {
                    MigrationResult.IFlowMigrationResult iFlowMigrationResult = new MigrationResult.IFlowMigrationResult(iFlowMigrationData);
                    iFlowMigrationResults.add(iFlowMigrationResult);
                    continue;
                }
                convertIcoToSingleCpiIflow(
                    iFlowMigrationResults,
                    migrationCheckProcessContext,
                    iFlowMigrationData,
                    profileType,
                    integrationObject,
                    icoOrInterfaceDeterminations,
                    channelsMap,
                    (IntegratedConfiguration750) SerializationUtils.clone(integratedConfiguration),
                    sourceAgent,
                    targetAgent,
                    sharedArtifactRegistry,
                    migrationLogData,
                    organizationId,
                    batchMode
                );
            }

            // Channel mappings of all converted iFlows are merged; the LinkedHashSet drops
            // duplicates and keeps first-seen order.
            Set<ChannelMapping> channelMappings = iFlowMigrationResults.stream()
                .filter(iFlowMigrationResult -> !iFlowMigrationResult.getIflowMigrationData().isExcluded())
                .flatMap(iFlowMigrationResult -> iFlowMigrationResult.getChannelMappings().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));

            MigrationResult migrationResult = new MigrationResult(
                iFlowMigrationResults, channelMappings, migrationTemplates, migrationLogData
            );
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setMigrationOptions(migrationOptions);
            // PIPELINE_ALL packs the per-iFlow archives into one combined archive; otherwise the
            // first result's archive is used. If no result was added, get(0) throws and the catch
            // below turns that into an ApplicationException.
            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                String pipelineAllArchiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(
                    iFlowMigrationResults,
                    migrationCheckRequest
                );
                migrationResult.setInputDataArchiveName(pipelineAllArchiveName);
            } else {
                migrationResult.setInputDataArchiveName(iFlowMigrationResults.get(0).getInputDataArchiveName());
            }

            MigrationPreview migrationPreview = migrationResult.toMigrationPreview();
            migrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        } catch (Exception ex) {
            String archiveName;
            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                try {
                    archiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(
                        iFlowMigrationResults,
                        migrationCheckRequest
                    );
                } catch (IOException ioException) {
                    log.error("Can't build archive after migration error had occurred: ", ioException);
                    throw new ApplicationException(
                        String.format(
                            "Can't build archive after migration error had occurred. Initial error message: %s. Archive building error message: %s",
                            ExceptionUtils.getMessage(ex),
                            ExceptionUtils.getMessage(ioException)
                        ),
                        ex
                    );
                }
            } else {
                if (iFlowMigrationResults.isEmpty()) {
                    throw new ApplicationException(String.format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
                }
                archiveName = iFlowMigrationResults.get(0).getInputDataArchiveName();
            }

            MigrationResult migrationResult = new MigrationResult(migrationLogData, archiveName);
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setMigrationOptions(migrationOptions);
            migrationResult.setMigrationTemplates(migrationTemplates);
            migrationCheckProcessContext.setMigrationPreview(migrationResult.toMigrationPreview());

            // MissingLinkException goes out unchanged so callers can tell it apart; every other
            // exception is wrapped with its message.
            if (ex instanceof MissingLinkException) {
                throw (MissingLinkException) ex;
            }
            throw new ApplicationException(String.format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Build pass: reopens the archive named in the request under the archives folder, reads the
     * stored MigrationCheckRequest, checks the licence and rebuilds each included iFlow from its
     * stored input data. For PIPELINE_ALL the archive contains one inner zip per iFlow; otherwise
     * the archive itself is the single iFlow's input. The results and the request are stored on
     * the context for the later steps.
     */
    public List<MigrationResult.IFlowMigrationResult> buildIFlows(@Body MigrationProcessContext migrationProcessContext) throws Exception {
        log.debug("#buildIFlows: migrationProcessContext = {}", migrationProcessContext);

        migrationProcessContext.setStage(MigrationProcessStage.CONVERT_FROM_PI_OBJECT);

        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        String organizationId = migrationRequest.getOrganizationId();
        boolean batchMode = migrationRequest.isUseBatchSqlSession();
        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();

        MigrationLogData migrationLogData = new MigrationLogData();
        MigrationCheckRequest migrationCheckRequest;

        if (ProfileType.PIPELINE_ALL.equals(migrationRequest.getMigrationOptions().getProfileType())) {
            String commonBasePath = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName())
                .toString();
            // The extraction folder is the archive path with ".zip" removed, for example
            // "run1.zip" becomes folder "run1" beside it.
            String commonUnzippedFolderPath = commonBasePath.replace(".zip", "");
            // Both the archive and its extraction folder must lie inside the archives folder; a
            // name such as "../x.zip" normalizes to a path outside it and is rejected before
            // anything is read or written.
            checkPathInsideFolder(conversionArchiveDataComponent.getPiToCpiArchivesPath(), commonBasePath);
            checkPathInsideFolder(conversionArchiveDataComponent.getPiToCpiArchivesPath(), commonUnzippedFolderPath);

            try {
                ZipFile commonZipFile = new ZipFile(commonBasePath);
                commonZipFile.extractAll(commonUnzippedFolderPath);

                migrationCheckRequest = conversionArchiveDataComponent.getMigrationCheckRequestByPath(commonUnzippedFolderPath);

                // Licence is checked against the PI object before any conversion or target call.
                validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

                IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
                    migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode
                );

                // A fresh registry is built from the CPI resources recorded during the check, with
                // the source agent taken from the PI object.
                SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                    migrationCheckRequest.getCpiResources(),
                    integrationObject.getAgentId(),
                    migrationCheckRequest.getCpiAgentId(),
                    migrationLogData,
                    organizationId,
                    batchMode
                );

                List<MigrationRequest.IFlowData> iflowDataList = migrationRequest.getIflowDataList();
                for (MigrationRequest.IFlowData iFlowData : iflowDataList) {
                    // Excluded iFlows are skipped with no entry in the results, unlike in the
                    // check pass.
                    if (iFlowData.getIflowMigrationData().isExcluded()) {
                        continue;
                    }
                    String basePath = Paths.get(commonUnzippedFolderPath, iFlowData.getArchiveName()).toString();
                    String unzippedFolderPath = basePath.replace(".zip", "");
                    // Inner archive names come from the request, so they are checked against the
                    // extracted outer folder the same way.
                    checkPathInsideFolder(commonUnzippedFolderPath, basePath);
                    checkPathInsideFolder(commonUnzippedFolderPath, unzippedFolderPath);

                    ZipFile zipFile = new ZipFile(basePath);
                    zipFile.extractAll(unzippedFolderPath);

                    ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                        unzippedFolderPath,
                        conversionArchiveDataComponent.getObjectMapper()
                    );

                    MigrationResult.IFlowMigrationResult iFlowMigrationResult = buildIFlow(
                        conversionArchiveData,
                        migrationCheckRequest,
                        migrationProcessContext,
                        sharedArtifactRegistry,
                        migrationRequest.getPackageName(),
                        iFlowData,
                        unzippedFolderPath,
                        migrationLogData,
                        integrationObject,
                        zipFile,
                        organizationId
                    );
                    iFlowMigrationResults.add(iFlowMigrationResult);
                    // buildIFlow wrote the bundled model into the inner zip, and the updated file
                    // is added back into the outer archive here, before the finally block removes
                    // the extracted folder.
                    commonZipFile.addFile(new File(basePath));
                }
            } finally {
                // The extracted folder is removed whether or not a build failed; the outer zip
                // stays in place.
                FileUtils.deleteDirectory(Paths.get(commonUnzippedFolderPath).toFile());
            }

        } else {
            // Only the first IFlowData is used outside PIPELINE_ALL, matching the single archive.
            MigrationRequest.IFlowData iFlowData = migrationRequest.getIflowDataList().get(0);

            String basePath = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName())
                .toString();
            String unzippedFolderPath = basePath.replace(".zip", "");
            checkPathInsideFolder(conversionArchiveDataComponent.getPiToCpiArchivesPath(), basePath);
            checkPathInsideFolder(conversionArchiveDataComponent.getPiToCpiArchivesPath(), unzippedFolderPath);

            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);

            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                unzippedFolderPath,
                conversionArchiveDataComponent.getObjectMapper()
            );

            migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();

            validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

            IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
                migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode
            );

            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                migrationCheckRequest.getCpiResources(),
                integrationObject.getAgentId(),
                migrationCheckRequest.getCpiAgentId(),
                migrationLogData,
                organizationId,
                batchMode
            );

            MigrationResult.IFlowMigrationResult iFlowMigrationResult = buildIFlow(
                conversionArchiveData,
                migrationCheckRequest,
                migrationProcessContext,
                sharedArtifactRegistry,
                migrationRequest.getPackageName(),
                iFlowData,
                unzippedFolderPath,
                migrationLogData,
                integrationObject,
                zipFile,
                organizationId
            );
            iFlowMigrationResults.add(iFlowMigrationResult);
        }

        // uploadPartnerDirectoryObjects later reads the request and the object id from the
        // context, so these must be set before that step runs.
        migrationProcessContext.setPiIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId());
        migrationProcessContext.setCpiResources(migrationCheckRequest.getCpiResources());
        migrationProcessContext.setMigrationCheckRequest(migrationCheckRequest);
        migrationProcessContext.setIflowMigrationResults(iFlowMigrationResults);
        return iFlowMigrationResults;
    }

    /**
     * Rebuilds one iFlow from a parsed archive: replaces the stored iFlow parameters with the
     * names chosen for the build, converts the stored resources, runs the conversion with the
     * request's calculated XML and writes the bundled model into the zip for debugging. The
     * extracted folder is deleted in all cases.
     */
    private MigrationResult.IFlowMigrationResult buildIFlow(
        ConversionArchiveData conversionArchiveData,
        MigrationCheckRequest migrationCheckRequest,
        MigrationProcessContext migrationProcessContext,
        SharedArtifactRegistry sharedArtifactRegistry,
        String packageName,
        MigrationRequest.IFlowData iFlowData,
        String unzippedFolderPath,
        MigrationLogData migrationLogData,
        IntegrationObject integrationObject,
        ZipFile zipFile,
        String organizationId
    ) throws Exception {
        try {
            IFlowMigrationData iflowMigrationData = iFlowData.getIflowMigrationData();

            // Parameters saved at check time are replaced by those of this build request; the
            // package name comes from the request and its displayed name from the context, which
            // must already hold the integration package.
            conversionArchiveData.getConversionInputData().setIflowParameters(new IFlowParameters(
                    iflowMigrationData.getIflowTechnicalName(),
                    iflowMigrationData.getIflowDisplayedName(),
                    iflowMigrationData.getUrl(),
                    packageName,
                    migrationProcessContext.getIntegrationPackage().getDisplayedName(),
                    migrationCheckRequest.getMigrationOptions().getProfileType()
                )
            );

            // Resources are converted here from the archived input data instead of being read
            // again from the source system.
            List<ResourceConversionResult> resourceConversionResults = operationMappingMigrationService.convertResources(
                conversionArchiveData,
                sharedArtifactRegistry,
                migrationLogData
            );

            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationProcessContext,
                migrationCheckRequest,
                conversionArchiveData.getConversionInputData(),
                resourceConversionResults,
                iflowMigrationData,
                iflowMigrationData.getMigrationOptions(),
                migrationCheckRequest.getMigrationOptions().getProfileType(),
                migrationLogData,
                iFlowData.getCalculatedXml(),
                integrationObject.getAgentId(),
                migrationCheckRequest.getCpiAgentId(),
                sharedArtifactRegistry,
                organizationId
            );

            // Writes into the same ZipFile that was extracted, so the archive keeps the bundled
            // model produced by this build.
            conversionArchiveDataComponent.writeBundledModelToArchiveForDebugging(
                zipFile,
                iFlowMigrationResult.getBundledModel(),
                iflowMigrationData.getIflowTechnicalName()
            );
            // Stored on the shared context and read by uploadIFlow as the iFlow description.
            migrationProcessContext.setIflowDescription(String.format("Migrated from %s", conversionArchiveData.getObjectName()));
            return iFlowMigrationResult;
        } finally {
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Uploads one built iFlow to the target agent: if the context's package already holds an iFlow
     * with the same technical name it is updated by its external id, otherwise a new one is
     * created with the technical name as its id. Both requests carry the displayed name, the
     * description saved by buildIFlow and the bundled model.
     */
    public void uploadIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        log.debug("#uploadIFlow: iflowMigrationResult = {}, processId = {}", iflowMigrationResult, processId);

        IFlowMigrationData iFlowMigrationData = iflowMigrationResult.getIflowMigrationData();
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);
        IntegrationPackage integrationPackage = migrationProcessContext.getIntegrationPackage();

        CpiIntegrationObjectData iflowData = getArtifactData(
            migrationProcessContext.getTargetAgent(),
            integrationPackage,
            iFlowMigrationData.getIflowTechnicalName()
        );

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        // Captured before the create or update request, and recorded on the context only after
        // that request returns without throwing.
        Date migratedAt = new Date();

        if (iflowData != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(iflowData.getExternalId())
                .name(iFlowMigrationData.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(iflowMigrationResult.getBundledModel())
                .build();
            cpiIntegrationFlowClient.updateIFlow(targetRequestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(iFlowMigrationData.getIflowTechnicalName())
                .name(iFlowMigrationData.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(iflowMigrationResult.getBundledModel())
                .build();
            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
        }

        migrationProcessContext.setMigratedAt(migratedAt);
        migrationProcessContext.logProgress(
            String.format(
                "IFlow '%s' is uploaded to '%s'",
                iFlowMigrationData.getIflowTechnicalName(),
                migrationProcessContext.getTargetAgent().getSystemId()
            )
        );
    }

    /**
     * Asks the target to deploy the iFlow by its technical name through the public API; the result
     * is only logged to progress and the stage is not changed.
     */
    public void deployIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        cpiIntegrationFlowClient.deployIFlowViaPublicApi(
            targetRequestContext,
            iflowMigrationResult.getIflowMigrationData().getIflowTechnicalName()
        );

        migrationProcessContext.logProgress(String.format("IFlow %s is triggered for deployment", iflowMigrationResult.getIflowMigrationData().getIflowDisplayedName()));
    }

    /**
     * Uploads partner directory entries used by the PIPELINE_ALL profile and does nothing for
     * other profiles. With P2P, string parameters are uploaded for each included receiver and each
     * of its included interfaces; otherwise XSLTs are uploaded for receiver determination and for
     * interface determination per included receiver. Inbound conversion endpoints are then
     * uploaded in both cases.
     */
    public void uploadPartnerDirectoryObjects(@Header("processId") String processId, @Header("organizationId") String organizationId) {
        log.debug("#uploadPartnerDirectoryObjects: processId: {}, organizationId: {}", processId, organizationId);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_PARTNER_DIRECTORY_OBJECTS);

        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();
        if (!ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            return;
        }

        List<ReceiverSettings> receiverSettingsList = migrationCheckRequest.getReceiverSettingsList();

        // Read again from the stored PI object; only the XSLT branch uses it.
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(
            migrationProcessContext.getPiIntegrationObjectId(), organizationId
        );

        if (isP2pScenario(migrationCheckRequest.getMigrationOptions())) {
            for (ReceiverSettings receiverSettings : receiverSettingsList) {
                if (receiverSettings.isExcluded()) {
                    continue;
                }
                partnerDirectoryService.uploadReceiverDeterminationStringParameter(migrationProcessContext, receiverSettings.getServiceName());
                for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                    if (interfaceSettings.isExcluded()) {
                        continue;
                    }
                    partnerDirectoryService.uploadInterfaceDeterminationStringParameter(
                        migrationProcessContext,
                        receiverSettings.getServiceName(),
                        interfaceSettings.getIflowMigrationData().getUrl()
                    );
                }
            }
        } else {
            // Receives the whole receiver list, excluded receivers included; the per-receiver XSLT
            // loop below skips excluded ones itself.
            partnerDirectoryService.uploadReceiverDeterminationXslt(migrationProcessContext, receiverSettingsList, integratedConfiguration);

            for (ReceiverSettings receiverSettings : receiverSettingsList) {
                if (receiverSettings.isExcluded()) {
                    continue;
                }
                partnerDirectoryService.uploadInterfaceDeterminationXslt(
                    migrationProcessContext,
                    receiverSettings.getServiceName(),
                    receiverSettings.getInterfaceSettingsList(),
                    integratedConfiguration
                );
            }
        }

        // Only included inbound iFlows with PIPELINE_INBOUND_CONVERSION get an endpoint; iFlows
        // dropped during conversion were already removed from this list.
        for (IFlowMigrationData iflowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iflowMigrationData.getMigrationOptions().getProfileType()) && !iflowMigrationData.isExcluded()) {
                partnerDirectoryService.uploadInboundConversionEndpoint(migrationProcessContext, iflowMigrationData.getUrl());
            }
        }
    }

    /**
     * Lists the iFlows of the package on the agent and returns the first whose technical name
     * matches exactly, or null when none does; uploadIFlow uses null to choose create over update.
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
     * Fills sender name and interface only where the options leave them null, so values chosen by
     * the user are kept. The name joins the sender party and component ids and is normalized; the
     * interface is the first part of the configured interface name, as returned by
     * MigrationUtils.getFirstPartOfString.
     */
    private void initSenderNameAndSenderInterface(IntegratedConfiguration750 integratedConfiguration, MigrationOptions migrationOptions) {
        if (migrationOptions.getSenderName() == null) {
            String senderName = CommunicationComponentID.builder()
                .partyID(integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID())
                .componentID(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID())
                .build()
                .toString();
            senderName = MigrationUtils.normalizeName(senderName);
            migrationOptions.setSenderName(senderName);
        }

        if (migrationOptions.getSenderInterface() == null) {
            String senderInterface = integratedConfiguration.getIntegratedConfigurationID().getInterfaceName();
            senderInterface = MigrationUtils.getFirstPartOfString(senderInterface);
            migrationOptions.setSenderInterface(senderInterface);
        }
    }

    /**
     * Converts one iFlow during the check. Except for pipeline inbound profiles, it works out
     * which mappings are excluded, projects the integrated configuration and collects operation
     * mappings, operations and converted resources from each parent's children. It then builds
     * ConversionInputData, converts it and, when a result is returned, writes the input to an
     * archive and adds the result. On any failure it still writes an archive, adds a placeholder
     * result and logs the error before rethrowing.
     */
    private void convertIcoToSingleCpiIflow(
        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults,
        MigrationCheckProcessContext migrationCheckProcessContext,
        IFlowMigrationData iflowMigrationData,
        ProfileType migrationCheckRequestProfileType,
        IntegrationObject integrationObject,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        IntegratedConfiguration750 integratedConfiguration,
        Agent sourceAgent,
        Agent targetAgent,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData,
        String organizationId,
        boolean batchMode
    ) throws Exception {
        MigrationOptions iflowMigrationDataMigrationOptions = iflowMigrationData.getMigrationOptions();
        ProfileType iflowMigrationDataProfileType = iflowMigrationDataMigrationOptions.getProfileType();

        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();

        // Channel mapping templates chosen in the request plus the organization's defaults, keyed
        // by direction, adapter type and retry flag.
        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(
            migrationCheckRequest,
            migrationLogData,
            integratedConfiguration.getIntegratedConfigurationID().toString(),
            organizationId
        );

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();

        // Only module replacements whose CPI script belongs to the target agent are kept.
        List<ModuleReplacement> moduleReplacements = getModuleReplacementsAndMakeProjectionToTargetAgent(targetAgent, organizationId);
        ConversionInputData conversionInputData = null;

        try {
            // Pipeline inbound processing and conversion profiles skip mapping and resource
            // collection, so their operation maps and resource lists stay empty.
            if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(iflowMigrationDataProfileType)) {
                Set<DesignObjectID> allMappings = new HashSet<>();
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                fetchMappingsFromInterfaceProjectionConfigs(allMappings, notExcludedMappings, iflowMigrationData.getReceiverProjectionConfigs());

                // Excluded mappings are those seen only on excluded interfaces: all {A, B} and
                // included {A} give {B}. A mapping used by both an excluded and an included
                // interface stays included, so its resources are still converted.
                Set<DesignObjectID> excludedMappings = SetUtils.difference(allMappings, notExcludedMappings);

                // B2B and pipeline outbound iFlows can hold one mapping; interfaces without a
                // mapping do not count toward the limit.
                if (ProfileType.isB2bScenarioOrPipelineOutbound(iflowMigrationDataProfileType) && notExcludedMappings.size() > 1) {
                    throw new ApplicationException("Please include only one interface");
                }

                receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
                    new CommonIntegratedConfiguration(integratedConfiguration), iflowMigrationData.getReceiverProjectionConfigs()
                );

                // Children of every parent are collected into the same maps, so an operation
                // mapping reached from two interface determinations is converted once.
                for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
                    processIcoOrInterfaceDeterminationChildren(
                        migrationCheckProcessContext,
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
            }
            // Stage changes only after resource collection, so errors from here on are reported as
            // object conversion.
            migrationCheckProcessContext.setStage(MigrationCheckProcessStage.CONVERT_FROM_PI_OBJECT.name());

            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
                migrationLogData,
                integrationObject,
                icoOrInterfaceDeterminationTrackedObjects
            );

            // Only adds a warning to the log when the required script collection is not running on
            // the target; the conversion continues.
            checkIfGarravanMigrationScriptCollectionIsDeployed(targetAgent, migrationCheckRequest, migrationLogData);

            conversionInputData = new ConversionInputData(
                integratedConfiguration,
                channelsMap,
                xsltDataMap,
                operationMappingEntityMap,
                operationEntityMap
            )
                .withMigrationLogData(migrationLogData)
                .withMigrationOptions(iflowMigrationDataMigrationOptions)
                .withIflowParameters(
                    buildIFlowParameters(
                        migrationCheckRequest,
                        iflowMigrationData,
                        batchMode
                    )
                )
                .withIcoParameters(
                    new ICOParameters(
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                    )
                )
                .withModuleReplacements(moduleReplacements)
                .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap);

            // The check pass has no calculated XML and passes null; buildIFlow passes the XML from
            // the build request.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationCheckProcessContext,
                migrationCheckRequest,
                conversionInputData,
                resourceConversionResults,
                iflowMigrationData,
                iflowMigrationDataMigrationOptions,
                migrationCheckRequestProfileType,
                migrationLogData,
                null,
                sourceAgent.getId(),
                migrationCheckRequest.getCpiAgentId(),
                sharedArtifactRegistry,
                organizationId
            );

            // A null result means a pipeline inbound conversion iFlow was dropped, so no archive
            // is written and nothing is added.
            if (iFlowMigrationResult != null) {
                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                migrationCheckRequest.setCpiResources(processedCpiResources);
                // The request is saved with the resources processed so far, so the build pass
                // starts from the same shared artifacts; the context's archive counter is
                // incremented for each archive written.
                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                    migrationCheckRequest,
                    iflowMigrationData.getIflowTechnicalName(),
                    resourceConversionInputDataList,
                    conversionInputData,
                    migrationCheckProcessContext.incCreatedArchivesCounter()
                );
                iFlowMigrationResult.setInputDataArchiveName(inputDataArchiveName);
                iFlowMigrationResults.add(iFlowMigrationResult);
            }
        } catch (Exception ex) {
            log.error("Can't convertAndGetMigrationResult: ", ex);

            // Failure may happen before the input data was built, so it is built here to let the
            // archive still contain the inputs that were collected.
            if (conversionInputData == null) {
                conversionInputData = new ConversionInputData(
                    integratedConfiguration,
                    channelsMap,
                    xsltDataMap,
                    operationMappingEntityMap,
                    operationEntityMap
                )
                    .withMigrationLogData(migrationLogData)
                    .withMigrationOptions(iflowMigrationDataMigrationOptions)
                    .withIflowParameters(
                        buildIFlowParameters(
                            migrationCheckRequest,
                            iflowMigrationData,
                            batchMode
                        )
                    )
                    .withIcoParameters(
                        new ICOParameters(
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                        )
                    )
                    .withModuleReplacements(moduleReplacements)
                    .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap);
            }

            // Error is attached to the integrated configuration id so it appears under this object
            // in the migration log.
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                ExceptionUtils.getMessage(ex),
                integratedConfiguration.getIntegratedConfigurationID().toString()
            );

            List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
            migrationCheckRequest.setCpiResources(processedCpiResources);

            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                migrationCheckRequest,
                iflowMigrationData.getIflowTechnicalName(),
                resourceConversionInputDataList,
                conversionInputData,
                migrationCheckProcessContext.incCreatedArchivesCounter()
            );

            // Placeholder holds only the archive name; the caller's catch reads it as the first
            // result's archive.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = new MigrationResult.IFlowMigrationResult(inputDataArchiveName);
            iFlowMigrationResults.add(iFlowMigrationResult);
            throw ex;
        }
    }

    /**
     * Shared by both passes: builds file content converter data, converts the input into a process
     * graph and then into BPMN XML, adds the converter jar and static resources, applies parameter
     * value replacement and packs everything into a bundled model based on the template zip.
     * Returns null only for a pipeline inbound conversion iFlow that needs no conversion.
     */
    private MigrationResult.IFlowMigrationResult convertAndGetMigrationResult(
        MigrationProcessAbstractContext migrationProcessAbstractContext,
        MigrationCheckRequest migrationCheckRequest,
        ConversionInputData conversionInputData,
        List<ResourceConversionResult> resourceConversionResults,
        IFlowMigrationData iflowMigrationData,
        MigrationOptions iflowMigrationDataMigrationOptions,
        ProfileType migrationCheckRequestProfileType,
        MigrationLogData migrationLogData,
        String calculatedXml,
        String sourcePiAgentId,
        String targetCpiAgentId,
        SharedArtifactRegistry sharedArtifactRegistry,
        String organizationId
    ) throws IOException {
        FileContentConverterGenerator fileContentConverterGenerator = new FileContentConverterGenerator();
        FileContentConverterData fileContentConverterData = fileContentConverterGenerator.getFileContentConverterData(
            conversionInputData,
            iflowMigrationDataMigrationOptions.getProfileType(),
            sharedArtifactRegistry
        );

        ConversionProcessor conversionProcessor;
        // Pipeline inbound processing and conversion iFlows use a processor built for that
        // profile; all other profiles use the default one.
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(conversionInputData.getMigrationOptions().getProfileType())) {
            conversionProcessor = ConversionProcessor.buildForPipelineInboundProfile();
        } else {
            conversionProcessor = ConversionProcessor.build();
        }
        MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);

        // Within PIPELINE_ALL an inbound conversion iFlow whose conversion found nothing to
        // convert is removed from the request's inbound list, so it is neither archived nor given
        // a partner directory endpoint later, and null is returned.
        if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(conversionInputData.getMigrationOptions().getProfileType())
            && ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
            && !conversionResult.isHasInboundConversion()) {
            migrationCheckRequest.getInboundIflowMigrationDataList().remove(iflowMigrationData);
            return null;
        }

        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(iflowMigrationDataMigrationOptions, conversionInputData.getXsltMap())
            .withMigrationLogData(migrationLogData);
        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(conversionResult, calculatedXml);

        String bpmnXml = graphToBpmnConversionResult.getBpmnXmlCpiIflow();
        log.trace("bpmnXml = {}", bpmnXml);
        log.debug("piReceiverInfoToIFlowElementId = {}", graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId());

        // Runs after the graph conversion; the jar is fetched only when groovy scripts are
        // present.
        loadContentConverterJarIfNecessary(fileContentConverterData, conversionInputData, sharedArtifactRegistry, migrationLogData);

        List<StaticResource> staticResources = loadStaticResources(conversionInputData, sharedArtifactRegistry);

        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
        // Must run before the bundled model is built, because it rewrites the external properties
        // map in place and that map is packed into the model.
        applyParameterValueReplacementRules(
            conversionResult.getIflowExternalProperties(),
            parameterValueReplacementTable,
            sourcePiAgentId,
            targetCpiAgentId
        );

        // Template bytes are read from the resource on every call; the BPMN XML goes in as UTF-8.
        byte[] bundledModel = BundledModelUtils.buildBundledModel(
            IOUtils.toByteArray(templateIFlowArchive.getInputStream()),
            bpmnXml.getBytes(StandardCharsets.UTF_8),
            iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationDataMigrationOptions,
            conversionResult.getIflowExternalProperties(),
            resourceConversionResults,
            fileContentConverterData,
            conversionResult.getLinkedScriptCollectionNames(),
            staticResources
        );

        migrationProcessAbstractContext.logProgress(
            String.format("PI Integration Object is converted to CPI IFlow '%s'", iflowMigrationData.getIflowTechnicalName())
        );

        return new MigrationResult.IFlowMigrationResult(
            iflowMigrationData,
            bpmnXml,
            graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId(),
            bundledModel,
            conversionResult.getChannelsMapping()
        );
    }

    /**
     * Nothing is loaded when there are no groovy scripts. A shared artifact of type ARCHIVE with
     * the jar's name takes priority; otherwise the loader supplies the jar and logs against the
     * integrated configuration id.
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

        byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(fileContentConverterData.getContentConverterJarName(), TrackedObjectType.ARCHIVE);
        if (sharedJar != null) {
            fileContentConverterData.setContentConverterJar(sharedJar);
            return;
        }

        byte[] contentConverterJar = contentConverterLoader
            .loadContentConverterJar(migrationLogData, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString());

        fileContentConverterData.setContentConverterJar(contentConverterJar);
    }

    /**
     * Only the B2B_SCENARIO profile adds a resource: the B2B XSLT at
     * mapping/B2B_XSLT_transformer.xsl, taken from a shared MAPPING artifact when one matches and
     * otherwise from the classpath. All other profiles get an empty list.
     */
    private List<StaticResource> loadStaticResources(ConversionInputData conversionInputData, SharedArtifactRegistry sharedArtifactRegistry) {
        List<StaticResource> staticResources = new ArrayList<>();

        if (ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            byte[] b2bXsltMapping = null;

            byte[] sharedXsltMapping = sharedArtifactRegistry.matchWithSharedArtifact("B2B_XSLT_transformer.xsl", TrackedObjectType.MAPPING);
            if (sharedXsltMapping != null) {
                b2bXsltMapping = sharedXsltMapping;
            }

            if (b2bXsltMapping == null) {
                try {
                    b2bXsltMapping = IOUtils.toByteArray(b2bXsltTransformerResource.getInputStream());
                } catch (IOException ex) {
                    // Failing to read the bundled XSLT is fatal for a B2B conversion, since the
                    // iFlow would lack its transformer.
                    throw new ApplicationException("Can't read pitocpimigration/B2B_XSLT_transformer.xsl", ex);
                }
            }

            staticResources.add(new StaticResource("mapping/B2B_XSLT_transformer.xsl", b2bXsltMapping));
        }

        return staticResources;
    }

    /**
     * Sender channel always, receiver channels unless the object is a sender agreement; a missing
     * sender channel or receiver set throws from the helpers.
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
     * The channel id inside the deserialized channel is the map key, so a later put with the same
     * id replaces the earlier entry.
     */
    private void addSenderChannelToChannelsMap(ProIntegrationObjectData proIntegrationObjectData, Map<CommunicationChannelID, ChannelData> channelsMap) {
        ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();
        if (senderChannel == null) {
            throw new ApplicationException(String.format("Sender channel is null for %s", proIntegrationObjectData.getTitle()));
        }
        ChannelData senderChannelData = getChannelData(senderChannel.getTrackedObjectId());
        channelsMap.put(senderChannelData.getCommunicationChannel().getCommunicationChannelID(), senderChannelData);
    }

    private void addReceiverChannelsToChannelsMap(ProIntegrationObjectData proIntegrationObjectData, Map<CommunicationChannelID, ChannelData> channelsMap) {
        Set<ChannelInfo> receiverChannels = proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();

        // A null receiver set is an error, while an empty set simply adds no channels.
        if (receiverChannels == null) {
            throw new ApplicationException(String.format("Receiver channels is null for %s", proIntegrationObjectData.getTitle()));
        }

        for (ChannelInfo receiverChannel : receiverChannels) {
            ChannelData receiverChannelData = getChannelData(receiverChannel.getTrackedObjectId());
            channelsMap.put(receiverChannelData.getCommunicationChannel().getCommunicationChannelID(), receiverChannelData);
        }
    }

    /**
     * Loads the channel's tracked object and its blob without batch mode whatever the caller uses,
     * decompresses the payload and keeps both the parsed channel and the raw bytes.
     */
    private ChannelData getChannelData(String trackedObjectId) {
        TrackedObject channelTrackedObject = trackedObjectDao.getById(trackedObjectId, false);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), false);
        byte[] payload = blobStoreEntry.getDecompressedPayload();
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        return ChannelData.of(communicationChannel, payload);
    }

    /**
     * Starts from the default templates; when the request names templates, those are loaded and
     * the defaults are then put over them. For a key K mapped to template T1 by the request and to
     * default D, the result maps K to D; request keys without a default keep their template.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(
        MigrationCheckRequest migrationCheckRequest,
        MigrationLogData migrationLogData,
        String integrationObjectName,
        String organizationId
    ) {
        Map<XsltKey, XsltData> xsltKeyXsltDataMapWithDefaultValues = initXsltDataMapWithDefaultValues(organizationId);

        if (CollectionUtils.isEmpty(migrationCheckRequest.getXsltKeysWithFilePath())) {
            return xsltKeyXsltDataMapWithDefaultValues;
        }

        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest.getXsltKeysWithFilePath(), migrationLogData, integrationObjectName, organizationId);

        xsltDataMap.putAll(xsltKeyXsltDataMapWithDefaultValues);

        return xsltDataMap;
    }

    /**
     * Default templates are keyed by direction, adapter type and retry flag; two defaults with the
     * same key leave the later one in the list.
     */
    private Map<XsltKey, XsltData> initXsltDataMapWithDefaultValues(String organizationId) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
            .filter(MigrationTemplate::isDefaultTemplate)
            .collect(Collectors.toList());

        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            XsltData xsltData = XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload());
            xsltDataMap.put(
                XsltKey.of(migrationTemplate.getDirection(), migrationTemplate.getAdapterType(), migrationTemplate.isOnlyForRetry()),
                xsltData
            );
        }
        return xsltDataMap;
    }

    private Map<XsltKey, XsltData> initXsltDataMap(
        List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeysWithFilePath,
        MigrationLogData migrationLogData,
        String integrationObjectName,
        String organizationId
    ) {
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();

        for (MigrationCheckRequest.XsltKeyWithFilePath xsltKeyWithFilePath : xsltKeysWithFilePath) {
            // Entries without a template id are skipped, so their keys get no template from the
            // request.
            if (StringUtils.isEmpty(xsltKeyWithFilePath.getMigrationTemplateId())) {
                continue;
            }

            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(
                xsltKeyWithFilePath.getMigrationTemplateId(),
                organizationId
            );

            // A template missing for this organization only adds a warning, and its key is left
            // out.
            if (migrationTemplate == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.CHANNEL_MAPPING_PROCESSING,
                    String.format(
                        "Channel mapping template with id %s is not found",
                        xsltKeyWithFilePath.getMigrationTemplateId()
                    ),
                    integrationObjectName
                );
                continue;
            }

            xsltDataMap.put(xsltKeyWithFilePath.getXsltKey(), XsltData.of(
                    migrationTemplate.getId(),
                    migrationTemplate.getName(),
                    migrationTemplate.getXsltPayload()
                )
            );
        }
        return xsltDataMap;
    }

    /**
     * Loads all child objects of one ICO or interface determination and attaches them to it.
     * Operation mappings are converted once per design object id across all parents of the iFlow,
     * and excluded ones are skipped. Operations are recorded with request message name and
     * synchronous flag, a repeated id replacing the earlier entry. Other child types are ignored.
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
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.getAllChildObjects(
            icoOrInterfaceDeterminationTrackedObject.getId(),
            new HashSet<>(),
            icoOrInterfaceDeterminationTrackedObject.getOrganizationId(),
            false
        );

        icoOrInterfaceDeterminationTrackedObject.setChildObjects(trackedObjects);

        // Shared by all operation mappings of this parent, so the service can tell which resource
        // tracked objects it has already handled.
        Set<String> processedResourceTrackedObjectIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            switch (trackedObject.getObjectType()) {
                case OPERATION_MAPPING:
                    DesignObjectID designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    if (!operationMappingEntityMap.containsKey(designObjectID) && !excludedMappings.contains(designObjectID)) {
                        OperationMappingEntity operationMappingEntity = operationMappingMigrationService.processOperationMapping(
                            migrationCheckProcessContext,
                            sourceAgent,
                            resourceConversionResults,
                            resourceConversionInputDataList,
                            migrationLogData,
                            sharedArtifactRegistry,
                            trackedObject,
                            processedResourceTrackedObjectIds,
                            archiveProgramNameToCpiScriptResourceMap
                        );

                        operationMappingEntityMap.put(designObjectID, operationMappingEntity);
                    }
                    break;
                case OPERATION:
                    DesignObjectID operationDesignObjectId = MigrationUtils.buildDesignObjectId(trackedObject);
                    operationEntityMap.put(
                        operationDesignObjectId,
                        OperationEntity.of(
                            operationDesignObjectId,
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
     * For B2B and pipeline outbound, on an initial check or while nothing is excluded, keeps only
     * the first interface of the first receiver when more than one interface is included.
     * Receivers R0 [I0, I1] and R1 [I2] end with only R0 and I0 included. Exclusions already made
     * by the user on a later check are left as they are.
     */
    private void includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(
        MigrationCheckRequest migrationCheckRequest,
        List<ReceiverSettings> receiverSettingsList
    ) {
        if (ProfileType.isB2bScenarioOrPipelineOutbound(migrationCheckRequest.getMigrationOptions().getProfileType())
            && CollectionUtils.isNotEmpty(receiverSettingsList)
            && (migrationCheckRequest.isInitialCheck() || areAllInterfacesIncluded(receiverSettingsList))
        ) {
            // Counts included interfaces over all receivers, including those of excluded
            // receivers.
            long notExcludedInterfacesCount =
                receiverSettingsList.stream()
                    .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                    .filter(interfaceSettings -> !interfaceSettings.isExcluded())
                    .count();

            if (notExcludedInterfacesCount > 1) {
                for (int i = 0; i < receiverSettingsList.size(); i++) {
                    ReceiverSettings receiverSettings = receiverSettingsList.get(i);
                    receiverSettings.setExcluded(i != 0);

                    for (int j = 0; j < receiverSettings.getInterfaceSettingsList().size(); j++) {
                        InterfaceSettings interfaceSettings = receiverSettings.getInterfaceSettingsList().get(j);
                        interfaceSettings.setExcluded(receiverSettings.isExcluded() || j != 0);
                    }
                }
            }
        }
    }

    /**
     * True when no interface is excluded, which is also the case for an empty list.
     */
    private boolean areAllInterfacesIncluded(List<ReceiverSettings> receiverSettingsList) {
        long excludedInterfacesCount =
            receiverSettingsList.stream()
                .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                .filter(interfaceSettings -> interfaceSettings.isExcluded())
                .count();

        return excludedInterfacesCount == 0;
    }

    /**
     * Collects mapping ids from all interface projection configs into the given sets, skipping
     * configs with an empty mapping; sets remove duplicates and the caller derives excluded
     * mappings from the two.
     */
    private void fetchMappingsFromInterfaceProjectionConfigs(
        Set<DesignObjectID> allMappings,
        Set<DesignObjectID> notExcludedMappings,
        List<ReceiverProjectionConfig> receiverProjectionConfigs
    ) {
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
     * Looks up the target agent and the package by technical name on each call, to take the
     * package's displayed name for the iFlow parameters.
     */
    private IFlowParameters buildIFlowParameters(MigrationCheckRequest migrationCheckRequest, IFlowMigrationData iflowMigrationData, boolean batchMode) {
        Agent targetAgent = agentDao.getById(migrationCheckRequest.getCpiAgentId(), batchMode);
        IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(
            targetAgent, migrationCheckRequest.getPackageName()
        );
        return new IFlowParameters(
            iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationData.getUrl(),
            migrationCheckRequest.getPackageName(),
            integrationPackage.getDisplayedName(),
            iflowMigrationData.getMigrationOptions().getProfileType()
        );
    }

    /**
     * For each external parameter, looks for the first table row whose cell for the source PI
     * agent has a value contained in the parameter, and replaces every occurrence with that row's
     * cell for the target CPI agent. At most one row applies per parameter. With source "SRC" and
     * target "TGT", "prefix_SRC_suffix" becomes "prefix_TGT_suffix"; rows lacking either cell or
     * value are skipped.
     */
    public void applyParameterValueReplacementRules(
        Map<String, String> iflowExternalParameters,
        ParameterValueReplacementTable parameterValueReplacementTable,
        String sourcePiAgentId,
        String targetCpiAgentId
    ) {
        if (parameterValueReplacementTable == null || CollectionUtils.isEmpty(parameterValueReplacementTable.getRows())) {
            return;
        }

        for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
            String iflowParameterValue = entry.getValue();

            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                ParameterValueReplacementTable.Cell sourceCell = row.get(sourcePiAgentId);
                ParameterValueReplacementTable.Cell targetCell = row.get(targetCpiAgentId);

                if (sourceCell != null &&
                        targetCell != null &&
                        StringUtils.isNotEmpty(sourceCell.getValue()) &&
                        StringUtils.isNotEmpty(targetCell.getValue()) &&
                        StringUtils.isNotEmpty(iflowParameterValue) &&
                        iflowParameterValue.contains(sourceCell.getValue())) {

                    iflowParameterValue = iflowParameterValue.replace(sourceCell.getValue(), targetCell.getValue());
                    entry.setValue(iflowParameterValue);
                    break;
                }
            }
        }
    }

    /**
     * Only for LOCAL_PROCESSES: reads the runtime artifact the code names below from the target
     * and counts it as deployed only when its status is "STARTED". Any error during the lookup is
     * logged and counted as not deployed, which adds a warning to the migration log and does not
     * stop the conversion.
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
     * Module replacements from the organization's configuration are kept only when their CPI
     * script belongs to the target agent.
     */
    private List<ModuleReplacement> getModuleReplacementsAndMakeProjectionToTargetAgent(Agent targetAgent, String organizationId) {
        List<ModuleReplacement> moduleReplacements = migrationConfigurationService.getMigrationConfiguration(organizationId).getModuleReplacements();

        moduleReplacements = moduleReplacements.stream()
            .filter(moduleReplacement -> targetAgent.getId().equals(moduleReplacement.getCpiScript().getAgentId()))
            .collect(Collectors.toList());
        return moduleReplacements;
    }

    /**
     * A null P2P option counts as false.
     */
    private boolean isP2pScenario(MigrationOptions migrationOptions) {
        return Boolean.TRUE.equals(migrationOptions.getP2pScenario());
    }

    /**
     * Both paths are made absolute and normalized before comparing, so "arch/../other.zip" becomes
     * "other.zip" and fails the check against "arch". startsWith compares whole path elements, so
     * "arch2" is not inside "arch". A path equal to the base folder is rejected too, so the folder
     * itself is never used as an archive or extraction target.
     */
    private static void checkPathInsideFolder(String baseFolder, String path) {
        Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new ApplicationException(String.format("Invalid archive path: %s", path));
        }
    }
}
