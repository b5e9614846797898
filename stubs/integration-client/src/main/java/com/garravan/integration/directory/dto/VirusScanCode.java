// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Virus scan setting of an agreement.
 */
@XmlEnum
public enum VirusScanCode {
    @XmlEnumValue("None") NONE("None"),
    @XmlEnumValue("NoVirusScan") NO_VIRUS_SCAN("NoVirusScan"),
    @XmlEnumValue("VirusScan") VIRUS_SCAN("VirusScan");

    private final String value;

    VirusScanCode(String value) {
        this.value = value;
    }

    /** The value as the directory API writes it. */
    public String value() {
        return value;
    }

    public static VirusScanCode fromValue(String value) {
        for (VirusScanCode constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
