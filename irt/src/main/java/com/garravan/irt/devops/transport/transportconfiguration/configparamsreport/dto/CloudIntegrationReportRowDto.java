/*
 * Extends the report row with a security content reference type, and builds every row with the
 * credentials flag set to false.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto;

import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and toString include the inherited fields, so two rows that differ only in a superclass
 * field are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CloudIntegrationReportRowDto extends AbstractReportRowDto {

    private SecurityContentReferenceType securityContentReferenceType;

    public CloudIntegrationReportRowDto(
        TrackedObjectType objectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        SecurityContentReferenceType securityContentReferenceType,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue
    ) {
        // The arguments follow the superclass field order, with the fixed false placed where the
        // credentials flag belongs; the reference type keeps that position in this constructor but
        // is stored only in this class.
        super(
            objectType, sourceObjectName, targetObjectName, parameterType, parameterName,
            /*credentialsParameter*/ false,
            inheritFromSource, inheritFromTarget, sourceValue, oldTargetValue, newTargetValue
        );
        this.securityContentReferenceType = securityContentReferenceType;
    }
}
