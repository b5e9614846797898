/*
 * Works out transport configuration for tracked objects of type ICO. The object's parameters come
 * either from the stored payload of a tracked object or straight from an agent system through one
 * of two directory clients. Name and description parameters are pulled from that object, while the
 * shared build and validation logic lives in the superclass. For landscapes that are binary and
 * use integrated transport management, the built data is enriched with routing rules and receiver
 * projection configs and then checked. For any other landscape, those projection settings are
 * reset on build and rejected on save.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.pro.RoutingRulesService;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service. All persistence, mapping and name-property helpers come from the
 * superclass; this class adds only the ICO-specific reading, enrichment and validation.
 */
@Service
public class ProIntegratedConfigurationTransportConfigurationService extends ProIcoOrSaOrRaAbstractTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProIntegratedConfigurationTransportConfigurationService.class);

    /**
     * Supplies receiver projection configs from a tracked object's payload, merges them into
     * transport data and validates them against the landscape.
     */
    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    /**
     * Supplies the routing rules config that the interface projection check reads its interface
     * rule configs from.
     */
    private final RoutingRulesService routingRulesService;
    /**
     * Fallback directory client, used when the 750 client reports its service as unavailable.
     */
    private final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Preferred directory client, tried first whenever its service reports available for the
     * agent's connection.
     */
    private final IntegratedConfiguration750Client integratedConfiguration750Client;

    /**
     * The server URL is read from the report.url property, and parameter trimming defaults to true
     * when its property is absent. Everything except the last four arguments is handed to the
     * superclass unchanged.
     */
    public ProIntegratedConfigurationTransportConfigurationService(TrackedObjectDao trackedObjectDao,
                                                                   BlobStoreEntryDao blobStoreEntryDao,
                                                                   TransportConfigurationDao transportConfigurationDao,
                                                                   TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                                   AgentDao agentDao,
                                                                   LandscapeSearchService landscapeSearchService,
                                                                   @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                                                                   // todo rework properties. Currently, we use 'report.url' property with specification @Value("${report.url}")
                                                                   @Value("${report.url}") String serverUrl,
                                                                   @Value(value = "${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
                                                                   ScenarioMappingServiceFacade scenarioMappingServiceFacade,
                                                                   ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
                                                                   ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
                                                                   @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                                                   ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService,
                                                                   ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
                                                                   RoutingRulesService routingRulesService,
                                                                   IntegratedConfigurationClient integratedConfigurationClient,
                                                                   IntegratedConfiguration750Client integratedConfiguration750Client) {
        // The shared collaborators must reach the superclass first, because its build and
        // validation methods, which this class overrides and calls, depend on them.
        super(trackedObjectDao, blobStoreEntryDao, transportConfigurationDao, trackedObjectNameMappingDao, agentDao, landscapeSearchService,
            jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration, scenarioMappingServiceFacade, proBusinessComponentTransportConfigurationService,
            proBusinessSystemTransportConfigurationService, trackedObjectsServiceFacade, childObjectNameMappingInitializationService
        );
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.routingRulesService = routingRulesService;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // A single-element list, so this service is selected only for ICO tracked objects.
        return Collections.singletonList(TrackedObjectType.ICO);
    }

    /**
     * A null input yields an empty, mutable list rather than an exception. Otherwise the
     * name-property entries come first, followed by one description entry, so the result always
     * holds the name entries plus exactly one more.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();

        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        // The caller must pass the object produced by one of the getObjectWhichContainsParameters
        // methods; any other type fails here with a ClassCastException.
        CommonIntegratedConfiguration integratedConfiguration = (CommonIntegratedConfiguration) objectWhichContainsParameters;

        // The name-related parameters are derived solely from the integrated configuration ID by
        // the shared superclass helper.
        transportConfigurationParameters.addAll(prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(
            integratedConfiguration.getIntegratedConfigurationID(),
            parameterMetadataCreator
        ));

        // The description entry is added even when the description itself is null or empty; what
        // value it carries is up to the superclass helper and the metadata creator.
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(
                integratedConfiguration.getDescription(),
                parameterMetadataCreator
            )
        );

        return transportConfigurationParameters;
    }

    /**
     * Loads the tracked object's payload entry, scoped by payload id and organization id,
     * decompresses it and deserializes it into the common integrated configuration form. The
     * batchMode flag is only passed through to the DAO.
     */
    @Override
    public CommonIntegratedConfiguration getObjectWhichContainsParameters(TrackedObject icoTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(icoTrackedObject.getPayloadId(), icoTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payloadEntry.getDecompressedPayload());
    }

    /**
     * Both branches send a one-element list containing the message header id derived from the
     * object name. Only the first returned entry is used and wrapped as a
     * CommonIntegratedConfiguration. An empty result raises an ApplicationException naming the
     * object and the agent's system id.
     */
    @Override
    public CommonIntegratedConfiguration getObjectWhichContainsParametersFromAgentSystem(
        String objectName,
        Agent agent,
        boolean batchMode
    ) {
        try {
            // Connection details come from the agent and are reused for the availability probe and
            // for the read.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // The availability check decides which client to use, so a single call never reaches
            // both clients.
            if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
                return integratedConfiguration750Client
                    .read(
                        connectionProperties,
                        Collections.singletonList(
                            TrackedObject.getMessageHeaderIdFromName(objectName)
                        )
                    )
                    .stream()
                    .findFirst()
                    .map(CommonIntegratedConfiguration::new)
                    .orElseThrow(() -> new ApplicationException(String.format("Couldn't find ICO %s on agent system %s", objectName, agent.getSystemId())));
            }
            // Reached only when the 750 client's service is reported unavailable; the lookup and
            // the not-found handling are the same as in the branch above.
            return integratedConfigurationClient
                .read(
                    connectionProperties,
                    Collections.singletonList(
                        TrackedObject.getMessageHeaderIdFromName(objectName)
                    )
                )
                .stream()
                .findFirst()
                .map(CommonIntegratedConfiguration::new)
                .orElseThrow(() -> new ApplicationException(String.format("Couldn't find ICO %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            // Directory failures from either client, including the availability probe, are turned
            // into an ApplicationException whose message is built by ExceptionHandler from the
            // exception and this context text.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Cannot fetch ico %s. Agent system id: %s:", objectName, agent.getSystemId())
                )
            );
        }
    }

    /**
     * Extends the superclass build. In landscapes that are binary and use integrated transport
     * management, validation problems are collected into the caller's error list instead of being
     * thrown, so the data is still returned alongside its errors.
     */
    @Override
    protected ProAbstractTransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        // This cast relies on the superclass building a ProIcoTransportConfigurationData for this
        // service.
        ProIcoTransportConfigurationData transportConfigurationData =
            (ProIcoTransportConfigurationData) super.buildTransportConfigurationData(
                landscape,
                sourceLandscapeItemParameters,
                landscapeItemToTransportConfigurationObjectMetadataMap,
                objectUsedToBuildObjectNamesMappingBetweenSystems,
                existingTransportConfigurationData,
                landscapeItemIdsProjection,
                sourceTrackedObject,
                transportConfigurationValidationErrors,
                transportConfigurationParameterMetadataCreator,
                batchMode
            );
        // Both flags must be true; if either one is false, the else branch clears the projection
        // settings.
        if (landscape.isBinary() && landscape.isUseIntegratedTransportManagement()) {
            // The routing rules config is read from the source tracked object and merged with any
            // existing configuration. This must happen before the validations below, which read
            // getRoutingRulesConfig from the enriched data.
            routingRulesService.enrichTransportConfigurationDataWithRoutingRulesConfig(
                transportConfigurationData,
                existingTransportConfigurationData,
                routingRulesService.getRulesConfig(sourceTrackedObject, batchMode)
            );
            // Receiver projection configs are taken from the source object's payload and merged
            // with the existing data. The two validations below then check this merged list.
            receiversAndInterfacesProjectionService.enrichTransportConfigurationDataWithReceiverProjectionConfigs(
                transportConfigurationData,
                existingTransportConfigurationData,
                receiversAndInterfacesProjectionService.getReceiverProjectionConfigsFromPayload(sourceTrackedObject, batchMode)
            );
            // Receiver projection errors are appended to the shared list, which may already hold
            // errors added by the superclass build.
            transportConfigurationValidationErrors.addAll(
                receiversAndInterfacesProjectionService.validateReceiverProjectionConfigs(
                    landscape,
                    sourceTrackedObject,
                    transportConfigurationData.getReceiverProjectionConfigs()
                )
            );
            // This check compares the receiver projections with the interface rule configs that
            // the routing-rules step above set on the data.
            transportConfigurationValidationErrors.addAll(
                receiversAndInterfacesProjectionService.validateInterfaceProjectionConfigsAndInterfaceRuleConfigsCompliance(
                    landscape,
                    sourceTrackedObject,
                    transportConfigurationData.getReceiverProjectionConfigs(),
                    transportConfigurationData.getRoutingRulesConfig().getInterfaceRuleConfigs()
                )
            );
        } else {
            // Resetting to an empty list here keeps the data consistent with the save-time rule
            // that forbids non-empty receiver projections outside binary,
            // integrated-transport-management landscapes. Merging and projection-before-mapping
            // are also switched off.
            transportConfigurationData.setReceiverProjectionConfigs(Collections.emptyList());
            transportConfigurationData.setMergeICOs(false);
            transportConfigurationData.setApplyProjectionBeforeNameMapping(false);
        }
        return transportConfigurationData;
    }

    /**
     * Runs when transport configuration data is saved. Unlike the build, it throws on the first
     * failing group of checks instead of collecting errors.
     */
    @Override
    protected void validateTransportConfigurationData(
        Landscape landscape,
        TrackedObject trackedObject,
        TransportConfigurationData transportConfigurationData
    ) {
        // The superclass checks run first, so their failures surface before any ICO-specific
        // check.
        super.validateTransportConfigurationData(landscape, trackedObject, transportConfigurationData);
        if (landscape.isBinary() && landscape.isUseIntegratedTransportManagement()) {
            ProIcoTransportConfigurationData proIcoTransportConfigurationData =
                transportConfigurationData.as(ProIcoTransportConfigurationData.class);
            // The same two checks used during the build are run again on the data being saved, and
            // all their errors are gathered into a single list.
            List<TransportConfigurationValidationError> validationErrors =
                receiversAndInterfacesProjectionService.validateReceiverProjectionConfigs(landscape, trackedObject, proIcoTransportConfigurationData.getReceiverProjectionConfigs());
            validationErrors.addAll(
                receiversAndInterfacesProjectionService.validateInterfaceProjectionConfigsAndInterfaceRuleConfigsCompliance(
                    landscape,
                    trackedObject,
                    proIcoTransportConfigurationData.getReceiverProjectionConfigs(),
                    proIcoTransportConfigurationData.getRoutingRulesConfig().getInterfaceRuleConfigs()
                )
            );
            // All errors are reported in one exception. For example, two errors "A" and "B" give
            // the message "Couldn't save transport configuration:\nA;\nB".
            if (CollectionUtils.isNotEmpty(validationErrors)) {
                throw new ApplicationException(
                    String.format(
                        "Couldn't save transport configuration:\n%s",
                        StringUtils.join(
                            validationErrors.stream().map(TransportConfigurationValidationError::getError).collect(Collectors.toList()),
                            ";\n"
                        )
                    )
                );
            }
        } else {
            // Outside binary, integrated-transport-management landscapes, any non-empty receiver
            // projection list is refused, while a null or empty list passes.
            if (CollectionUtils.isNotEmpty(
                transportConfigurationData.as(ProIcoTransportConfigurationData.class).getReceiverProjectionConfigs()
            )) {
                throw new ApplicationException(
                    "Couldn't save transport configuration with receivers and interfaces projection for non binary or integrated transport management landscape"
                );
            }
        }
    }
}
