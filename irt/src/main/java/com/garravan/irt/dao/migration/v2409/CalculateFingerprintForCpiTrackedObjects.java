/*
 * Calculates and stores a fingerprint for each tracked object of a CPI type that has one, for a
 * single organization, working through the objects in pages of 500. For each page it collects the
 * payload ids of the page's objects and loads all their blob store entries, with payloads, in one
 * search. It then looks each object's entry up by id, builds a CpiObjectModel from the object and
 * its decompressed payload, writes the model's fingerprint into the object's additional data and
 * updates the object. Objects with no payload id, or whose entry is not found, are logged and left
 * unchanged.
 */
package com.garravan.irt.dao.migration.v2409;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class CalculateFingerprintForCpiTrackedObjects extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(CalculateFingerprintForCpiTrackedObjects.class);

    /**
     * Returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "fingerprintForCpiTrackedObjectsIsCalculated";

    /**
     * Used both as the page size in the criteria and to compute the iteration count and skip
     * offsets, so all three stay consistent.
     */
    private static final int COUNT_ON_PAGE = 500;

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public CalculateFingerprintForCpiTrackedObjects(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
            .trackedObjectTypes(TrackedObjectType.getCpiObjectTypesHavingFingerprint())
            .countOfObjectsOnPage(COUNT_ON_PAGE)
            .build();
        int totalCountOfTrackedObjects = this.trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        // Ceiling division gives the number of pages: 1001 objects gives 1001 / 500.0 = 2.002,
        // rounded up to 3 pages; 0 objects gives 0 pages, so the loop does not run.
        int countOfIterations = (int) Math.ceil(totalCountOfTrackedObjects / (double) COUNT_ON_PAGE);

        log.info("totalCountOfTrackedObjects = {}, countOfIterations = {}", totalCountOfTrackedObjects, countOfIterations);

        int processedObjects = 0;
        for (int ind = 0; ind < countOfIterations; ind++) {
            // Page ind starts at ind * 500, giving offsets 0, 500, 1000 for three pages.
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * COUNT_ON_PAGE);
            List<TrackedObject> trackedObjects = this.trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
            // Null ids are dropped so the blob search gets only real ids; the objects they belong
            // to are reported in the loop below.
            List<String> payloadIds = trackedObjects
                .stream()
                .map(this::getPayloadId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
            List<BlobStoreEntry> blobStoreEntries = this.blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
            // Keys entries by their id so each object finds its payload with one map lookup
            // instead of scanning the list.
            Map<String, BlobStoreEntry> blobStoreEntryMap = Utils.buildIdToObjectMap(blobStoreEntries, AbstractEntity::getId);

            for (TrackedObject trackedObject : trackedObjects) {
                // Recomputed rather than cached from the stream above; both calls use the same
                // rules in getPayloadId.
                String payloadId = getPayloadId(trackedObject);
                if (payloadId == null) {
                    log.error("payloadId is null for {}", trackedObject);
                    continue;
                }
                BlobStoreEntry payloadEntry = blobStoreEntryMap.get(payloadId);
                if (payloadEntry == null) {
                    log.error("payload is null for {}, payloadId = {}", trackedObject, payloadId);
                    continue;
                }

                CpiObjectModel cpiObjectModel = CpiObjectModel.create(trackedObject, payloadEntry.getDecompressedPayload());
                // The fingerprint is set on the deserialized additional data, and
                // serializeAdditionalData is called before update, in that order.
                trackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                trackedObject.serializeAdditionalData();
                this.trackedObjectDao.update(trackedObject, batchMode);
                // Counts only updated objects and is not reset per page, so the log below shows a
                // running total against the overall count.
                processedObjects++;
            }

            log.info("fingerprint is calculated for {} of {} tracked objects", processedObjects, totalCountOfTrackedObjects);
        }
    }

    /**
     * Archive-based CPI types take their payload from the artifact archive id in the additional
     * data, and return null when it is unset; every other type uses the object's own payload id.
     */
    private String getPayloadId(TrackedObject trackedObject) {
        if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(trackedObject.getObjectType())) {
            if (trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId() != null) {
                return trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
            }
            return null;
        } else {
            return trackedObject.getPayloadId();
        }
    }
}
