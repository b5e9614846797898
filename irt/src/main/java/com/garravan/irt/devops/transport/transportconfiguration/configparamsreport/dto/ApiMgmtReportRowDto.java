/*
 * Report row built for a parameter of an API Management object, passing every given value
 * unchanged to AbstractReportRowDto except the credentials flag, which the constructor fixes
 * itself.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A row of the configuration parameters report for an API Management object; such parameters never
 * hold credentials.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiMgmtReportRowDto extends AbstractReportRowDto {

    public ApiMgmtReportRowDto(
        TrackedObjectType objectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue
    ) {
        // The arguments go up in the parent's order, with false placed between parameterName and
        // inheritFromSource; equals, hashCode and toString defer to the parent, so they see the
        // same fields as on other rows.
        super(
            objectType, sourceObjectName, targetObjectName, parameterType, parameterName,
            /*credentialsParameter*/ false,
            inheritFromSource, inheritFromTarget, sourceValue, oldTargetValue, newTargetValue
        );
    }
}
