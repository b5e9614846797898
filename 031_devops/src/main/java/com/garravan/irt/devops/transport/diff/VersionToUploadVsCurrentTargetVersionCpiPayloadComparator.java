/*
 * Builds the iFlow model that a transport would upload to a CPI target and diffs it against the
 * model already deployed there, returning a DiffReport. Control runs in order: reject non-CPI
 * targets, derive the target iFlow id, displayed name and package name for the target landscape
 * item, build the new model, then look up and load the existing target model under that same id,
 * and hand both byte arrays to the comparison facade.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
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
public class VersionToUploadVsCurrentTargetVersionCpiPayloadComparator implements TransportItemComparator<DiffReport> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionCpiPayloadComparator.class);


    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final CpiObjectModelFactory cpiObjectModelFactory;

	@Override
	public DiffReport compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode) {
    	log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

    	// The platform check runs before any name derivation or model building, so a non-CPI
    	// target fails fast with an ApplicationException naming the platform it got.
    	if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
    		throw new ApplicationException(String.format("CPI platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform()));
    	}

    	TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
    	Landscape landscape = transportEntitiesContext.getLandscape();
    	
		// The derived technical name becomes the iFlow id for both building the new model and
		// finding the existing one, so both sides of the diff refer to the same target object.
		TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
				sourceTrackedObject.getName(), 
				sourceTrackedObject.getDisplayedName(), 
				transportEntitiesContext.getTargetLandscapeItem(), 
				sourceTrackedObject.getObjectType(), 
				landscape
		);
    	// The package name comes from the source object's SWC name with type PACKAGE, and it is
    	// only passed on to the report.
    	String newPackageTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
				sourceTrackedObject.getSwcName(), 
				transportEntitiesContext.getTargetLandscapeItem(), 
				TrackedObjectType.PACKAGE, 
				landscape
		);
    	
    	String newIflowId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
    	
    	// The right side of the model XML pair is cast to byte[]; any other type there fails with
    	// a ClassCastException.
    	byte[] newBpmnModel = (byte[]) cpiObjectModelFactory.create(
    			transportEntitiesContext, 
    			newIflowId,
    			newTechnicalNameAndNewDisplayedName.getDisplayedName(),
				batchMode
    	).getModelXml().getRight();
    	TrackedObject existingTargetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newIflowId, false, batchMode);
    	// If the target system has no model for this id, the Optional is empty and
    	// existingBpmnModel stays null, so the facade receives null as the old payload.
    	byte[] existingBpmnModel = (byte[]) cpiObjectModelFactory.loadFromTargetSystem(
    			transportEntitiesContext,
				existingTargetTrackedObject,
				newIflowId
    	).map(cpiObjectModel -> (byte[]) cpiObjectModel.getModelXml().getRight()).orElse(null);

    	// The existing target payload goes first and the new one second, with XML as the file
    	// type; the final flag is true only when the request asks for SIMPLIFIED_PAYLOAD_DIFF.
    	return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
    			existingTargetTrackedObject,
    			transportEntitiesContext.getPrevTrackedObject(),
    			existingBpmnModel, 
    			newBpmnModel,
    			newIflowId,
    			newPackageTechnicalName,
    			FileType.XML,
    			null,
    			null,
    			null,
    			ComparisonMode.SIMPLIFIED_PAYLOAD_DIFF.equals(compareObjectsRequest.getComparisonMode())
    	);
	}
}
