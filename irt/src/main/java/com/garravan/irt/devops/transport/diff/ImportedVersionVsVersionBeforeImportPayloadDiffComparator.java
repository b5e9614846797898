/*
 * Builds a payload diff report for a transport item whose import has finished, comparing the
 * tracked object stored on the target system after import with the version it replaced. Both
 * versions are loaded with their payloads through the tracked-object DAO, scoped to the context's
 * organization. The file type is derived from the imported version alone. The comparison facade
 * then diffs the two decompressed payloads, with the older version passed first and the imported
 * one second.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ImportedVersionVsVersionBeforeImportPayloadDiffComparator implements TransportItemComparator<DiffReport> {

    private static final Logger log = LoggerFactory.getLogger(ImportedVersionVsVersionBeforeImportPayloadDiffComparator.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public DiffReport compare(CompareObjectsRequest compareObjectsRequest,
                              TransportEntitiesContext transportEntitiesContext,
                              boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // The imported version is the tracked object that the target transport item points to. Its
        // result is used directly below, and batchMode is passed through unchanged to the DAO.
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(),
            transportEntitiesContext.getOrganizationId(),
            batchMode
        );

        // This stays null when the imported object has no previous version id, such as the first
        // import of an object. In that case both the previous object and its payload go to the
        // facade as null, so the report is built against an empty old side.
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(),
                transportEntitiesContext.getOrganizationId(),
                batchMode
            );
        }

        // The file type is taken from the imported version's payload entry, object type and
        // registry type. The same type therefore applies to both sides even when the previous
        // version exists.
        FileType fileType = trackedObjectsComparisonServiceFacade.defineFileType(
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry(),
            importedVersionOfTrackedObjectOnTargetSystem.getObjectType(),
            importedVersionOfTrackedObjectOnTargetSystem.getRegistryType()
        );

        // The start time is used only for the debug timing message after the comparison.
        long comparisonStartTime = System.currentTimeMillis();

        // The argument order matters: previous object and payload come first and the imported ones
        // second. The two explicit nulls fill parameters this comparator does not use. The last
        // flag is true only for SIMPLIFIED_PAYLOAD_DIFF, which the service in this document routes
        // here only for CPI; PRO and API Management requests reach this class with PAYLOAD_DIFF,
        // so for them the flag is false.
        DiffReport diffReport = trackedObjectsComparisonServiceFacade.compareAndBuildReport(
            previousVersionOfTrackedObjectOnTargetSystem,
            importedVersionOfTrackedObjectOnTargetSystem,
            previousVersionOfTrackedObjectOnTargetSystem != null ? previousVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload() : null,
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload(),
            importedVersionOfTrackedObjectOnTargetSystem.getName(),
            importedVersionOfTrackedObjectOnTargetSystem.getSwcName(),
            fileType,
            null,
            null,
            CollectionItemIdentificationRulesFactory.createForType(importedVersionOfTrackedObjectOnTargetSystem.getObjectType()),
            ComparisonMode.SIMPLIFIED_PAYLOAD_DIFF.equals(compareObjectsRequest.getComparisonMode())
        );

        log.debug("Comparison of object {} completed in {} ms", importedVersionOfTrackedObjectOnTargetSystem.getName(), System.currentTimeMillis() - comparisonStartTime);

        return diffReport;
    }

}
