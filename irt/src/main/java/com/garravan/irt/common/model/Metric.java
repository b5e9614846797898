/*
 * Records one collected value for a metric spec, along with the time it was collected and the node
 * name.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Metric extends AbstractEntity {

    private String metricSpecId;

    private Date collectedAt;

    private Double metricValue;

    private String nodeName;

    /**
     * Ignored by Jackson, since a "self" property would make serialization recurse into the same
     * object.
     */
    @JsonIgnore
    public Metric getSelf() {
        return this;
    }
}
