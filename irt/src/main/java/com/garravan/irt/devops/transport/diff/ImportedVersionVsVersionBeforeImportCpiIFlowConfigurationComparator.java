/*
 * Diffs the iFlow configuration of the imported target item against that of its previous version,
 * as JSON. Each configuration is found as the CPI_IFLOW_CONFIGURATION child of an iFlow tracked
 * object. Its payload is read from the blob store, and the result is passed to the comparison
 * facade. A side with no configuration is replaced by an empty JSON array, so the facade never
 * receives null.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ImportedVersionVsVersionBeforeImportCpiIFlowConfigurationComparator implements TransportItemComparator<DiffReport> {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public DiffReport compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        // "[]" stands in for a side that has no configuration, such as the previous side of a
        // first import.
        byte[] defaultPayloadForComparison = "[]".getBytes(StandardCharsets.UTF_8);
        // The configuration is looked up by the iFlow id itself, because it is stored as a child
        // of that iFlow.
        byte[] importedIFlowConfigurationVersionPayloadOnTargetSystem = ObjectUtils.defaultIfNull(
            lookupPayloadOfIFlowConfiguration(
                transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode
            ),
            defaultPayloadForComparison
        );
        // The iFlow is loaded without its payload, since only previousVersionId is needed. If it
        // is missing, the Optional yields a null id.
        Optional<TrackedObject> importedVersionOfIFlowTrackedObjectOnTargetSystem = Optional.ofNullable(
            trackedObjectDao.getByIdAndOrganizationId(
                transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode
            )
        );
        String idOfPreviousVersionOfIFlowTrackedObjectOnTargetSystem = importedVersionOfIFlowTrackedObjectOnTargetSystem
            .map(TrackedObject::getPreviousVersionId)
            .orElse(null);
        // A null previous id makes the lookup return null, which falls back to "[]".
        byte[] previousIFlowConfigurationVersionPayloadOnTargetSystem = ObjectUtils.defaultIfNull(
            lookupPayloadOfIFlowConfiguration(
                idOfPreviousVersionOfIFlowTrackedObjectOnTargetSystem, transportEntitiesContext.getOrganizationId(), batchMode
            ),
            defaultPayloadForComparison
        );
        // The previous configuration is passed first and the imported one second, both read as
        // JSON.
        return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
            previousIFlowConfigurationVersionPayloadOnTargetSystem,
            importedIFlowConfigurationVersionPayloadOnTargetSystem,
            FileType.JSON
        );
    }

    /**
     * Returns null for a null id or when the iFlow has no configuration child. If there are
     * several children, only the first one in stream order is used.
     */
    private byte[] lookupPayloadOfIFlowConfiguration(String iflowTrackedObjectId, String organizationId, boolean batchMode) {
        if (iflowTrackedObjectId == null) {
            return null;
        }
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
                Collections.singletonList(iflowTrackedObjectId),
                Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION),
                batchMode
            )
            .stream()
            .findFirst()
            .map(
                iflowConfigurationTrackedObjectShortInfo -> blobStoreEntryDao.getByIdAndOrganizationId(
                    iflowConfigurationTrackedObjectShortInfo.getPayloadId(),
                    organizationId,
                    batchMode
                ).getDecompressedPayload()
            )
            .orElse(null);
    }
}
