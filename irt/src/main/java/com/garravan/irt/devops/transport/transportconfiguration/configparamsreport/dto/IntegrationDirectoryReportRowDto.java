/*
 * Report row for a parameter of an Integration Directory object; the constructor hands every
 * value, including the caller's credentials flag, to AbstractReportRowDto in the order it receives
 * them.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A row of the configuration parameters report for an Integration Directory object; unlike other
 * rows it tells whether the parameter holds credentials.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class IntegrationDirectoryReportRowDto extends AbstractReportRowDto {

    public IntegrationDirectoryReportRowDto(
        TrackedObjectType objectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        boolean credentialsParameter,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue
    ) {
        // No field is declared here, so equality, hash code and string form come from the parent
        // through the callSuper settings, and two rows compare by their parent fields alone.
        super(
            objectType, sourceObjectName, targetObjectName, parameterType, parameterName, credentialsParameter,
            inheritFromSource, inheritFromTarget, sourceValue, oldTargetValue, newTargetValue
        );
    }
}
