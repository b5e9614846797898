/*
 * Mutable bean carrying a name, a namespace and a software component version ID.
 * MessageStructMapperV1Impl copies these three strings from a DesignObjectID to fill a MessageV1's
 * interfaceInfo. The setters accept null, and toString prints each field, showing a null field as
 * the text null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

public class DesignObjectIDV1 {
    private String name;
    private String namespace;
    private String softwareComponentVersionID;

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getSoftwareComponentVersionID() {
        return softwareComponentVersionID;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setSoftwareComponentVersionID(final String softwareComponentVersionID) {
        this.softwareComponentVersionID = softwareComponentVersionID;
    }

    public String toString() {
        return "DesignObjectIDV1(name=" + this.getName() + ", namespace=" + this.getNamespace() + ", softwareComponentVersionID="
            + this.getSoftwareComponentVersionID() + ")";
    }
}
