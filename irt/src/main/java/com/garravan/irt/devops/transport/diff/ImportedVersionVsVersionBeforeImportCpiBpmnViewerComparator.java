/*
 * Compares the imported version of a target transport item with the version that preceded it on
 * the target system, as simplified iFlow parts. Both versions are loaded with their payloads in
 * the given organization. Their decompressed bytes, along with the element names from the request,
 * go to the comparison facade, with the older version passed first.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ImportedVersionVsVersionBeforeImportCpiBpmnViewerComparator implements TransportItemComparator<ComparisonResultIFlowsPartsResponse> {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    /**
     * The returned response comes straight from compareSimplifiedIFlowPartsPayloadVersions.
     */
    @Override
    public ComparisonResultIFlowsPartsResponse compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        // The imported object is dereferenced without a null check, so the target item must
        // reference an existing tracked object in this organization.
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode
        );
        // This stays null when no previous version id is recorded, for example on a first import.
        // A null old payload is then passed to the facade.
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode
            );
        }
        // The payloads go in the order old, then new, followed by the element names that limit the
        // comparison.
        return trackedObjectsComparisonServiceFacade.compareSimplifiedIFlowPartsPayloadVersions(
            previousVersionOfTrackedObjectOnTargetSystem != null ? previousVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload() : null,
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload(),
            compareObjectsRequest.getElementNames()
        );
    }
}
