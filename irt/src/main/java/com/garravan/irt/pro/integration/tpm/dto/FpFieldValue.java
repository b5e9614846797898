package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fpFieldValue complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="fpFieldValue"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="value" type="FunctionaProfileFieldValues" minOccurs="0"/&gt;
 *         &lt;element name="field" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "fpFieldValue",
        propOrder = {
                "value",
                "field"
        }
)
public class FpFieldValue {

    // Neither field has @XmlElement, so the element names are the field names "value" and "field".
    // Renaming either field changes the XML.
    protected FunctionaProfileFieldValues value;
    protected String field;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     * {@link FunctionaProfileFieldValues }
     */
    public FunctionaProfileFieldValues getValue() {
        // This returns null when the value element was absent, so callers must check it before
        // reading TestValue or ProductionValue.
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is
     *              {@link FunctionaProfileFieldValues }
     */
    public void setValue(FunctionaProfileFieldValues value) {
        this.value = value;
    }

    /**
     * Gets the value of the field property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setField(String value) {
        this.field = value;
    }
}
