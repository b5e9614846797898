/*
 * Base class for parameter metadata that stores a parameter name and a flag for inheriting from
 * the source, with Lombok generating accessors, equals, hashCode and both constructors. The other
 * interface flags are fixed to false and hidden from JSON. The setter for target inheritance
 * ignores its argument, so isInheritFromTarget always reports false.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public abstract class AbstractTransportConfigurationParameterMetadata implements TransportConfigurationParameterMetadata {

    protected String parameterName;
    protected boolean inheritFromSource;

    @JsonIgnore
    @Override
    public boolean isNonTransportable() {
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isCredentials() {
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isInheritFromTarget() {
        return false;
    }

    @JsonIgnore
    @Override
    public void setInheritFromTarget(boolean inheritFromTarget) {
        //do nothing
    }

    @Override
    public String toString() {
        // Prints getParameterKey() rather than the parameterName field, together with the
        // source-inheritance flag.
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s}",
            getParameterKey(),
            isInheritFromSource()
        );
    }
}
