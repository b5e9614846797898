/*
 * Describes a metric an agent reports for an organization, giving its type and unit; Metric
 * records point to it by id. Lombok generates accessors, toString and both constructors.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricSpec extends AbstractEntity {

    private String agentId;

    private MetricType metricType;

    private MetricUnit metricUnit;

    private String organizationId;
}
