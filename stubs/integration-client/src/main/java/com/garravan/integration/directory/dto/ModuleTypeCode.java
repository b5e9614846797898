// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Kind of an adapter module.
 */
@XmlEnum
public enum ModuleTypeCode {
    @XmlEnumValue("LocalEnterpriseBean") LOCAL_ENTERPRISE_BEAN("LocalEnterpriseBean"),
    @XmlEnumValue("RemoteEnterpriseBean") REMOTE_ENTERPRISE_BEAN("RemoteEnterpriseBean");

    private final String value;

    ModuleTypeCode(String value) {
        this.value = value;
    }

    /** The value as the directory API writes it. */
    public String value() {
        return value;
    }

    public static ModuleTypeCode fromValue(String value) {
        for (ModuleTypeCode constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
