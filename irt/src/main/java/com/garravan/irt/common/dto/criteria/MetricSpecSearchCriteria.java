/*
 * Organization-scoped filter holding one agentId, which is null until set, with Lombok getters,
 * setters and toString.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MetricSpecSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    public MetricSpecSearchCriteria(String organizationId) {
        super(organizationId);
    }

}
