/*
 * Subclasses supply an endpoint's component type, URL and credential name; toTypeAndValue pairs
 * only the type with the URL.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.CpiEndpoint;

public abstract class CpiEndpointMetadata {

    public abstract String getComponentType();

    public abstract String getUrl();

    public abstract String getCredentialName();

    public CpiEndpoint.TypeAndValue toTypeAndValue() {
        return new CpiEndpoint.TypeAndValue(getComponentType(), getUrl());
    }
}
