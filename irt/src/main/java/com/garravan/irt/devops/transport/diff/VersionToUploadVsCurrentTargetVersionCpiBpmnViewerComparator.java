/*
 * Compares the BPMN model XML of a CPI object as it would be uploaded with the model currently on
 * the target system. The target technical and displayed names are computed once from the source
 * object and the target landscape item. They are then reused to build the new model, to find the
 * target tracked object and to load the existing model from the target. The element names from the
 * request go to the facade with both models, and the facade's response is returned unchanged.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator
    implements TransportItemComparator<ComparisonResultIFlowsPartsResponse> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator.class);

    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public ComparisonResultIFlowsPartsResponse compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        // Names are derived from the source object's technical and displayed names, its object
        // type, the target landscape item and the landscape. This lets both sides refer to the
        // object as it is named on the target.
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
            sourceTrackedObject.getName(),
            sourceTrackedObject.getDisplayedName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            sourceTrackedObject.getObjectType(),
            landscape
        );

        // The new model is built under the target names; only the right element of the model XML
        // pair is used.
        byte[] newBpmnModel = cpiObjectModelFactory.create(
            transportEntitiesContext,
            newTechnicalNameAndNewDisplayedName.getTechnicalName(),
            newTechnicalNameAndNewDisplayedName.getDisplayedName(),
            batchMode
        ).getModelXml().getRight();

        // Lookup is by the new technical name, so a target object that has a different name is not
        // matched.
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(
            newTechnicalNameAndNewDisplayedName.getTechnicalName(),
            false,
            batchMode
        );

        // When the target system has no model for this object, the Optional is empty and
        // existingBpmnModel becomes null.
        byte[] existingBpmnModel = cpiObjectModelFactory.loadFromTargetSystem(
            transportEntitiesContext,
            targetTrackedObject,
            newTechnicalNameAndNewDisplayedName.getTechnicalName()
        ).map(cpiObjectModel -> cpiObjectModel.getModelXml().getRight()).orElse(null);

        // Argument order is existing model, then new model, then the element names taken from the
        // request.
        return trackedObjectsComparisonServiceFacade.compareSimplifiedIFlowPartsPayloadVersions(
            existingBpmnModel,
            newBpmnModel,
            compareObjectsRequest.getElementNames()
        );
    }
}
