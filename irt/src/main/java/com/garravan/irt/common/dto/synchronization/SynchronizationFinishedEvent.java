/*
 * Serializable event carrying a synchronization id, its result, and a string-keyed header map with
 * a set of predefined header names.
 */
package com.garravan.irt.common.dto.synchronization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SynchronizationFinishedEvent implements Serializable {

    /**
     * Predefined header names; the map is keyed by String, so the enum does not itself restrict
     * which keys are stored.
     */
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
        MIG_OBJECT_NAME, MIG_PROCESS_ID, TAGGING_PROCESS_ID,
        IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID,
        SECURITY_CONTENT_MANAGEMENT_PROCESS_ID
    }

    /**
     * Both fields are final, so Lombok generates no setters for them and only the constructor sets
     * them.
     */
    private final String synchronizationId;
    private final CttSynchronizationResult synchronizationResult;
    /**
     * Under Java serialization every header value must itself be serializable, or writing the
     * event throws NotSerializableException.
     */
    private Map<String, Object> eventHeaders;

    /**
     * Replaces the Lombok getter so the map is created on first access, and callers can put
     * headers without a null check.
     */
    public Map<String, Object> getEventHeaders() {
        if (eventHeaders == null) {
            eventHeaders = new HashMap<>();
        }
        return eventHeaders;
    }

    public SynchronizationFinishedEvent(final String synchronizationId, final CttSynchronizationResult synchronizationResult) {
        this.synchronizationId = synchronizationId;
        this.synchronizationResult = synchronizationResult;
    }
}
