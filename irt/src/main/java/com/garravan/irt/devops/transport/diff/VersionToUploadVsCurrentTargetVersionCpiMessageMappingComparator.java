/*
 * Builds a message mapping comparison report between the object currently on the target and the
 * version to upload. The version to upload is the context's previous tracked object, renamed to
 * its target-side technical name and software component name. The request is prepared according to
 * that object's type, using helpers inherited from the abstract base class. CPI iflows and CPI
 * message mappings are handled, and any other type raises IllegalArgumentException. The report
 * builder returns a pair of a String and a ByteArrayOutputStream.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator extends AbstractCpiMessageMappingComparator {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator.class);

    /**
     * The collaborators are only handed to the base class; trackedObjectDao and
     * messageMappingReportBuilderServiceFacade used below are the base class's fields.
     */
    public VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator(
        TrackedObjectDao trackedObjectDao,
        MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade
    ) {
        super(trackedObjectDao, messageMappingReportBuilderServiceFacade, trackedObjectsServiceFacade);
    }

    @Override
    public MutablePair<String, ByteArrayOutputStream> compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        // The target-side id is used both to find the current target object and to rename the
        // version to upload.
        String newObjectId = CpiTransportConfigurationUtils.createNewTechnicalName(
            sourceTrackedObject.getName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            sourceTrackedObject.getObjectType(),
            landscape);

        // Lookup is by the new id, so the current target object is matched under its target name.
        TrackedObject currentTargetObject = transportEntitiesContext.findTargetTrackedObject(
            newObjectId,
            false,
            batchMode
        );

        // The object from getPrevTrackedObject is modified through its setters. It takes the
        // target name, and its software component name is derived with the PACKAGE type, so both
        // sides of the report carry target-side names.
        TrackedObject versionToUpload = transportEntitiesContext.getPrevTrackedObject();
        versionToUpload.setName(newObjectId);
        versionToUpload.setSwcName(CpiTransportConfigurationUtils.createNewTechnicalName(
            sourceTrackedObject.getSwcName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            TrackedObjectType.PACKAGE,
            landscape
        ));

        BuildComparisonReportOfOldAndNewMessageMappingsRequest request;

        // Only CPI_IFLOW and CPI_MESSAGE_MAPPING are handled; for example any other type ends in
        // IllegalArgumentException.
        switch (versionToUpload.getObjectType()) {

            case CPI_IFLOW:
                // The flag value true and batchMode are passed through to the inherited iflow
                // helper along with the landscape and the target landscape item.
                request = prepareRequestForBuildingMessageMappingsReportForIFlows(
                    currentTargetObject,
                    versionToUpload,
                    transportEntitiesContext.getLandscape(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    true,
                    batchMode
                );
                break;

            case CPI_MESSAGE_MAPPING:
                // Payloads of both objects are initialized here before the request is prepared;
                // the iflow branch does not call initPayload at this point.
                trackedObjectDao.initPayload(currentTargetObject, batchMode);
                trackedObjectDao.initPayload(versionToUpload, batchMode);
                request = prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(currentTargetObject, versionToUpload);
                break;

            default:
                throw new IllegalArgumentException("Unexpected object type: " + versionToUpload.getObjectType());
        }

        // The report is scoped to the source object's organization id, not the landscape's.
        return messageMappingReportBuilderServiceFacade.buildMessageMappingsReportForCpiObject(request, sourceTrackedObject.getOrganizationId());
    }
}
