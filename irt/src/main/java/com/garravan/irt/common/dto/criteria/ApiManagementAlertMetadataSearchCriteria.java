/*
 * Carries a list of alert ids as the only filter for an alert-metadata search scoped to one
 * organization. The static copy method makes a new instance with the same organization id and the
 * same list reference, so edits to that list's contents appear in both.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Setter
@Getter
@ToString
public class ApiManagementAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public ApiManagementAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public static ApiManagementAlertMetadataSearchCriteria copyApiManagementAlertMetadataSearchCriteria(ApiManagementAlertMetadataSearchCriteria oldApiManagementAlertMetadataSearchCriteria) {
        ApiManagementAlertMetadataSearchCriteria newApiManagementAlertMetadataSearchCriteria = new ApiManagementAlertMetadataSearchCriteria(oldApiManagementAlertMetadataSearchCriteria.getOrganizationId());
        newApiManagementAlertMetadataSearchCriteria.setAlertIds(oldApiManagementAlertMetadataSearchCriteria.getAlertIds());
        return newApiManagementAlertMetadataSearchCriteria;
    }
}
