/*
 * A serializable short description of a tracked object. It adds agent id, object type, swcName,
 * group id and version to the id and name kept by GeneralShortInfo. Lombok generates the
 * accessors, and equals, hashCode and toString also cover the superclass fields.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TrackedObjectShortInfo extends GeneralShortInfo implements Serializable {

    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String swcName;
    private String groupId;
    private String version;

    /**
     * The builder sits on this constructor rather than on the class, so it also takes id and name
     * and passes them to the superclass constructor.
     */
    @Builder
    public TrackedObjectShortInfo(String id, String name, String agentId, TrackedObjectType trackedObjectType, String swcName, String groupId, String version) {
        super(id, name);
        this.agentId = agentId;
        this.trackedObjectType = trackedObjectType;
        this.swcName = swcName;
        this.groupId = groupId;
        this.version = version;
    }

    /**
     * Returns null when no type is set instead of failing, so callers can show an empty title.
     */
    public String getTrackedObjectTypeTitle() {
        return trackedObjectType != null ? trackedObjectType.getTitle() : null;
    }
}
