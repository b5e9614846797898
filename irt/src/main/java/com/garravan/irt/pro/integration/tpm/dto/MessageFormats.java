package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for MessageFormats.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="MessageFormats">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="EDIFACT"/>
 *     &lt;enumeration value="EANCOM"/>
 *     &lt;enumeration value="ANSI_X12"/>
 *     &lt;enumeration value="Tradacoms"/>
 *     &lt;enumeration value="ODETTE"/>
 *     &lt;enumeration value="VDA"/>
 *     &lt;enumeration value="Plain"/>
 *     &lt;enumeration value="XML"/>
 *     &lt;enumeration value="Default"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "MessageFormats")
@XmlEnum
public enum MessageFormats {

    /**
     * Constants without an XmlEnumValue map by their Java name, which here matches the stored
     * value exactly.
     */
    EDIFACT("EDIFACT"),
    EANCOM("EANCOM"),
    /**
     * The Java name differs from the XML literal, so the annotation is what makes JAXB read and
     * write "ANSI_X12".
     */
    @XmlEnumValue("ANSI_X12")
    ANSI_X_12("ANSI_X12"),
    /**
     * The XML literal is mixed case, so this mapping must stay in step with the value passed to
     * the constructor.
     */
    @XmlEnumValue("Tradacoms")
    TRADACOMS("Tradacoms"),
    ODETTE("ODETTE"),
    VDA("VDA"),
    @XmlEnumValue("Plain")
    PLAIN("Plain"),
    XML("XML"),
    @XmlEnumValue("Default")
    DEFAULT("Default");
    private final String value;

    MessageFormats(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively on the XML literal, not the constant name: "ANSI_X12" succeeds but
     * "ANSI_X_12" or "plain" throws. A null argument also throws, as equals never matches null.
     */
    public static MessageFormats fromValue(String v) {
        for (MessageFormats c: MessageFormats.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
