package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Records that an IRT user changed an object on a system, so that the next synchronization can
 * show this user as the author of the version with the same change date instead of the technical
 * user the system reports.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ObjectVersionChangedByGarravan extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private TrackedObjectType objectType;

    private String objectName;

    private Date lastChangeDate;

    private String changedByGarravanUser;

    public ObjectVersionChangedByGarravan(
        String organizationId,
        String agentId,
        TrackedObjectType objectType,
        String objectName,
        Date lastChangeDate,
        String changedByGarravanUser
    ) {
        this.organizationId = organizationId;
        this.agentId = agentId;
        this.objectType = objectType;
        this.objectName = objectName;
        this.lastChangeDate = lastChangeDate;
        this.changedByGarravanUser = changedByGarravanUser;
    }
}
