package com.garravan.irt.monitoring.dto;

import com.garravan.irt.common.dto.criteria.AbstractEntitySearchCriteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search of monitored messages of an organization: those of one integration object monitor, and,
 * when statuses are given, only those whose last known status is one of them.
 */
@Setter
@Getter
@ToString
public class MonitoredMessageSearchCriteria extends AbstractEntitySearchCriteria {

    private String integrationObjectMonitorId;
    private List<String> statuses;

    public MonitoredMessageSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
