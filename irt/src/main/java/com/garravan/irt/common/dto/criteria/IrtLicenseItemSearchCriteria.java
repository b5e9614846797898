/*
 * Holds the filters for a license item search within one organization and offers a static copy of
 * them. The copy goes through the one-argument constructor, which passes the organization id to
 * the superclass, and then sets the four filters.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class IrtLicenseItemSearchCriteria extends AbstractEntitySearchCriteria {
    private String licenseId;
    private String agentSystemId;
    private List<String> hashes;
    private List<String> irtLicenseItemIds;

    public IrtLicenseItemSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok getters and setters hand over the lists themselves, so the copy and the source share
     * the same hash and id lists, and a change to a list through one shows in the other.
     */
    public static IrtLicenseItemSearchCriteria copyIrtLicenseItemSearchCriteria(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria) {
        IrtLicenseItemSearchCriteria newIrtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(irtLicenseItemSearchCriteria.getOrganizationId());
        newIrtLicenseItemSearchCriteria.setLicenseId(irtLicenseItemSearchCriteria.getLicenseId());
        newIrtLicenseItemSearchCriteria.setAgentSystemId(irtLicenseItemSearchCriteria.getAgentSystemId());
        newIrtLicenseItemSearchCriteria.setHashes(irtLicenseItemSearchCriteria.getHashes());
        newIrtLicenseItemSearchCriteria.setIrtLicenseItemIds(irtLicenseItemSearchCriteria.getIrtLicenseItemIds());
        return newIrtLicenseItemSearchCriteria;
    }
}
