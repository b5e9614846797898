/*
 * Describes a channel module property parameter, which is identified by a parameter group id
 * together with a parameter name. It reports its own metadata type constant and builds its
 * parameter key from the type name, the group id and the name. toString is built from that key.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "parameterGroupId", "parameterKey", "inheritFromSource", "inheritFromTarget", "nonTransportable", "password"})
public class ProChannelModulePropertyTransportConfigurationParameterMetadata extends ProChannelTransportConfigurationParameterMetadata {

    // May be null or blank. The key replaces it with an empty string, but the displayed name
    // prints it as is, for example "null".
    private String parameterGroupId;

    public ProChannelModulePropertyTransportConfigurationParameterMetadata(String parameterName, boolean password, boolean nonTransportable, String parameterGroupId) {
        super(parameterName, password, nonTransportable);
        this.parameterGroupId = parameterGroupId;
    }

    @Override
    public String getDisplayedParameterName() {
        return String.format("{group id: %s, name: %s}", parameterGroupId, parameterName);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        // For group "G1" and name "timeout", the key is
        // "PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|G1|timeout".
        // With a blank group id it is
        // "PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA||timeout", and
        // the empty middle segment keeps the three-part shape.
        return String.format("%s|%s|%s", getType().name(), defaultIfBlank(parameterGroupId, ""), parameterName);
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, credentials=%s}",
            getParameterKey(), isInheritFromSource(), isInheritFromTarget(), isCredentials()
        );
    }
}
