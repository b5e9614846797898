/*
 * Search criteria for external integrations in an organization, filtered by name, integration type
 * and a list of integration ids. The static copy method builds a new instance for the same
 * organization that carries all three filters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class ExternalIntegrationSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;

    private ExternalIntegrationType integrationType;

    private List<String> externalIntegrationIds;

    public ExternalIntegrationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Each filter is copied by plain assignment, so the id list is shared between source and copy.
     * A null source throws NullPointerException at the first getter.
     */
    public static ExternalIntegrationSearchCriteria copyExternalIntegrationSearchCriteria(ExternalIntegrationSearchCriteria oldExternalIntegrationSearchCriteria) {
        ExternalIntegrationSearchCriteria newExternalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(oldExternalIntegrationSearchCriteria.getOrganizationId());
        newExternalIntegrationSearchCriteria.setName(oldExternalIntegrationSearchCriteria.getName());
        newExternalIntegrationSearchCriteria.setIntegrationType(oldExternalIntegrationSearchCriteria.getIntegrationType());
        newExternalIntegrationSearchCriteria.setExternalIntegrationIds(oldExternalIntegrationSearchCriteria.getExternalIntegrationIds());
        return newExternalIntegrationSearchCriteria;
    }
}
