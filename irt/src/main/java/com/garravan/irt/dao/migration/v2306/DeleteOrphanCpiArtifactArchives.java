/*
 * Deletes the CPI_IFLOW_ARCHIVE blob store entries of one organization that no tracked object
 * refers to. It first gathers the archive ids held in the additional data of tracked objects whose
 * types come from TrackedObjectType.getCpiObjectWithArchiveTypes(). It then lists the archive
 * entries, keeps those whose id is not in that set, and deletes them in one call. The references
 * must be collected before anything is deleted, because an archive counts as orphan only when
 * measured against that set.
 */
package com.garravan.irt.dao.migration.v2306;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class DeleteOrphanCpiArtifactArchives extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(DeleteOrphanCpiArtifactArchives.class);
    private static final String PROPERTY_NAME = "orphanCpiArtifactArchivesAreDeleted";

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;

    public DeleteOrphanCpiArtifactArchives(
        PlatformTransactionManager transactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String currentDeploymentType,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectDao trackedObjectDao
    ) {
        super(transactionManager, organizationDao, propertyDao, currentDeploymentType);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The type collection is copied into a new ArrayList so the criteria hold a list of their
        // own.
        trackedObjectSearchCriteria.setObjectTypes(new ArrayList<>(TrackedObjectType.getCpiObjectWithArchiveTypes()));

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        );

        // Objects without an archive id are dropped; the Set gives constant-time lookups in the
        // loop below and collapses archives that several objects share.
        Set<String> usedCpiArtifactArchiveIds = trackedObjects.stream()
            .map(trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId())
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.CPI_IFLOW_ARCHIVE.toString());

        // Payloads are not loaded because only the entry ids are compared.
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithoutPayloadsByCriteria(
            blobStoreEntrySearchCriteria,
            batchMode
        );

        List<String> blobStoreEntryIdsToDelete = new ArrayList<>();
        // Example: referenced ids {a1, a2} and stored entries a1 and a3 leave only a3 for
        // deletion.
        for (BlobStoreEntry blobStoreEntry : blobStoreEntries) {
            if (!usedCpiArtifactArchiveIds.contains(blobStoreEntry.getId())) {
                blobStoreEntryIdsToDelete.add(blobStoreEntry.getId());
            }
        }

        // Called even when the list is empty; the logged count is then 0.
        blobStoreEntryDao.deleteByIds(blobStoreEntryIdsToDelete, batchMode);

        log.info("{} orphan blob store entries of CPI_IFLOW_ARCHIVE type are deleted", blobStoreEntryIdsToDelete.size());
    }

}
