package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PartnerStatus.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="PartnerStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Active"/>
 *     &lt;enumeration value="Inactive"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "PartnerStatus")
@XmlEnum
public enum PartnerStatus {


    /**
     * Active partner
     */
    @XmlEnumValue("Active")
    ACTIVE("Active"),
    /**
     * Inactive partner
     */
    @XmlEnumValue("Inactive")
    INACTIVE("Inactive");
    private final String value;

    /**
     * The value must equal the XmlEnumValue on each constant, because fromValue matches against
     * it.
     */
    PartnerStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive: "Active" maps to ACTIVE, while "active" or null throws
     * IllegalArgumentException carrying the given text.
     */
    public static PartnerStatus fromValue(String v) {
        for (PartnerStatus c: PartnerStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
