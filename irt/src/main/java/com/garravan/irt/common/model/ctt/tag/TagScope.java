/*
 * The fixed set of places a tag can be used, each with a readable title for display.
 */
package com.garravan.irt.common.model.ctt.tag;

public enum TagScope {

    NAMING_VALIDATION_RULE("Naming validation rule"),
    LANDSCAPE_ENVIRONMENT("Landscape environment"),
    TAGGING_RULE("Tagging rule")
    ;

    private String title;

    TagScope(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
