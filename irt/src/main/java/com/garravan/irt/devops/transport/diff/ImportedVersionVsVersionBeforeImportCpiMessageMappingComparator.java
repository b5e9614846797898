/*
 * Builds a message mapping comparison report between the imported version of a target transport
 * item and its previous version on the target system. After loading both versions, it branches on
 * the imported object's type. An iFlow goes through the shared iFlow request helper, and a single
 * message mapping goes through the single-mapping helper. The resulting request is turned into a
 * name and stream pair by the report builder.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator extends AbstractCpiMessageMappingComparator {

    /**
     * The constructor is written out because the superclass keeps the services as final fields and
     * needs all three passed up.
     */
    public ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator(TrackedObjectDao trackedObjectDao,
                                                                           MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade,
                                                                           TrackedObjectsServiceFacade trackedObjectsServiceFacade) {
        super(trackedObjectDao, messageMappingReportBuilderServiceFacade, trackedObjectsServiceFacade);
    }

    @Override
    public MutablePair<String, ByteArrayOutputStream> compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode
        );
        // This remains null on a first version. Both helpers accept a null old side.
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectDao.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode
            );
        }
        BuildComparisonReportOfOldAndNewMessageMappingsRequest request;
        // The type of the imported version decides the request shape; the previous version is
        // assumed to have the same type.
        switch (importedVersionOfTrackedObjectOnTargetSystem.getObjectType()) {
            case CPI_IFLOW:
                // Name mapping is off, so the new side's mappings keep their stored names and SWC
                // names.
                request = prepareRequestForBuildingMessageMappingsReportForIFlows(
                    previousVersionOfTrackedObjectOnTargetSystem,
                    importedVersionOfTrackedObjectOnTargetSystem,
                    transportEntitiesContext.getLandscape(),
                    transportEntitiesContext.getTargetLandscapeItem(), false, batchMode
                );
                break;
            case CPI_MESSAGE_MAPPING:
                // This helper prefixes '|' to the names of both loaded objects.
                request = prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(
                    previousVersionOfTrackedObjectOnTargetSystem,
                    importedVersionOfTrackedObjectOnTargetSystem
                );
                break;
            default:
                // Any type other than CPI_IFLOW or CPI_MESSAGE_MAPPING is rejected before a report
                // is built.
                throw new IllegalArgumentException("Unexpected object type: " + importedVersionOfTrackedObjectOnTargetSystem.getObjectType());
        }
        // The report is scoped to the organization stored on the imported object.
        return messageMappingReportBuilderServiceFacade.buildMessageMappingsReportForCpiObject(
            request,
            importedVersionOfTrackedObjectOnTargetSystem.getOrganizationId()
        );
    }
}
