/*
 * Spring service that builds transport configuration for business component tracked objects,
 * reusing the workflow of its business system or component base class. It reads a business
 * component either from the tracked object's stored payload or live from an agent's directory
 * system. It turns the component into three parameters: party, component and description. Building
 * configuration data happens in two steps. First the object name mapping parameters across
 * landscape items are computed and returned as an untyped object. Then
 * buildTransportConfigurationData casts them back and combines them with the object property
 * parameters produced by the base class.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProBusinessComponentTransportConfigurationService extends ProBusinessSystemOrComponentAbstractTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProBusinessComponentTransportConfigurationService.class);

    /**
     * Directory client that reads business components from an agent system. Only
     * getObjectWhichContainsParametersFromAgentSystem uses it.
     */
    private final BusinessComponentClient businessComponentClient;

    /**
     * Every dependency except the business component client goes to the base class. Parameter
     * trimming defaults to true when the property is absent.
     */
    public ProBusinessComponentTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade,
        ProPartyTransportConfigurationService proPartyTransportConfigurationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        BusinessComponentClient businessComponentClient
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade,
            proPartyTransportConfigurationService,
            trackedObjectsServiceFacade
        );
        this.businessComponentClient = businessComponentClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // Registers this service only for COMPONENT tracked objects.
        return Collections.singletonList(TrackedObjectType.COMPONENT);
    }

    /**
     * A null input gives an empty mutable list. Any other input must be a BusinessComponent, or
     * the cast throws. The result always holds three entries in a fixed order: party ID, component
     * ID, then description.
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
        BusinessComponent businessComponent = (BusinessComponent) objectWhichContainsParameters;

        transportConfigurationParameters.add(
            createTransportConfigurationParameterForPartyName(
                businessComponent.getBusinessComponentID().getPartyID(),
                parameterMetadataCreator
            )
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForComponentName(
                businessComponent.getBusinessComponentID().getComponentID(),
                parameterMetadataCreator
            )
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(businessComponent.getDescription(), parameterMetadataCreator)
        );
        return transportConfigurationParameters;
    }

    /**
     * The payload is looked up by the tracked object's payload id within its organization, with
     * batchMode passed through. The decompressed payload is then deserialized into a
     * BusinessComponent.
     */
    @Override
    public BusinessComponent getObjectWhichContainsParameters(TrackedObject businessComponentTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            businessComponentTrackedObject.getPayloadId(),
            businessComponentTrackedObject.getOrganizationId(),
            batchMode
        );

        return IntegrationDirectoryUtils.deserializeBusinessComponent(payloadEntry.getDecompressedPayload());
    }

    /**
     * The object name is converted to a communication component ID and requested as a one-element
     * list, and the first result is returned. An empty result throws ApplicationException naming
     * the object and the agent's system id. Directory failures are rethrown as
     * ApplicationException with a message built by ExceptionHandler.
     */
    @Override
    public BusinessComponent getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            return businessComponentClient.read(connectionProperties, Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(objectName)))
                .stream()
                .findFirst()
                .orElseThrow(
                    () -> new ApplicationException(
                        String.format(
                            "Couldn't find business component %s on agent system %s",
                            objectName,
                            agent.getSystemId()
                        )
                    )
                );
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Cannot fetch business component %s. Agent system id: %s:", objectName, agent.getSystemId())
                )
            );
        }
    }

    /**
     * Returns the list of object name mapping parameter data that buildTransportConfigurationData
     * later casts back. The steps run in order: choose the scenario mapping mode, merge the source
     * parameters with any previously stored mapping values, build the parameter data, then compare
     * and update it.
     */
    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // New configurations turn on scenario mapping only for non-binary landscapes when the
        // environment flag is set. Existing data replaces this with its stored flag, so an earlier
        // saved choice always wins.
        boolean useScenarioMapping = !landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT;
        // Stays null when there is no existing configuration, and is passed on that way to the
        // helpers below.
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap = null;
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            objectNameMappingParameterNameToExistingParameterDataMap = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        // Keys the source parameters by parameter name, together with any previously stored
        // mapping parameter data.
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap =
            createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
                sourceLandscapeItemParameters,
                objectNameMappingParameterNameToExistingParameterDataMap
            );

        // Builds the communication component ID mapping data for the projected landscape items
        // only, honouring the scenario mapping mode chosen above.
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList =
            buildTransportConfigurationParameterDataListForCommunicationComponentId(
                landscape,
                landscapeItemIdsProjection,
                objectNameMappingParameterNameToExistingParameterDataMap,
                parameterNameToTransportConfigurationParameterMetadataAndValueMap,
                useScenarioMapping,
                batchMode
            );

        // Receives the freshly built list, and may add entries to the caller's validation error
        // list.
        compareAndUpdateDirectoryObjectNameParameters(
            useScenarioMapping,
            landscape,
            landscapeItemIdsProjection,
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            transportConfigurationParameterDataList,
            transportConfigurationValidationErrors,
            batchMode
        );

        // Returned as Object to fit the base class signature. buildTransportConfigurationData
        // depends on it being a List of TransportConfigurationParameterData.
        return transportConfigurationParameterDataList;
    }

    @Override
    protected TransportConfigurationData buildTransportConfigurationData(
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
        // Always starts from new data. From existing data only the transport-denied and
        // scenario-mapping flags are copied, and that data must be
        // ProBusinessComponentTransportConfigurationData, or the cast throws.
        ProBusinessComponentTransportConfigurationData response = new ProBusinessComponentTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(((ProBusinessComponentTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        // Unchecked cast that depends on getObjectUsedToBuildObjectNamesMappingBetweenSystems
        // returning a parameter data list.
        response.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);

        List<TransportConfigurationParameterData> transportConfigurationParameters = initializeTransportConfigurationParameters(
            landscape,
            sourceLandscapeItemParameters,
            landscapeItemToTransportConfigurationObjectMetadataMap,
            existingTransportConfigurationData,
            landscapeItemIdsProjection,
            sourceTrackedObject,
            transportConfigurationValidationErrors,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );

        // Only directory object property parameters go into the object parameters. Entries of any
        // other metadata type are dropped from the response.
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    response.getObjectParameters().add(transportConfigurationParameter);
                    break;
            }
        }
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        // Maps each landscape item id to its item, so parameter entries keyed by item id can be
        // given that item's system description.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );
        ProBusinessComponentTransportConfigurationData proBusinessComponentTransportConfigurationData =
            (ProBusinessComponentTransportConfigurationData) transportConfigurationData;
        // Only the object name mapping parameters are enriched here. The object parameters are
        // left as they are.
        enrichTransportConfigurationParameterDataList(
            idToLandscapeItemMap,
            proBusinessComponentTransportConfigurationData.getObjectNameMappingParameters()
        );
    }

    /**
     * Both base class encryption hooks are no-ops here, so the data is kept exactly as built
     * whether or not an existing configuration was found.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
        // nothing to encrypt for a business component
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {
        // nothing to encrypt for a business component
    }

}
