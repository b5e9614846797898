package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.Getter;

/**
 * A converted PI resource (mapping, program or archive) that goes into the iFlow's bundle: its file
 * name and content. The subclass tells its kind and where in the bundle it is stored.
 */
@Getter
public abstract class ResourceConversionResult {

    protected final String name;

    protected final byte[] payload;

    protected ResourceConversionResult(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    public abstract ResourceType getType();

    /**
     * The path of the resource inside the iFlow bundle, for example
     * "src/main/resources/mapping/Orders.xsl".
     */
    public abstract String getResourcePath();
}
