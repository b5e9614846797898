/*
 * Pairs each content-modifier body kind with the lowercase text that getStringValue returns.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

public enum ContentModifierBodyType {

    EXPRESSION("expression"),
    CONSTANT("constant");

    private final String strValue;

    ContentModifierBodyType(String strValue) {
        this.strValue = strValue;
    }

    public String getStringValue() {
        return strValue;
    }
}
