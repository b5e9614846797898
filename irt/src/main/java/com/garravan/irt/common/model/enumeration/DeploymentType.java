/*
 * Names the two deployment kinds, each with a lower-case title used for string comparison.
 */
package com.garravan.irt.common.model.enumeration;

public enum DeploymentType {

    ON_PREMISE("on-premise"),
    CLOUD("cloud");

    private String title;

    DeploymentType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is String; a null argument gives false.
     */
    public boolean equals(String title) {
        return this.title.equals(title);
    }
}
