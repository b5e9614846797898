/*
 * Produces a unified text diff between the API Management bundle that would be uploaded and the
 * latest bundle already recorded for the target. The new object's id and name are derived from the
 * source tracked object, the landscape and the target landscape item. That id is used both to
 * build the new model and to look up the existing target model. The two models' bundled archives
 * are then diffed as zip archives.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.model.ApiManagementObjectModel;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementObjectModelFactory;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VersionToUploadVsCurrentTargetVersionApiMgmtBundleComparator implements TransportItemComparator<String> {
    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionApiMgmtBundleComparator.class);

    private final ApiManagementObjectModelFactory apiManagementObjectModelFactory;

    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;

    @Override
    public String compare(CompareObjectsRequest compareObjectsRequest,
                          TransportEntitiesContext transportEntitiesContext, 
                          boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // The source tracked object is the version that would be uploaded; it is the input for
        // deriving the target-side id and name.
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

        ApiManagementTransportUtils.ApiManagementObjectIdAndName newApiMgmtObjectIdAndName = ApiManagementTransportUtils.getNewApiManagementObjectIdAndName(
            sourceTrackedObject,
            transportEntitiesContext.getLandscape(),
            transportEntitiesContext.getTargetLandscapeItem()
        );

        // The model is built from the context using the derived id and name. It represents the
        // bundle that the upload would produce.
        ApiManagementObjectModel newApiMgmtModel = apiManagementObjectModelFactory.create(
            transportEntitiesContext,
            newApiMgmtObjectIdAndName.getApiManagementObjectId(),
            newApiMgmtObjectIdAndName.getApiManagementObjectName(),
            true,
            batchMode
        );

        // The lookup uses the same derived id, so it matches the object the upload would
        // overwrite. It may return empty if nothing is recorded for that id on the target.
        Optional<ApiManagementObjectModel> existingApiMgmtModel = apiManagementObjectModelFactory.loadLatestTargetObjectModelFromDb(
            transportEntitiesContext,
            newApiMgmtObjectIdAndName.getApiManagementObjectId(),
            batchMode
        );

        // The existing bundle is the old side and the new bundle the new side. When no existing
        // model is found, null is passed as the old archive, so the diff is computed against
        // nothing.
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
            existingApiMgmtModel.map(ApiManagementObjectModel::getBundledModel).orElse(null), newApiMgmtModel.getBundledModel()
        );
    }
}
