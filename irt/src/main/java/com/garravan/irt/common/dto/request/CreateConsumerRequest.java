/*
 * Mutable request holder for creating a consumer, with an agent system id, name, condition text,
 * threshold rules and consumer type.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.ThresholdRule;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class CreateConsumerRequest {

    private String agentSystemId;
    private String consumerName;
    private String condition;
    private List<ThresholdRule> thresholdRules;
    private ConsumerType consumerType;
}
