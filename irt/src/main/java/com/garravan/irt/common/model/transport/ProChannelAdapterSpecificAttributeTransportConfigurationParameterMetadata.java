package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

/**
 * Metadata for an adapter-specific attribute of a channel. The namespace is part of the key, so
 * equal names in different namespaces stay distinct.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "namespace", "parameterKey", "inheritFromSource", "inheritFromTarget", "nonTransportable", "password"})
public class ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata extends ProChannelTransportConfigurationParameterMetadata {

    private String namespace;

    public ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata(String parameterName, boolean password, boolean nonTransportable) {
        super(parameterName, password, nonTransportable);
    }

    /**
     * A blank namespace is written as an empty segment: for namespace "ns" and name "p" the key is
     * "T|ns|p", without a namespace "T||p", T being the metadata type.
     */
    public static String buildParameterKey(String namespace, String parameterName) {
        return String.format(
            "%s|%s|%s",
            PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.name(),
            defaultIfBlank(namespace, ""),
            parameterName
        );
    }

    @Override
    public String getDisplayedParameterName() {
        return String.format("{namespace: %s, name: %s}", namespace, parameterName);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        return buildParameterKey(namespace, parameterName);
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, credentials=%s}",
            getParameterKey(), isInheritFromSource(), isInheritFromTarget(), isCredentials()
        );
    }
}
