/*
 * Produces a unified text diff between the bundled archive of a CPI object as it would be uploaded
 * and the bundled archive currently on the target system. The target technical and displayed names
 * are derived once from the source object and the target landscape item. The technical name then
 * drives all three steps: building the new model, finding the target tracked object and loading
 * the existing model from the target. Both bundles go to the diff facade as zip archives, with the
 * existing one first.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiBundleComparator implements TransportItemComparator<String> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionCpiBundleComparator.class);

    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;

    @Override
    public String compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
            sourceTrackedObject.getName(),
            sourceTrackedObject.getDisplayedName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            sourceTrackedObject.getObjectType(),
            landscape
        );

        // Keeping the technical name in one variable guarantees that building, lookup and loading
        // all use the identical id.
        String newIflowId = newTechnicalNameAndNewDisplayedName.getTechnicalName();

        CpiObjectModel newCpiObjectModel = cpiObjectModelFactory.create(
            transportEntitiesContext,
            newIflowId,
            newTechnicalNameAndNewDisplayedName.getDisplayedName(),
            batchMode
        );

        // Lookup is by the target-side id, not by the source object's name.
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(
            newIflowId,
            false,
            batchMode
        );

        // The Optional is kept until the final call, so an object absent from the target becomes a
        // null first archive there.
        Optional<CpiObjectModel> existingCpiObjectModel = cpiObjectModelFactory.loadFromTargetSystem(
            transportEntitiesContext,
            targetTrackedObject,
            newIflowId
        );

        // The existing bundle is passed before the new one; the new bundle is always present
        // because create returns a model directly.
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
            existingCpiObjectModel.map(CpiObjectModel::getBundledModel).orElse(null),
            newCpiObjectModel.getBundledModel()
        );
    }
}
