/*
 * Describes one configuration parameter of a directory object property and gives it a string key
 * made of its metadata type name, a vertical bar and the parameter name. Instances and the nested
 * Parameter constants both build their keys through buildParameterKey, so a constant's key matches
 * the key of an instance created with the same name. Equality adds inheritFromTarget on top of the
 * parent's comparison, and the JSON form lists type, name, key and both inherit flags in a fixed
 * order.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

@JsonPropertyOrder({"type", "parameterName", "parameterKey", "inheritFromSource", "inheritFromTarget"})
public class ProDirectoryObjectPropertyTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    // Starts false from either constructor; only the setter changes it.
    protected boolean inheritFromTarget;

    // For the name "description" this returns the type constant's name followed by "|description";
    // a null name is formatted as the text "null".
    public static String buildParameterKey(String name) {
        return String.format(
            "%s|%s",
            TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.name(),
            name
        );
    }

    public ProDirectoryObjectPropertyTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
        inheritFromTarget = false;
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        return buildParameterKey(parameterName);
    }


    // Explicitly marked as not ignored so that this overriding accessor remains a JSON property.
    @JsonIgnore(false)
    @Override
    public boolean isInheritFromTarget() {
        return inheritFromTarget;
    }

    @JsonIgnore(false)
    @Override
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s}",
            getParameterKey(),
            isInheritFromSource(),
            isInheritFromTarget()
        );
    }

    @Override
    @SuppressWarnings("squid:S1698")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProDirectoryObjectPropertyTransportConfigurationParameterMetadata)) return false;
        final ProDirectoryObjectPropertyTransportConfigurationParameterMetadata other = (ProDirectoryObjectPropertyTransportConfigurationParameterMetadata) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // never compares equal to a plain instance in either direction.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        if (this.isInheritFromTarget() != other.isInheritFromTarget()) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        // Folds the flag in with two distinct constants, so objects that equals treats as equal,
        // flag included, also share a hash.
        result = result * PRIME + (this.isInheritFromTarget() ? 79 : 97);
        return result;
    }

    public ProDirectoryObjectPropertyTransportConfigurationParameterMetadata() {
    }

    public enum Parameter {
        DESCRIPTION("description"),
        ADAPTER_ENGINE_NAME("adapterEngineName");

        private final String parameterName;

        Parameter(String parameterName) {
            this.parameterName = parameterName;
        }

        public String getKey() {
            return buildParameterKey(parameterName);
        }

        public String getParameterName() {
            return parameterName;
        }
    }
}
