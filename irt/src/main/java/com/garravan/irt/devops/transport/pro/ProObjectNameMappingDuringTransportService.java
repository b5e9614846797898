/*
 * Works out what a tracked directory object is called on a target landscape item when it is
 * transported from a source landscape item. The object types are party, business system or
 * component, channel, ICO or sender/receiver agreement, and scenario. Each public getMapped*
 * method tries three sources in order: the transport configuration stored with the source
 * transport item, then the recorded name mappings in TrackedObjectNameMappingDao, then a
 * stored-or-current transport configuration. Most object types have a pair of private helpers: one
 * fetches a configuration, and the other reads the object-name mapping parameters for the target
 * landscape item out of it. A separate method builds a name for every landscape item of a
 * landscape at once, using the mapping DAO for binary landscapes and the current transport
 * configuration otherwise.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProPartyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProScenarioTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Lombok generates the constructor that injects the two final collaborators, and the slf4j logger
 * used for the fallback warnings below. The service holds no mutable state, so one instance can
 * serve concurrent transports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProObjectNameMappingDuringTransportService {

    /**
     * Source of recorded name mappings. Every lookup passes the organization, the target landscape
     * item id, the object type, the source name and the source landscape item id, plus the
     * batchMode flag handed in by the caller.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    /**
     * Supplies transport configurations in three ways used here: by stored configuration id,
     * stored-or-current for a source/target pair, and current for a whole landscape.
     */
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Dispatches on the object type to the typed mapper and turns ID objects into strings with
     * toString. SCENARIO is not among the cases, so it reaches the default branch and throws;
     * scenarios must go through getMappedScenarioId instead.
     */
    public String getMappedDirectoryObjectIdAsString(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        String mappedObjectName;
        switch (trackedObject.getObjectType()) {
            case PARTY:
                mappedObjectName = getMappedPartyId(trackedObject, landscape, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, batchMode);
                break;
            case SYSTEM:
            // SYSTEM and COMPONENT share one mapper, which picks the configuration data type from
            // the object type only on its last fallback.
            case COMPONENT:
                mappedObjectName = getMappedComponentId(trackedObject, landscape, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, batchMode).toString();
                break;
            case CHANNEL:
                mappedObjectName = getMappedChannelId(trackedObject, landscape, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, batchMode).toString();
                break;
            case ICO:
            // All three message-header-based types share one mapper, which itself switches on the
            // type to pick the configuration data type.
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                mappedObjectName = getMappedMessageHeaderId(trackedObject, landscape, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, batchMode).toString();
                break;
            default:
                throw new IllegalStateException("Unexpected state: unexpected object type " + trackedObject.getObjectType());
        }

        return mappedObjectName;
    }

    /**
     * Returns the first non-blank party id from the stored transport configuration or the recorded
     * name mapping. Otherwise it returns the result of the stored-or-current configuration, which
     * defaults to the source name.
     */
    public String getMappedPartyId(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        // Null when the transport item is null or has no stored configuration id. The blank check
        // below then sends control on to the DAO lookup.
        String mappedPartyID = determinePartyIdUsingStoredTransportConfiguration(trackedObject, targetLandscapeItem, sourceTransportItem);
        if (StringUtils.isNotBlank(mappedPartyID)) {
            return mappedPartyID;
        }

        // Looks up the name recorded for this object on the target item, searching within the
        // landscape of the given source item.
        String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            sourceLandscapeItem.getId(),
            batchMode
        );

        if (StringUtils.isNotBlank(mappedObjectName)) {
            return mappedObjectName;
        } else {
            // Only logged when the lookup gives null or a blank string. The method then falls
            // through to the configuration-based mapping instead of failing.
            log.warn("Mapped object name wasn't found for object {} (type: {})! Landscape: {}. From landscape item {}, to landscape item {}. " +
                    "Applying old logic to map the name using Transport Configuration",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                landscape.getName(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
        }

        // The configuration lookup may still resolve to the stored configuration when one exists.
        // Without a matching party parameter the source object name is returned unchanged.
        mappedPartyID = determinePartyIdUsingTransportConfiguration(trackedObject, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem);
        return mappedPartyID;
    }

    /**
     * Same three-step order as the party mapper, but the result is a CommunicationComponentID.
     * Names from the DAO are parsed into an ID with
     * TrackedObject.getCommunicationComponentIDFromName.
     */
    public CommunicationComponentID getMappedComponentId(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        CommunicationComponentID mappedCommunicationComponentID = determineMappedCommunicationComponentIdUsingStoredTransportConfiguration(trackedObject, targetLandscapeItem, sourceTransportItem);
        // A stored configuration whose mapped ID has a blank extracted name is treated like no
        // stored configuration at all. Control then moves to the DAO lookup.
        if (mappedCommunicationComponentID != null && StringUtils.isNotBlank(TrackedObject.extractName(mappedCommunicationComponentID))) {
            return mappedCommunicationComponentID;
        }

        String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            sourceLandscapeItem.getId(),
            batchMode
        );

        if (StringUtils.isNotBlank(mappedObjectName)) {
            // The recorded mapping is stored as a single name string, so it is parsed back into
            // its ID parts here.
            return TrackedObject.getCommunicationComponentIDFromName(mappedObjectName);
        } else {
            log.warn("Mapped object name wasn't found for object {} (type: {})! Landscape: {}. From landscape item {}, to landscape item {}. " +
                    "Applying old logic to map the name using Transport Configuration",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                landscape.getName(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
        }

        // The configuration data type follows the object type: SYSTEM reads business-system
        // configuration data, and every other type reaching this point reads business-component
        // data.
        mappedCommunicationComponentID =
            determineMappedCommunicationComponentIdUsingTransportConfiguration(
                trackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                TrackedObjectType.SYSTEM.equals(trackedObject.getObjectType()) ?
                    TransportConfigurationDataType.PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA :
                    TransportConfigurationDataType.PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA
            );

        return mappedCommunicationComponentID;
    }

    /**
     * Channel mapping, in the same three-step order. The stored-configuration step needs only the
     * target item and transport item, because the channel ID is built wholly from the
     * configuration data.
     */
    public CommunicationChannelID getMappedChannelId(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        CommunicationChannelID mappedCommunicationChannelID = determineMappedCommunicationChannelIdUsingStoredTransportConfiguration(targetLandscapeItem, sourceTransportItem);
        // Requires both a non-null ID and a non-blank extracted name before the stored result is
        // accepted.
        if (mappedCommunicationChannelID != null && StringUtils.isNotBlank(TrackedObject.extractName(mappedCommunicationChannelID))) {
            return mappedCommunicationChannelID;
        }

        String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            sourceLandscapeItem.getId(),
            batchMode
        );

        if (StringUtils.isNotBlank(mappedObjectName)) {
            // Parses the recorded name string into a CommunicationChannelID.
            return TrackedObject.getCommunicationChannelIDFromName(mappedObjectName);
        } else {
            log.warn("Mapped object name wasn't found for object {} (type: {})! Landscape: {}. From landscape item {}, to landscape item {}. " +
                    "Applying old logic to map the name using Transport Configuration",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                landscape.getName(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
        }

        // Reads channel configuration data, stored or current, and builds the channel ID for the
        // target item from it.
        mappedCommunicationChannelID = determineMappedCommunicationChannelIdUsingTransportConfiguration(
            trackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );

        return mappedCommunicationChannelID;
    }

    /**
     * Mapping for ICOs and sender/receiver agreements, whose identity is a MessageHeaderID. The
     * steps are stored configuration, then recorded name, then stored-or-current configuration.
     */
    public MessageHeaderID getMappedMessageHeaderId(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        MessageHeaderID mappedMessageHeaderID = determineMappedMessageHeaderIdUsingStoredTransportConfiguration(trackedObject, targetLandscapeItem, sourceTransportItem);
        // If the stored configuration has none of the header parameters, every field stays null
        // and the extracted name is presumably blank. In that case the DAO lookup is tried next.
        if (mappedMessageHeaderID != null && StringUtils.isNotBlank(TrackedObject.extractName(mappedMessageHeaderID))) {
            return mappedMessageHeaderID;
        }

        String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            sourceLandscapeItem.getId(),
            batchMode
        );

        if (StringUtils.isNotBlank(mappedObjectName)) {
            // Converts the recorded name string into a MessageHeaderID.
            return TrackedObject.getMessageHeaderIdFromName(mappedObjectName);
        } else {
            log.warn("Mapped object name wasn't found for object {} (type: {})! Landscape: {}. From landscape item {}, to landscape item {}. " +
                    "Applying old logic to map the name using Transport Configuration",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                landscape.getName(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
        }

        // This helper throws IllegalArgumentException for any type other than ICO,
        // SENDER_AGREEMENT or RECEIVER_AGREEMENT.
        mappedMessageHeaderID = determineMappedMessageHeaderIdUsingTransportConfiguration(
            trackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );

        return mappedMessageHeaderID;
    }

    /**
     * Scenario mapping, returned as a plain string. It is called directly rather than through
     * getMappedDirectoryObjectIdAsString, whose switch has no SCENARIO case.
     */
    public String getMappedScenarioId(
        TrackedObject trackedObject,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        boolean batchMode
    ) {
        String mappedScenarioID = determineScenarioIdUsingStoredTransportConfiguration(trackedObject, targetLandscapeItem, sourceTransportItem);
        if (StringUtils.isNotBlank(mappedScenarioID)) {
            return mappedScenarioID;
        }

        String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            sourceLandscapeItem.getId(),
            batchMode
        );

        if (StringUtils.isNotBlank(mappedObjectName)) {
            // Only the first "|"-separated segment of the recorded name is returned; for example
            // "SCN1|x|y" gives "SCN1", and a name without "|" is returned whole. The DAO lookup
            // above still uses the full tracked object name.
            return StringUtils.splitPreserveAllTokens(mappedObjectName, "|")[0];
        } else {
            log.warn("Mapped object name wasn't found for object {} (type: {})! Landscape: {}. From landscape item {}, to landscape item {}. " +
                    "Applying old logic to map the name using Transport Configuration",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                landscape.getName(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
        }

        // Falls back to the scenario configuration, whose default is the first segment of the
        // source name.
        mappedScenarioID = determineScenarioIdUsingTransportConfiguration(trackedObject, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem);
        return mappedScenarioID;
    }

    /**
     * Builds a map from landscape item id to the object's name on that item. The source item maps
     * to the source name, and every other item maps to the name derived for it.
     */
    public Map<String, String> determineObjectMappingPerLandscapeItemIdUsingObjectNameMappingsOrCurrentTransportConfiguration(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        boolean batchMode
    ) {
        Map<String, String> landscapeItemIdToObjectNameMap = new HashMap<>();

        // A binary landscape is handled through the recorded name mappings. Only the source item
        // and the first target item are entered; an empty target list makes get(0) throw.
        if (landscape.isBinary()) {
            // For scenarios only the part before the first "|" is kept; e.g. "SCN1|x" becomes
            // "SCN1". Other types keep the full name.
            String sourceObjectName = sourceTrackedObject.getObjectType().equals(TrackedObjectType.SCENARIO) ?
                StringUtils.splitPreserveAllTokens(sourceTrackedObject.getName(), "|")[0] : sourceTrackedObject.getName();
            landscapeItemIdToObjectNameMap.put(landscape.getSourceLandscapeItemId(), sourceObjectName);

            String targetLandscapeItemId = landscape.getTargetLandscapeItems().get(0).getId();
            // The lookup is keyed by the full source name, even for scenarios whose displayed name
            // was cut above.
            String mappedObjectName = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                sourceTrackedObject.getOrganizationId(),
                targetLandscapeItemId,
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.getName(),
                landscape.getSourceLandscapeItem().getId(),
                batchMode
            );

            // The cut to the first segment is applied only to a non-empty result. A null from the
            // DAO is put into the map unchanged, which HashMap allows.
            if (sourceTrackedObject.getObjectType().equals(TrackedObjectType.SCENARIO) && StringUtils.isNotEmpty(mappedObjectName)) {
                mappedObjectName = StringUtils.splitPreserveAllTokens(mappedObjectName, "|")[0];
            }

            landscapeItemIdToObjectNameMap.put(
                targetLandscapeItemId,
                mappedObjectName
            );
        } else {
            // Non-binary landscapes read one current configuration for the whole landscape. It is
            // fetched once, outside the loop, and every landscape item reads its own parameters
            // from it.
            TransportConfigurationDataType transportConfigurationDataType = TransportConfigurationDataType.fromTrackedObjectType(sourceTrackedObject.getObjectType());

            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfiguration(
                sourceTrackedObject,
                landscape.getId(),
                null,
                transportConfigurationDataType
            );

            // Each landscape item starts with the source object name as it is. In this branch that
            // name is not cut at "|", and the source item keeps it.
            landscape.getLandscapeItems().forEach(landscapeItem -> {
                String mappedObjectName = sourceTrackedObject.getName();

                // The source landscape item id must be non-null, because equals is called on it.
                if (!landscape.getSourceLandscapeItemId().equals(landscapeItem.getId())) {
                    switch (sourceTrackedObject.getObjectType()) {
                        case PARTY:
                            mappedObjectName = determinePartyIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, landscapeItem.getId());
                            break;
                        case SYSTEM:
                        case COMPONENT:
                            // The ID objects are stored as strings via toString, the same form
                            // getMappedDirectoryObjectIdAsString returns.
                            mappedObjectName = determineMappedCommunicationComponentIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, landscapeItem.getId()).toString();
                            break;
                        case CHANNEL:
                            mappedObjectName = determineMappedCommunicationChannelIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, landscapeItem.getId()).toString();
                            break;
                        case ICO:
                        case SENDER_AGREEMENT:
                        case RECEIVER_AGREEMENT:
                            mappedObjectName = determineMappedMessageHeaderIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, landscapeItem.getId()).toString();
                            break;
                        case SCENARIO:
                            // Scenarios are handled in this branch, unlike in
                            // getMappedDirectoryObjectIdAsString.
                            mappedObjectName = determineScenarioIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, landscapeItem.getId());
                            break;
                        // Any other object type keeps the unchanged source name for every
                        // landscape item.
                        default:
                            //do nothing
                    }
                }

                // Items are keyed by id, so a repeated id would keep only the last name written.
                landscapeItemIdToObjectNameMap.put(landscapeItem.getId(), mappedObjectName);
            });
        }

        return landscapeItemIdToObjectNameMap;
    }

    /**
     * Fetches the party configuration for the source/target pair, stored or current, and reads the
     * party parameter for the target item from it.
     */
    private String determinePartyIdUsingTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            TransportConfigurationDataType.PRO_PARTY_TRANSPORT_CONFIGURATION_DATA
        );

        return determinePartyIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
    }

    /**
     * Returns null when no transport item or stored configuration id is present. Callers read that
     * as "not mapped" through their blank checks.
     */
    private String determinePartyIdUsingStoredTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
            return determinePartyIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
        }

        return null;
    }

    /**
     * Starts from the source name as the default party id and overwrites it with the value of each
     * parameter named like the party parameter. If several match, the last one wins. The
     * configuration data must be ProPartyTransportConfigurationData or the cast throws
     * ClassCastException.
     */
    private String determinePartyIdUsingTransportConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        TrackedObject sourceTrackedObject,
        String targetLandscapeItemId
    ) {
        String partyId = sourceTrackedObject.getName();

        ProPartyTransportConfigurationData proPartyTransportConfigurationData =
            (ProPartyTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        // Only the mapping parameters that belong to the target landscape item are kept in this
        // list.
        List<TransportConfigurationParameterMetadataAndValue> partyProperties = new ArrayList<>(
            TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem(
                proPartyTransportConfigurationData.getObjectNameMappingParameters(),
                targetLandscapeItemId
            )
        );

        for (TransportConfigurationParameterMetadataAndValue partyProperty : partyProperties) {
            if (partyProperty.getTransportConfigurationParameterMetadata().getParameterName().equals(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter()
            )) {
                // The value is taken as is, so a matching parameter with an empty value replaces
                // the source name with that empty value.
                partyId = partyProperty.getValue();
            }
        }

        return partyId;
    }

    /**
     * The data type argument chooses between business-system and business-component configuration.
     * Both are read through the shared abstract data type in the overload below.
     */
    private CommunicationComponentID determineMappedCommunicationComponentIdUsingTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportConfigurationDataType transportConfigurationDataType
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            transportConfigurationDataType
        );

        return determineMappedCommunicationComponentIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
    }

    /**
     * Null when there is no stored configuration. getMappedComponentId then moves on to the
     * recorded name mapping.
     */
    private CommunicationComponentID determineMappedCommunicationComponentIdUsingStoredTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
            return determineMappedCommunicationComponentIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
        }

        return null;
    }

    /**
     * Parses the source name into an ID, then overwrites its component and party parts from the
     * target item's parameters. For example, parameters component "C2" and party "P2" give
     * componentID "C2" and partyID "P2". A part with no matching parameter keeps the value parsed
     * from the source name.
     */
    private CommunicationComponentID determineMappedCommunicationComponentIdUsingTransportConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        TrackedObject sourceTrackedObject,
        String targetLandscapeItemId
    ) {
        CommunicationComponentID communicationComponentId = TrackedObject.getCommunicationComponentIDFromName(sourceTrackedObject.getName());

        // Cast to the abstract data type so that both system and component configuration data are
        // accepted here.
        ProAbstractTransportConfigurationData proAbstractTransportConfigurationData =
            (ProAbstractTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        List<TransportConfigurationParameterMetadataAndValue> componentProperties = new ArrayList<>(
            TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem(
                proAbstractTransportConfigurationData.getObjectNameMappingParameters(),
                targetLandscapeItemId
            )
        );

        for (TransportConfigurationParameterMetadataAndValue componentProperty : componentProperties) {
            if (componentProperty.getTransportConfigurationParameterMetadata().getParameterName().equals(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter()
            )) {
                communicationComponentId.setComponentID(componentProperty.getValue());

            } else if (componentProperty.getTransportConfigurationParameterMetadata().getParameterName().equals(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter()
            )) {
                // Party and component are checked independently, so a parameter list may set
                // either one, both, or neither.
                communicationComponentId.setPartyID(componentProperty.getValue());
            }
        }

        return communicationComponentId;
    }

    /**
     * The tracked object only selects which configuration is loaded. The channel ID is then built
     * by the channel configuration data for the target item.
     */
    private CommunicationChannelID determineMappedCommunicationChannelIdUsingTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            TransportConfigurationDataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA
        );

        ProChannelTransportConfigurationData proChannelTransportConfigurationData =
            (ProChannelTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        return proChannelTransportConfigurationData.buildCommunicationChannelID(targetLandscapeItem.getId());
    }

    /**
     * Used by the landscape-wide map, where the configuration is already loaded once for all
     * items.
     */
    private CommunicationChannelID determineMappedCommunicationChannelIdUsingTransportConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        TrackedObject sourceTrackedObject,
        String targetLandscapeItemId
    ) {
        ProChannelTransportConfigurationData proChannelTransportConfigurationData =
            (ProChannelTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        return proChannelTransportConfigurationData.buildCommunicationChannelID(targetLandscapeItemId);
    }

    /**
     * Null when there is no stored configuration. Otherwise the stored data must be channel
     * configuration data, or the cast throws.
     */
    private CommunicationChannelID determineMappedCommunicationChannelIdUsingStoredTransportConfiguration(
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
            ProChannelTransportConfigurationData proChannelTransportConfigurationData =
                (ProChannelTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
            return proChannelTransportConfigurationData.buildCommunicationChannelID(targetLandscapeItem.getId());
        }

        return null;
    }

    /**
     * Maps each of the three allowed object types to its own configuration data type before
     * loading the configuration.
     */
    private MessageHeaderID determineMappedMessageHeaderIdUsingTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        TransportConfigurationDataType transportConfigurationDataType;
        switch (sourceTrackedObject.getObjectType()) {
            case ICO:
                transportConfigurationDataType = TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA;
                break;
            case SENDER_AGREEMENT:
                transportConfigurationDataType = TransportConfigurationDataType.PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
                break;
            case RECEIVER_AGREEMENT:
                transportConfigurationDataType = TransportConfigurationDataType.PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
                break;
            default:
                // Callers dispatch only these three types here, so any other type reaching this
                // method is rejected.
                throw new IllegalArgumentException("Only ICO, SA, RA types are allowed for the method, but was: " + sourceTrackedObject.getObjectType());
        }

        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            transportConfigurationDataType
        );

        return determineMappedMessageHeaderIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
    }

    /**
     * Null when there is no stored configuration, in which case getMappedMessageHeaderId tries the
     * recorded name next.
     */
    private MessageHeaderID determineMappedMessageHeaderIdUsingStoredTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
            return determineMappedMessageHeaderIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
        }

        return null;
    }

    /**
     * Unlike the party and component mappers, this one starts from an empty MessageHeaderID, not
     * from the source name. Any header field without a matching parameter for the target item is
     * therefore left null.
     */
    private MessageHeaderID determineMappedMessageHeaderIdUsingTransportConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        TrackedObject sourceTrackedObject,
        String targetLandscapeItemId
    ) {
        ProAbstractTransportConfigurationData proTransportConfigurationData =
            (ProAbstractTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        List<TransportConfigurationParameterMetadataAndValue> icoProperties = new ArrayList<>(
            TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem(
                proTransportConfigurationData.getObjectNameMappingParameters(),
                targetLandscapeItemId
            )
        );

        // Collects the parameters by name. If the same name appears twice, the later value
        // overwrites the earlier one.
        Map<String, String> propertyNameToValue = new HashMap<>();
        for (TransportConfigurationParameterMetadataAndValue icoProperty : icoProperties) {
            propertyNameToValue.put(icoProperty.getTransportConfigurationParameterMetadata().getParameterName(), icoProperty.getValue());
        }

        // Six fields are filled from the map: sender party and component, interface name and
        // namespace, and receiver party and component. Map.get returns null for any of them that
        // is absent.
        MessageHeaderID messageHeaderID = new MessageHeaderID();

        messageHeaderID.setSenderPartyID(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderPartyParameter()
            )
        );

        messageHeaderID.setSenderComponentID(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForSenderComponentParameter()
            )
        );

        messageHeaderID.setInterfaceName(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNameParameter()
            )
        );

        messageHeaderID.setInterfaceNamespace(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForInterfaceNamespaceParameter()
            )
        );

        messageHeaderID.setReceiverPartyID(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverPartyParameter()
            )
        );

        messageHeaderID.setReceiverComponentID(
            propertyNameToValue.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForReceiverComponentParameter()
            )
        );

        return messageHeaderID;
    }

    /**
     * Loads the scenario configuration, stored or current, for the source/target pair and reads
     * the scenario id parameter for the target item from it.
     */
    private String determineScenarioIdUsingTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            TransportConfigurationDataType.PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA
        );

        return determineScenarioIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
    }

    /**
     * Returns null when no stored configuration id is available. getMappedScenarioId treats that
     * as blank and goes on to the DAO.
     */
    private String determineScenarioIdUsingStoredTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem
    ) {
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
            return determineScenarioIdUsingTransportConfiguration(currentTransportConfiguration, sourceTrackedObject, targetLandscapeItem.getId());
        }

        return null;
    }

    /**
     * Defaults to the first "|" segment of the source name. Each parameter named like the scenario
     * id parameter replaces it, so the last match wins.
     */
    private String determineScenarioIdUsingTransportConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        TrackedObject sourceTrackedObject,
        String targetLandscapeItemId
    ) {
        // For example, the source name "SCN1|a|b" gives the default "SCN1". splitPreserveAllTokens
        // keeps empty tokens, so a name starting with "|" gives an empty default.
        String scenarioId = StringUtils.splitPreserveAllTokens(sourceTrackedObject.getName(), "|")[0];

        // The configuration data must be scenario configuration data, or the cast throws
        // ClassCastException.
        ProScenarioTransportConfigurationData proScenarioTransportConfigurationData =
            (ProScenarioTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        List<TransportConfigurationParameterMetadataAndValue> scenarioProperties = new ArrayList<>(
            TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem(
                proScenarioTransportConfigurationData.getObjectNameMappingParameters(),
                targetLandscapeItemId
            )
        );

        for (TransportConfigurationParameterMetadataAndValue scenarioProperty : scenarioProperties) {
            if (scenarioProperty.getTransportConfigurationParameterMetadata().getParameterName().equals(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForScenarioIdParameter()
            )) {
                scenarioId = scenarioProperty.getValue();
            }
        }

        return scenarioId;
    }
}
