/*
 * Produces a unified text diff between the stored zip bundle of the imported target item and the
 * bundle of its previous version. Each tracked object points to its bundle through an archive id
 * in its additional data, and which id is read depends on the registry type. Bundles are loaded
 * from the blob store and decompressed. The two byte arrays are then passed to the diff facade,
 * older first.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ImportedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator implements TransportItemComparator<String> {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;

    @Override
    public String compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode
        );
        // A missing previous version leads to a null old bundle, which is passed on to the facade
        // as is.
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode
            );
        }
        // The previous bundle is the first argument and the imported bundle is the second.
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
            loadBundleForCpiOrApiMgmtTrackedObjectFromDb(previousVersionOfTrackedObjectOnTargetSystem, batchMode),
            loadBundleForCpiOrApiMgmtTrackedObjectFromDb(importedVersionOfTrackedObjectOnTargetSystem, batchMode)
        );
    }

    /**
     * Returns null only for a null object. Any other failure to find a bundle throws
     * IllegalArgumentException.
     */
    private byte[] loadBundleForCpiOrApiMgmtTrackedObjectFromDb(TrackedObject trackedObject, boolean batchMode) {
        if (trackedObject == null) {
            return null;
        }
        String bundleId = null;
        // CLOUD_INTEGRATION objects use the CPI artifact archive id and API_MANAGEMENT objects use
        // the API proxy archive id. Other registry types leave bundleId null.
        switch (trackedObject.getRegistryType()) {
            case CLOUD_INTEGRATION:
                bundleId = trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                break;
            case API_MANAGEMENT:
                bundleId = trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId();
                break;
            default:
                break;
        }
        // This is reached for an unsupported registry type or a missing archive id.
        if (bundleId == null) {
            throw new IllegalArgumentException(String.format("Object %s of type %s doesn't have bundled model", trackedObject.getName(), trackedObject.getObjectType()));
        }
        BlobStoreEntry bundleEntry = blobStoreEntryDao.getByIdAndOrganizationId(bundleId, trackedObject.getOrganizationId(), batchMode);
        // An archive id that has no blob entry in this organization is reported together with the
        // object's name and type.
        if (bundleEntry == null) {
            throw new IllegalArgumentException(String.format("Couldn't find bundle by id %s for object %s of type %s", bundleId, trackedObject.getName(), trackedObject.getObjectType()));
        }
        return bundleEntry.getDecompressedPayload();
    }
}
