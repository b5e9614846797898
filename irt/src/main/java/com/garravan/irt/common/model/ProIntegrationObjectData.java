/*
 * Holds an integration object identified by a message header, plus a JSON string of extra settings
 * that is parsed on demand into AdditionalData. getDeserializedAdditionalData parses the string
 * once and caches the result, setAdditionalData drops that cache, and serializeAdditionalData
 * writes the cached object back into the string. Changes made through the cached object reach the
 * string only after that call. The sender module process is kept both as an object and as
 * Java-serialized bytes. Hash and title come from the header, and the scenario, validation and
 * channel-filter checks all read the parsed settings.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;
import com.garravan.irt.common.model.scenario.ProPollingOptions;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors for every field. The hand-written getDeserializedAdditionalData and
 * setAdditionalData replace the generated ones to manage the cache. toString prints only the
 * superclass output and the header.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class ProIntegrationObjectData extends IntegrationObjectData {

    /**
     * Value returned by getIntegrationObjectDataType, naming this concrete kind of integration
     * object data.
     */
    public static final String TYPE = "ProIntegrationObjectData";

    /**
     * Source of the hash, title and compressed header. Those methods call straight into it, so a
     * null header makes them throw NullPointerException.
     */
    @ToString.Include
    private MessageHeaderID header;
    private String serializedSenderModuleProcessId;
    private boolean hasIrtModules;
    private boolean hasValidationErrors;
    private boolean hasValidationWarnings;
    private String scenarioId;
    private String processingTypeShortName;
    private AdapterType senderChannelAdapterType;
    private String senderChannelMessageProtocol;

    /**
     * Persisted JSON form of the settings. The parsed copy below is derived from it and is
     * excluded from JSON output.
     */
    private String additionalData;
    /**
     * Cache filled by getDeserializedAdditionalData and cleared by setAdditionalData. It is left
     * out of JSON so that only the string form is written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    /**
     * Java-serialized form of the sender module process, written by
     * serializeAndSetSenderModuleProcess and read back by deserializeSenderModuleProcess.
     */
    @JsonIgnore
    private byte[] serializedSenderModuleProcess;
    @JsonIgnore
    private ModuleProcess deserializedSenderModuleProcess;
    /**
     * Filled in bulk by fillTrackedObjects, matched through the trackedObjectId held in the
     * additional data.
     */
    private TrackedObject trackedObject;
    private String relatedObjectsFieldName;
    private List<IntegrationObject> relatedObjects;

    /**
     * Exposed as a JSON property although no field backs it, so serialized output carries the
     * pipe-joined header text.
     */
    @JsonProperty
    public String getCompressedHeader() {
        return getStringifiedHeader(header);
    }

    /**
     * Same value as buildHash(header). It depends entirely on MessageHeaderID.hash.
     */
    public String getHash() {
        return buildHash(header);
    }

    public static String buildHash(MessageHeaderID header) {
        return header.hash();
    }

    /**
     * Turns Jackson's checked exception into DataSerializationException, with the data's toString
     * in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for ProIntegrationObjectData model.", additionalData),
                ex
            );
        }
    }

    /**
     * A null string gives a new AdditionalData with its field defaults instead of null. Parse
     * errors are rethrown as DataDeserializationException carrying the input text.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for ProIntegrationObjectData model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Reads the raw field rather than a getter and overwrites the cached object, discarding any
     * unsaved edits to it.
     */
    public static void deserializeAdditionalData(ProIntegrationObjectData proIntegrationObjectData) {
        proIntegrationObjectData.setDeserializedAdditionalData(
            deserializeAdditionalData(proIntegrationObjectData.additionalData)
        );
    }

    /**
     * Joins six header parts with "|". Blank or null parts become empty, so every part keeps its
     * position. Example: sender party "P1", sender component "C1", interface "I", namespace blank,
     * both receiver parts null gives "P1|C1|I|||".
     */
    public static String getStringifiedHeader(MessageHeaderID header) {
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append(StringUtils.defaultIfBlank(header.getSenderPartyID(), ""));
        headerBuilder.append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getSenderComponentID(), ""));
        headerBuilder.append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getInterfaceName(), ""));
        headerBuilder.append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getInterfaceNamespace(), ""));
        headerBuilder.append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getReceiverPartyID(), ""));
        headerBuilder.append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getReceiverComponentID(), ""));
        return headerBuilder.toString();
    }

    /**
     * Builds an id-to-object map from the tracked objects with AbstractEntity::getId. Each data
     * object then gets the entry for its trackedObjectId, or null when there is no match. This
     * forces the additional data of every listed object to be parsed.
     */
    public static void fillTrackedObjects(
        List<ProIntegrationObjectData> proIntegrationObjectDataList,
        List<TrackedObject> trackedObjects
    ) {
        Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildIdToObjectMap(
            trackedObjects,
            AbstractEntity::getId
        );

        for (ProIntegrationObjectData objectData : proIntegrationObjectDataList) {
            objectData.setTrackedObject(
                idToTrackedObjectMap.get(
                    objectData
                        .getDeserializedAdditionalData()
                        .getTrackedObjectId()
                )
            );
        }
    }

    @Override
    public String getIntegrationObjectDataType() {
        return ProIntegrationObjectData.TYPE;
    }

    /**
     * The title is the pipe-joined header text from getCompressedHeader.
     */
    @Override
    public String getTitle() {
        return getCompressedHeader();
    }

    /**
     * Lazy parse: the first call parses additionalData, and later calls return the same object
     * until setAdditionalData resets it. Edits to the returned object stay out of the string until
     * serializeAdditionalData runs.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Stores the object and, for a non-null process, its bytes. ModuleProcess must be Serializable
     * for SerializationUtils. A null argument clears the object but keeps any earlier bytes, so
     * deserializeSenderModuleProcess would bring the earlier process back.
     */
    public void serializeAndSetSenderModuleProcess(ModuleProcess moduleProcess) {
        this.deserializedSenderModuleProcess = moduleProcess;
        if (deserializedSenderModuleProcess != null) {
            this.serializedSenderModuleProcess = SerializationUtils.serialize(moduleProcess);
        }
    }

    /**
     * Does nothing when no bytes are held, leaving the current object in place.
     */
    public void deserializeSenderModuleProcess() {
        if (serializedSenderModuleProcess != null) {
            this.deserializedSenderModuleProcess = SerializationUtils.deserialize(serializedSenderModuleProcess);
        }
    }

    /**
     * The cache is cleared first so the next read parses the new string rather than returning
     * stale settings.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * If the cache was never loaded, this parses the string and re-serializes it, which normalizes
     * the stored JSON.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * True when this scenario has a parent in the bridge or at least one child. An empty or null
     * child set counts as no children.
     */
    public boolean isPartOfTheBridgeScenario() {
        return getDeserializedAdditionalData().getParentScenarioInTheBridge() != null || CollectionUtils.isNotEmpty(getDeserializedAdditionalData().getChildScenariosInTheBridge());
    }

    /**
     * Both the EO and EOIO variants of the async-sync bridge count.
     */
    public boolean isAsyncSyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return ProcessingType.ASYNC_SYNC_BRIDGE_EO.equals(additionalData.getScenarioProcessingType())
            || ProcessingType.ASYNC_SYNC_BRIDGE_EOIO.equals(additionalData.getScenarioProcessingType());
    }

    public boolean isSyncAsyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return ProcessingType.SYNC_ASYNC_BRIDGE.equals(additionalData.getScenarioProcessingType());
    }

    /**
     * Child only when the processing type is an async-sync bridge and a parent scenario id is set.
     */
    public boolean isChildScenarioOfAsyncSyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return isAsyncSyncBridge() && additionalData.getParentScenarioInTheBridge() != null;
    }

    /**
     * Left out of JSON output. True if any validation result is a DEFAULT_ADAPTER_MODULES check
     * with ERROR severity; an empty result list gives false.
     */
    @JsonIgnore
    public boolean isDefaultAdapterModulesValidationFailed() {
        return getDeserializedAdditionalData().getValidationResults().stream()
            .anyMatch(
                validationResult -> ValidationType.DEFAULT_ADAPTER_MODULES.equals(validationResult.getValidationType())
                    && Severity.ERROR.equals(validationResult.getSeverity())
            );
    }

    /**
     * Only null means absent, so an explicit false still counts as present in the model.
     */
    @JsonIgnore
    public boolean isLoggingConfigurationPresentedInModel() {
        return this.getDeserializedAdditionalData().getUseGlobalLoggingConfiguration() != null;
    }

    /**
     * Ignored when the scenario type is overridden. A null type clears the stored processing type
     * but leaves processingTypeShortName at its previous value.
     */
    public void updateScenarioProcessingTypeIfAllowed(ProcessingType scenarioProcessingType) {
        if (!getDeserializedAdditionalData().isOverrideScenarioType()) {
            if (scenarioProcessingType != null) {
                this.processingTypeShortName = scenarioProcessingType.getShortName();
            }
            getDeserializedAdditionalData().setScenarioProcessingType(scenarioProcessingType);
        }
    }

    /**
     * Linear scan that returns the first item whose agent id and iflow name both match, or null
     * when none do.
     */
    public AdditionalData.MigrationSettingsItem findMigrationSettingsItem(String cpiAgentId, String iflowName) {
        for (AdditionalData.MigrationSettingsItem migrationSettingsItem : getDeserializedAdditionalData().getMigrationSettingsItems()) {
            if (migrationSettingsItem.getAgentId().equals(cpiAgentId) && migrationSettingsItem.getIflowName().equals(iflowName)) {
                return migrationSettingsItem;
            }
        }
        return null;
    }

    /**
     * Stop when the strategy is EXCLUDE and the channel's name is in the filter, or when it is
     * INCLUDE and the name is not. Example: EXCLUDE with filter {"A"} stops channel "A" and lets
     * "B" through.
     */
    public boolean checkIfNeedToStopProcessingOfTheChannel(CommunicationChannelID channelID) {
        AdditionalData.ChannelSelectionStrategy channelSelectionStrategy = getDeserializedAdditionalData().getChannelSelectionStrategy();
        Set<String> channelsFilterForModulesUpdate = getDeserializedAdditionalData().getChannelsFilterForModulesUpdate();
        String trackedObjectName = TrackedObject.extractName(channelID);
        return AdditionalData.ChannelSelectionStrategy.EXCLUDE_CHANNELS.equals(channelSelectionStrategy) && channelsFilterForModulesUpdate.contains(trackedObjectName) ||
            AdditionalData.ChannelSelectionStrategy.INCLUDE_CHANNELS.equals(channelSelectionStrategy) && !channelsFilterForModulesUpdate.contains(trackedObjectName);
    }

    /**
     * The exact complement of checkIfNeedToStopProcessingOfTheChannel. The strategy getter never
     * returns null and the enum has two values, so for any channel exactly one of the two returns
     * true.
     */
    public boolean checkIfNeedToContinueProcessingOfTheChannel(CommunicationChannelID channelID) {
        AdditionalData.ChannelSelectionStrategy channelSelectionStrategy = getDeserializedAdditionalData().getChannelSelectionStrategy();
        Set<String> channelsFilterForModulesUpdate = getDeserializedAdditionalData().getChannelsFilterForModulesUpdate();
        String trackedObjectName = TrackedObject.extractName(channelID);
        return AdditionalData.ChannelSelectionStrategy.EXCLUDE_CHANNELS.equals(channelSelectionStrategy) && !channelsFilterForModulesUpdate.contains(trackedObjectName) ||
            AdditionalData.ChannelSelectionStrategy.INCLUDE_CHANNELS.equals(channelSelectionStrategy) && channelsFilterForModulesUpdate.contains(trackedObjectName);
    }

    /**
     * JSON-mapped settings bag. The hand-written getters below replace Lombok's to create defaults
     * lazily and store them, so callers can change the returned collections in place.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private String trackedObjectId;
        private String integrationFlowTitle;
        private ProcessingType scenarioProcessingType;
        private boolean overrideScenarioType;

        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        /**
         * Field initializers apply through the no-args constructor, for example when Jackson omits
         * the field. The all-args constructor takes every value from its arguments, including
         * null.
         */
        private ProMessagesRetrievingWay defaultProMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        private boolean overrideProMessagesRetrievingWay;

        private String scenarioId;
        private List<ReceiverInterfaces> receiverInterfacesList;
        private List<OutboundProcessing> outboundProcessingList;
        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;

        private ChannelInfo senderChannel;
        private Set<ChannelInfo> receiverChannels;

        private Boolean useGlobalStagingConfiguration;
        private Boolean useGlobalLoggingConfiguration;
        private String stagingOptions;
        private String loggingOptions;

        private Boolean wildcard;
        private ChannelDirection wildcardSide;
        private Set<String> relatedAgreementIds;

        private String parentScenarioInTheBridge;
        private Set<String> childScenariosInTheBridge;
        private boolean testSeparately;
        private String relatedWildcardIco;
        private Set<String> relatedWildcardIcos;

        /**
         * These are boxed, so JSON can set them to null. Their getters map null back to true and
         * false respectively.
         */
        private Boolean updateChannelsWithPassword = true;
        private Boolean hasExternalSender = false;
        private ProPollingOptions pollingOptions;

        /**
         * With the EXCLUDE default and an empty filter, every channel continues processing.
         */
        private ChannelSelectionStrategy channelSelectionStrategy = ChannelSelectionStrategy.EXCLUDE_CHANNELS;
        private Set<String> channelsFilterForModulesUpdate;
        private Set<String> messageInterfacesWhichShouldBePolled;
        private boolean addLogVersionStatusToTheMessagesLookup;
        private List<MessageMappingObject> messageMappingObjects;

        private List<IntegrationObjectValidationResult> validationResults;
        private List<MigrationSettingsItem> migrationSettingsItems;

        /**
         * Repairs a null strategy, which can arrive from JSON or the all-args constructor, by
         * storing EXCLUDE_CHANNELS.
         */
        public ChannelSelectionStrategy getChannelSelectionStrategy() {
            if (channelSelectionStrategy == null) {
                channelSelectionStrategy = ChannelSelectionStrategy.EXCLUDE_CHANNELS;
            }
            return channelSelectionStrategy;
        }

        /**
         * Stores the new empty set, so items added to the returned set persist.
         */
        public Set<String> getChannelsFilterForModulesUpdate() {
            if (channelsFilterForModulesUpdate == null) {
                channelsFilterForModulesUpdate = new HashSet<>();
            }
            return channelsFilterForModulesUpdate;
        }

        public ProPollingOptions getPollingOptions() {
            if (pollingOptions == null) {
                pollingOptions = ProPollingOptions.createDefault();
            }
            return pollingOptions;
        }

        public List<IntegrationObjectValidationResult> getValidationResults() {
            if (validationResults == null) {
                validationResults = new ArrayList<>();
            }
            return validationResults;
        }

        public List<MigrationSettingsItem> getMigrationSettingsItems() {
            if (migrationSettingsItems == null) {
                migrationSettingsItems = new ArrayList<>();
            }
            return migrationSettingsItems;
        }

        /**
         * Sender first, then receivers in the set's iteration order. Left out of JSON so it is not
         * written back as a property.
         */
        @JsonIgnore
        public List<ChannelInfo> getChannels() {
            List<ChannelInfo> channels = new ArrayList<>();
            if (senderChannel != null) {
                channels.add(senderChannel);
            }
            if (receiverChannels != null) {
                channels.addAll(receiverChannels);
            }
            return channels;
        }

        /**
         * Makes Jackson build a sorted set, so the ids keep natural order when read back from
         * JSON.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setRelatedAgreementIds(Set<String> relatedAgreementIds) {
            this.relatedAgreementIds = relatedAgreementIds;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setRelatedWildcardIcos(Set<String> relatedWildcardIcos) {
            this.relatedWildcardIcos = relatedWildcardIcos;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setChildScenariosInTheBridge(Set<String> childScenariosInTheBridge) {
            this.childScenariosInTheBridge = childScenariosInTheBridge;
        }

        /**
         * A sorted set needs comparable elements, so ChannelInfo must support natural ordering for
         * this to deserialize.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setReceiverChannels(Set<ChannelInfo> receiverChannels) {
            this.receiverChannels = receiverChannels;
        }

        /**
         * Null is treated as true, matching the field default.
         */
        public Boolean getUpdateChannelsWithPassword() {
            return updateChannelsWithPassword != null ? updateChannelsWithPassword : true;
        }

        public Boolean getHasExternalSender() {
            return hasExternalSender != null ? hasExternalSender : false;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setChannelsFilterForModulesUpdate(Set<String> channelsFilterForModulesUpdate) {
            this.channelsFilterForModulesUpdate = channelsFilterForModulesUpdate;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setMessageInterfacesWhichShouldBePolled(Set<String> messageInterfacesWhichShouldBePolled) {
            this.messageInterfacesWhichShouldBePolled = messageInterfacesWhichShouldBePolled;
        }

        /**
         * The default is always recorded. The effective way follows it only when the user has not
         * overridden it.
         */
        public void updateProMessagesRetrievingWayIfAllowed(ProMessagesRetrievingWay defaultProMessagesRetrievingWay) {
            this.defaultProMessagesRetrievingWay = defaultProMessagesRetrievingWay;
            if (!overrideProMessagesRetrievingWay) {
                proMessagesRetrievingWay = defaultProMessagesRetrievingWay;
            }
        }

        /**
         * Decides how channelsFilterForModulesUpdate is read: as names to skip or as the only
         * names to process.
         */
        public enum ChannelSelectionStrategy {
            EXCLUDE_CHANNELS,
            INCLUDE_CHANNELS
        }

        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        public static class MigrationSettingsItem implements Serializable {

            private String agentId;
            private String iflowName;
            private String migrationConfigId;

        }

    }

}
