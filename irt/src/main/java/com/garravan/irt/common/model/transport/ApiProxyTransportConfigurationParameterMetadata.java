package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Describes a parameter of an API proxy. Values can be inherited from the source, never from the
 * target.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "parameterKey", "inheritFromSource"})
public class ApiProxyTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    public ApiProxyTransportConfigurationParameterMetadata(String parameterName) {
        // Every API proxy parameter starts with inheritFromSource set to true.
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    /**
     * The type name and the parameter name joined by a pipe.
     */
    @Override
    public String getParameterKey() {
        return String.format("%s|%s", getType().name(), parameterName);
    }
}
