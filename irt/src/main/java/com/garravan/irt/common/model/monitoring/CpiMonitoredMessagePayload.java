/*
 * Ties a named payload to message metadata by stored ids, with Lombok accessors and constructors.
 */
package com.garravan.irt.common.model.monitoring;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CpiMonitoredMessagePayload {

    /**
     * Field order sets the all-args constructor's parameter order.
     */
    private String cpiMonitoredMessageMetadataId;
    private String payloadId;
    private String name;

}
