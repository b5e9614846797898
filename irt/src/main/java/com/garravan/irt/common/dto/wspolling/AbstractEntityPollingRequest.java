/*
 * Tracks polling progress for one owner entity that subclasses supply, tied by id to its owning
 * global polling request. Each message entry polling request passed to
 * updatePollingRequestEntities goes into a concurrent map keyed by message entry id, and its
 * statuses feed the shared PollingStatistics. Counters compare messages or groups required for
 * polling with those already polled. The size getter refreshes a cached count from the map, and
 * asRecording and asTestRun narrow this object to a concrete subtype.
 */
package com.garravan.irt.common.dto.wspolling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public abstract class AbstractEntityPollingRequest extends AbstractPollingRequest implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(AbstractEntityPollingRequest.class);

    protected final String ownerGlobalPoolingRequestId;
    protected final EntityType entityType;
    protected final Date entityCreationDate;

    /**
     * Hidden from JSON; keys are message entry ids, so storing a second request with the same id
     * replaces the first, and a null id throws NullPointerException because ConcurrentHashMap
     * rejects null keys.
     */
    @JsonIgnore
    protected final Map<String, MessageEntryPollingRequest> messageEntryPollingRequestMap = new ConcurrentHashMap<>();

    protected int countOfRequiredForPollingMessagesOrGroups = 0;
    protected int countOfPolledMessagesOrGroups = 0;
    /**
     * Last known entry count; the getter overwrites it from the map only when the map has entries,
     * so a value given through the setter survives while the map is empty.
     */
    protected int messageEntryPollingRequestsSize = 0;

    /**
     * Counters for message and entry request statuses, updated in place by
     * updatePollingRequestEntities rather than replaced.
     */
    protected PollingStatistics pollingStatistics = new PollingStatistics();

    protected Set<String> notFoundRunStepIds;

    protected AbstractEntityPollingRequest(
        String ownerGlobalPoolingRequestId,
        EntityType entityType,
        Date entityCreationDate
    ) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityType = entityType;
        this.entityCreationDate = entityCreationDate;
    }

    @JsonIgnore
    public abstract AbstractEntity getOwnerEntity();

    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * The increment is a plain read and write, not atomic, and the log arguments are evaluated
     * even with debug off, so getOwnerEntity must not return null here.
     */
    public void incCountOfPolledMessagesOrGroups() {
        countOfPolledMessagesOrGroups += 1;
        log.debug(
            "countOfPolledMessagesOrGroups for entity {} with id {} became {}",
            getOwnerEntity().getClass().getName(), getOwnerEntity().getId(), countOfPolledMessagesOrGroups
        );
    }

    public void updatePollingRequestEntities(MessageEntryPollingRequest messageEntryPollingRequest,
                                             MessagePollingStatus messagePollingStatus,
                                             MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        PollingStatistics pollingStatistics = getPollingStatistics();
        // The passed status pair is counted first, whether or not an entry request is given.
        pollingStatistics.updateCounterByMessagePollingStatus(messagePollingStatus);

        pollingStatistics.updateCounterByMessageEntryPollingRequestStatus(messageEntryPollingRequestStatus);

        // With a null entry request only the two counters above change; otherwise the entry is
        // stored and each of its message results is counted too, so an entry with 3 results adds 4
        // message-status updates in total. Storing the same entry again counts its results again,
        // since nothing is subtracted for the replaced one.
        if (messageEntryPollingRequest != null) {
            getMessageEntryPollingRequestMap().put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                pollingStatistics.updateCounterByMessagePollingStatus(messagePollingResult.getStatus());
            }
        }
    }

    /**
     * With 5 entries in the map this stores and returns 5; with an empty map it returns the stored
     * value, which starts at 0.
     */
    public int getMessageEntryPollingRequestsSize() {
        // if messageEntryPollingRequestMap is not empty, recount messageEntryPollingRequestsSize
        if (MapUtils.isNotEmpty(messageEntryPollingRequestMap)) {
            messageEntryPollingRequestsSize = messageEntryPollingRequestMap.size();
        }
        return messageEntryPollingRequestsSize;
    }

    @JsonIgnore
    public RecordingRequestPollingRequest asRecording() {
        // Throws IllegalStateException for any other subtype instead of returning null.
        if (this instanceof RecordingRequestPollingRequest) {
            return ((RecordingRequestPollingRequest) this);
        }
        throw new IllegalStateException(
            "Can't cast abstract entity polling request as recording request polling request");
    }

    @JsonIgnore
    public TestRunPollingRequest asTestRun() {
        // Same pattern as asRecording, for the test run subtype.
        if (this instanceof TestRunPollingRequest) {
            return ((TestRunPollingRequest) this);
        }
        throw new IllegalStateException("Can't cast abstract entity polling request as test run polling request");
    }

    @Override
    public String toString() {
        // Includes the map, so the toString of every stored entry request is called as well.
        return "AbstractEntityPollingRequest{" +
            "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", entityType=" + entityType +
            ", entityCreationDate=" + entityCreationDate +
            ", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
            ", countOfRequiredForPollingMessagesOrGroups=" + countOfRequiredForPollingMessagesOrGroups +
            ", countOfPolledMessagesOrGroups=" + countOfPolledMessagesOrGroups +
            ", pollingStatistics=" + pollingStatistics +
            ", notFoundRunStepIds=" + notFoundRunStepIds +
            ", status=" + status +
            ", reason='" + reason + '\'' +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }
}
