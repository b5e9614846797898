/*
 * Pairs one recording request with the integration objects to record for it, creates the object
 * list on first access, and prints itself as ids rather than full objects.
 */
package com.garravan.irt.pro.dto.recording;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class StartRecordingRequestEntryItem {

    private RecordingRequest recordingRequest;

    private List<IntegrationObject> integrationObjectsToRecord;

    public StartRecordingRequestEntryItem(RecordingRequest recordingRequest) {
        this.recordingRequest = recordingRequest;
    }

    /**
     * Stores an empty LinkedList on the first call and returns that same list afterwards, so
     * callers can add objects directly and they remain attached to this item.
     */
    public List<IntegrationObject> getIntegrationObjectsToRecord() {
        if (integrationObjectsToRecord == null) {
            integrationObjectsToRecord = new LinkedList<>();
        }
        return integrationObjectsToRecord;
    }

    @Override
    public String toString() {
        // Requires recordingRequest to be set, since its id is read directly; the object ids come
        // from the field itself, not the getter, and are collected through Utils.getValuesList
        // with AbstractEntity::getId.
        return "StartRecordingRequestEntryItem{" +
            "recordingRequestId=" + recordingRequest.getId() +
            ", integrationObjectsToRecord=[" + Utils.getValuesList(integrationObjectsToRecord, AbstractEntity::getId) + "]" +
            '}';
    }
}
