package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EDIParameter complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="EDIParameter"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="FieldKey" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "EDIParameter",
        propOrder = {
                "fieldKey",
                "displayName"
        }
)
public class EDIParameter {

    // required = true only marks the element as mandatory in a generated schema. JAXB still
    // marshals a null fieldKey by leaving the element out.
    @XmlElement(name = "FieldKey", required = true)
    protected String fieldKey;
    // There is no explicit name here, so the element name is the field name displayName. Unlike
    // FieldKey it starts in lower case, and renaming the field changes the wire format.
    @XmlElement(required = true)
    protected String displayName;

    /**
     * Gets the value of the fieldKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Sets the value of the fieldKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFieldKey(String value) {
        // No check is made here. A null value produces a document that lacks the required FieldKey
        // element.
        this.fieldKey = value;
    }

    /**
     * Gets the value of the displayName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }
}
