/*
 * Carries the state of one object's transport run: the source as a tracked object or XI reference
 * metadata, an optional previous tracked object, the transported result, item id, status and
 * messages. Lombok generates setters for every non-final field, so only transportId is fixed at
 * construction, while per-field getters sit beside two derived lookups.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Setter
@ToString
public class ObjectTransportContext implements Serializable {

    @Getter
    private final String transportId;
    @Getter
    private TrackedObject sourceTrackedObject;
    @Getter
    private XiReferenceMetadata sourceXiReferenceMetadata;
    /**
     * Has no Lombok getter; it is read through getSourceAgentId only.
     */
    private String sourceAgentId;
    @Getter
    private boolean deploymentTriggered;
    @Getter
    private TrackedObject prevTrackedObject;
    @Getter
    private TransportedObject transportedObject;
    @Getter
    private String transportItemId;
    @Getter
    private TransportProcessStatus status;
    @Getter
    private String infoMessage;
    @Getter
    private String errorMessage;

    public ObjectTransportContext(String transportId, TrackedObject sourceTrackedObject) {
        this.transportId = transportId;
        this.sourceTrackedObject = sourceTrackedObject;
    }

    public ObjectTransportContext(String transportId, TrackedObject sourceTrackedObject, TrackedObject prevTrackedObject) {
        this.transportId = transportId;
        this.sourceTrackedObject = sourceTrackedObject;
        this.prevTrackedObject = prevTrackedObject;
    }

    /**
     * Uses the tracked object's name first, then the XI metadata name, and returns null when
     * neither is set.
     */
    public String getSourceTrackedObjectName() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getName();
        }
        if (sourceXiReferenceMetadata != null) {
            return sourceXiReferenceMetadata.getName();
        }
        return null;
    }

    /**
     * A set source tracked object's agent id overrides the stored sourceAgentId, so
     * setSourceAgentId only matters while no tracked object is present.
     */
    public String getSourceAgentId() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getAgentId();
        }
        return sourceAgentId;
    }
}
