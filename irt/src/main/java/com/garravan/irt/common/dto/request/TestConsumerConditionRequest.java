/*
 * Request pairing a condition string with an agent id.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class TestConsumerConditionRequest {

    private String condition;

    private String agentId;
}
