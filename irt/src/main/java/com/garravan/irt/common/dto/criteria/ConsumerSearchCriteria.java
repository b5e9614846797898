/*
 * Search criteria for consumers within an organization, filtered by agent id and name; the
 * three-argument constructor sets both filters at once, and the one-argument form leaves them
 * null.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class ConsumerSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    private String name;

    public ConsumerSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public ConsumerSearchCriteria(String organizationId, String agentId, String name) {
        super(organizationId);
        this.agentId = agentId;
        this.name = name;
    }
}
