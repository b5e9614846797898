/*
 * Maps lowercase category strings to definition categories, with NOT_DEFINED as the catch-all for
 * any other text.
 */
package com.garravan.irt.common.model.enumeration;

public enum ExternalDefinitionCategory {

    WSDL, XSD, DTD, DBTAB, NOT_DEFINED;

    /**
     * Matching is case-sensitive, so "WSDL" gives NOT_DEFINED; a null argument throws
     * NullPointerException at the string switch.
     */
    public static ExternalDefinitionCategory fromString(String category) {
        switch (category) {
            case "wsdl":
                return WSDL;
            case "xsd":
                return XSD;
            case "dtd":
                return DTD;
            case "dbtab":
                return DBTAB;
            default:
                return NOT_DEFINED;
        }
    }
}
