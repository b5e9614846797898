/*
 * Mutable holder pairing a system id with its description. It offers an empty constructor plus
 * setters for filling it field by field, or a two-argument constructor that sets both fields at
 * once. Neither constructor validates its values, so either field may stay null.
 */
package com.garravan.irt.common.model.devops;

public class Environment {

    private String systemId;
    private String systemDescription;

    public Environment() {
    }

    public Environment(final String systemId, final String systemDescription) {
        this.systemId = systemId;
        this.systemDescription = systemDescription;
    }


    public String getSystemId() {
        return this.systemId;
    }


    public String getSystemDescription() {
        return this.systemDescription;
    }

    public void setSystemId(final String systemId) {
        this.systemId = systemId;
    }

    public void setSystemDescription(final String systemDescription) {
        this.systemDescription = systemDescription;
    }

    public String toString() {
        return "Environment(systemId=" + this.getSystemId() + ", systemDescription=" + this.getSystemDescription() + ")";
    }

}
