/*
 * Holds the filters for a blob store entry search within an organization: an entry type and a list
 * of entry ids. The static copy method makes a second criteria object with the same organization,
 * type and list reference.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class BlobStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private String entryType;

    private List<String> blobStoreEntryIds;

    public BlobStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The copy and its source share one id list, so changing that list's contents affects both. A
     * null argument throws NullPointerException at the first getter.
     */
    public static BlobStoreEntrySearchCriteria copyBlobStoreEntrySearchCriteria(BlobStoreEntrySearchCriteria oldBlobStoreEntrySearchCriteria) {
        BlobStoreEntrySearchCriteria newBlobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(oldBlobStoreEntrySearchCriteria.getOrganizationId());
        newBlobStoreEntrySearchCriteria.setEntryType(oldBlobStoreEntrySearchCriteria.getEntryType());
        newBlobStoreEntrySearchCriteria.setBlobStoreEntryIds(oldBlobStoreEntrySearchCriteria.getBlobStoreEntryIds());
        return newBlobStoreEntrySearchCriteria;
    }
}
