/*
 * Describes one configuration parameter of a transported object, together with its inheritance
 * flags. Jackson reads and writes it polymorphically: a "type" property in the JSON names one of
 * seven concrete classes. Whether the parameter may be inherited from the target is not stored; it
 * is read from the type enum.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import java.io.Serializable;

/**
 * On write, Jackson emits the registered name of the concrete class as "type". On read, that name
 * picks the class to build, so a name missing from this list cannot be resolved.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationParameterMetadata.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata.class, name = "PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProChannelModulePropertyTransportConfigurationParameterMetadata.class, name = "PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProDirectoryObjectNameTransportConfigurationParameterMetadata.class, name = "PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.class, name = "PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = KeyValueMapTransportConfigurationParameterMetadata.class, name = "KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationParameterMetadata.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA")
})
public interface TransportConfigurationParameterMetadata extends Serializable {

    boolean isNonTransportable();

    //ignore for serialization/deserialization, derived from the type
    @JsonIgnore
    default boolean isInheritableFromTarget() {
        // Delegates to the enum constant, so getType must not return null here or this throws a
        // NullPointerException.
        return getType().isInheritableFromTarget();
    }

    boolean isCredentials();

    // The JSON "type" discriminator comes from the subtype names above, not from this getter.
    @JsonIgnore
    TransportConfigurationParameterMetadataType getType();

    String getParameterKey();

    String getParameterName();

    // Unlike isInheritableFromTarget, these two flags are mutable state that callers change
    // through the setters.
    boolean isInheritFromSource();

    void setInheritFromSource(boolean inheritFromSource);

    boolean isInheritFromTarget();

    void setInheritFromTarget(boolean inheritFromTarget);
}
