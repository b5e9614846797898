/*
 * Builds transport configurations for integration directory channel objects of the PRO platform.
 * The channel definition is read as XML from the directory of the tracked object's agent system,
 * deserialized, and flattened into metadata/value pairs: the three name parts, description and
 * adapter engine, adapter-specific attributes and module parameters. The base service drives the
 * overall flow and calls the overridden hooks here to fetch parameters, build the object name
 * mapping and sort parameters into a ProChannelTransportConfigurationData. Party and component
 * name mapping is handed to the business component or business system service of the related
 * tracked object. Password values are masked with a stub when read, and on save they are either
 * encrypted or replaced by the value already stored.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelModulePropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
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
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.pro.adaptermetadata.AttributeInfo;
import com.garravan.irt.devops.transport.pro.adaptermetadata.PiAdapterMetadata;
import com.garravan.irt.devops.transport.pro.adaptermetadata.PiAdapterMetadataParser;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.IrtCipher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service that plugs channel-specific behaviour into ProTransportConfigurationService. It
 * holds no mutable state of its own, so one instance serves every request. Everything it learns
 * about a channel is read again from the directory on each call.
 */
@Service
public class ProChannelTransportConfigurationService extends ProTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProChannelTransportConfigurationService.class);

    /**
     * Reads the channel definition as XML from the integration directory of an agent system, given
     * its connection properties and channel ID.
     */
    private final CommunicationChannelClient communicationChannelClient;
    /**
     * Used for party/component name mapping when the channel's related tracked object has type
     * COMPONENT.
     */
    private final ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService;
    /**
     * Used for party/component name mapping when the related tracked object is not a COMPONENT,
     * which with the search below means a SYSTEM.
     */
    private final ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService;
    /**
     * The same facade is also handed to the base class. This copy loads the source tracked object
     * in getCurrentTransportConfiguration.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Supplies adapter metadata per adapter type. It feeds the attribute information map attached
     * to the current configuration.
     */
    private final PiAdapterMetadataParser piAdapterMetadataParser;

    /**
     * Most dependencies are forwarded to the base service. Parameter trimming in transport
     * configurations defaults to true when the property is absent.
     */
    public ProChannelTransportConfigurationService(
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
        CommunicationChannelClient communicationChannelClient,
        ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
        ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        PiAdapterMetadataParser piAdapterMetadataParser
    ) {
        super(
            trackedObjectsServiceFacade,
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade
        );
        this.communicationChannelClient = communicationChannelClient;
        this.proBusinessComponentTransportConfigurationService = proBusinessComponentTransportConfigurationService;
        this.proBusinessSystemTransportConfigurationService = proBusinessSystemTransportConfigurationService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.piAdapterMetadataParser = piAdapterMetadataParser;
    }

    /**
     * The only tracked object type this service serves is CHANNEL.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.CHANNEL);
    }

    /**
     * Loads the landscape and the source tracked object, both scoped to the organization. It reads
     * the live channel definition and rejects adapter types that cannot be transported. The
     * inherited builder then produces the configuration. The module map and adapter attribute map
     * are attached before the replacement strategy is applied. Any failure while reading or
     * parsing the channel surfaces as an ApplicationException from
     * getObjectWhichContainsParametersFromAgentSystem.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId): {}, {}, {}, {}, {}",
            landscapeId,
            trackedObjectId,
            landscapeItemIdsProjection,
            organizationId,
            batchMode
        );
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
            landscapeId,
            organizationId,
            batchMode
        );

        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(
            trackedObjectId,
            organizationId,
            batchMode
        );
        // The latest-version rule applies only when the landscape is not PRO or uses integrated
        // transport management. In a PRO landscape without it, an older version of the tracked
        // object is accepted. If the rule applies and a next version ID exists, Assert throws
        // IllegalArgumentException.
        if (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) {
            Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");
        }

        // This is a remote read through the object's agent. It throws if the channel cannot be
        // fetched or has no channel ID.
        CommunicationChannel channelModel = getObjectWhichContainsParameters(sourceTrackedObject, batchMode);
        // The adapter type comes from the adapter metadata name in the live channel, not from the
        // stored tracked object. A name that maps to UNDEFINED stops the request before any
        // configuration is built.
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(channelModel.getAdapterMetadata().getName());
        if (adapterType.equals(AdapterType.UNDEFINED)) {
            throw new ApplicationException(String.format("Adapter type %s is not supported for transport", channelModel.getAdapterMetadata().getName()));
        }
        log.debug("Source tracked object adapter type: {}", adapterType);

        // The metadata creator is built from the tracked object's stored adapter type. Password
        // and non-transportable flags therefore follow the stored type, even though the check
        // above used the live channel's type.
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            channelModel,
            landscapeItemIdsProjection,
            getParameterMetadataCreator(sourceTrackedObject),
            batchMode
        );

        // Maps module name to parameter group ID so module parameters can be matched to their
        // module. The map is empty when the channel has no module process.
        currentTransportConfiguration.setModulesMap(getModulesMap(channelModel));
        // The attribute map is collected on a best-effort basis. A failure leaves an empty map
        // instead of failing the whole request.
        currentTransportConfiguration.setAttributesInfoMap(getAdapterAttributesMap(channelModel));

        // Runs last, after both maps are attached, on the fully built configuration.
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        return currentTransportConfiguration;
    }

    /**
     * Returns a factory that turns creator input into the concrete metadata subclass for its type.
     * The adapter type is read once from the tracked object's deserialized additional data and
     * captured by the lambda. Every call then classifies attributes and module properties against
     * that same adapter type. Each call creates a new metadata object, so callers may mutate the
     * result, as the namespace setter below does.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {

        // Evaluated when the creator is made, not on each apply. A tracked object without channel
        // info fails here instead of later.
        AdapterType adapterType = sourceObject.getDeserializedAdditionalData().getChannelInfo().getAdapterType();

        return inputData -> {
            switch (inputData.getTransportConfigurationParameterMetadataType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    return new ProDirectoryObjectPropertyTransportConfigurationParameterMetadata(
                        inputData.getParameterName()
                    );
                // Whether an adapter-specific attribute counts as a password or as
                // non-transportable is decided by adapter type and attribute name together. The
                // same attribute name can be classified differently for two adapters.
                case PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    return new ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata(
                        inputData.getParameterName(),
                        ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForAdapterSpecificAttribute(adapterType, inputData.getParameterName()),
                        ProChannelTransportConfigurationParameterMetadata.isNonTransportableForAdapterSpecificAttribute(adapterType, inputData.getParameterName())
                    );
                // Module properties are classified by adapter type and property name. They also
                // keep their parameter group ID, so equal names in different groups stay distinct.
                case PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    return new ProChannelModulePropertyTransportConfigurationParameterMetadata(
                        inputData.getParameterName(),
                        ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, inputData.getParameterName()),
                        ProChannelTransportConfigurationParameterMetadata.isNonTransportableForModuleProperty(adapterType, inputData.getParameterName()),
                        inputData.getParameterGroupId()
                    );
                // Used for the party, component and channel name parts.
                case PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    return new ProDirectoryObjectNameTransportConfigurationParameterMetadata(
                        inputData.getParameterName()
                    );
                // Any other metadata type has no channel representation and stops the build with
                // an ApplicationException.
                default:
                    throw new ApplicationException(
                        String.format(
                            "Creation of pro transport configuration parameter metadata is not supported for type %s",
                            inputData.getTransportConfigurationParameterMetadataType()
                        )
                    );
            }
        };
    }

    /**
     * Flattens a channel into metadata/value pairs in a fixed order: name parts, then description
     * and adapter engine, then adapter-specific attributes, then module properties. A null object
     * yields an empty list. Any other non-channel object fails the cast with ClassCastException.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters, Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        CommunicationChannel communicationChannelModel = (CommunicationChannel) objectWhichContainsParameters;
        transportConfigurationParameters.addAll(prepareTransportConfigurationParametersForChannelNameProperties(communicationChannelModel, parameterMetadataCreator));
        transportConfigurationParameters.addAll(prepareTransportConfigurationParametersForChannelProperties(communicationChannelModel, parameterMetadataCreator));
        transportConfigurationParameters.addAll(prepareTransportConfigurationParametersForAdapterProperties(communicationChannelModel, parameterMetadataCreator));
        transportConfigurationParameters.addAll(prepareTransportConfigurationParametersForModuleProperties(communicationChannelModel, parameterMetadataCreator));

        return transportConfigurationParameters;
    }

    @Override
    public CommunicationChannel getObjectWhichContainsParameters(TrackedObject channelTrackedObject, boolean batchMode) {
        // The agent determines which system's directory the channel is read from.
        Agent agent = agentDao.getById(channelTrackedObject.getAgentId(), batchMode);
        return getObjectWhichContainsParametersFromAgentSystem(channelTrackedObject.getName(), agent, batchMode);
    }

    /**
     * Converts the object name to a channel ID and reads the channel XML from the agent's
     * directory. It deserializes the XML as UTF-8 bytes and rejects a result without a channel ID.
     * Any exception along the way, including that rejection, is rethrown as an
     * ApplicationException. The message names the object, the agent system ID and the root cause,
     * and the original exception is kept as the cause.
     */
    @Override
    public CommunicationChannel getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            // The connection properties are taken from the agent, so the agent must carry
            // directory connection data.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            CommunicationChannelID communicationChannelID = TrackedObject.getCommunicationChannelIDFromName(objectName);
            // The error message raised when deserialization fails does not carry the raw channel XML.
            String channelXml = communicationChannelClient.readByHmi(connectionProperties, communicationChannelID);
            CommunicationChannel communicationChannelModel = IntegrationDirectoryUtils.deserializeCommunicationChannel(channelXml.getBytes(StandardCharsets.UTF_8));
            // A channel without an ID cannot produce the name parameters or be matched to related
            // objects, so it is refused here.
            if (communicationChannelModel.getCommunicationChannelID() == null) {
                throw new ApplicationException("CommunicationChannelID is null");
            }
            return communicationChannelModel;
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format(
                    "Cannot parse payload for communication channel %s. Agent system id: %s. Root cause: %s.",
                    objectName,
                    agent.getSystemId(),
                    ExceptionUtils.getRootCause(ex)
                ),
                ex
            );
        }
    }

    /**
     * Builds the per-landscape-item object name mapping for the party, component and channel name
     * parameters. Only PRO_DIRECTORY_OBJECT_NAME parameters are taken from the source list. For
     * each one, metadata stored in the existing configuration wins over fresh metadata, so user
     * choices such as inherit flags persist. Party and component entries come from the inherited
     * communication component helper. The channel entry built here is appended by
     * compareAndUpdateDirectoryObjectNameParameters. The returned list is the object
     * buildTransportConfigurationData later stores as object name mapping parameters.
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
        // Without an existing configuration, scenario mapping is off and there are no stored
        // values to reuse.
        boolean useScenarioMapping = false;
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToParameterDataMap = null;
        if (existingTransportConfigurationData != null) {
            // The stored data is read through the PRO abstract type, so this works for any PRO
            // configuration data subclass.
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            objectNameMappingParameterNameToParameterDataMap = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        // Collects one entry per name parameter. Only the channel entry is used later, because
        // compareAndUpdateDirectoryObjectNameParameters picks entries by the channel parameter
        // name.
        List<TransportConfigurationParameterData> objectNameMappingParameters = new ArrayList<>();
        // Holds party and component source values keyed by parameter name. The channel part is
        // left out because its mapping comes from the loop's own result.
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap = new HashMap<>();
        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {
            if (sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getType()
                != TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA) {
                continue;
            }
            TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = null;
            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;
            // Stored metadata is looked up by parameter name. A match also supplies stored
            // per-item values for targets that do not inherit from the source.
            if (objectNameMappingParameterNameToParameterDataMap != null
                && objectNameMappingParameterNameToParameterDataMap.containsKey(sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName())) {
                existingTransportConfigurationParameterData = objectNameMappingParameterNameToParameterDataMap
                    .get(sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName());
                transportConfigurationParameterMetadata = existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            }

            // This is a new parameter, or there is no stored configuration, so the source metadata
            // is used.
            if (transportConfigurationParameterMetadata == null) {
                transportConfigurationParameterMetadata = sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();
            }

            if (transportConfigurationParameterMetadata != null
                && !transportConfigurationParameterMetadata.getParameterName().equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter())) {
                parameterNameToTransportConfigurationParameterMetadataAndValueMap.put(
                    transportConfigurationParameterMetadata.getParameterName(),
                    sourceLandscapeItemParameter
                );
            }

            // Example for landscape items S (source) and T1, source value "CH1": S always gets
            // "CH1". T1 gets "CH1" if the metadata inherits from source. Otherwise T1 gets its
            // stored value, for instance "CH_T", or null when nothing is stored.
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                // A null or empty projection means every landscape item is included. Otherwise
                // items outside the projection get no entry at all.
                if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection)
                    && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                    continue;
                }
                String landscapeItemId = landscapeItem.getId();
                // The source item and items set to inherit from the source both receive the source
                // value through the last statement of the loop.
                if (!landscapeItemId.equals(sourceLandscapeItem.getId()) && !transportConfigurationParameterMetadata.isInheritFromSource()) {
                    // A stored value is reused only when it is non-null. A stored null is treated
                    // like a missing value and written as null.
                    if (existingTransportConfigurationParameterData != null
                        && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                        String existingValue = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                        landscapeItemIdToValue.put(landscapeItemId, existingValue);
                        continue;
                    }
                    landscapeItemIdToValue.put(landscapeItemId, null);
                    continue;
                }
                landscapeItemIdToValue.put(landscapeItemId, sourceLandscapeItemParameter.getValue());
            }

            transportConfigurationParameterData.setLandscapeItemIdToValue(landscapeItemIdToValue);
            transportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterMetadata);
            objectNameMappingParameters.add(transportConfigurationParameterData);
        }
        // The inherited helper produces the party and component parameter data. It uses the stored
        // map and the source party/component values collected above. With scenario mapping enabled
        // it may take a different path.
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList = buildTransportConfigurationParameterDataListForCommunicationComponentId(
            landscape, landscapeItemIdsProjection, objectNameMappingParameterNameToParameterDataMap, parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            useScenarioMapping, batchMode
        );
        // Mutates the list returned by the helper. It adds the channel entry and marks party and
        // component as calculated. If a related component or system is found, its configuration is
        // applied to them.
        compareAndUpdateDirectoryObjectNameParameters(
            useScenarioMapping,
            objectNameMappingParameters,
            landscape,
            landscapeItemIdsProjection,
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            transportConfigurationParameterDataList,
            transportConfigurationValidationErrors,
            batchMode
        );
        return transportConfigurationParameterDataList;
    }

    /**
     * Joins the party, component and channel values for one landscape item into the
     * "party|component|channel" form. Example: party null, component "BC1" and channel "CH1" give
     * "|BC1|CH1", because joinWith writes null as an empty field. All three parameter names must
     * be present in the outer map.
     */
    @Override
    public String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    ) {
        return StringUtils.joinWith(
            "|",
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter()).get(landscapeItem.getId()),
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter()).get(landscapeItem.getId()),
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter()).get(landscapeItem.getId())
        );
    }

    /**
     * Creates new channel configuration data and copies the transport-denied and scenario-mapping
     * flags from the existing data. It attaches the object name mapping list built earlier. Each
     * parameter from the inherited initializer is then sorted into the list matching its metadata
     * type.
     */
    @Override
    protected TransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection, TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        ProChannelTransportConfigurationData response = new ProChannelTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            // When there is no existing data, both flags keep the defaults of a new
            // ProChannelTransportConfigurationData.
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            // The existing data must be channel configuration data, otherwise this cast throws
            // ClassCastException.
            response.setUseScenarioMapping(((ProChannelTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        // The object here is the list returned by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems, so the unchecked cast matches what
        // this class produces.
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
        // Description and adapter engine go to object parameters, adapter attributes to their own
        // list, and module properties to the module list.
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    response.getObjectParameters().add(transportConfigurationParameter);
                    break;
                case PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    response.getAdapterSpecificAttributeParameters().add(transportConfigurationParameter);
                    break;
                case PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    response.getModuleParameters().add(transportConfigurationParameter);
                    break;
                // Other types, including name parts already held in the object name mapping list,
                // are dropped here.
                default:
                    break;
            }
        }
        return response;
    }

    /**
     * Adds landscape item system descriptions to the entry keys of the adapter-specific, module
     * and object name mapping lists. Object parameters such as description and adapter engine are
     * not passed in, so their keys stay unchanged.
     */
    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        // Maps landscape item ID to item so each parameter entry can find its item's system
        // description.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters());
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proChannelTransportConfigurationData.getModuleParameters());
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proChannelTransportConfigurationData.getObjectNameMappingParameters());
    }

    /**
     * Used when a saved configuration already exists for the object. Stored adapter-specific and
     * module parameters are indexed by parameter key. A target value that is still the "<non-blank
     * pwd>" stub is then replaced by the password already stored for that item. Any other
     * non-blank password value is encrypted. Object parameters and name mapping parameters are not
     * touched.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
        ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
        // The stored configuration must hold channel configuration data, otherwise the cast throws
        // ClassCastException.
        ProChannelTransportConfigurationData foundProChannelTransportConfigurationData = (ProChannelTransportConfigurationData) foundTransportConfiguration.getDeserializedAdditionalData()
            .getTransportConfigurationData();

        // Keys come from getParameterKey so they line up with the lookup in the three-argument
        // encryption method.
        Map<String, TransportConfigurationParameterData> adapterSpecificAttributeParameterNameToParameterDataMap = Utils.buildIdToObjectMap(
            foundProChannelTransportConfigurationData.getAdapterSpecificAttributeParameters(),
            transportConfigurationParameterData -> transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterKey()
        );
        Map<String, TransportConfigurationParameterData> moduleParameterNameToParameterDataMap = Utils.buildIdToObjectMap(
            foundProChannelTransportConfigurationData.getModuleParameters(),
            transportConfigurationParameterData -> transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterKey()
        );
        encryptPasswordParametersForTransportConfigurationParameterDataList(
            sourceLandscapeItem,
            proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters(),
            adapterSpecificAttributeParameterNameToParameterDataMap
        );
        encryptPasswordParametersForTransportConfigurationParameterDataList(
            sourceLandscapeItem,
            proChannelTransportConfigurationData.getModuleParameters(),
            moduleParameterNameToParameterDataMap
        );
    }

    /**
     * Used when nothing is stored yet, so there is no stored password to restore. A stub value for
     * a target item fails the assertion unless that parameter inherits from target.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {
        ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
        encryptPasswordParametersForTransportConfigurationParameterDataList(
            sourceLandscapeItem,
            proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()
        );
        encryptPasswordParametersForTransportConfigurationParameterDataList(sourceLandscapeItem, proChannelTransportConfigurationData.getModuleParameters());
    }

    /**
     * Only adapter-specific attributes take part in the replacement strategy. Module, object and
     * name parameters are not offered to it.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((ProChannelTransportConfigurationData) transportConfigurationData).getAdapterSpecificAttributeParameters();
    }

    /**
     * Returns party, component and channel name pairs in that order. Returns an empty list when
     * the channel has no ID, although channels read through
     * getObjectWhichContainsParametersFromAgentSystem always have one. Party and component use
     * inherited helpers, while the channel pair is built here.
     */
    private List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForChannelNameProperties(
        CommunicationChannel communicationChannelModel,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (communicationChannelModel.getCommunicationChannelID() != null) {
            CommunicationChannelID communicationChannelID = communicationChannelModel.getCommunicationChannelID();
            transportConfigurationParameters.add(
                createTransportConfigurationParameterForPartyName(
                    communicationChannelID.getPartyID(),
                    parameterMetadataCreator
                )
            );
            transportConfigurationParameters.add(
                createTransportConfigurationParameterForComponentName(
                    communicationChannelID.getComponentID(),
                    parameterMetadataCreator
                )
            );
            // The cast holds because the creator returns this type for directory-object-name
            // input.
            ProDirectoryObjectNameTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (ProDirectoryObjectNameTransportConfigurationParameterMetadata) parameterMetadataCreator.apply(
                    TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                        ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter()
                    )
                );
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue =
                new TransportConfigurationParameterMetadataAndValue(transportConfigurationParameterMetadata, communicationChannelID.getChannelID());
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }
        return transportConfigurationParameters;
    }

    /**
     * Always returns exactly two pairs, description first and adapter engine second. Their values
     * may be null when the channel lacks them.
     */
    private List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForChannelProperties(
        CommunicationChannel communicationChannelModel,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(
                communicationChannelModel.getDescription(),
                parameterMetadataCreator
            )
        );
        // The adapter engine is created as a directory object property named by
        // ADAPTER_ENGINE_NAME.
        transportConfigurationParameters.add(
            TransportConfigurationParameterMetadataAndValue.builder()
                .transportConfigurationParameterMetadata(
                    parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectProperty(
                            ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.ADAPTER_ENGINE_NAME.getParameterName()
                        )
                    )
                )
                .value(communicationChannelModel.getAdapterEngineName())
                .build()
        );
        return transportConfigurationParameters;
    }

    /**
     * Creates one pair per adapter-specific attribute. A null or empty attribute list gives no
     * pairs. Password attributes with a non-blank value are masked with the "<non-blank pwd>"
     * stub, so the real value never appears as the displayed value. Example: a password attribute
     * holding "secret" yields value "<non-blank pwd>", while one holding "" keeps "".
     */
    private List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForAdapterProperties(
        CommunicationChannel communicationChannelModel,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(communicationChannelModel.getAdapterSpecificAttribute())) {
            for (GenericProperty genericProperty : communicationChannelModel.getAdapterSpecificAttribute()) {
                ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                    (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProChannelAdapterSpecificAttr(
                            genericProperty.getName()
                        )
                    );
                // The creator only receives the name, so the namespace is copied afterwards to
                // keep attributes with equal names but different namespaces apart.
                transportConfigurationParameterMetadata.setNamespace(genericProperty.getNamespace());
                // Blank passwords are not masked, which lets later checks see that no password is
                // configured.
                String value = transportConfigurationParameterMetadata.isPassword() && !StringUtils.isBlank(genericProperty.getPropertyValue().getValue())
                    ? "<non-blank pwd>"
                    : genericProperty.getPropertyValue().getValue();
                TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue =
                    new TransportConfigurationParameterMetadataAndValue(transportConfigurationParameterMetadata, value);

                // When the property has an empty control password field, the real value is also
                // kept on the pair as the password in open format. When that field is filled, only
                // the stub or blank value remains on the pair.
                if (StringUtils.isEmpty(genericProperty.getControlPwd()) && transportConfigurationParameterMetadata.isPassword()) {
                    transportConfigurationParameterMetadataAndValue.setPasswordInOpenFormat(genericProperty.getPropertyValue().getValue());
                }
                transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
            }
        }
        return transportConfigurationParameters;
    }

    /**
     * Walks every parameter group of the module process and creates one pair per parameter. It
     * uses the same stub masking and open-format rule as adapter attributes. A channel without a
     * module process yields an empty list.
     */
    private List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForModuleProperties(
        CommunicationChannel communicationChannelModel,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (communicationChannelModel.getModuleProcess() != null) {
            for (ParameterGroup parameterGroup : communicationChannelModel.getModuleProcess().getParameterGroup()) {
                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                    // The group ID is passed in so the metadata ties the property to its module's
                    // parameter group.
                    ProChannelModulePropertyTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                        (ProChannelModulePropertyTransportConfigurationParameterMetadata) parameterMetadataCreator.apply(
                            TransportConfigurationParameterMetadataCreatorInputData.createForProChannelModuleProperty(
                                property.getName(),
                                parameterGroup.getParameterGroupID()
                            )
                        );

                    String value = transportConfigurationParameterMetadata.isPassword() && !StringUtils.isBlank(property.getValue())
                        ? "<non-blank pwd>"
                        : property.getValue();
                    TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue =
                        new TransportConfigurationParameterMetadataAndValue(transportConfigurationParameterMetadata, value);
                    if (StringUtils.isEmpty(property.getControlPwd()) && transportConfigurationParameterMetadata.isPassword()) {
                        transportConfigurationParameterMetadataAndValue.setPasswordInOpenFormat(property.getValue());
                    }
                    transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
                }
            }
        }
        return transportConfigurationParameters;
    }

    /**
     * Maps each process step's module name to its parameter group ID. If two steps name the same
     * module, the later step wins because of HashMap.put. Without a module process the map is
     * empty.
     */
    private Map<String, String> getModulesMap(CommunicationChannel communicationChannelModel) {
        Map<String, String> modulesMap = new HashMap<>();
        if (communicationChannelModel.getModuleProcess() != null) {
            for (ProcessStep processStep : communicationChannelModel.getModuleProcess().getProcessStep()) {
                modulesMap.put(
                    processStep.getModuleName(),
                    processStep.getParameterGroupID()
                );
            }
        }
        return modulesMap;
    }

    /**
     * Looks up adapter metadata by the channel's adapter type. It collects GUI context for
     * adapter-specific attributes using the direction, the transport protocol and version, and the
     * message protocol and version. Any exception, including a direction name that
     * ChannelDirection does not define, is logged as a warning and yields an empty map.
     */
    private Map<String, AttributeInfo> getAdapterAttributesMap(CommunicationChannel communicationChannelModel) {
        try {
            PiAdapterMetadata adapterMetadata = piAdapterMetadataParser.getForType(AdapterType.createFromAdapterMetadataName(communicationChannelModel.getAdapterMetadata()
                .getName()));
            // Converts between the two direction enums by name, so their constant names must
            // match.
            return adapterMetadata.collectGuiContextForAdapterSpecificAttributes(
                ChannelDirection.valueOf(communicationChannelModel.getDirection().name()),
                communicationChannelModel.getTransportProtocol(),
                communicationChannelModel.getTransportProtocolVersion(),
                communicationChannelModel.getMessageProtocol(),
                communicationChannelModel.getMessageProtocolVersion()
            );
        } catch (Exception ex) {
            log.warn("Couldn't collect adapter attributes information from adapter metadata: " + ex.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Encrypts password values of target landscape items when no stored configuration exists.
     * Source item values are never changed. A target must have a non-blank password unless the
     * parameter inherits from target or the source password is blank. Non-blank values are trimmed
     * and encrypted, and the stub is rejected unless the parameter inherits from target. Blank
     * values are only trimmed, so null stays null and "  " becomes "". Example: target value " pw
     * " becomes the encryption of "pw".
     */
    private void encryptPasswordParametersForTransportConfigurationParameterDataList(
        LandscapeItem sourceLandscapeItem,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            ProChannelTransportConfigurationParameterMetadata proChannelTransportConfigurationParameterMetadata =
                (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            // Values are rewritten in place through the map entries, so the parameter data passed
            // in is modified directly.
            for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                boolean parameterIsPassword = proChannelTransportConfigurationParameterMetadata.isPassword();
                boolean parameterIsRelatedToSourceLandscapeItem = landscapeItemIdToValueEntry.getKey().equals(sourceLandscapeItem.getId());
                String value = landscapeItemIdToValueEntry.getValue();
                if (parameterIsPassword && !parameterIsRelatedToSourceLandscapeItem) {
                    // If the source has no password, targets are not forced to define one either.
                    boolean sourceLandscapeItemHasEmptyPassword = StringUtils.isBlank(transportConfigurationParameterData.getLandscapeItemIdToValue().get(sourceLandscapeItem.getId()));
                    Assert.isTrue(
                        proChannelTransportConfigurationParameterMetadata.isInheritFromTarget() || sourceLandscapeItemHasEmptyPassword || StringUtils.isNotBlank(value),
                        String.format(
                            "Password parameter %s is required. Configure password or keep password parameter inherited from target",
                            proChannelTransportConfigurationParameterMetadata.getDisplayedParameterName()
                        )
                    );
                    // Here a stub would mean a password that exists only in a stored
                    // configuration, and there is none.
                    if (StringUtils.isNotBlank(value)) {
                        Assert.isTrue(
                            proChannelTransportConfigurationParameterMetadata.isInheritFromTarget() || !"<non-blank pwd>".equals(value),
                            String.format(
                                "Stub value was received for password parameter %s. It can't be saved. Configure password or keep password parameter inherited from target.",
                                proChannelTransportConfigurationParameterMetadata.getDisplayedParameterName()
                            )
                        );
                        // Trimming comes before encryption, so surrounding spaces are never part
                        // of the encrypted password.
                        landscapeItemIdToValueEntry.setValue(IrtCipher.encrypt(value.trim()));
                    } else {
                        landscapeItemIdToValueEntry.setValue(StringUtils.trim(value));
                    }
                }
            }
        }
    }

    /**
     * Same checks as the two-argument variant, but a target value equal to the "<non-blank pwd>"
     * stub is resolved from stored data. The stored parameter is found by key, and its value for
     * the same landscape item replaces the stub without being encrypted again. That stored value
     * must not be the stub itself unless the parameter inherits from target. Other non-blank
     * values are trimmed and encrypted, and blank values are trimmed.
     */
    private void encryptPasswordParametersForTransportConfigurationParameterDataList(
        LandscapeItem sourceLandscapeItem,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        Map<String, TransportConfigurationParameterData> transportConfigurationParameterDataMap
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            ProChannelTransportConfigurationParameterMetadata proChannelTransportConfigurationParameterMetadata =
                (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                boolean parameterIsPassword = proChannelTransportConfigurationParameterMetadata.isPassword();
                boolean parameterIsRelatedToSourceLandscapeItem = landscapeItemIdToValueEntry.getKey().equals(sourceLandscapeItem.getId());
                String value = landscapeItemIdToValueEntry.getValue();
                if (parameterIsPassword && !parameterIsRelatedToSourceLandscapeItem) {
                    boolean sourceLandscapeItemHasEmptyPassword = StringUtils.isBlank(transportConfigurationParameterData.getLandscapeItemIdToValue().get(sourceLandscapeItem.getId()));
                    Assert.isTrue(
                        proChannelTransportConfigurationParameterMetadata.isInheritFromTarget() || sourceLandscapeItemHasEmptyPassword || StringUtils.isNotBlank(value),
                        String.format(
                            "Password parameter %s is required. Configure password or keep password parameter inherited from target",
                            proChannelTransportConfigurationParameterMetadata.getDisplayedParameterName()
                        )
                    );
                    if (StringUtils.isNotBlank(value) && "<non-blank pwd>".equals(value)) {
                        // the stub stands for the already stored password, so the stored encrypted value is kept
                        TransportConfigurationParameterData foundTransportConfigurationParameterData =
                            transportConfigurationParameterDataMap.get(proChannelTransportConfigurationParameterMetadata.getParameterKey());
                        String realPasswordEncrypted = foundTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemIdToValueEntry.getKey());
                        Assert.isTrue(
                            proChannelTransportConfigurationParameterMetadata.isInheritFromTarget()
                                || !"<non-blank pwd>".equals(realPasswordEncrypted),
                            String.format(
                                "Stub value was received for password parameter %s. It can't be saved. Configure password or keep password parameter inherited from target.",
                                proChannelTransportConfigurationParameterMetadata.getDisplayedParameterName()
                            )
                        );
                        landscapeItemIdToValueEntry.setValue(realPasswordEncrypted);

                    } else if (StringUtils.isNotBlank(value)) {
                        // A value typed in by the user replaces the stored one and is encrypted
                        // like a new password.
                        landscapeItemIdToValueEntry.setValue(IrtCipher.encrypt(value.trim()));
                    } else {
                        landscapeItemIdToValueEntry.setValue(StringUtils.trim(value));
                    }
                }
            }
        }
    }

    /**
     * Completes the name mapping list. It indexes the helper's party/component entries by
     * parameter name, adds the channel entry built from the channel itself, and appends that
     * channel entry to the list. Party and component are then flagged as calculated from a related
     * configuration. If the source has a party or component, the related component or system
     * tracked object is searched and its service applies its configuration to the indexed entries.
     */
    private void compareAndUpdateDirectoryObjectNameParameters(
        boolean useScenarioMapping,
        List<TransportConfigurationParameterData> objectNameMappingParameters,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // Keyed by parameter name, which the lookups with party, component and channel names below
        // rely on.
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataCalculatedFromChannelMap =
            ProAbstractTransportConfigurationData.buildObjectNameMappingParametersMap(transportConfigurationParameterDataList);
        // Only the channel entry from the object name loop is taken. Party and component come from
        // the helper's list.
        for (TransportConfigurationParameterData transportConfigurationParameterData : objectNameMappingParameters) {
            if (transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName().equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter())) {
                parameterNameToTransportConfigurationParameterDataCalculatedFromChannelMap
                    .put(transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName(), transportConfigurationParameterData);
            }
        }
        // The channel entry is added to both the map and the returned list, so it is returned
        // alongside party and component.
        transportConfigurationParameterDataList.add(parameterNameToTransportConfigurationParameterDataCalculatedFromChannelMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter()));

        // Every entry must carry directory-object-name metadata, otherwise the cast throws
        // ClassCastException.
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            ProDirectoryObjectNameTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (ProDirectoryObjectNameTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            // The flag is set before the related lookup, so it stays set even when no related
            // object is found.
            if (transportConfigurationParameterMetadata.getParameterName().equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter())
                || transportConfigurationParameterMetadata.getParameterName().equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter())) {
                transportConfigurationParameterMetadata.setCalculatedFromRelatedTransportConfiguration(true);
            }
        }

        // Both lookups rely on the party and component entries recorded in
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems.
        TransportConfigurationParameterMetadataAndValue partyParameterMetadataAndValue =
            parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter());
        TransportConfigurationParameterMetadataAndValue componentParameterMetadataAndValue =
            parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter());
        String sourcePartyID = partyParameterMetadataAndValue.getValue();
        String sourceComponentID = componentParameterMetadataAndValue.getValue();
        // With neither a party nor a component there is nothing to relate to, so the entries keep
        // the values computed so far.
        if (StringUtils.isBlank(sourcePartyID) && StringUtils.isBlank(sourceComponentID)) {
            return;
        }
        // Related objects are searched by the name form "party|component". A null ID gives an
        // empty field, so for example a channel with no party but component "BC1" searches for
        // "|BC1".
        TrackedObject componentOrSystemTrackedObject = findRelatedTrackedObjectByNameAndTrackedObjectTypes(
            landscape,
            StringUtils.joinWith("|", sourcePartyID, sourceComponentID),
            Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM),
            batchMode
        );
        // When no component or system with that name exists in the landscape, party and component
        // keep their computed values.
        if (componentOrSystemTrackedObject != null) {
            // COMPONENT objects use the business component service, and every other type found,
            // which means SYSTEM, uses the business system service.
            ProBusinessSystemOrComponentAbstractTransportConfigurationService proBusinessSystemOrComponentAbstractTransportConfigurationService =
                TrackedObjectType.COMPONENT.equals(componentOrSystemTrackedObject.getObjectType()) ? proBusinessComponentTransportConfigurationService : proBusinessSystemTransportConfigurationService;

            // The related service receives the entries map and the party and component parameter
            // names. It can report problems into the shared validation error list instead of
            // throwing.
            proBusinessSystemOrComponentAbstractTransportConfigurationService.applyBusinessSystemOrComponentTransportConfiguration(
                useScenarioMapping,
                landscape,
                landscapeItemIdsProjection,
                componentOrSystemTrackedObject,
                parameterNameToTransportConfigurationParameterDataCalculatedFromChannelMap,
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter(),
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter(),
                transportConfigurationValidationErrors,
                batchMode
            );
        }
    }
}
