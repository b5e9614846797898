/*
 * Prepares a communication channel for transport to a target system and reports what the transport
 * would change. enrichSourceObject resolves the target channel ID, mapping it through the name
 * mapping service when the landscape uses integrated transport management. It then reads the
 * current target version over the agent connection and starts from a copy of it, or from a new
 * object when the target has none. Source data is laid over that model, keeping the target's
 * password attributes and target-only module parameters, and transport configuration values are
 * applied on top. The prepared model is then compared with either the target version or the source
 * payload to build a ChangeLog.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.GenericPropertyValue;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelModulePropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.CommunicationChannelComparator;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.pro.ProObjectNameMappingDuringTransportService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.SourceObjectStatePreparationResult;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.IrtCipher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

/**
 * Spring service that handles the CommunicationChannel case of SourceObjectStateProcessor; the
 * DAOs and the simple configuration service are only handed to the base class, and the other three
 * dependencies are used by the methods below.
 */
@Service
public class ProChannelSourceObjectStateProcessor extends SourceObjectStateProcessor<CommunicationChannel> {

    private static final Logger log = LoggerFactory.getLogger(ProChannelSourceObjectStateProcessor.class);

    /**
     * Used only to read the current target channel, through readByHmi, with the target agent's
     * connection properties.
     */
    private final CommunicationChannelClient communicationChannelClient;
    /**
     * Passed to IntegrationDirectoryUtils.deepCopyCommunicationChannel. The prepared model is
     * built from the result rather than from the loaded target object itself, which is also
     * returned and can serve as the comparison baseline.
     */
    private final Jaxb2Marshaller integrationDirectoryMarshaller;
    /**
     * Consulted only when the landscape has integrated transport management enabled, to find the
     * target channel ID.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ProChannelSourceObjectStateProcessor(AgentDao agentDao,
                                                BlobStoreEntryDao blobStoreEntryDao,
                                                TransportConfigurationSimpleService transportConfigurationSimpleService,
                                                CommunicationChannelClient communicationChannelClient,
                                                @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller,
                                                ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService) {
        // The first three dependencies belong to the base class and are not kept here.
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.communicationChannelClient = communicationChannelClient;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    /**
     * The steps must run in this order: the ID is needed to read the target, the target version is
     * the starting point for preparation, and the comparison needs the finished model. The compare
     * flag only takes effect when the target already holds the channel. Any exception, including
     * the checked IOException from reading the target, is rethrown as an ApplicationException
     * carrying the tracked object's name.
     */
    @Override
    public SourceObjectStatePreparationResult<CommunicationChannel> enrichSourceObject(
        TrackedObject sourceTrackedObject,
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        ConnectionProperties targetAgentConnectionProperties,
        byte[] sourceObjectPayload,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        boolean batchMode) {

        log.debug(
            "Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
            sourceTrackedObject.getName(),
            landscape.getName(),
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );

        try {
            // The same ID is used to look the channel up on the target and, when nothing is found
            // there, as the ID of the newly built model.
            CommunicationChannelID targetCommunicationChannelID = resolveTargetObjectId(landscape, sourceTrackedObject, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, batchMode);
            // Empty when the target's response deserializes to a channel without an ID, which is
            // how a channel missing from the target is detected.
            Optional<CommunicationChannel> existingTargetObject = loadLatestVersionFromTargetSystem(targetAgentConnectionProperties, targetCommunicationChannelID);
            // Passing null instead of the Optional makes prepareObjectForTransport build a new
            // channel model.
            CommunicationChannel preparedObject = prepareObjectForTransport(
                sourceTrackedObject,
                targetLandscapeItem,
                targetCommunicationChannelID,
                existingTargetObject.orElse(null),
                currentTransportConfiguration,
                sourceObjectPayload
            );

            // The target version goes in as an Optional so the comparison can fall back to the
            // source payload when it is absent.
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            // The existing target object is returned as null when the target had none, next to the
            // prepared model and its change log.
            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.CHANNEL,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (Exception ex) {
            // The message joins the tracked object's name with the cause's message, and the cause
            // is kept for the stack trace.
            throw new ApplicationException(
                String.format("Error occurred during preparation of source object %s to transport/review: %s", sourceTrackedObject.getName(), ex.getMessage()),
                ex
            );
        }
    }

    /**
     * Picks the baseline for the comparison. The target version is used only when the caller asks
     * for it and it exists; otherwise the source payload is deserialized again. For example, with
     * the flag true but no channel on the target, the scope stays SOURCE_VS_PREPARED and the
     * source is the old side.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        CommunicationChannel preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<CommunicationChannel> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        CommunicationChannel oldObjectToCompare;
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // A fresh deserialization, separate from the source model built during preparation.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeCommunicationChannel(sourceObjectPayload);
        }

        ObjectComparator modelComparator = CommunicationChannelComparator.builder()
            .changeScope(changeScope)
            .oldCommunicationChannel(oldObjectToCompare)
            .newCommunicationChannel(preparedObject)
            .build();

        // The scope is stored with the result so readers of the log know which pair of objects was
        // compared.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    /**
     * Public entry point for applying configuration to a channel model outside enrichSourceObject.
     * It collects the configured parameters for the target landscape item, passing the directory
     * object name metadata type as the filter argument. It returns false and leaves the model
     * unchanged when nothing is collected. Otherwise it updates the SCV ID if needed, applies the
     * values and returns true. doUpdateChannelId controls whether the configured party, component
     * and channel replace the model's ID.
     */
    public boolean applyTransportConfiguration(CommunicationChannel objectModelToTransport,
                                               ProChannelTransportConfigurationData transportConfigurationData,
                                               String targetLandscapeItemId,
                                               String targetAgentSCvId,
                                               boolean doUpdateChannelId) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap =
            ProChannelTransportConfigurationData.collectChannelPropertiesAsMap(
                transportConfigurationData,
                targetLandscapeItemId,
                Collections.singletonList(
                    TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
                )
            );

        // MapUtils.isEmpty treats a null map the same as an empty one.
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        } else {
            // The SCV ID is replaced before the values are applied, and only when at least one
            // parameter was collected.
            updateScvIdIfNecessary(objectModelToTransport, targetAgentSCvId);
            applyTransportConfiguration(objectModelToTransport, transportConfigurationData, parametersMap, targetLandscapeItemId, doUpdateChannelId);
            return true;
        }
    }

    /**
     * Builds the model that would be uploaded. It starts from a copy of the target version when
     * there is one, so target-only state such as stored password values can survive, and then
     * overlays the source and the configuration. The current configuration data must be
     * ProChannelTransportConfigurationData, or the cast fails and enrichSourceObject wraps the
     * error.
     */
    private CommunicationChannel prepareObjectForTransport(
        TrackedObject sourceTrackedObject,
        LandscapeItem targetLandscapeItem,
        CommunicationChannelID targetCommunicationChannelID,
        CommunicationChannel lastObjectVersionOnTargetSystem,
        CurrentTransportConfiguration currentTransportConfiguration,
        byte[] sourceObjectPayload
    ) {
        ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

        CommunicationChannel objectModelToTransport;
        // When a target version exists, the ID comes from that copy, which was loaded with the
        // resolved ID. A new model instead gets the resolved ID set explicitly.
        if (lastObjectVersionOnTargetSystem != null) {
            objectModelToTransport = IntegrationDirectoryUtils.deepCopyCommunicationChannel(lastObjectVersionOnTargetSystem, integrationDirectoryMarshaller);
        } else {
            objectModelToTransport = new CommunicationChannel();
            objectModelToTransport.setCommunicationChannelID(targetCommunicationChannelID);
        }

        // The source payload is deserialized independently here, so changes made while copying do
        // not reach the baseline used later for comparison.
        CommunicationChannel sourceCommunicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(sourceObjectPayload);
        copySourceCommunicationChannelDataToNewTargetCommunicationChannelModel(objectModelToTransport, sourceCommunicationChannel);
        // The SCV ID passed in is the one from the target agent's system version.
        // doUpdateChannelId is false so the ID resolved earlier is kept, and the boolean result is
        // not used.
        applyTransportConfiguration(
            objectModelToTransport,
            proChannelTransportConfigurationData,
            targetLandscapeItem.getId(),
            targetLandscapeItem.getAgent().getDeserializedAdditionalData().getProSystemVersion().getScvi(),
            false
        );
        return objectModelToTransport;
    }

    /**
     * Gets Id which will be used for the target communication channel (tracked object).
     *
     * @param landscape            the landscape with enabled/disabled useIntegratedTransportManagement
     * @param sourceTrackedObject  the source object which will be transported
     * @param sourceLandscapeItem  the landscape item for the source object
     * @param targetLandscapeItem  the landscape item for target environment
     * @param sourceTransportItem  the transport item link
     * @param batchMode            the batch mode flag
     * @return the PRO communication channel ID
     */
    private CommunicationChannelID resolveTargetObjectId(Landscape landscape,
                                                         TrackedObject sourceTrackedObject,
                                                         LandscapeItem sourceLandscapeItem,
                                                         LandscapeItem targetLandscapeItem,
                                                         TransportItem sourceTransportItem,
                                                         boolean batchMode) {
        // Default target ID, derived from the source tracked object's name; it is used unchanged
        // when integrated transport management is off.
        CommunicationChannelID targetCommunicationChannelID = TrackedObject.getCommunicationChannelIDFromName(sourceTrackedObject.getName());

        // When it is on, the mapped ID replaces the name-derived one completely.
        if (landscape.isUseIntegratedTransportManagement()) {
            targetCommunicationChannelID = proObjectNameMappingDuringTransportService.getMappedChannelId(
                sourceTrackedObject,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                batchMode
            );
        }
        return targetCommunicationChannelID;
    }

    /**
     * Reads the channel from the target system by its ID. The response string is encoded as UTF-8
     * bytes and deserialized with the same helper used for source payloads. IOException from the
     * read is not caught here.
     */
    private Optional<CommunicationChannel> loadLatestVersionFromTargetSystem(ConnectionProperties targetAgentConnectionProperties, CommunicationChannelID targetObjectId) throws IOException {
        log.debug("loading latest version of object {} from target system", targetObjectId);
        // Taken only so the debug log can report how long the read took.
        long startTime = System.currentTimeMillis();

        CommunicationChannel latestVersion = IntegrationDirectoryUtils.deserializeCommunicationChannel(communicationChannelClient.readByHmi(targetAgentConnectionProperties, targetObjectId).getBytes(StandardCharsets.UTF_8));

        log.debug("loading latest version of object {} from target system completed in {} ms", targetObjectId, System.currentTimeMillis() - startTime);
        return latestVersion.getCommunicationChannelID() != null ? Optional.of(latestVersion) : Optional.empty();
    }

    /**
     * Overlays the source channel onto the target model. Scalar fields, descriptions and table
     * attributes are taken from the source. Adapter-specific attributes follow the source list,
     * but a same-named target attribute that counts as a password for the adapter type is kept
     * instead. The module process is rebuilt from the source, with target password parameters
     * swapped in and extra target parameters merged into groups the source process steps still
     * reference.
     */
    private void copySourceCommunicationChannelDataToNewTargetCommunicationChannelModel(CommunicationChannel targetCommunicationChannel, CommunicationChannel sourceCommunicationChannel) {
        // Derived from the source's adapter metadata name and used only to decide which attribute
        // and module parameter names count as passwords, so the source must carry adapter
        // metadata.
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(sourceCommunicationChannel.getAdapterMetadata().getName());

        targetCommunicationChannel.setMasterLanguage(sourceCommunicationChannel.getMasterLanguage());

        ObjectAdministrativeData targetAdministrativeData = targetCommunicationChannel.getAdministrativeData();
        // A new model has no administrative data, so the source's own object is attached. The
        // folder path write below then just puts the source's value back into that same object.
        if (targetAdministrativeData == null) {
            targetAdministrativeData = sourceCommunicationChannel.getAdministrativeData();
            targetCommunicationChannel.setAdministrativeData(targetAdministrativeData);
        }
        // The folder path always follows the source, even when the target's administrative data is
        // kept.
        targetAdministrativeData.setFolderPathID(sourceCommunicationChannel.getAdministrativeData().getFolderPathID());

        // The description list is replaced in place, not merged.
        targetCommunicationChannel.getDescription().clear();
        targetCommunicationChannel.getDescription().addAll(sourceCommunicationChannel.getDescription());

        targetCommunicationChannel.setAdapterMetadata(sourceCommunicationChannel.getAdapterMetadata());
        targetCommunicationChannel.setDirection(sourceCommunicationChannel.getDirection());
        targetCommunicationChannel.setTransportProtocol(sourceCommunicationChannel.getTransportProtocol());
        targetCommunicationChannel.setTransportProtocolVersion(sourceCommunicationChannel.getTransportProtocolVersion());
        targetCommunicationChannel.setMessageProtocol(sourceCommunicationChannel.getMessageProtocol());
        targetCommunicationChannel.setMessageProtocolVersion(sourceCommunicationChannel.getMessageProtocolVersion());
        targetCommunicationChannel.setAdapterEngineName(sourceCommunicationChannel.getAdapterEngineName());

        // Keyed by attribute name only, not namespace. For example, if target attribute "pwd" is a
        // password for this adapter type and the source also has "pwd", the target's object, with
        // its stored value, takes the source's place.
        Map<String, GenericProperty> passwordAttributes = new HashMap<>();
        for (GenericProperty adapterSpecificAttribute : targetCommunicationChannel.getAdapterSpecificAttribute()) {
            if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForAdapterSpecificAttribute(adapterType, adapterSpecificAttribute.getName())) {
                passwordAttributes.put(adapterSpecificAttribute.getName(), adapterSpecificAttribute);
            }
        }
        // The rebuilt list follows the source's order. Target password attributes whose names are
        // not in the source are dropped.
        targetCommunicationChannel.getAdapterSpecificAttribute().clear();
        for (GenericProperty adapterSpecificAttribute : sourceCommunicationChannel.getAdapterSpecificAttribute()) {
            targetCommunicationChannel.getAdapterSpecificAttribute().add(passwordAttributes.getOrDefault(adapterSpecificAttribute.getName(), adapterSpecificAttribute));
        }

        // Table attributes are taken from the source as they are, with no password handling.
        targetCommunicationChannel.getAdapterSpecificTableAttribute().clear();
        targetCommunicationChannel.getAdapterSpecificTableAttribute().addAll(sourceCommunicationChannel.getAdapterSpecificTableAttribute());

        // Keys have the form "groupId;name". For example, parameter "pwd" in group "G1" gives
        // "G1;pwd", and source parameters are keyed the same way below.
        Map<String, RestrictedGenericProperty> passwordGenericPropertyMap = new HashMap<>();
        // Kept before the model's module process is cleared, so target-only parameters can be
        // merged back after the source process is copied.
        ModuleProcess oldTargetModuleProcess = targetCommunicationChannel.getModuleProcess();
        if (targetCommunicationChannel.getModuleProcess() != null) {
            for (ParameterGroup parameterGroup : targetCommunicationChannel.getModuleProcess().getParameterGroup()) {
                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                    String propertyName = String.format("%s;%s", parameterGroup.getParameterGroupID(), property.getName());
                    if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, propertyName)) {
                        passwordGenericPropertyMap.put(propertyName, property);
                    }
                }
            }
            // Cleared so that when the source has no module process, the result has none either.
            targetCommunicationChannel.setModuleProcess(null);
        }

        // The first map holds the source parameter names for each group ID a process step
        // references. The second holds the newly built group for each ID; when IDs repeat, the
        // last group wins.
        Map<String, Set<String>> newTargetParameterGroupIdToPropertyNamesMap = new HashMap<>();
        Map<String, ParameterGroup> newTargetParameterGroupIdToParameterGroupMap = new HashMap<>();

        ModuleProcess sourceModuleProcess = sourceCommunicationChannel.getModuleProcess();
        if (sourceModuleProcess != null) {
            // Every source process step gets an empty name set up front, so the lookup on line 327
            // only finds a set when the parameter group's ID is referenced by a process step; a
            // group with no matching step finds no set and its names are not recorded there.
            sourceModuleProcess
                .getProcessStep()
                .forEach(processStep -> newTargetParameterGroupIdToPropertyNamesMap.put(processStep.getParameterGroupID(), new HashSet<>()));

            // The new process shares the source's process step objects rather than copying them.
            ModuleProcess targetModuleProcess = new ModuleProcess();
            targetModuleProcess.getProcessStep().addAll(sourceModuleProcess.getProcessStep());

            for (ParameterGroup sourceParameterGroup : sourceModuleProcess.getParameterGroup()) {
                // A new group is created rather than reusing the source group, so target-only
                // parameters added later do not change the source object.
                ParameterGroup targetParameterGroup = new ParameterGroup();
                targetParameterGroup.setParameterGroupID(sourceParameterGroup.getParameterGroupID());

                for (RestrictedGenericProperty property : sourceParameterGroup.getParameter()) {
                    String propertyName = String.format("%s;%s", sourceParameterGroup.getParameterGroupID(), property.getName());
                    // A target password parameter with the same group and name replaces the
                    // source's parameter object.
                    targetParameterGroup.getParameter().add(passwordGenericPropertyMap.getOrDefault(propertyName, property));
                    Optional.ofNullable(newTargetParameterGroupIdToPropertyNamesMap.get(targetParameterGroup.getParameterGroupID())).ifPresent(names -> names.add(property.getName()));
                }

                targetModuleProcess.getParameterGroup().add(targetParameterGroup);
                newTargetParameterGroupIdToParameterGroupMap.put(targetParameterGroup.getParameterGroupID(), targetParameterGroup);
            }

            // Set only when the source has a module process; otherwise the model stays without
            // one.
            targetCommunicationChannel.setModuleProcess(targetModuleProcess);
        }

        // keep module parameters that exist only on the target for parameter groups still used by the source process steps
        if (oldTargetModuleProcess != null && sourceModuleProcess != null) {
            // Only old groups whose ID a source process step references go further; the rest are
            // dropped with the old process.
            for (ParameterGroup parameterGroup : oldTargetModuleProcess.getParameterGroup()) {
                String parameterGroupId = parameterGroup.getParameterGroupID();

                if (!newTargetParameterGroupIdToPropertyNamesMap.containsKey(parameterGroupId)) {
                    continue;
                }

                // A group that a step references but the source did not define is created and
                // appended to the new process, giving the target's parameters a home. For example,
                // with a step on "G2", no source group "G2" and a target "G2" holding "a", an
                // empty "G2" is added and then receives "a".
                newTargetParameterGroupIdToParameterGroupMap.computeIfAbsent(parameterGroupId, key -> {
                    ParameterGroup newParameterGroup = new ParameterGroup();
                    newParameterGroup.setParameterGroupID(key);
                    targetCommunicationChannel.getModuleProcess().getParameterGroup().add(newParameterGroup);
                    return newParameterGroup;
                });

                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                    // A target parameter whose name the source group already has is skipped so the
                    // source version wins. Others are added as the same objects taken from the old
                    // target.
                    if (!newTargetParameterGroupIdToPropertyNamesMap.get(parameterGroup.getParameterGroupID()).contains(property.getName())) {
                        newTargetParameterGroupIdToParameterGroupMap
                            .get(parameterGroup.getParameterGroupID())
                            .getParameter()
                            .add(property);
                    }
                }
            }
        }

        // Sender and receiver identifiers are always taken from the source, replacing whatever the
        // target had.
        targetCommunicationChannel.setSenderIdentifier(sourceCommunicationChannel.getSenderIdentifier());
        targetCommunicationChannel.setReceiverIdentifier(sourceCommunicationChannel.getReceiverIdentifier());
    }

    /**
     * Swaps the adapter metadata's SCV ID for the target agent's only when ProSystemVersion treats
     * the current one as standard; any other SCV ID is left as it is. The channel must have
     * adapter metadata.
     */
    private void updateScvIdIfNecessary(CommunicationChannel communicationChannel, String targetAgentSCvId) {
        if (ProSystemVersion.isStandardScvId(communicationChannel.getAdapterMetadata().getSoftwareComponentVersionID())) {
            communicationChannel.getAdapterMetadata().setSoftwareComponentVersionID(targetAgentSCvId);
        }
    }

    /**
     * Writes the collected configuration values into the model. It works on a copy of the map and
     * removes each entry once it has been applied to an existing attribute or module parameter.
     * Entries left over are then added as new attributes or parameters, unless they inherit from
     * the source. The map must hold the description and adapter engine name entries, because their
     * values are read directly.
     */
    private void applyTransportConfiguration(CommunicationChannel channelModel,
                                             ProChannelTransportConfigurationData proChannelTransportConfigurationData,
                                             Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap,
                                             String targetLandscapeItemId,
                                             boolean doUpdateChannelId) {
        Map<String, TransportConfigurationParameterMetadataAndValue> mutableRemainingParametersMap = new HashMap<>(parametersMap);

        // The configured ID is used only if party, component and channel are all present;
        // otherwise the current ID stays.
        if (doUpdateChannelId) {
            CommunicationChannelID mappedCommunicationChannelID = proChannelTransportConfigurationData.buildCommunicationChannelID(targetLandscapeItemId);
            if (
                mappedCommunicationChannelID.getPartyID() != null
                    && mappedCommunicationChannelID.getComponentID() != null
                    && mappedCommunicationChannelID.getChannelID() != null
            ) {
                channelModel.setCommunicationChannelID(mappedCommunicationChannelID);
            }
        }

        // The language code comes from the first existing description entry, or "EN" when there is
        // none. The configured text then replaces the whole description list.
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue = mutableRemainingParametersMap.remove(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());
        String languageCode = channelModel.getDescription().stream().findFirst().map(LONGDescription::getLanguageCode).orElse("EN");
        List<LONGDescription> mappedDescription = IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(descriptionParameterMetadataAndValue.getValue(), languageCode);
        channelModel.getDescription().clear();
        channelModel.getDescription().addAll(mappedDescription);

        TransportConfigurationParameterMetadataAndValue adapterEngineNameParameterMetadataAndValue = mutableRemainingParametersMap.remove(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.ADAPTER_ENGINE_NAME.getKey());
        // The configured adapter engine name always replaces the one copied from the source.
        channelModel.setAdapterEngineName(adapterEngineNameParameterMetadataAndValue.getValue());

        channelModel.getAdapterSpecificAttribute().forEach(adapterSpecificAttribute -> {
            // The lookup key combines namespace and name, so the same name in another namespace
            // does not match.
            String fullParameterKey = ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata.buildParameterKey(
                adapterSpecificAttribute.getNamespace(),
                adapterSpecificAttribute.getName()
            );
            if (mutableRemainingParametersMap.containsKey(fullParameterKey)) {
                TransportConfigurationParameterMetadataAndValue configurationParameterMetadataAndValue = mutableRemainingParametersMap.remove(fullParameterKey);
                ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                    (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) configurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata();
                // The password flag is set even when the value itself is inherited from the
                // target.
                if (transportConfigurationParameterMetadata.isPassword()) {
                    adapterSpecificAttribute.setIsPassword(true);
                }
                // The value is written unless the parameter is a password inherited from the
                // target, in which case the value kept from the target stays. A password with a
                // non-blank value is decrypted with IrtCipher; a blank one is written as it is.
                if (!transportConfigurationParameterMetadata.isPassword() || !transportConfigurationParameterMetadata.isInheritFromTarget()) {
                    String parameterValue1 = transportConfigurationParameterMetadata.isPassword()
                        && StringUtils.isNotBlank(configurationParameterMetadataAndValue.getValue())
                        ? IrtCipher.decrypt(configurationParameterMetadataAndValue.getValue())
                        : configurationParameterMetadataAndValue.getValue();
                    adapterSpecificAttribute.getPropertyValue().setValue(parameterValue1);
                    // When a value is written, the control password, secure store ID and value
                    // type are cleared.
                    adapterSpecificAttribute.setControlPwd(null);
                    adapterSpecificAttribute.setSecStoreId(null);
                    adapterSpecificAttribute.getPropertyValue().setType(null);
                }
            }
        });

        // A channel whose source had no module process has no module parameters to update here.
        Optional.ofNullable(channelModel.getModuleProcess()).map(ModuleProcess::getParameterGroup).orElse(Collections.emptyList()).forEach(parameterGroup -> {
            parameterGroup.getParameter().forEach(parameter -> {
                // Example key:
                // "PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|G1|pwd"
                // for parameter "pwd" in group "G1".
                String fullParameterKey = String.format(
                    "%s|%s|%s",
                    TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.name(),
                    parameterGroup.getParameterGroupID(),
                    parameter.getName()
                );
                if (mutableRemainingParametersMap.containsKey(fullParameterKey)) {
                    TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue = mutableRemainingParametersMap.remove(fullParameterKey);
                    ProChannelModulePropertyTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                        (ProChannelModulePropertyTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata();
                    // Same rule as for adapter attributes, but module parameters get no password
                    // flag set here.
                    if (!transportConfigurationParameterMetadata.isPassword() || !transportConfigurationParameterMetadata.isInheritFromTarget()) {
                        String parameterValue = transportConfigurationParameterMetadata.isPassword()
                            && StringUtils.isNotBlank(transportConfigurationParameterMetadataAndValue.getValue())
                            ? IrtCipher.decrypt(transportConfigurationParameterMetadataAndValue.getValue())
                            : transportConfigurationParameterMetadataAndValue.getValue();
                        parameter.setValue(parameterValue);
                        parameter.setControlPwd(null);
                        parameter.setSecStoreId(null);
                        parameter.setType(null);
                    }
                }
            });
        });

        // add the parameters that were not found in the channel model
        for (TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue : mutableRemainingParametersMap.values()) {
            // Every remaining entry must carry ProChannelTransportConfigurationParameterMetadata,
            // or this cast fails.
            ProChannelTransportConfigurationParameterMetadata parameterMetadata = (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata();

            if (parameterMetadata.isInheritFromSource()) {
                // keep the model as copied from the source
                continue;
            }

            // Only the two channel parameter types are handled; leftover entries of any other type
            // are left unused.
            switch (transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata adapterAttributeParameterMetadata =
                        (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata();
                    String parameterValue = adapterAttributeParameterMetadata.isPassword() && StringUtils.isNotBlank(transportConfigurationParameterMetadataAndValue.getValue())
                        ? IrtCipher.decrypt(transportConfigurationParameterMetadataAndValue.getValue())
                        : transportConfigurationParameterMetadataAndValue.getValue();
                    // A new attribute is appended with the configured name, namespace and value.
                    // isPassword is left null rather than set to false for non-password
                    // attributes.
                    channelModel.getAdapterSpecificAttribute().add(
                        GenericProperty
                            .builder()
                            .name(adapterAttributeParameterMetadata.getParameterName())
                            .namespace(adapterAttributeParameterMetadata.getNamespace())
                            .value(new GenericPropertyValue(parameterValue))
                            .isPassword(adapterAttributeParameterMetadata.isPassword() ? true : null)
                            .build()
                    );
                    break;
                case PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    ProChannelModulePropertyTransportConfigurationParameterMetadata modulePropertyParameterMetadata =
                        (ProChannelModulePropertyTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata();
                    RestrictedGenericProperty property = new RestrictedGenericProperty();
                    property.setName(modulePropertyParameterMetadata.getParameterName());
                    parameterValue = modulePropertyParameterMetadata.isPassword() && StringUtils.isNotBlank(transportConfigurationParameterMetadataAndValue.getValue())
                        ? IrtCipher.decrypt(transportConfigurationParameterMetadataAndValue.getValue())
                        : transportConfigurationParameterMetadataAndValue.getValue();
                    property.setValue(parameterValue);

                    boolean parameterGroupFound = false;
                    // The property goes into the first group whose ID matches the configured group
                    // ID; if none matches, a new group holding it is appended.
                    for (ParameterGroup parameterGroup : channelModel.getModuleProcess().getParameterGroup()) {
                        if (parameterGroup.getParameterGroupID().equals(modulePropertyParameterMetadata.getParameterGroupId())) {
                            parameterGroup.getParameter().add(property);
                            parameterGroupFound = true;
                            break;
                        }
                    }
                    if (!parameterGroupFound) {
                        ParameterGroup parameterGroup = new ParameterGroup();
                        parameterGroup.setParameterGroupID(modulePropertyParameterMetadata.getParameterGroupId());
                        parameterGroup.getParameter().add(property);
                        channelModel.getModuleProcess().getParameterGroup().add(parameterGroup);
                    }
                    break;
            }
        }

        // sort adapter specific attributes by name
        channelModel.getAdapterSpecificAttribute().sort(Comparator.comparing(GenericProperty::getName));
    }
}
