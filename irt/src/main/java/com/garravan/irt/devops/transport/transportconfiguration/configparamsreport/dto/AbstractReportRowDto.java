/*
 * Holds one row of a report that compares a configuration parameter between a source and a target
 * object, with the source value and the target value before and after. Lombok generates the
 * accessors, equality, toString and an all-fields constructor.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

/**
 * The generated constructor takes the fields in declaration order, so a subclass calling super
 * must pass them in exactly this sequence.
 */
@Data
@AllArgsConstructor
public abstract class AbstractReportRowDto implements Serializable {
    protected TrackedObjectType objectType;
    protected String sourceObjectName;
    protected String targetObjectName;
    protected TransportConfigurationParameterMetadataType parameterType;
    protected String parameterName;
    protected boolean credentialsParameter;
    protected boolean inheritFromSource;
    protected boolean inheritFromTarget;
    protected String sourceValue;
    protected String oldTargetValue;
    protected String newTargetValue;
}
