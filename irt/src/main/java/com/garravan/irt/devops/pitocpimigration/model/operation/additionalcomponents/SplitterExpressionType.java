/*
 * Maps splitter expression kinds to display strings; LINE_BREAK's string contains a space, so it
 * differs from the constant name.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

public enum SplitterExpressionType {

    LINE_BREAK("Line Break"),
    XPATH("XPath");

    private final String strValue;

    SplitterExpressionType(String strValue) {
        this.strValue = strValue;
    }

    public String getStringValue() {
        return strValue;
    }
}
