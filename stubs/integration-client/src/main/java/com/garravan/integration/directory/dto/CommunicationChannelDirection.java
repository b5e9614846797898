// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Direction of a communication channel.
 */
@XmlEnum
public enum CommunicationChannelDirection {
    @XmlEnumValue("Sender") SENDER("Sender"),
    @XmlEnumValue("Receiver") RECEIVER("Receiver");

    private final String value;

    CommunicationChannelDirection(String value) {
        this.value = value;
    }

    /** The value as the directory API writes it. */
    public String value() {
        return value;
    }

    public static CommunicationChannelDirection fromValue(String value) {
        for (CommunicationChannelDirection constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
