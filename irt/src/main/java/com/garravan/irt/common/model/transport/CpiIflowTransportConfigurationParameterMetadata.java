/*
 * Holds the metadata for one iFlow parameter, and Jackson writes its properties in the fixed order
 * listed below. The type is always the CPI iFlow constant, and the parameter key is built from
 * that constant's name and the parameter name. The inheritFromTarget getter and setter override
 * the base accessors and carry @JsonIgnore(false), so Jackson keeps that property even where an
 * inherited annotation would ignore it.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <p>Describes iFlow parameter</p>
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "parameterKey", "inheritFromSource", "inheritFromTarget", "dataType",
        "securityContentReferenceType", "securityContentReferenceTypeCalculatedAutomatically"})
public class CpiIflowTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    private String dataType;
    // Starts as NONE, so an instance whose reference type was never set reports NONE instead of
    // null.
    private SecurityContentReferenceType securityContentReferenceType = SecurityContentReferenceType.NONE;
    private boolean securityContentReferenceTypeCalculatedAutomatically;
    private boolean inheritFromTarget;

    public CpiIflowTransportConfigurationParameterMetadata(String parameterName) {
        // Always passes true as the base constructor's second argument, unlike the key-value
        // variant, which passes the negation of its encrypted flag.
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        // For parameterName "timeout" the key is
        // "CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|timeout"; a null name gives
        // "...|null".
        return String.format("%s|%s", getType().name(), parameterName);
    }

    @Override
    @JsonIgnore(false)
    public boolean isInheritFromTarget() {
        return inheritFromTarget;
    }

    @Override
    @JsonIgnore(false)
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, securityContentReferenceType=%s}",
            getParameterKey(),
            isInheritFromSource(),
            isInheritFromTarget(),
            getSecurityContentReferenceType()
        );
    }
}
