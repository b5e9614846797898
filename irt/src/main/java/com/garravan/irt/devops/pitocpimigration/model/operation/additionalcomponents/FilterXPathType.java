/*
 * Lists the XPath result types a filter can declare, each paired with the display string that
 * getStringValue returns.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

public enum FilterXPathType {

    BOOLEAN("Boolean"),
    INTEGER("Integer"),
    NODE("Node"),
    /**
     * The string here is Nodelist, with a lowercase l and no underscore, so it does not follow the
     * constant name.
     */
    NODE_LIST("Nodelist"),
    STRING("String");

    private final String strValue;

    FilterXPathType(String strValue) {
        this.strValue = strValue;
    }

    public String getStringValue() {
        return strValue;
    }
}
