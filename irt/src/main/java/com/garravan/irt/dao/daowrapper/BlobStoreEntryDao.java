/*
 * Reads, writes and deletes blob store entries through a BlobStoreEntryMapper. Most operations
 * come as overloads: one passes a batchMode flag to the inherited mapper lookup, the other uses
 * its no-argument form. Both criteria searches share a private routine that hands the id list to
 * performPartialOperation and runs the bound mapper query on a copied criteria object for each
 * list it receives. It then concatenates the results. getDecompressedEntry adds payload
 * decompression on top of the organization-scoped lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class BlobStoreEntryDao extends AbstractDao<BlobStoreEntryMapper> {

    public BlobStoreEntryDao(
        BlobStoreEntryMapper mapper,
        @Qualifier(value = "batchBlobStoreEntryMapper") BlobStoreEntryMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The entry of the organization with its payload decompressed, or null when there is none.
     */
    public BlobStoreEntry getDecompressedEntry(String id, String organizationId) {
        // This uses the no-flag lookup, so the entry is fetched without a batchMode choice. A null
        // result skips decompression and is returned as is.
        BlobStoreEntry blobStoreEntry = getByIdAndOrganizationId(id, organizationId);
        if (blobStoreEntry != null) {
            try {
                blobStoreEntry.decompress();
            } catch (IOException ex) {
                // Wrapping the exception spares callers a checked IOException. No entry is
                // returned when decompression fails.
                throw new UncheckedIOException(ex);
            }
        }
        return blobStoreEntry;
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * The two search variants differ only in the mapper method bound here. The mapper is resolved
     * once, before the private search runs, and that bound reference serves every partial query.
     */
    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batchMode) {
        return searchByCriteria(blobStoreEntrySearchCriteria, getMapperWithCurrentContext(batchMode)::searchWithPayloadsByCriteria);
    }

    public List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batchMode) {
        return searchByCriteria(blobStoreEntrySearchCriteria, getMapperWithCurrentContext(batchMode)::searchWithoutPayloadsByCriteria);
    }

    public int insert(BlobStoreEntry blobStoreEntry) {
        return getMapperWithCurrentContext().insert(blobStoreEntry);
    }

    public int insert(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(blobStoreEntry);
    }

    public BlobStoreEntry getById(String payloadId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(payloadId);
    }

    public BlobStoreEntry getById(String payloadId) {
        return getMapperWithCurrentContext().getById(payloadId);
    }

    public int update(BlobStoreEntry blobStoreEntry) {
        return getMapperWithCurrentContext().update(blobStoreEntry);
    }

    public int update(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(blobStoreEntry);
    }

    public int updateOnlyMetadata(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateOnlyMetadata(blobStoreEntry);
    }

    /**
     * The criteria are copied once, and that single copy is overwritten for each list the helper
     * hands in. Each mapper call's results are appended in call order, and duplicates are kept.
     */
    private List<BlobStoreEntry> searchByCriteria(
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria,
        Function<BlobStoreEntrySearchCriteria, List<BlobStoreEntry>> method
    ) {
        // Only the id list is counted, and CollectionUtils.size gives 0 for a null list.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(blobStoreEntrySearchCriteria);
        List<BlobStoreEntry> blobStoreEntries = new ArrayList<>();
        BlobStoreEntrySearchCriteria partialBlobStoreEntrySearchCriteria = BlobStoreEntrySearchCriteria.copyBlobStoreEntrySearchCriteria(blobStoreEntrySearchCriteria);

        // The ids are read from the caller's criteria, not from the copy, because the copy's id
        // list is replaced on every callback.
        List<String> initialBlobStoreEntryIds = blobStoreEntrySearchCriteria.getBlobStoreEntryIds();
        performPartialOperation(numberOfElementsInAllLists, initialBlobStoreEntryIds, sublist -> {
            partialBlobStoreEntrySearchCriteria.setBlobStoreEntryIds(sublist);
            blobStoreEntries.addAll(method.apply(partialBlobStoreEntrySearchCriteria));
        });
        return blobStoreEntries;
    }

    /**
     * Sums the sizes of the criteria's lists, of which only the blob store entry ids are included.
     * For example, 2500 ids give 2500 and a null list gives 0.
     */
    private int getNumberOfElementsInAllLists(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(blobStoreEntrySearchCriteria.getBlobStoreEntryIds());
        return numberOfElementsInAllLists;
    }
}
