/*
 * Models a recorded integration message whose platform-specific metadata travels as a JSON string
 * (additionalData) and is read through a lazily built AdditionalData cache. Static helpers work on
 * lists of messages: they number groups with small integers, sort by remote processing date, and
 * split each group into inbound and other messages. Hashes and titles are derived from the cached
 * metadata, with different fields for the PRO and CPI platforms. Property lists are parsed from
 * serialized strings inside the metadata on request and kept on the message until parsed again.
 * The nested AdditionalData type carries that metadata, flattens it into MessageData and checks it
 * for placeholder labels.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FileExtension;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.util.CompoundPropertyParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * The generated toString prints only the listed fields, so the JSON metadata, the payload entry
 * and the property lists never appear in log output.
 */
@Getter
@Setter
@ToString(of = {
    "testCaseId", "recordingRequestId", "groupId", "outboundGroupId", "orderNumber", "objectType", "direction",
    "stage", "processingType", "creationDate", "remoteProcessingDate", "payloadId", "remotePayloadId",
    "externalId", "testWithAggregator", "mplAttachment"
})
public class Message extends AbstractEntity {

    private String testCaseId;
    private String recordingRequestId;
    private String groupId;
    private String outboundGroupId;
    private String orderNumber;
    private IntegrationObjectType objectType;
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;
    private Date creationDate;
    private String createdBy;
    private Date remoteProcessingDate;
    private String payloadId;
    private String remotePayloadId;
    // Not carried over by copyMessage, so a copy always starts with this flag false.
    private boolean tempMessage;
    private String externalId;
    private boolean hasConfidentialData;
    private boolean testWithAggregator;
    private boolean mplAttachment;
    // Left out of JSON, but copyMessage does copy it.
    @JsonIgnore
    private String organizationId;
    // The serialized form of the metadata. Assign it through setAdditionalData so that the cached
    // object below is dropped.
    private String additionalData;
    private String messageDataId;
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    // One-based number given to each distinct groupId in order of first appearance by
    // calcMessageGroupIdIntegerRepresentation.
    private Integer groupIdInt;
    // One-based number of the outboundGroupId within the message's own group. It is set only for
    // outbound messages.
    private Integer outboundGroupIdInt;
    private BlobStoreEntry payloadEntry;
    // Filled by parseDynamicConfiguration. The getter replaces null with an empty list.
    private List<DynamicProperty> dynamicConfiguration;
    // Filled by parseTraceMessageProperties. The getter replaces null with an empty list.
    private List<RunStepProperty> traceMessageProperties;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            // Any Jackson failure is rethrown unchecked, with the offending object's toString in
            // the message.
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Message model.", additionalData), ex);
        }
    }

    // A null string yields a fresh AdditionalData with its field defaults (platform PRO,
    // relatesToFirstMpl true) instead of failing. Malformed JSON is wrapped in
    // DataDeserializationException.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Message model.", serializedAdditionalData), ex);
        }
    }

    // Works in two passes over the list, changing the messages in place. Example: groupIds A, B, A
    // receive groupIdInt 1, 2, 1. A null groupId is counted as a group of its own. Each message
    // must have a non-null direction, because direction is compared in the second pass.
    public static void calcMessageGroupIdIntegerRepresentation(List<Message> messages) {
        Map<String, Integer> idMap = new HashMap<>();
        // Keeps groups in first-seen order, so the second pass walks them in that order.
        Map<String, List<Message>> groupedMessages = new LinkedHashMap<>();
        Integer intId = 1;
        for (Message message : messages) {
            if (!idMap.containsKey(message.getGroupId())) {
                idMap.put(message.getGroupId(), intId);
                intId++;
            }
            message.setGroupIdInt(idMap.get(message.getGroupId()));
            if (!groupedMessages.containsKey(message.getGroupId())) {
                groupedMessages.put(message.getGroupId(), new ArrayList<>());
            }
            groupedMessages.get(message.getGroupId()).add(message);
        }

        // Numbering restarts at 1 for each group. Example: in group A, messages that are outbound
        // X, inbound, outbound Y and outbound X get 1, nothing, 2 and 1.
        for (Map.Entry<String, List<Message>> messagesGroup : groupedMessages.entrySet()) {
            intId = 1;
            // A fresh map is needed so that the same outboundGroupId in two groups can get
            // different numbers.
            idMap = new HashMap<>();
            for (Message message : messagesGroup.getValue()) {
                // Inbound messages keep whatever outboundGroupIdInt they already had.
                if (message.getDirection().equals(Direction.OUTBOUND)) {
                    if (!idMap.containsKey(message.getOutboundGroupId())) {
                        idMap.put(message.getOutboundGroupId(), intId);
                        intId++;
                    }
                    message.setOutboundGroupIdInt(idMap.get(message.getOutboundGroupId()));
                }
            }
        }
    }

    // The hash depends on the order and the set of fields appended, so changing either changes
    // every hash produced. Switching on a null platform throws NullPointerException. Platforms
    // other than PRO and CPI throw ApplicationModelException.
    public static String buildHashFromAdditionalData(AdditionalData additionalData) {
        switch (additionalData.getSourceSystemPlatform()) {
            case PRO:
                return buildHashForPro(additionalData.from, additionalData.interfaceInfo, additionalData.to);
            case CPI:
                // Nullable indices and the iflow name become empty strings, so absent values hash
                // the same as empty ones. modelStepId and activity are passed as they are.
                return HashBuilder.init()
                    .append(additionalData.modelStepId)
                    .append(additionalData.activity)
                    .append(additionalData.splitIndex != null ? additionalData.splitIndex.toString() : "")
                    .append(additionalData.multicastIndex != null ? additionalData.multicastIndex.toString() : "")
                    .append(additionalData.garravanSplitIndex != null ? additionalData.garravanSplitIndex : "")
                    .append(additionalData.garravanMulticastIndex != null ? additionalData.garravanMulticastIndex : "")
                    .append(additionalData.iflowTechnicalName != null ? additionalData.iflowTechnicalName : "")
                    .build();
            default:
                throw new ApplicationModelException("Unexpected platform: " + additionalData.getSourceSystemPlatform().name());
        }
    }

    // Hashes six identity fields in a fixed order. Any null component adds two empty strings
    // instead of failing.
    public static String buildHashForPro(CommunicationComponentID from,
                                         DesignObjectID interfaceInfo,
                                         CommunicationComponentID to) {
        return HashBuilder.init()
            .append(from != null ? from.getPartyID() : "")
            .append(from != null ? from.getComponentID() : "")
            .append(interfaceInfo != null ? interfaceInfo.getName() : "")
            .append(interfaceInfo != null ? interfaceInfo.getNamespace() : "")
            .append(to != null ? to.getPartyID() : "")
            .append(to != null ? to.getComponentID() : "")
            .build();
    }

    // Reads through the lazy getter, so the first call parses additionalData.
    public static String buildHash(Message message) {
        return buildHashFromAdditionalData(message.getDeserializedAdditionalData());
    }

    // Appends the stage number to the metadata hash. Example: hash abc and stage number 3 give
    // abc-3. The stage must be non-null.
    public static String buildHashAndStage(Message message) {
        String hash = buildHashFromAdditionalData(message.getDeserializedAdditionalData());
        return String.format("%s-%s", hash, message.getStage().getStageNumber());
    }

    // Builds a pipe-joined title from the same fields that the hash uses. Example: a PRO message
    // with party P1, component C1, interface If in namespace urn:ns and no receiver gives
    // P1|C1|If|urn:ns||. StringUtils.join writes any remaining null element as an empty string.
    // Unknown platforms throw as in the hash method.
    public static String buildTitleFromAdditionalData(AdditionalData additionalData) {
        switch (additionalData.getSourceSystemPlatform()) {
            case PRO:
                return StringUtils.join(
                    Arrays.asList(
                        additionalData.from != null ? additionalData.from.getPartyID() : "",
                        additionalData.from != null ? additionalData.from.getComponentID() : "",
                        additionalData.interfaceInfo != null ? additionalData.interfaceInfo.getName() : "",
                        additionalData.interfaceInfo != null ? additionalData.interfaceInfo.getNamespace() : "",
                        additionalData.to != null ? additionalData.to.getPartyID() : "",
                        additionalData.to != null ? additionalData.to.getComponentID() : ""
                    ),
                    "|"
                );
            case CPI:
                return StringUtils.join(
                    Arrays.asList(
                        additionalData.getModelStepId(),
                        additionalData.getActivity(),
                        additionalData.getSplitIndex() != null ? additionalData.getSplitIndex() : "",
                        additionalData.getMulticastIndex() != null ? additionalData.getMulticastIndex() : "",
                        additionalData.getGarravanSplitIndex() != null ? additionalData.getGarravanSplitIndex() : "",
                        additionalData.getGarravanMulticastIndex() != null ? additionalData.getGarravanMulticastIndex() : "",
                        additionalData.getIflowTechnicalName() != null ? additionalData.getIflowTechnicalName() : ""
                    ),
                    "|"
                );
            default:
                throw new ApplicationModelException("Unexpected platform: " + additionalData.getSourceSystemPlatform().name());
        }
    }

    // Sorts the caller's list in place first, so groups are keyed in order of their earliest
    // message after sorting. The list must be non-null, because the loop runs even when sorting is
    // skipped. In each pair, left holds the inbound messages and right holds every other message,
    // including those with a null direction.
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> recordedMessages) {
        if (CollectionUtils.isNotEmpty(recordedMessages)) {
            sortMessagesByRemoteProcessingDate(recordedMessages);
        }
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = new LinkedHashMap<>();
        for (Message recordedMessage : recordedMessages) {
            if (!messagesByGroup.containsKey(recordedMessage.getGroupId())) {
                // Raw MutablePair construction, typed only by the map declaration.
                messagesByGroup.put(recordedMessage.getGroupId(), new MutablePair(new ArrayList<>(), new ArrayList<>()));
            }
            if (Direction.INBOUND.equals(recordedMessage.getDirection())) {
                messagesByGroup.get(recordedMessage.getGroupId()).getLeft().add(recordedMessage);
            } else {
                messagesByGroup.get(recordedMessage.getGroupId()).getRight().add(recordedMessage);
            }
        }

        return messagesByGroup;
    }

    // Messages without a remote processing date are placed first.
    public static void sortMessagesByRemoteProcessingDate(List<Message> messages) {
        // List.sort is stable, so messages with equal or missing dates keep their input order
        // relative to each other.
        messages.sort((o1, o2) -> {
            if (o1.getRemoteProcessingDate() == null && o2.getRemoteProcessingDate() == null) {
                return 0;
            } else if (o1.getRemoteProcessingDate() == null) {
                return -1;
            }
            if (o2.getRemoteProcessingDate() == null) {
                return 1;
            }
            return o1.getRemoteProcessingDate().compareTo(o2.getRemoteProcessingDate());
        });
    }

    // Triggers parsing of additionalData if it has not happened yet, and throws for platforms
    // other than PRO and CPI.
    public String getTitle() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return buildTitleFromAdditionalData(additionalData);
    }

    @Override
    public String getEntityTitle() {
        return getTitle();
    }

    // Parses once and then returns the same instance, so changes made to the returned object
    // persist across calls until the string is replaced.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Dropping the cache makes the next read parse the new string. Without this, the old metadata
    // would keep being served.
    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes the cached object back into the JSON string. Call it after editing the object
    // returned by getDeserializedAdditionalData, or those edits are lost when the string is
    // stored.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    // Derived from messageType and kept out of JSON.
    @JsonIgnore
    public FileExtension getFileExtension() {
        return FileExtension.fromFileType(messageType);
    }

    // Returns the field itself, never null, so items added to the returned list remain on the
    // message.
    public List<DynamicProperty> getDynamicConfiguration() {
        if (dynamicConfiguration == null) {
            dynamicConfiguration = new ArrayList<>();
        }
        return dynamicConfiguration;
    }

    // Overwrites any list held in memory with one freshly parsed from the metadata, and returns
    // this for chaining.
    public Message parseDynamicConfiguration() {
        this.dynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(getDeserializedAdditionalData().serializedDynamicConfiguration);
        return this;
    }

    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    // A null serialized string yields an empty list. The previous list is discarded.
    public Message parseTraceMessageProperties() {
        this.traceMessageProperties = AdditionalData.deserializeTraceMessageProperties(getDeserializedAdditionalData().serializedTraceMessageProperties);
        return this;
    }

    // Picks the list that matches the platform. For other platforms it returns a new empty list
    // that is not stored on the message.
    public List<? extends AbstractMessageProperty> getMessageProperties() {
        Platform sourceSystemPlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourceSystemPlatform == Platform.PRO) {
            return getDynamicConfiguration();
        } else if (sourceSystemPlatform == Platform.CPI) {
            return getTraceMessageProperties();
        } else {
            return new ArrayList<>();
        }
    }

    // Always reparses, so in-memory changes to the matching list are replaced by the stored
    // values.
    public Message parseMessageProperties() {
        Platform sourceSystemPlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourceSystemPlatform == Platform.PRO) {
            return parseDynamicConfiguration();
        } else if (sourceSystemPlatform == Platform.CPI) {
            return parseTraceMessageProperties();
        } else {
            return this;
        }
    }

    // Reparses first, then reads the trace list whatever the platform, so a PRO message yields
    // headers only if its trace list was filled earlier. Only TRACE_MESSAGE_HEADER entries are
    // kept, and for a repeated name the later entry wins.
    public Map<String, String> extractTraceMessageHeaderPropertiesAsMap() {
        parseMessageProperties();
        Map<String, String> traceMessageHeaderProperties = new HashMap<>();
        for (RunStepProperty traceMessageProperty : getTraceMessageProperties()) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(traceMessageProperty.getPropertyType())) {
                traceMessageHeaderProperties.put(traceMessageProperty.getName(), traceMessageProperty.getValue());
            }
        }
        return traceMessageHeaderProperties;
    }

    // Parses when no properties are held yet (null or the empty list a getter leaves), so lists
    // already populated or edited in memory are used as they are. Keys are qualified property names.
    public Map<String, String> extractMessagePropertiesAsMap() {
        Platform sourceSystemPlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourceSystemPlatform == Platform.PRO) {
            // Reads the field directly, so both null and an empty list trigger parsing.
            if (CollectionUtils.isEmpty(dynamicConfiguration)) {
                parseDynamicConfiguration();
            }
            return Utils.buildMapFromList(dynamicConfiguration, DynamicProperty::getQualifiedName, AbstractMessageProperty::getValue);
        } else if (sourceSystemPlatform == Platform.CPI) {
            if (CollectionUtils.isEmpty(traceMessageProperties)) {
                parseTraceMessageProperties();
            }
            return Utils.buildMapFromList(traceMessageProperties, RunStepProperty::getQualifiedName, AbstractMessageProperty::getValue);
        } else {
            // Other platforms get a new empty map.
            return new HashMap<>();
        }
    }

    // Hidden from Jackson, since serializing a property that returns the object itself would
    // recurse without end.
    @JsonIgnore
    public Message getSelf() {
        return this;
    }

    // Shallow field copy: Date and enum references are shared, and the metadata is copied only as
    // its JSON string, so the copy parses its own cache when first read. The id, tempMessage,
    // externalId, messageDataId, the group numbers, payloadEntry and both property lists keep
    // their defaults.
    public static Message copyMessage(Message messageToCopy) {
        Message copiedMessage = new Message();
        copiedMessage.organizationId = messageToCopy.organizationId;
        copiedMessage.testCaseId = messageToCopy.testCaseId;
        copiedMessage.recordingRequestId = messageToCopy.recordingRequestId;
        copiedMessage.groupId = messageToCopy.groupId;
        copiedMessage.outboundGroupId = messageToCopy.outboundGroupId;
        copiedMessage.orderNumber = messageToCopy.orderNumber;
        copiedMessage.objectType = messageToCopy.objectType;
        copiedMessage.direction = messageToCopy.direction;
        copiedMessage.stage = messageToCopy.stage;
        copiedMessage.processingType = messageToCopy.processingType;
        copiedMessage.messageType = messageToCopy.messageType;
        copiedMessage.creationDate = messageToCopy.creationDate;
        copiedMessage.createdBy = messageToCopy.createdBy;
        copiedMessage.payloadId = messageToCopy.payloadId;
        copiedMessage.remoteProcessingDate = messageToCopy.remoteProcessingDate;
        copiedMessage.remotePayloadId = messageToCopy.remotePayloadId;
        copiedMessage.hasConfidentialData = messageToCopy.hasConfidentialData;
        copiedMessage.testWithAggregator = messageToCopy.testWithAggregator;
        copiedMessage.mplAttachment = messageToCopy.mplAttachment;
        copiedMessage.additionalData = messageToCopy.additionalData;
        return copiedMessage;
    }

    // Serializable value object whose generated equals and hashCode compare every field.
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        /**
         * Placeholder values that requiresMetadataInitializationDuringTheFirstRun and
         * isInterfaceShouldBeMappedManually look for in identity fields.
         */
        public static final String DYNAMIC_INTERFACE_DETERMINATION_LABEL = "${determineDuringFirstRun}";
        public static final String MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL = "${shouldBeMappedManually}";

        /**
         * The TypeReference keeps the element type, so Jackson builds RunStepProperty objects
         * instead of plain maps.
         */
        private static final TypeReference<List<RunStepProperty>> RUN_STEP_PROPERTY_LIST_TYPE_REFERENCE = new TypeReference<List<RunStepProperty>>() {
        };

        /**
         * Stays PRO when the JSON omits the field. An explicit null in the JSON makes the hash and
         * title methods fail.
         */
        private Platform sourceSystemPlatform = Platform.PRO;
        private String externalId;

        private String message;
        private String partner;
        private String contentType;
        private String refToMessageId;
        private String correlationId;
        private CommunicationComponentID from;
        private CommunicationComponentID to;
        private DesignObjectID interfaceInfo;
        private String operationMapping;
        private String serializedDynamicConfiguration;
        private boolean senderMetadataNeedsToBeUpdated;
        private String afdStatus;
        private String messageProcessingLogId;

        private String runId;

        private String modelStepId;
        private String stepName;
        private Integer childCount;
        private String branchId;

        private String activity;

        private Integer splitIndex;
        private Integer multicastIndex;
        private String garravanSplitIndex;
        private String garravanMulticastIndex;

        private String iflowTechnicalName;

        private String serializedTraceMessageProperties;

        /**
         * Defaults to true and is passed on to MessageData by buildMessageData.
         */
        private boolean relatesToFirstMpl = true;
        private boolean groupCanHaveMplAttachments = false;

        private String errorMessage;

        private String messageKey;
        private Set<String> externalMessageIds;

        private String comparisonError;

        /**
         * Wraps Jackson failures in DataSerializationException, as the message-level serializer
         * does.
         */
        public static String serializeTraceMessageProperties(List<RunStepProperty> traceMessageProperties) {
            try {
                return jsonMapper.writeValueAsString(traceMessageProperties);
            } catch (JsonProcessingException ex) {
                throw new DataSerializationException(
                    String.format("Error occurred while serializing traceMessageProperties %s for Message.AdditionalData model.", traceMessageProperties), ex
                );
            }
        }

        /**
         * A null input yields an empty list. Malformed JSON throws DataDeserializationException.
         */
        public static List<RunStepProperty> deserializeTraceMessageProperties(String serializedTraceMessageProperties) {
            try {
                return serializedTraceMessageProperties != null
                    ? jsonMapper.readValue(serializedTraceMessageProperties, RUN_STEP_PROPERTY_LIST_TYPE_REFERENCE)
                    : new ArrayList<>();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing serializedTraceMessageProperties %s for Message.AdditionalData model.", serializedTraceMessageProperties), ex);
            }
        }

        /**
         * Flattens sender, receiver and interface into plain strings. When one of those objects is
         * null, its MessageData fields are left unset. Other fields are copied directly, nulls
         * included.
         */
        public MessageData buildMessageData() {
            MessageData messageData = new MessageData();
            if (this.from != null) {
                messageData.setFromParty(this.from.getPartyID());
                messageData.setFromComponent(this.from.getComponentID());
            }
            if (this.to != null) {
                messageData.setToParty(this.to.getPartyID());
                messageData.setToComponent(this.to.getComponentID());
            }
            if (this.interfaceInfo != null) {
                messageData.setInterfaceName(this.interfaceInfo.getName());
                messageData.setInterfaceNamespace(this.interfaceInfo.getNamespace());
            }
            messageData.setModelStepId(this.modelStepId);
            messageData.setStepName(this.stepName);
            messageData.setChildCount(this.childCount);
            messageData.setBranchId(this.branchId);
            messageData.setActivity(this.activity);
            messageData.setMessage(this.message);
            messageData.setPartner(this.partner);
            messageData.setSplitIndex(this.splitIndex);
            messageData.setMulticastIndex(this.multicastIndex);
            messageData.setGarravanSplitIndex(this.garravanSplitIndex);
            messageData.setGarravanMulticastIndex(this.garravanMulticastIndex);
            messageData.setIflowTechnicalName(this.iflowTechnicalName);
            messageData.setRelatesToFirstMpl(this.relatesToFirstMpl);
            return messageData;
        }

        /**
         * True when any identity field holds the dynamic-determination placeholder. The PRO branch
         * reads from, interfaceInfo and to directly, so all three must be non-null. In the CPI
         * branch nulls are allowed, because List.contains compares with equals. Other platforms
         * return false.
         */
        public boolean requiresMetadataInitializationDuringTheFirstRun() {
            switch (sourceSystemPlatform) {
                case PRO:
                    return Arrays.asList(
                        this.from.getPartyID(),
                        this.from.getComponentID(),
                        this.interfaceInfo.getName(),
                        this.interfaceInfo.getNamespace(),
                        this.to.getPartyID(),
                        this.to.getComponentID()
                    ).contains(DYNAMIC_INTERFACE_DETERMINATION_LABEL);
                case CPI:
                    return Arrays.asList(
                        this.modelStepId,
                        this.branchId,
                        this.activity
                    ).contains(DYNAMIC_INTERFACE_DETERMINATION_LABEL);
                default:
                    return false;
            }
        }

        @JsonProperty
        public boolean isInterfaceShouldBeMappedManually() {
            if (!Platform.CPI.equals(sourceSystemPlatform)) {
                return false;
            }
            return Arrays.asList(
                this.modelStepId,
                this.branchId,
                this.activity
            ).contains(MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL);
        }

    }

}
