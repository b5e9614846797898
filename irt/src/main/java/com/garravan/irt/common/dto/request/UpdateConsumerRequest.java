/*
 * Request with a consumer's id, name, condition and threshold rules. The generated toString covers
 * all four fields.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.ThresholdRule;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class UpdateConsumerRequest {
    private String id;
    private String consumerName;
    private String condition;
    private List<ThresholdRule> thresholdRules;
}
