/*
 * Tracks polling progress for one recording request inside a global polling request. When the
 * request's recording configuration enables the per message-and-partner strategy, totals are sums
 * over two concurrent maps keyed by RecordingRequest.createMessageAndPartnerKey. Otherwise the
 * totals come from the superclass counters. initCountOfRequiredForPollingMessagesOrGroups fills
 * the required-count map from counts already received. incCountOfPolledMessagesOrGroups advances
 * the polled-count map one group at a time. The getters read and sum both maps.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class RecordingRequestPollingRequest extends AbstractEntityPollingRequest implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(RecordingRequestPollingRequest.class);

    private final RecordingRequest recordingRequest;
    /**
     * ConcurrentHashMap makes each per-key merge and putIfAbsent atomic, so counts for a single
     * message/partner key can be updated from several threads.
     */
    protected final Map<String, Integer> countOfPolledMessageGroupsPerMessageAndPartner = new ConcurrentHashMap<>();
    protected final Map<String, Integer> countOfRequiredForPollingMessageGroupsPerMessageAndPartner = new ConcurrentHashMap<>();

    public RecordingRequestPollingRequest(String ownerGlobalPoolingRequestId,
                                          Date entityCreationDate,
                                          RecordingRequest recordingRequest) {
        // The entity type is always RECORDING_REQUEST, whatever the caller passes.
        super(ownerGlobalPoolingRequestId, EntityType.RECORDING_REQUEST, entityCreationDate);
        this.recordingRequest = recordingRequest;
    }

    public String getEntityId() {
        return recordingRequest.getId();
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return recordingRequest;
    }

    @Override
    public int getCountOfRequiredForPollingMessagesOrGroups() {
        // The strategy flag is read from the recording request's deserialized configuration on
        // every call. The choice therefore follows that configuration at call time, and the
        // configuration must be non-null here.
        if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()) {
            int result = 0;
            // Sums every per-key required count, for example {A: 3, B: 2} gives 5. A key whose
            // received count exceeded the required count holds a negative value and lowers the
            // total.
            for (int countOfMessageGroupsRequiredForPolling : countOfRequiredForPollingMessageGroupsPerMessageAndPartner.values()) {
                result += countOfMessageGroupsRequiredForPolling;
            }
            return result;
        } else {
            return super.getCountOfRequiredForPollingMessagesOrGroups();
        }
    }

    @Override
    public int getCountOfPolledMessagesOrGroups() {
        // Same flag check as the required-count getter, so polled and required totals always come
        // from the same source.
        if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()) {
            int result = 0;
            for (int countOfPolledMessageGroups : countOfPolledMessageGroupsPerMessageAndPartner.values()) {
                result += countOfPolledMessageGroups;
            }
            return result;
        } else {
            return super.getCountOfPolledMessagesOrGroups();
        }
    }

    /**
     * A key that was never incremented reports 0.
     */
    public int getCountOfPolledMessagesOrGroups(String message, String partner) {
        return countOfPolledMessageGroupsPerMessageAndPartner.getOrDefault(
                RecordingRequest.createMessageAndPartnerKey(
                        message,
                        partner
                ),
                0
        );
    }

    /**
     * Only the first value stored for a key is kept. If a key first gets 10 and a later call
     * passes 4, the later call still returns 10. A value already placed by
     * initCountOfRequiredForPollingMessagesOrGroups also takes precedence over the argument.
     */
    public int getCountOfRequiredForPollingMessagesOrGroups(String message, String partner, int requiredMaxCountOfMessageGroupsPerMessageAndPartner) {
        String key = RecordingRequest.createMessageAndPartnerKey(message, partner);
        countOfRequiredForPollingMessageGroupsPerMessageAndPartner.putIfAbsent(
                key,
                requiredMaxCountOfMessageGroupsPerMessageAndPartner
        );
        return countOfRequiredForPollingMessageGroupsPerMessageAndPartner.get(
                RecordingRequest.createMessageAndPartnerKey(
                        message,
                        partner
                )
        );
    }

    public void initCountOfRequiredForPollingMessagesOrGroups(Map<String, Integer> countOfReceivedMessageGroupsPerMessageAndPartner,
                                                              int requiredCountOfMessageGroupsPerMessageAndPartner) {
        // Clearing first drops keys from any earlier initialization. A null or empty input leaves
        // the map empty, so the summed required total becomes 0.
        countOfRequiredForPollingMessageGroupsPerMessageAndPartner.clear();
        if (MapUtils.isEmpty(countOfReceivedMessageGroupsPerMessageAndPartner)) {
            return;
        }
        for (Map.Entry<String, Integer> messageAndPartnerToCountOfReceivedGroupsMapEntry : countOfReceivedMessageGroupsPerMessageAndPartner.entrySet()) {
            // Stores required minus received per key, for example required 5 and received 2 gives
            // 3 still to poll.
            countOfRequiredForPollingMessageGroupsPerMessageAndPartner.put(
                    messageAndPartnerToCountOfReceivedGroupsMapEntry.getKey(),
                    requiredCountOfMessageGroupsPerMessageAndPartner - messageAndPartnerToCountOfReceivedGroupsMapEntry.getValue()
            );
        }
    }

    /**
     * Starts a missing key at 1, otherwise adds one to the stored value in a single atomic step.
     */
    public void incCountOfPolledMessagesOrGroups(String message, String partner) {
        String key = RecordingRequest.createMessageAndPartnerKey(message, partner);
        countOfPolledMessageGroupsPerMessageAndPartner.merge(
                key,
                1,
                Integer::sum
        );
        // Logs the owner entity's class and id together with the key, which needs getOwnerEntity
        // to return a non-null recording request.
        log.debug(
                "countOfPolledMessagesOrGroups for entity {} with id {} and message/partner combination {} became {}",
                getOwnerEntity().getClass().getName(),
                getOwnerEntity().getId(),
                key,
                countOfPolledMessagesOrGroups
        );
    }

    @Override
    public String toString() {
        // Calls the summing getters, so the printed totals follow the current strategy flag and
        // need the recording request and its configuration to be present.
        return "RecordingRequestPollingRequest{" +
                "recordingRequest.id=" + recordingRequest.getId() +
                ", ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
                ", entityType=" + entityType +
                ", entityCreationDate=" + entityCreationDate +
                ", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
                ", countOfPolledMessageGroupsPerMessageAndPartner=" + countOfPolledMessageGroupsPerMessageAndPartner +
                ", countOfRequiredForPollingMessageGroupsPerMessageAndPartner=" + countOfRequiredForPollingMessageGroupsPerMessageAndPartner +
                ", countOfRequiredForPollingMessagesOrGroups=" + getCountOfRequiredForPollingMessagesOrGroups() +
                ", countOfPolledMessagesOrGroups=" + getCountOfPolledMessagesOrGroups() +
                ", pollingStatistics=" + pollingStatistics +
                ", notFoundRunStepIds=" + notFoundRunStepIds +
                ", ignoreMessagesCache=" + ignoreMessagesCache +
                ", status=" + status +
                ", reason='" + reason + '\'' +
                ", finished=" + finished +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
