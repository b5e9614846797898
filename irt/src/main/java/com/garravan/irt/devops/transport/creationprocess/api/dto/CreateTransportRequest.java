/*
 * Carries the parameters for creating one transport as a serializable bean whose accessors Lombok
 * generates, apart from four hand-written getters for the collection fields. Those getters create
 * an empty list or map when the field is null and store it, so callers can read or append without
 * null checks, and later calls return that same instance.
 */
package com.garravan.irt.devops.transport.creationprocess.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request to create transport
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateTransportRequest implements Serializable {

    private String requestId;
    private String name;
    private String landscapeId;
    private List<String> ticketIds;
    private String groupId;
    private TransportType type;
    private String externalId;
    private RegistryType registryType;
    private String swcName;

    /**
     * Jackson ignores this property, so JSON never sets or outputs it; it can only be filled in
     * code through the setter.
     */
    @JsonIgnore
    private String exportFileId;

    private List<String> trackedObjectIds;
    private List<XiReferenceMetadata> xiReferenceMetadataList;

    /**
     * Each map is keyed by a child id and holds the tracked object ids or reference metadata for
     * that child.
     */
    private Map<String, List<String>> ctsChildIdToTrackedObjectIds;
    private Map<String, List<XiReferenceMetadata>> ctsChildIdToXiReferenceMetadataList;

    private boolean importOnlyIFlowConfiguration;
    private String startTransportRequestId;

    /**
     * Lombok skips its own getter because this one exists; the result is the stored list itself,
     * so adding to it changes the request.
     */
    public List<String> getTrackedObjectIds() {
        if (trackedObjectIds == null) {
            trackedObjectIds = new ArrayList<>();
        }
        return trackedObjectIds;
    }

    public Map<String, List<String>> getCtsChildIdToTrackedObjectIds() {
        if (ctsChildIdToTrackedObjectIds == null) {
            ctsChildIdToTrackedObjectIds = new HashMap<>();
        }
        return ctsChildIdToTrackedObjectIds;
    }

    public Map<String, List<XiReferenceMetadata>> getCtsChildIdToXiReferenceMetadataList() {
        if (ctsChildIdToXiReferenceMetadataList == null) {
            ctsChildIdToXiReferenceMetadataList = new HashMap<>();
        }
        return ctsChildIdToXiReferenceMetadataList;
    }

    public List<XiReferenceMetadata> getXiReferenceMetadataList() {
        if (xiReferenceMetadataList == null) {
            xiReferenceMetadataList = new ArrayList<>();
        }
        return xiReferenceMetadataList;
    }
}
