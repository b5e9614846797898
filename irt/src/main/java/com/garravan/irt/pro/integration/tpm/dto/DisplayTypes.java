package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML text of each constant is exactly its Java name, for example "CERTIFICATE_VIEW". Renaming
 * a constant changes the wire value.
 */
@XmlType(name = "DisplayTypes")
@XmlEnum
public enum DisplayTypes {

    TEXT,
    CODELIST,
    BOOLEAN,
    CERTIFICATE_VIEW,
    CERTIFICATE_ALIAS;

    /**
     * Gets the name of value.
     *
     * @return possible object is
     * {@link String }
     */
    public String value() {
        // Returns the constant name, so the result matches the XML text.
        return name();
    }

    /**
     * Gets the enum value of enum constant by name.
     *
     * @return possible object is
     * {@link DisplayTypes }
     */
    public static DisplayTypes fromValue(String v) {
        // Uses Enum.valueOf, which is case-sensitive. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        return valueOf(v);
    }

}
