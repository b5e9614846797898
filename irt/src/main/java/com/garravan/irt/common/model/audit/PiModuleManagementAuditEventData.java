/*
 * Extra audit data for a channel change: the channel's name, direction and adapter type, its
 * tracked id before the update, and the names of related objects.
 */
package com.garravan.irt.common.model.audit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PiModuleManagementAuditEventData implements Serializable {
    private String channelTrackedObjectIdBeforeUpdate;
    private String channelName;
    private String channelDirection;
    private String adapterType;
    private List<String> relatedIcoOrSaOrRaObjectNames;

    /**
     * Replaces the Lombok getter and creates the list on first read, so callers can append names
     * without a null check.
     */
    public List<String> getRelatedIcoOrSaOrRaObjectNames() {
        if (relatedIcoOrSaOrRaObjectNames == null) {
            relatedIcoOrSaOrRaObjectNames = new ArrayList<>();
        }
        return relatedIcoOrSaOrRaObjectNames;
    }

}
