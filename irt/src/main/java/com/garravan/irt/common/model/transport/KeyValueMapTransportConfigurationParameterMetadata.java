/*
 * Holds the metadata for one key-value map parameter, where the encrypted flag drives the other
 * behaviour. The constructor gives the base class the negation of encrypted, and isCredentials
 * simply returns encrypted while being hidden from JSON. The encrypted flag is still written
 * through its Lombok getter, in the property order listed. The key is the bare parameter name,
 * with no type prefix.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <p>Describes key-value parameter</p>
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "parameterKey", "inheritFromSource", "inheritFromTarget", "encrypted"})
public class KeyValueMapTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    private boolean inheritFromTarget;
    private boolean encrypted;

    public KeyValueMapTransportConfigurationParameterMetadata(String parameterName, boolean encrypted) {
        // An encrypted parameter gives the base constructor false and a plain one gives true.
        super(parameterName, !encrypted);
        this.encrypted = encrypted;
    }

    @Override
    @JsonIgnore
    public boolean isCredentials() {
        // Credentials and encryption are the same thing here; @JsonIgnore keeps this derived value
        // out of JSON output.
        return this.encrypted;
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        // For name "host" the key is just "host", whereas the iFlow variant would prefix the type
        // name.
        return this.parameterName;
    }

    @Override
    @JsonIgnore(false)
    public boolean isInheritFromTarget() {
        return this.inheritFromTarget;
    }

    @Override
    @JsonIgnore(false)
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, encrypted=%s}",
            getParameterKey(),
            isInheritFromSource(),
            isInheritFromTarget(),
            isEncrypted()
        );
    }

}
