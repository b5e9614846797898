package com.garravan.irt.monitoring.dto;

import com.garravan.irt.common.dto.criteria.AbstractEntitySearchCriteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search of integration object monitors of an organization; filters left null are not applied.
 */
@Setter
@Getter
@ToString
public class IntegrationObjectMonitorSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ids;
    private String agentId;

    public IntegrationObjectMonitorSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * A new criteria with the same values; the lists are shared with the old one, not copied.
     */
    public static IntegrationObjectMonitorSearchCriteria copyIntegrationObjectMonitorSearchCriteria(IntegrationObjectMonitorSearchCriteria oldSearchCriteria) {
        IntegrationObjectMonitorSearchCriteria newSearchCriteria = new IntegrationObjectMonitorSearchCriteria(oldSearchCriteria.getOrganizationId());
        newSearchCriteria.setIds(oldSearchCriteria.getIds());
        newSearchCriteria.setAgentId(oldSearchCriteria.getAgentId());
        return newSearchCriteria;
    }
}
