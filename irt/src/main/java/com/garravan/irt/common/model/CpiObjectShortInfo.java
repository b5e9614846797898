/*
 * Summary of a CPI integration object, adding its technical name, package technical name and
 * parallel-multicast flag to the common fields from IntegrationObjectShortInfo.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CpiObjectShortInfo extends IntegrationObjectShortInfo {

    private String packageName;
    private String technicalName;
    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

    /**
     * The object must carry CpiIntegrationObjectData; the package name and flag come from its
     * deserialized additional data.
     */
    public CpiObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        this.technicalName = cpiIntegrationObjectData.getTechnicalName();
        this.packageName = cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName();
        this.hasParallelMulticastAndNotUpdatedManuallyYet = cpiIntegrationObjectData.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet();
    }

    public CpiObjectShortInfo() {
    }
}
