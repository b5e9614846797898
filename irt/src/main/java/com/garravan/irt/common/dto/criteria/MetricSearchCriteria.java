/*
 * Organization-scoped filter for metric searches by agent, a fromDate and toDate pair, metric type
 * and metric spec id. All of these start null and are set through Lombok setters, and this class
 * has no copy helper.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.MetricType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class MetricSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    private Date fromDate;

    private Date toDate;

    private MetricType metricType;

    private String metricSpecId;

    public MetricSearchCriteria(String organizationId) {
        super(organizationId);
    }

}
