/*
 * Carries the id and result of a finished synchronization to its handlers, together with a map of
 * extra headers. The id and result are fixed at construction, and only the header map has a
 * setter.
 */
package com.garravan.irt.common.dto.synchronization;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@ToString
@Getter
@Setter
public class SynchronizationFinishedEvent implements Serializable {

    private final String synchronizationId;
    private final CttSynchronizationResult synchronizationResult;

    private Map<String, Object> eventHeaders;

    public SynchronizationFinishedEvent(String synchronizationId, CttSynchronizationResult synchronizationResult) {
        this.synchronizationId = synchronizationId;
        this.synchronizationResult = synchronizationResult;
    }

    /**
     * Creates the map on first access, so callers can put headers directly without a null check;
     * this hand-written getter takes the place of the one Lombok would generate.
     */
    public Map<String, Object> getEventHeaders() {
        if (eventHeaders == null) {
            eventHeaders = new HashMap<>();
        }
        return eventHeaders;
    }

    public enum EventHeader {
        DESTINATION,
        SCENARIO_PREPARATION_REQUEST_ID,
        TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS,
        UPDATE_GARRAVAN_POLICIES_REQUEST_ID,
        CREATE_TRANSPORT_REQUEST_ID,
        CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID,
        CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID,
        RESTORE_CPI_ARTIFACTS,
        MIGRATION_POST_PROCESSING_DATA,
        MIG_OBJECT_NAME,
        MIG_PROCESS_ID,
        TAGGING_PROCESS_ID,
        IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID
    }
}
