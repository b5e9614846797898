/*
 * Ties a named payload to one run step by that step's id, with Lombok accessors and constructors.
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
public class CpiMonitoredMessageRunStepPayload {

    private String cpiMonitoredMessageRunStepId;
    private String payloadId;
    private String name;

}
