/*
 * Organization-scoped filter for metric alert metadata by a list of alert ids, with Lombok
 * accessors and a static copy helper.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MetricAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public MetricAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Creates a new criteria for the same organization and hands it the same alertIds list object,
     * so the copy and the original share it. A null argument throws NullPointerException.
     */
    public static MetricAlertMetadataSearchCriteria copyMetricAlertMetadataSearchCriteria(MetricAlertMetadataSearchCriteria oldMetricAlertMetadataSearchCriteria) {
        MetricAlertMetadataSearchCriteria newMetricAlertMetadataSearchCriteria = new MetricAlertMetadataSearchCriteria(oldMetricAlertMetadataSearchCriteria.getOrganizationId());
        newMetricAlertMetadataSearchCriteria.setAlertIds(oldMetricAlertMetadataSearchCriteria.getAlertIds());
        return newMetricAlertMetadataSearchCriteria;
    }
}
