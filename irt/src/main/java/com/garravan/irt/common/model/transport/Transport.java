/*
 * Models a transport and carries its metadata, landscape, tickets, items and related transports,
 * plus a JSON string of extra data with a lazily parsed object cache. The extra data moves between
 * the `additionalData` string and the `AdditionalData` object through the static `jsonMapper`.
 * Callers change the object returned by `getDeserializedAdditionalData` and then call
 * `serializeAdditionalData` to write the changes back into the string. `setAdditionalData` drops
 * the cache so the next read parses the new string. The landscape lookups return an empty Optional
 * when no landscape is attached.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TransportShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@Getter
@Setter
@ToString(callSuper = true)
public class Transport extends AbstractEntity {

    private String name;
    private String landscapeId;
    private Date creationDate;
    private String createdBy;
    private String exportFileId;
    private TransportStatus status;
    private String technicalTransportId;
    private String groupId;
    private String batchId;
    private String importedBy;
    private TransportType transportType;
    private String externalId;
    private boolean active;
    /**
     * Boxed so an unset value can be told apart; `getValid` reads null as true while the field
     * itself stays null.
     */
    private Boolean valid;
    private String additionalData;
    /**
     * Left out of JSON output; the cached object is derived from `additionalData`, and only that
     * string is serialized.
     */
    @JsonIgnore
    private String organizationId;
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    private Landscape landscape;
    /**
     * Excluded from `toString`; the lighter `ticketsShortInfo` list is still printed.
     */
    @ToString.Exclude
    private List<Ticket> tickets;
    private List<TicketShortInfo> ticketsShortInfo;
    private String landscapeItemIdToImportTo;
    private String landscapeItemIdToRollback;
    private String landscapeItemIdToCompleteTransport;
    private boolean possibleToImport = false;
    private boolean possibleToRollback = false;
    private boolean possibleToCompleteTransport = false;
    private List<TransportItem> transportItems;
    private List<Transport> ctsChildTransports;
    private Transport rootTransport;
    private List<Transport> transportsWithTheSameGroupId;
    private List<TransportShortInfo> transportsWithTheSameBatchId;
    private List<TrackedObject> trackedObjectsNotAddedToIrtTransport;
    private List<String> externalVersionAndSwcIdsNotAddedToIrtTransport;
    private String createdByDisplayedName;
    private String importedByDisplayedName;

    /**
     * Lazily stores an empty list in the field, so callers can add to the returned list and the
     * additions stay on this transport.
     */
    public List<TrackedObject> getTrackedObjectsNotAddedToIrtTransport() {
        if (trackedObjectsNotAddedToIrtTransport == null) {
            trackedObjectsNotAddedToIrtTransport = new ArrayList<>();
        }
        return trackedObjectsNotAddedToIrtTransport;
    }

    public List<String> getExternalVersionAndSwcIdsNotAddedToIrtTransport() {
        if (externalVersionAndSwcIdsNotAddedToIrtTransport == null) {
            externalVersionAndSwcIdsNotAddedToIrtTransport = new ArrayList<>();
        }
        return externalVersionAndSwcIdsNotAddedToIrtTransport;
    }

    public List<Transport> getCtsChildTransports() {
        if (ctsChildTransports == null) {
            ctsChildTransports = new ArrayList<>();
        }
        return ctsChildTransports;
    }

    public List<TicketShortInfo> getTicketsShortInfo() {
        if (ticketsShortInfo == null) {
            ticketsShortInfo = new ArrayList<>();
        }
        return ticketsShortInfo;
    }

    /**
     * A transport whose validity was never set counts as valid here, though the field remains
     * null.
     */
    public Boolean getValid() {
        if (valid == null) {
            return true;
        }
        return valid;
    }

    /**
     * Wraps Jackson's checked failure in `DataSerializationException`, whose message includes the
     * object's `toString`.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Transport model.", additionalData), ex);
        }
    }


    /**
     * A null string yields a fresh empty `AdditionalData` instead of null. Unparsable text raises
     * `DataDeserializationException` carrying the raw string.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Transport model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Parses once and keeps the result, so later calls return the same instance and edits build up
     * on it until serialized.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache makes the next `getDeserializedAdditionalData` parse this new string
     * instead of returning an object built from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back into the string; with no cache yet, it parses the current
     * string and re-serializes it.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Excluded from JSON, because serializing a getter that returns this object would recurse.
     */
    @JsonIgnore
    public Transport getSelf() {
        return this;
    }

    /**
     * Builds and starts a new process info, replacing any earlier import or rollback info of the
     * same kind, and saves it to the string right away.
     */
    public void initImportProcessInfoOnImportOrRollbackStart(String processId, boolean rollback) {
        ImportProcessInfo processInfo = new ImportProcessInfo(processId).start();
        if (rollback) {
            getDeserializedAdditionalData().setRollbackProcessInfo(processInfo);
        } else {
            getDeserializedAdditionalData().setImportProcessInfo(processInfo);
        }
        serializeAdditionalData();
    }

    /**
     * Only finishes a process that was started. For example, `rollback` true with no rollback info
     * returns at once, and `additionalData` is not rewritten.
     */
    public void updateImportProcessInfoOnImportFinish(boolean rollback) {
        if ((rollback && getDeserializedAdditionalData().getRollbackProcessInfo() == null)
            || (!rollback && getDeserializedAdditionalData().getImportProcessInfo() == null)) {
            return;
        }
        if (rollback) {
            getDeserializedAdditionalData().getRollbackProcessInfo().finish();
        } else {
            getDeserializedAdditionalData().getImportProcessInfo().finish();
        }
        serializeAdditionalData();
    }

    /**
     * Returns a new filtered list, so changing it does not change `transportItems`. Null items
     * give an empty list. It is left out of JSON because it is derived.
     */
    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        if (transportItems == null) {
            return new ArrayList<>();
        }
        return transportItems.stream()
            .filter(TransportItem::isSourceTransportItem)
            .collect(Collectors.toList());
    }

    /**
     * Same source filter as `getSourceTransportItems`, but it returns each item's tracked object.
     */
    @JsonIgnore
    public List<TrackedObject> getSourceTrackedObjects() {
        if (transportItems == null) {
            return new ArrayList<>();
        }
        return transportItems.stream()
            .filter(TransportItem::isSourceTransportItem)
            .map(TransportItem::getTrackedObject)
            .collect(Collectors.toList());
    }

    /**
     * Empty when no landscape is set, and also when the landscape reports no source item, because
     * `Optional.map` turns a null result into empty.
     */
    @JsonIgnore
    public Optional<LandscapeItem> getSourceLandscapeItem() {
        return Optional.ofNullable(landscape).map(Landscape::getSourceLandscapeItem);
    }

    /**
     * The previous item is resolved by the landscape relative to the given target id; a null
     * result becomes empty.
     */
    public Optional<LandscapeItem> getPrevLandscapeItem(String targetLandscapeItemId) {
        return Optional.ofNullable(landscape).map(thatLandscape -> thatLandscape.getPrevLandscapeItem(targetLandscapeItemId));
    }

    /**
     * Looks the item up by id in the attached landscape; an unknown id or a missing landscape both
     * give empty.
     */
    public Optional<LandscapeItem> getTargetLandscapeItem(String targetLandscapeItemId) {
        return Optional.ofNullable(landscape).map(thatLandscape -> thatLandscape.getLandscapeItemById(targetLandscapeItemId));
    }

    /**
     * Chains the item lookup with its agent, so a missing landscape, item or agent each yields
     * empty.
     */
    @JsonIgnore
    public Optional<Agent> getSourceAgent() {
        return getSourceLandscapeItem()
            .map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getPrevAgent(String targetLandscapeItemId) {
        return getPrevLandscapeItem(targetLandscapeItemId)
            .map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getTargetAgent(String targetLandscapeItemId) {
        return getTargetLandscapeItem(targetLandscapeItemId)
            .map(LandscapeItem::getAgent);
    }

    /**
     * Copies only the registry type, SWC name and iFlow-configuration flag into a new object.
     * Process infos, approvals, changelists and messages are left out, and this transport's own
     * data is not changed.
     */
    public AdditionalData copyNeededAdditionalDataProperties() {
        AdditionalData oldDeserializedAdditionalData = getDeserializedAdditionalData();
        AdditionalData newDeserializedAdditionalData = new AdditionalData();
        newDeserializedAdditionalData.setRegistryType(oldDeserializedAdditionalData.getRegistryType());
        newDeserializedAdditionalData.setSwcName(oldDeserializedAdditionalData.getSwcName());
        newDeserializedAdditionalData.setImportOnlyIFlowConfiguration(oldDeserializedAdditionalData.isImportOnlyIFlowConfiguration());
        return newDeserializedAdditionalData;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private Date importDate;
        private RegistryType registryType;
        private String swcName;
        private String transportProcessErrorMessage;
        /**
         * These deprecated fields are still part of the JSON shape, so stored data that contains
         * them still parses.
         */
        @Deprecated
        private String reviewer;
        @Deprecated
        private String reviewerComment;
        @Deprecated
        private Date approvalDate;
        private String traceId;
        private ImportProcessInfo importProcessInfo;
        private ImportProcessInfo rollbackProcessInfo;
        /**
         * Kept in the order entries were added; `getLastTransportApprovalDataByApprovalStatus`
         * depends on the last element being the newest.
         */
        private List<TransportApprovalData> transportApprovalDataList;
        private ChangeListID createdChangelistToActivate;
        private String createdChangelistAgentSystemId;
        private ChangeListID relatedChangelist;
        private Date objectsUploadExecutionDate;
        /**
         * Keyed by landscape item id.
         */
        private Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData;
        private boolean importOnlyIFlowConfiguration;
        private String warningMessage;

        /**
         * Lazily stores an empty map so callers can put entries straight into it.
         */
        public Map<String, LandscapeItemApprovalData> getLandscapeItemIdToLandscapeItemApprovalData() {
            if (landscapeItemIdToLandscapeItemApprovalData == null) {
                landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();
            }
            return landscapeItemIdToLandscapeItemApprovalData;
        }

        /**
         * Lazily stores an empty list, which is then saved with the rest of the data on the next
         * serialization.
         */
        public List<TransportApprovalData> getTransportApprovalDataList() {
            if (transportApprovalDataList == null) {
                transportApprovalDataList = new ArrayList<>();
            }

            return transportApprovalDataList;
        }

        /**
         * Walks the list from the end and returns the first match, which is the latest entry whose
         * status is in the set, or null if none matches. For example, statuses [A, B, A] with set
         * {A} return the third entry.
         */
        public TransportApprovalData getLastTransportApprovalDataByApprovalStatus(Set<TransportApprovalStatus> transportApprovalStatus) {
            ListIterator<TransportApprovalData> transportApprovalDataIterator = getTransportApprovalDataList().listIterator(getTransportApprovalDataList().size());
            TransportApprovalData result = null;
            while ((transportApprovalDataIterator.hasPrevious())) {
                TransportApprovalData transportApprovalData = transportApprovalDataIterator.previous();
                if (transportApprovalStatus.contains(transportApprovalData.getTransportApprovalStatus())) {
                    result = transportApprovalData;
                    break;
                }
            }
            return result;
        }
    }
}
