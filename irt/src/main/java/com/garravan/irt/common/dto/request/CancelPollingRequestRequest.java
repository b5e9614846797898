/*
 * Identifies a polling request to cancel, together with the id and type of the entity it belongs
 * to.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.EntityType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CancelPollingRequestRequest {

    private String pollingRequestId;
    private String entityId;
    private EntityType entityType;
}
