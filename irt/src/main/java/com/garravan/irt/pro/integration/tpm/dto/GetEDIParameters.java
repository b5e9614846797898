package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetEDIParameters complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetEDIParameters"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetEDIParameters",
        propOrder = {
                "arg0"
        }
)
public class GetEDIParameters {

    // There is no @XmlElement, so the element name is the field name arg0. The enum is written as
    // its string value, and unmatched text usually unmarshals as null.
    @XmlSchemaType(name = "string")
    protected MessageFormats arg0;

    /**
     * Gets the value of the arg0 property.
     *
     * @return possible object is
     * {@link MessageFormats }
     */
    public MessageFormats getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     *
     * @param value allowed object is
     *              {@link MessageFormats }
     */
    public void setArg0(MessageFormats value) {
        // Null omits arg0 from the request, since the element is optional.
        this.arg0 = value;
    }
}
