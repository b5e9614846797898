/*
 * Base class for converters that turn one named archive resource into a ResourceConversionResult.
 * Subclasses read name and payload and consult the registry inside convert.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

public abstract class ResourceConverter {

    protected String name;

    /**
     * Only payload is final; a subclass can reassign name and the registry.
     */
    protected final byte[] payload;

    protected SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * This constructor leaves the registry null, while the converters shown call it in convert, so
     * they use the three-argument constructor.
     */
    public ResourceConverter(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    public abstract ResourceConversionResult convert();

    public ResourceConverter(final String name, final byte[] payload, final SharedArtifactRegistry sharedArtifactRegistry) {
        this.name = name;
        this.payload = payload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
    }

    public String getName() {
        return name;
    }

    public byte[] getPayload() {
        // The array is returned itself, not a copy, so callers who change it change the
        // converter's data.
        return payload;
    }

    public SharedArtifactRegistry getSharedArtifactRegistry() {
        return sharedArtifactRegistry;
    }
}
