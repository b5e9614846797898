/*
 * Search criteria for CPI alert metadata in an organization, narrowed by a list of alert ids.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class CpiAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public CpiAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Copies the organization id and the alert-id list, but the list object itself is shared with
     * the source. A null source throws NullPointerException at the first getter.
     */
    public static CpiAlertMetadataSearchCriteria copyCpiAlertMetadataSearchCriteria(CpiAlertMetadataSearchCriteria oldCpiAlertMetadataSearchCriteria) {
        CpiAlertMetadataSearchCriteria newCpiAlertMetadataSearchCriteria = new CpiAlertMetadataSearchCriteria(oldCpiAlertMetadataSearchCriteria.getOrganizationId());
        newCpiAlertMetadataSearchCriteria.setAlertIds(oldCpiAlertMetadataSearchCriteria.getAlertIds());
        return newCpiAlertMetadataSearchCriteria;
    }
}
