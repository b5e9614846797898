// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Schema validation setting of an agreement.
 */
@XmlEnum
public enum SchemaValidationCode {
    @XmlEnumValue("None") NONE("None"),
    @XmlEnumValue("ValidationByAdapter") VALIDATION_BY_ADAPTER("ValidationByAdapter"),
    @XmlEnumValue("ValidationByIntegrationEngine") VALIDATION_BY_INTEGRATION_ENGINE("ValidationByIntegrationEngine");

    private final String value;

    SchemaValidationCode(String value) {
        this.value = value;
    }

    /** The value as the directory API writes it. */
    public String value() {
        return value;
    }

    public static SchemaValidationCode fromValue(String value) {
        for (SchemaValidationCode constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
