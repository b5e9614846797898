/*
 * Builds transport configurations for directory objects that are named by a six-part message
 * header: sender party, sender component, interface name, interface namespace, receiver party and
 * receiver component. getCurrentTransportConfiguration loads the landscape and source object, then
 * hands off to the base class's buildCurrentTransportConfiguration. The base class calls back into
 * the overrides here. getObjectUsedToBuildObjectNamesMappingBetweenSystems computes each landscape
 * item's six values, either from saved values or through the organization's scenario mapping.
 * buildTransportConfigurationData then wraps that list into ICO, sender-agreement or
 * receiver-agreement data. The related business component or system services reconcile the party
 * and component values.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProReceiverAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProSenderAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationDataWithChildObjectNameMappings;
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
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Abstract base shared by the concrete services whose relatedObjectTypes() includes ICO,
 * SENDER_AGREEMENT or neither; buildTransportConfigurationData picks the data subtype from that
 * set in exactly that precedence.
 */
@Service
@Slf4j
public abstract class ProIcoOrSaOrRaAbstractTransportConfigurationService extends ProTransportConfigurationService {

    /**
     * Delegate used by compareAndUpdateDirectoryObjectNameParameters when a sender or receiver
     * resolves to a tracked object of type COMPONENT.
     */
    protected final ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService;
    /**
     * Delegate used for the same reconciliation when the resolved tracked object is of any type
     * other than COMPONENT, which in practice means SYSTEM given the lookup types.
     */
    protected final ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService;
    /**
     * Kept as its own field even though the same instance is also handed to the superclass
     * constructor; getCurrentTransportConfiguration reads tracked objects through it.
     */
    protected final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Supplies the child object name mappings appended at the end of
     * buildTransportConfigurationData.
     */
    private final ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService;

    /**
     * Spring injects every argument; report.url must be set, while trimming of transport
     * configuration parameters defaults to true when the property is absent.
     */
    public ProIcoOrSaOrRaAbstractTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier(value = "jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade,
        ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
        ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
        @Qualifier(value = "trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService
    ) {

        // The superclass receives the shared DAOs, search service, mapper and flags; only the two
        // business object services and the child mapping service stay local to this class.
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
        this.proBusinessComponentTransportConfigurationService = proBusinessComponentTransportConfigurationService;
        this.proBusinessSystemTransportConfigurationService = proBusinessSystemTransportConfigurationService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.childObjectNameMappingInitializationService = childObjectNameMappingInitializationService;
    }

    /**
     * Entry point for reading the current configuration of one tracked object inside one
     * landscape, optionally restricted to a subset of landscape items.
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
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );
        // Both lookups are scoped by organizationId and pass batchMode through; their behaviour
        // when nothing is found is decided by the called services.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // The latest-version check is skipped only for PRO landscapes without integrated transport
        // management; any other platform, or PRO with integrated management, requires that
        // sourceTrackedObject has no next version, and Assert throws IllegalArgumentException
        // otherwise.
        if (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) {
            Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");
        }
        // The creator function is chosen per source object by the subclass and is reused for every
        // parameter built during this call.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);
        // getObjectWhichContainsParameters is evaluated before the base builder runs, so any
        // failure while loading the parameter-holding object surfaces here rather than inside the
        // build.
        return buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
    }

    /**
     * Returns a List of six TransportConfigurationParameterData, one per header field, each
     * holding a value per landscape item; buildTransportConfigurationData casts the returned
     * Object back to that list.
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

        // The first landscape item is treated as the source system; every other item is a target
        // whose values are derived from it.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        // With no existing configuration, scenario mapping is off and there are no saved per-item
        // values, so targets are filled only by processTransportConfigurationParameterDataList
        // with a null existing map.
        boolean useScenarioMapping = false;
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap = null;
        // The existing data must be castable to the PRO data type; as() is expected to fail
        // otherwise.
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            objectNameMappingParameterNameToExistingParameterDataMap = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        // Merges the fresh source parameters with any saved object-name values; the six lookups
        // below call getValue() on the result, so every one of the six parameter names must be
        // present or a NullPointerException follows.
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap = createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
            sourceLandscapeItemParameters,
            objectNameMappingParameterNameToExistingParameterDataMap
        );

        // These six source values are the ones written for the source item and the ones fed into
        // scenario mapping for every target item.
        String sourceSenderParty = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter())
            .getValue();
        String sourceSenderComponent = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter())
            .getValue();
        String sourceInterfaceName = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNameParameter())
            .getValue();
        String sourceInterfaceNamespace = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNamespaceParameter())
            .getValue();
        String sourceReceiverParty = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter())
            .getValue();
        String sourceReceiverComponent = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter())
            .getValue();

        // Loaded once per call even when useScenarioMapping is false, so a failing lookup here
        // aborts the build in both modes.
        ScenarioMapping scenarioMapping = scenarioMappingServiceFacade.getScenarioMapping(landscape.getOrganizationId(), false);

        // Parameter data for the six names comes from the saved configuration when one exists,
        // otherwise from new entries built from the source parameters' metadata with empty value
        // maps.
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToSourceParameterDataMap;
        if (objectNameMappingParameterNameToExistingParameterDataMap != null) {
            objectNameMappingParameterNameToSourceParameterDataMap = objectNameMappingParameterNameToExistingParameterDataMap;
        } else {
            // A later source parameter with the same name replaces an earlier one in this map.
            objectNameMappingParameterNameToSourceParameterDataMap = new HashMap<>();
            for (TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue : sourceLandscapeItemParameters) {
                TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
                transportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata());
                objectNameMappingParameterNameToSourceParameterDataMap.put(
                    transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName(),
                    transportConfigurationParameterData
                );
            }
        }

        // Each of the six createTransportConfigurationParameterData calls picks the entry for one
        // header field out of the map chosen above; the six objects are then filled in place by
        // the loop.
        TransportConfigurationParameterData transportConfigurationSenderPartyParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter()
        );
        TransportConfigurationParameterData transportConfigurationSenderComponentParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter()
        );
        TransportConfigurationParameterData transportConfigurationInterfaceNameParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNameParameter()
        );
        TransportConfigurationParameterData transportConfigurationInterfaceNamespaceParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNamespaceParameter()
        );
        TransportConfigurationParameterData transportConfigurationReceiverPartyParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter()
        );
        TransportConfigurationParameterData transportConfigurationReceiverComponentParameterData = createTransportConfigurationParameterData(
            objectNameMappingParameterNameToSourceParameterDataMap,
            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter()
        );
        // Visits every landscape item once, writing into the same six parameter objects keyed by
        // item id.
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A null or empty projection means all items; otherwise items whose id is not listed
            // are skipped and keep whatever value they already had. For example, projection [B]
            // over items [A, B, C] fills only B, so even the source item A is not rewritten.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }

            String landscapeItemId = landscapeItem.getId();
            // The source item always receives the raw source values, including nulls, with no
            // defaulting.
            if (landscapeItemId.equals(sourceLandscapeItem.getId())) {
                transportConfigurationSenderPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceSenderParty);
                transportConfigurationSenderComponentParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceSenderComponent);
                transportConfigurationInterfaceNameParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceInterfaceName);
                transportConfigurationInterfaceNamespaceParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceInterfaceNamespace);
                transportConfigurationReceiverPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceReceiverParty);
                transportConfigurationReceiverComponentParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceReceiverComponent);
            } else {

                // Without scenario mapping, target values are worked out per item by
                // processTransportConfigurationParameterDataList from the saved values and the
                // source item id; the list is rebuilt on each pass but holds the same six objects.
                if (!useScenarioMapping) {
                    List<TransportConfigurationParameterData> transportConfigurationParameterDataList = Arrays.asList(
                        transportConfigurationSenderPartyParameterData,
                        transportConfigurationSenderComponentParameterData,
                        transportConfigurationInterfaceNameParameterData,
                        transportConfigurationInterfaceNamespaceParameterData,
                        transportConfigurationReceiverPartyParameterData,
                        transportConfigurationReceiverComponentParameterData
                    );
                    processTransportConfigurationParameterDataList(
                        transportConfigurationParameterDataList,
                        objectNameMappingParameterNameToExistingParameterDataMap,
                        landscapeItemId,
                        sourceLandscapeItem.getId()
                    );
                } else {
                    // With scenario mapping, the full source header is translated from the source
                    // item's agent system to this item's agent system using the organization's
                    // mapping rules.
                    MessageHeaderID messageHeaderID = ScenarioMappingHelper.mapMessageHeaderID(
                        MessageHeaderID.builder()
                            .senderPartyID(sourceSenderParty)
                            .senderComponentID(sourceSenderComponent)
                            .interfaceName(sourceInterfaceName)
                            .interfaceNamespace(sourceInterfaceNamespace)
                            .receiverPartyID(sourceReceiverParty)
                            .receiverComponentID(sourceReceiverComponent)
                            .build(),
                        scenarioMapping,
                        sourceLandscapeItem.getAgentSystemId(),
                        landscapeItem.getAgentSystemId()
                    );

                    // Party and component values map null or empty results to the empty string, so
                    // a header without a receiver, for example, stores "" rather than null for
                    // that target.
                    transportConfigurationSenderPartyParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        StringUtils.defaultIfEmpty(messageHeaderID.getSenderPartyID(), "")
                    );
                    transportConfigurationSenderComponentParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        StringUtils.defaultIfEmpty(messageHeaderID.getSenderComponentID(), "")
                    );
                    // Interface name and namespace are stored exactly as returned by the mapping,
                    // with no defaulting, so they may be null.
                    transportConfigurationInterfaceNameParameterData.getLandscapeItemIdToValue().put(landscapeItemId, messageHeaderID.getInterfaceName());
                    transportConfigurationInterfaceNamespaceParameterData.getLandscapeItemIdToValue().put(landscapeItemId, messageHeaderID.getInterfaceNamespace());
                    transportConfigurationReceiverPartyParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        StringUtils.defaultIfEmpty(messageHeaderID.getReceiverPartyID(), "")
                    );
                    transportConfigurationReceiverComponentParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        StringUtils.defaultIfEmpty(messageHeaderID.getReceiverComponentID(), "")
                    );
                }
            }
        }

        // The order here is sender party, sender component, interface name, interface namespace,
        // receiver party, receiver component, matching the order used when joining object names.
        List<TransportConfigurationParameterData> objectNameMappingParameters = Arrays.asList(
            transportConfigurationSenderPartyParameterData,
            transportConfigurationSenderComponentParameterData,
            transportConfigurationInterfaceNameParameterData,
            transportConfigurationInterfaceNamespaceParameterData,
            transportConfigurationReceiverPartyParameterData,
            transportConfigurationReceiverComponentParameterData
        );

        // Runs after all items are filled so the related component or system configuration can
        // override or validate the computed party and component values; problems are appended to
        // transportConfigurationValidationErrors.
        compareAndUpdateDirectoryObjectNameParameters(
            useScenarioMapping,
            landscape,
            landscapeItemIdsProjection,
            objectNameMappingParameters,
            sourceSenderParty,
            sourceSenderComponent,
            sourceReceiverParty,
            sourceReceiverComponent,
            transportConfigurationValidationErrors,
            batchMode
        );
        // The same list that compareAndUpdateDirectoryObjectNameParameters updated in place is
        // returned.
        return objectNameMappingParameters;
    }

    /**
     * Produces one landscape item's object name by joining its six header values with a pipe, in
     * the fixed field order.
     */
    @Override
    public String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    ) {
        // joinWith renders null values as empty text, so values PA, CA, Ord, urn:x, null, null
        // give "PA|CA|Ord|urn:x||"; each of the six parameter names must be a key of the outer map
        // or get() on null throws.
        return StringUtils.joinWith(
            "|",
            /* senderPartyID */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter()).get(landscapeItem.getId()),
            /* senderComponentID */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter()).get(landscapeItem.getId()),
            /* interfaceName */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNameParameter()).get(landscapeItem.getId()),
            /* interfaceNamespace */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNamespaceParameter()).get(landscapeItem.getId()),
            /* receiverPartyID */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter()).get(landscapeItem.getId()),
            /* receiverComponentID */
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter()).get(landscapeItem.getId())
        );
    }

    /**
     * Assembles the final data object: the object-name mapping list from the earlier step, the
     * object property parameters, and child object name mappings.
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

        ProAbstractTransportConfigurationData transportConfigurationData;
        // The order of checks matters: a service whose related types include both ICO and
        // SENDER_AGREEMENT gets ICO data, and any service matching neither gets receiver-agreement
        // data.
        if (relatedObjectTypes().contains(TrackedObjectType.ICO)) {
            transportConfigurationData = new ProIcoTransportConfigurationData();
        } else if (relatedObjectTypes().contains(TrackedObjectType.SENDER_AGREEMENT)) {
            transportConfigurationData = new ProSenderAgreementTransportConfigurationData();
        } else {
            transportConfigurationData = new ProReceiverAgreementTransportConfigurationData();
        }
        // Only the transport-denied flag and the scenario-mapping flag are carried over from a
        // saved configuration; the cast requires the saved data to be a PRO data type.
        if (existingTransportConfigurationData != null) {
            transportConfigurationData.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            transportConfigurationData.setUseScenarioMapping(((ProAbstractTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        // Relies on getObjectUsedToBuildObjectNamesMappingBetweenSystems having returned a List of
        // TransportConfigurationParameterData; this cast is unchecked, so another type would fail
        // only when the list is used.
        transportConfigurationData.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);
        // The base class builds all parameters from the source item, saved values and projection,
        // using the same creator and validation error list as the rest of the build.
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
        // Only parameters whose metadata type is PRO directory object property are kept as object
        // parameters; parameters of any other type are dropped from the result.
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA -> {
                    transportConfigurationData.getObjectParameters().add(transportConfigurationParameter);
                }
            }
        }
        ((TransportConfigurationDataWithChildObjectNameMappings) transportConfigurationData).getChildObjectNameMappings().addAll(
            childObjectNameMappingInitializationService.initializeChildObjectNameMapping(
                sourceTrackedObject,
                landscape,
                batchMode
            )
        );
        // Before returning, child object name mappings for the source object are appended; that
        // cast requires each of the three data subtypes to implement
        // TransportConfigurationDataWithChildObjectNameMappings.
        return transportConfigurationData;
    }

    /**
     * Adds landscape item system descriptions to the keys of the object-name mapping parameters
     * only; object parameters are left untouched here.
     */
    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        // Indexes landscape items by id so each per-item value key can be resolved to its item;
        // items sharing an id collapse according to Utils.buildMapFromList.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            LandscapeItem::getId,
            LandscapeItem::getSelf
        );
        // The cast requires the data to be one of the PRO subtypes produced by
        // buildTransportConfigurationData.
        ProAbstractTransportConfigurationData proTransportConfigurationData = (ProAbstractTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proTransportConfigurationData.getObjectNameMappingParameters());
    }

    /**
     * The body is empty, so no parameter values are altered at this step when a stored
     * configuration was found.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {

    }

    /**
     * Likewise empty, so parameter values stay as built when no stored configuration exists.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {

    }

    /**
     * Turns a message header into six source parameters, in the same field order as the
     * object-name mapping list, for subclasses to use as source landscape item parameters.
     */
    protected List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(
        MessageHeaderID messageHeaderID,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        // Copied into an ArrayList because List.of is immutable; callers can therefore append
        // further parameters to the returned list.
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        // Each entry gets its metadata from the creator for a directory object name parameter and
        // its value straight from the header, so null header fields become null values.
        transportConfigurationParameters.addAll(
            List.of(
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter()
                        )
                    ))
                    .value(messageHeaderID.getSenderPartyID())
                    .build(),
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter()
                        )
                    ))
                    .value(messageHeaderID.getSenderComponentID())
                    .build(),
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNameParameter()
                        )
                    ))
                    .value(messageHeaderID.getInterfaceName())
                    .build(),
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNamespaceParameter()
                        )
                    ))
                    .value(messageHeaderID.getInterfaceNamespace())
                    .build(),
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter()
                        )
                    ))
                    .value(messageHeaderID.getReceiverPartyID())
                    .build(),
                TransportConfigurationParameterMetadataAndValue.builder()
                    .transportConfigurationParameterMetadata(parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter()
                        )
                    ))
                    .value(messageHeaderID.getReceiverComponentID())
                    .build()
            )
        );
        // The list always holds these six entries, and only these, in fixed order.
        return transportConfigurationParameters;
    }

    /**
     * Marks the party and component parameters as derived from related configurations, then lets
     * the configuration of the sender's and the receiver's business component or system adjust
     * them.
     */
    private void compareAndUpdateDirectoryObjectNameParameters(
        boolean useScenarioMapping,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        List<TransportConfigurationParameterData> objectNameMappingParameters,
        String sourceSenderParty,
        String sourceSenderComponent,
        String sourceReceiverParty,
        String sourceReceiverComponent,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // Indexes the six parameters by name so the related service can update the sender or
        // receiver pair in place.
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap = new HashMap<>();
        for (TransportConfigurationParameterData transportConfigurationParameterData : objectNameMappingParameters) {
            ProDirectoryObjectNameTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (ProDirectoryObjectNameTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            String parameterName = transportConfigurationParameterMetadata.getParameterName();
            parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap.put(parameterName, transportConfigurationParameterData);

            // Only the four party and component parameters are flagged; interface name and
            // namespace stay unflagged. The flag is set on the metadata object shared with the
            // returned list.
            if (parameterName.equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter()) ||
                parameterName.equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter()) ||
                parameterName.equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter()) ||
                parameterName.equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter())) {
                transportConfigurationParameterMetadata.setCalculatedFromRelatedTransportConfiguration(true);
            }
        }
        // The sender is looked up by the name "party|component", for example "PA|CA", among
        // COMPONENT and SYSTEM tracked objects of the landscape; this lookup runs even when both
        // parts are blank.
        TrackedObject senderComponentOrSystemTrackedObject = findRelatedTrackedObjectByNameAndTrackedObjectTypes(
            landscape,
            StringUtils.joinWith("|", sourceSenderParty, sourceSenderComponent),
            Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM),
            batchMode
        );
        // If no such object is found, the sender values remain exactly as computed from the source
        // or scenario mapping.
        if (senderComponentOrSystemTrackedObject != null) {
            // A COMPONENT match uses the business component service; any other match uses the
            // business system service.
            ProBusinessSystemOrComponentAbstractTransportConfigurationService proBusinessSystemOrComponentAbstractTransportConfigurationService =
                TrackedObjectType.COMPONENT.equals(senderComponentOrSystemTrackedObject.getObjectType()) ? proBusinessComponentTransportConfigurationService : proBusinessSystemTransportConfigurationService;
            proBusinessSystemOrComponentAbstractTransportConfigurationService.applyBusinessSystemOrComponentTransportConfiguration(
                useScenarioMapping,
                landscape,
                landscapeItemIdsProjection,
                senderComponentOrSystemTrackedObject,
                parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap,
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter(),
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter(),
                transportConfigurationValidationErrors,
                batchMode
            );
        }
        // A header with neither receiver party nor receiver component skips the receiver step; one
        // non-blank part is enough to attempt the lookup.
        if (StringUtils.isBlank(sourceReceiverParty) && StringUtils.isBlank(sourceReceiverComponent)) {
            return;
        }
        // Same name format as for the sender, for example "PB|CB", or "|CB" when only the
        // component is set.
        TrackedObject receiverComponentOrSystemTrackedObject = findRelatedTrackedObjectByNameAndTrackedObjectTypes(
            landscape,
            StringUtils.joinWith("|", sourceReceiverParty, sourceReceiverComponent),
            Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM),
            batchMode
        );
        // The receiver pair is reconciled the same way as the sender pair, but with the receiver
        // parameter names, so only those two entries are touched.
        if (receiverComponentOrSystemTrackedObject != null) {
            ProBusinessSystemOrComponentAbstractTransportConfigurationService proBusinessSystemOrComponentAbstractTransportConfigurationService =
                TrackedObjectType.COMPONENT.equals(receiverComponentOrSystemTrackedObject.getObjectType()) ? proBusinessComponentTransportConfigurationService : proBusinessSystemTransportConfigurationService;
            proBusinessSystemOrComponentAbstractTransportConfigurationService.applyBusinessSystemOrComponentTransportConfiguration(
                useScenarioMapping,
                landscape,
                landscapeItemIdsProjection,
                receiverComponentOrSystemTrackedObject,
                parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap,
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter(),
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter(),
                transportConfigurationValidationErrors,
                batchMode
            );
        }
    }
}
