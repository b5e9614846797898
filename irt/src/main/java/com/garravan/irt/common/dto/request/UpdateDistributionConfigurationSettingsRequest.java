/*
 * Request for distribution configuration settings. Both boolean flags default to false; the
 * explicit initializer matches the primitive default.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class UpdateDistributionConfigurationSettingsRequest {
    private String distributionConfigTrackedObjectId;
    private boolean deployUploadedObjects;
    private boolean updateTargetObjectsAutomatically = false;
}
