/*
 * Serializable reference to a tracked object: its name, its type and four string ids, each with
 * Lombok getter and setter. The empty constructor allows filling the fields through setters. The
 * full constructor sets all six at once.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@ToString
public class XiReferenceMetadata implements Serializable {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private TrackedObjectType trackedObjectType;

    @Getter
    @Setter
    private String versionId;

    @Getter
    @Setter
    private String objectId;

    @Getter
    @Setter
    private String swcId;

    @Getter
    @Setter
    private String agentId;

    public XiReferenceMetadata() {
    }

    /**
     * Parameters follow field order. The last four are all Strings, so swapped arguments still
     * compile.
     */
    public XiReferenceMetadata(String name, TrackedObjectType trackedObjectType, String versionId, String objectId, String swcId, String agentId) {
        this.name = name;
        this.trackedObjectType = trackedObjectType;
        this.versionId = versionId;
        this.objectId = objectId;
        this.swcId = swcId;
        this.agentId = agentId;
    }
}
