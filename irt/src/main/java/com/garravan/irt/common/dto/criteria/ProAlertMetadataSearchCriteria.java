/*
 * Organization-scoped filter for alert metadata by a list of alert ids, with Lombok accessors and
 * a static copy helper.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ProAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public ProAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Creates a criteria for the same organization and passes it the original alertIds list
     * object, so later changes to that list affect both. A null argument throws
     * NullPointerException.
     */
    public static ProAlertMetadataSearchCriteria copyProAlertMetadataSearchCriteria(ProAlertMetadataSearchCriteria oldProAlertMetadataSearchCriteria) {
        ProAlertMetadataSearchCriteria newProAlertMetadataSearchCriteria = new ProAlertMetadataSearchCriteria(oldProAlertMetadataSearchCriteria.getOrganizationId());
        newProAlertMetadataSearchCriteria.setAlertIds(oldProAlertMetadataSearchCriteria.getAlertIds());
        return newProAlertMetadataSearchCriteria;
    }

}
