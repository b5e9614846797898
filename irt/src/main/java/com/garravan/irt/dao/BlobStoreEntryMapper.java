/*
 * MyBatis mapper for blob store entries with two search variants, one loading payloads and one
 * leaving them out, plus a metadata-only update beside the full update.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BlobStoreEntryMapper {

    BlobStoreEntry getById(String id);
    BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId);
    /**
     * Use this variant when only listing entries, so payload data is not loaded.
     */
    List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);
    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);
    int insert(BlobStoreEntry blobStoreEntry);
    int update(BlobStoreEntry blobStoreEntry);
    int updateOnlyMetadata(BlobStoreEntry blobStoreEntry);
    int deleteByIds(List<String> blobStoreEntryIds);

    @Flush
    List flush();
}
