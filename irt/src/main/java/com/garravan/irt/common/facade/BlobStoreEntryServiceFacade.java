/*
 * Declares one lookup that returns a BlobStoreEntry by blob store id within an organization.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.BlobStoreEntry;

public interface BlobStoreEntryServiceFacade {

    BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String blobStoreId, String organizationId);
}
