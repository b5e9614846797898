/*
 * Models a recording request, including its requested message count, received counts and a
 * settings object kept as a JSON string that is parsed lazily and cached. The static fill methods
 * take a batch of requests plus separately loaded related rows and attach them by id, so callers
 * load the requests first, then the related data, then fill. fillAllPayloadsLoaded reads the
 * inbound and outbound counts, so fillInboundCount and fillOutboundCount must run before it.
 * calculateLeftBoundDate and checkIfAllRequiredMessagesRecorded read the cached AdditionalData;
 * edits to that object reach the stored string only when serializeAdditionalData() is called.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class RecordingRequest extends AbstractEntity {

    @ToString.Include
    private String agentObjectId;

    private String testingTemplateId;

    private String testRunId;

    @ToString.Include
    private Date creationDate;

    private String createdBy;

    /**
     * Number of messages requested; compared either with receivedInboundCount or with each
     * per-message-and-partner group count.
     */
    private int messageCount;

    @ToString.Include
    private RecordingStatus state = RecordingStatus.STARTED;

    @ToString.Include
    private boolean hasConfidentialData;

    private String organizationId;

    //JSON string of the AdditionalData object
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private IntegrationObject agentObject;

    private TestingTemplate testingTemplate;

    private List<Message> messages;

    private boolean allPayloadsLoaded;

    private int receivedInboundCount;

    private int receivedOutboundCount;

    /**
     * Keys come from createMessageAndPartnerKey and values count distinct group ids; stays null
     * until fillReceivedMessageGroupsPerMessageAndPartner runs.
     */
    private Map<String, Integer> receivedMessageGroupsCountPerMessageAndPartner;

    public Date calculateLeftBoundDate(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();

        // The chosen-groups check runs first, so such requests get no time bound even when they
        // are dual stack.
        if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(deserializedAdditionalData.getFetchPolicy())) {
            return null;
        }
        if (isDualStackObject()) {
            // Unlike the historic branch below, no default period is applied here.
            return deserializedAdditionalData.getDualStackHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);
        }
        if (FetchPolicyType.HISTORIC_MESSAGES.equals(deserializedAdditionalData.getFetchPolicy())) {
            if (deserializedAdditionalData.getHistoricLookupPeriod() == null) {
                // The default is written into the cached object, so it reaches the stored string
                // only if serializeAdditionalData() is called later.
                deserializedAdditionalData.setHistoricLookupPeriod(HistoricLookupPeriod.ONE_HOUR);
            }
            return deserializedAdditionalData.getHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);
        }
        // Any other policy, including FUTURE_MESSAGES or no policy, starts the window at the
        // creation date.
        return creationDate;
    }

    //may be negative when more inbound messages were received than requested
    public int getCountOfNeededMessages() {
        // Example: 10 requested and 4 received gives 6 still needed.
        return messageCount - receivedInboundCount;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            // Jackson's checked exception is wrapped so callers get an unchecked
            // DataSerializationException carrying the object's toString.
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for RecordingRequest model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Any read failure, including malformed JSON, becomes a DataDeserializationException
            // that includes the raw string.
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for RecordingRequest model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // A null or blank string yields a fresh empty AdditionalData, so this getter never
            // returns null; the returned object is cached, so later edits to it stay visible.
            deserializedAdditionalData = StringUtils.isNotBlank(additionalData) ? deserializeAdditionalData(additionalData) : new AdditionalData();
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache makes the next getter reparse the new string; without it the old
        // parsed object would keep being returned.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Writes the cached object back to the string; if nothing is cached yet it parses the
        // current string first.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static void fillAgentObjects(List<RecordingRequest> recordingRequests, List<IntegrationObject> integrationObjects) {

        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, IntegrationObject::getId);

        for (RecordingRequest recordingRequest : recordingRequests) {
            // Requests whose agent object id has no match get a null agent object.
            recordingRequest.setAgentObject(idToIntegrationObjectMap.get(recordingRequest.getAgentObjectId()));
        }
    }

    public static void fillTestingTemplates(List<RecordingRequest> recordingRequests, List<TestingTemplate> testingTemplates) {

        Map<String, TestingTemplate> idToTestingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, TestingTemplate::getId);

        for (RecordingRequest recordingRequest : recordingRequests) {
            recordingRequest.setTestingTemplate(idToTestingTemplateMap.get(recordingRequest.getTestingTemplateId()));
        }
    }

    /**
     * Messages for requests outside the batch are skipped; messages are appended, so calling this
     * twice on the same requests adds each message twice.
     */
    public static void fillMessages(List<RecordingRequest> recordingRequests, List<Message> messages) {
        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, RecordingRequest::getId);
        for (Message message : messages) {
            if (idToRecordingRequestMap.containsKey(message.getRecordingRequestId())) {
                if (idToRecordingRequestMap.get(message.getRecordingRequestId()).getMessages() == null) {
                    // The list is created only on a request's first matching message, so requests
                    // with no messages keep their previous list.
                    idToRecordingRequestMap.get(message.getRecordingRequestId()).setMessages(new ArrayList<>());
                }
                idToRecordingRequestMap.get(message.getRecordingRequestId()).getMessages().add(message);
            }
        }
    }

    public static void fillInboundCount(List<RecordingRequest> recordingRequests, List<Counter> inboundCounters) {

        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, RecordingRequest::getId);

        for (Counter counter : inboundCounters) {
            if (idToRecordingRequestMap.containsKey(counter.getEntityId())) {
                // Requests with no counter keep their previous count, which is 0 unless set
                // elsewhere.
                idToRecordingRequestMap.get(counter.getEntityId()).setReceivedInboundCount(counter.getCount());
            }
        }
    }

    public static void fillOutboundCount(List<RecordingRequest> recordingRequests, List<Counter> outboundCounters) {

        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, RecordingRequest::getId);

        for (Counter counter : outboundCounters) {
            if (idToRecordingRequestMap.containsKey(counter.getEntityId())) {
                idToRecordingRequestMap.get(counter.getEntityId()).setReceivedOutboundCount(counter.getCount());
            }
        }
    }

    /**
     * Rule: nothing received gives false; a remote-storage counter present gives true only when it
     * is 0; no counter gives true. Example: 3 inbound and a counter of 2 gives false.
     */
    public static void fillAllPayloadsLoaded(List<RecordingRequest> recordingRequests, List<Counter> storedRemotelyCounters) {

        Map<String, Integer> entityIdToCountMap = Counter.toMap(storedRemotelyCounters);

        for (RecordingRequest recordingRequest : recordingRequests) {
            if (recordingRequest.getReceivedInboundCount() == 0 && recordingRequest.getReceivedOutboundCount() == 0) {
                recordingRequest.setAllPayloadsLoaded(false);
            } else {
                if (entityIdToCountMap.containsKey(recordingRequest.getId())) {
                    recordingRequest.setAllPayloadsLoaded(entityIdToCountMap.get(recordingRequest.getId()) == 0);
                } else {
                    recordingRequest.setAllPayloadsLoaded(true);
                }
            }
        }
    }

    /**
     * Rebuilds the map on each call and counts every group id once, keyed by the first message
     * seen for that group. Example: A(g1, M, P), B(g1, M, P), C(g2, M, Q) gives M|P to 1 and M|Q
     * to 1.
     */
    public void fillReceivedMessageGroupsPerMessageAndPartner(List<Message> inboundMessages) {
        this.receivedMessageGroupsCountPerMessageAndPartner = new HashMap<>();
        Set<String> processedMessageGroups = new HashSet<>();

        for (Message inboundMessage : inboundMessages) {
            if (processedMessageGroups.contains(inboundMessage.getGroupId())) {
                continue;
            }
            processedMessageGroups.add(inboundMessage.getGroupId());
            String key = createMessageAndPartnerKey(
                inboundMessage.getDeserializedAdditionalData().getMessage(),
                inboundMessage.getDeserializedAdditionalData().getPartner()
            );
            // Seeding the key with 0 lets the next line increment it without a null check.
            this.receivedMessageGroupsCountPerMessageAndPartner.putIfAbsent(key, 0);
            this.receivedMessageGroupsCountPerMessageAndPartner.put(key, this.receivedMessageGroupsCountPerMessageAndPartner.get(key) + 1);
        }
    }

    public static String createMessageAndPartnerKey(String message, String partner) {
        // Example: message M and partner P give "M|P"; String.format writes a null part as "null".
        return String.format("%s|%s", message, partner);
    }

    @JsonIgnore
    public String getAgentId() {
        return getDeserializedAdditionalData().getAgentId();
    }

    @JsonIgnore
    public RecordingRequest getSelf() {
        return this;
    }

    /**
     * A request counts as dual stack only when the stored agent object type is
     * RECEIVER_DETERMINATION.
     */
    public boolean isDualStackObject() {
        return IntegrationObjectType.RECEIVER_DETERMINATION.equals(getDeserializedAdditionalData().getAgentObjectType());
    }

    public boolean checkIfAllRequiredMessagesRecorded() {
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration =
            getDeserializedAdditionalData().getUsedRecordingConfiguration();
        // The per-combination strategy reads the group-count map, so
        // fillReceivedMessageGroupsPerMessageAndPartner must have run first.
        if (usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()) {
            // An empty map counts as not done even though no entry is below messageCount.
            boolean allRequiredMessagesAreRecorded = !getReceivedMessageGroupsCountPerMessageAndPartner().isEmpty();
            for (Map.Entry<String, Integer> messageAndPartnerToCountOfReceivedMessageGroupsMapEntry : getReceivedMessageGroupsCountPerMessageAndPartner()
                .entrySet()) {
                if (messageAndPartnerToCountOfReceivedMessageGroupsMapEntry.getValue() < this.messageCount) {
                    allRequiredMessagesAreRecorded = false;
                    break;
                }
            }
            boolean recordingTimoutIsReachedOrNotConfigured = true;
            // For future fetching, the recording must also have run its configured period.
            // Example: created at 10:00 with a 2-hour period ends at 12:00, so at 11:30 this gives
            // false.
            if (
                FetchPolicyType.FUTURE_MESSAGES.equals(getDeserializedAdditionalData().getFetchPolicy())
                    && !DateUtils.addHours(this.creationDate, usedRecordingConfiguration.getRecordingPeriod()).before(new Date())
            ) {
                recordingTimoutIsReachedOrNotConfigured = false;
            }
            return recordingTimoutIsReachedOrNotConfigured && allRequiredMessagesAreRecorded;
        } else {
            // The simple strategy compares total inbound messages with the requested count.
            return receivedInboundCount >= messageCount;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentId;

        private IntegrationObject.RecordingConfiguration usedRecordingConfiguration;

        private boolean updateChannelsWithPassword;

        private IntegrationObjectType agentObjectType;

        @Deprecated
        private boolean useRecordingRequestCreationDateAsLeftDateBound = false;

        private FetchPolicyType fetchPolicy;

        private HistoricLookupPeriod historicLookupPeriod;

        private HistoricLookupPeriod dualStackHistoricLookupPeriod;

        private ProMessagesRetrievingWay proMessagesRetrievingWay;

        private boolean jmsIntegrationEnabled;

        private ProMessagesDownloadingWay proMessagesDownloadingWay;

        private List<String> rootMessageIds;

        private List<String> messageProcessingLogIds;

        private boolean atLeastOnePollingWasCompleted;

        public List<String> getRootMessageIds() {
            // A missing list is replaced by a stored empty one, so callers can add ids without
            // null checks and the additions persist.
            if (rootMessageIds == null) {
                rootMessageIds = new ArrayList<>();
            }
            return rootMessageIds;
        }

        public List<String> getMessageProcessingLogIds() {
            if (messageProcessingLogIds == null) {
                messageProcessingLogIds = new ArrayList<>();
            }
            return messageProcessingLogIds;
        }

    }
}
