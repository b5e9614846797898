/*
 * Search criteria for external configuration store entries in an organization, filtered by an
 * entry type enum and a list of entry ids. A static method clones these filters into a new
 * instance.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class ExternalConfigurationStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private ExternalConfigurationStoreEntryType entryType;

    private List<String> externalConfigurationStoreEntryIds;

    public ExternalConfigurationStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Copies the organization id, the entry type and the id list reference, so both objects point
     * at one list; the enum value needs no copy. A null argument fails with NullPointerException
     * at the first getter.
     */
    public static ExternalConfigurationStoreEntrySearchCriteria copyExternalConfigurationStoreEntrySearchCriteria(ExternalConfigurationStoreEntrySearchCriteria oldExternalConfigurationStoreEntrySearchCriteria) {
        ExternalConfigurationStoreEntrySearchCriteria newExternalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(oldExternalConfigurationStoreEntrySearchCriteria.getOrganizationId());
        newExternalConfigurationStoreEntrySearchCriteria.setEntryType(oldExternalConfigurationStoreEntrySearchCriteria.getEntryType());
        newExternalConfigurationStoreEntrySearchCriteria.setExternalConfigurationStoreEntryIds(oldExternalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds());
        return newExternalConfigurationStoreEntrySearchCriteria;
    }
}
