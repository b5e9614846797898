/*
 * Small summary of a monitor: id and name go to GeneralShortInfo, plus the integration object id,
 * with equality and toString covering the superclass fields too.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.GeneralShortInfo;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class IntegrationObjectMonitorShortInfo
    extends GeneralShortInfo
    implements Serializable {

    @Setter
    @Getter
    private String integrationObjectId;

    public IntegrationObjectMonitorShortInfo(String id, String name, String integrationObjectId) {
        super(id, name);
        this.integrationObjectId = integrationObjectId;
    }

    /**
     * Leaves integrationObjectId null until set.
     */
    public IntegrationObjectMonitorShortInfo() {
    }
}
