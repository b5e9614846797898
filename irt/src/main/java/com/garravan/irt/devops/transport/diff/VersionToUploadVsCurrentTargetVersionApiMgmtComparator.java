/*
 * Builds a diff report between the API management object model that would be uploaded to the
 * target and the latest target model stored in the database. It first rejects any target agent
 * whose platform is not API management. It then derives the target-side object id and name from
 * the source tracked object, the landscape and the target landscape item. Both payloads are looked
 * up under that same id and passed to the comparison facade, with the existing payload first. API
 * proxies are compared as XML and every other object type as JSON.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementObjectModelFactory;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VersionToUploadVsCurrentTargetVersionApiMgmtComparator implements TransportItemComparator<DiffReport> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionApiMgmtComparator.class);

    /**
     * Supplies both sides of the comparison: the freshly built model for the new version and the
     * latest stored target model for the existing one.
     */
    private final ApiManagementObjectModelFactory apiManagementObjectModelFactory;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public DiffReport compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // The platform check runs before any model is built, so a non-API-management target fails
        // fast with an ApplicationException naming the platform it received.
        if (!Platform.API_MANAGEMENT.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
            throw new ApplicationException(String.format(
                "API_MANAGEMENT platform was expected but %s was received",
                transportEntitiesContext.getTargetAgent().getPlatform()
            ));
        }

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

        // The id and name come from the target landscape item, not the source object's own id, so
        // the new model and the stored model are matched under the same target-side id.
        ApiManagementTransportUtils.ApiManagementObjectIdAndName newApiManagementObjectIdAndName = ApiManagementTransportUtils.getNewApiManagementObjectIdAndName(
            sourceTrackedObject,
            transportEntitiesContext.getLandscape(),
            transportEntitiesContext.getTargetLandscapeItem()
        );

        String newApiManagementObjectId = newApiManagementObjectIdAndName.getApiManagementObjectId();
        String newApiManagementObjectName = newApiManagementObjectIdAndName.getApiManagementObjectName();

        // Only the right element of the model pair is used; it is the byte payload handed to the
        // diff.
        byte[] newVersionPayload = apiManagementObjectModelFactory.create(
            transportEntitiesContext,
            newApiManagementObjectId,
            newApiManagementObjectName,
            true,
            batchMode
        ).getApiManagementObjectModel().getRight();

        // The lookup uses the new target-side id; when no stored target model exists, the Optional
        // is empty and the existing payload becomes null.
        byte[] existingVersionPayload = apiManagementObjectModelFactory.loadLatestTargetObjectModelFromDb(
            transportEntitiesContext,
            newApiManagementObjectId,
            batchMode
        ).map(apiManagementObjectModel -> apiManagementObjectModel.getApiManagementObjectModel().getRight()).orElse(null);

        // Existing payload goes first and new payload second; for example an API_PROXY is diffed
        // as FileType.XML, while any other type such as a key-value map is diffed as JSON.
        return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
            existingVersionPayload,
            newVersionPayload,
            TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType()) ? FileType.XML : FileType.JSON
        );
    }
}
