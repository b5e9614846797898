package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NotConditionType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="NotConditionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EditCondition" type="{}EditConditionType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotConditionType", propOrder = {
    "editCondition"
})
public class NotConditionType {

    // Optional element: a NotCondition with no EditCondition child unmarshals with this field
    // null, and marshalling a null field writes no element at all.
    @XmlElement(name = "EditCondition")
    protected EditConditionType editCondition;

    /**
     * Gets the value of the editCondition property.
     * 
     * @return
     *     possible object is
     *     {@link EditConditionType }
     *     
     */
    public EditConditionType getEditCondition() {
        // Null whenever the element was absent from the input.
        return editCondition;
    }

    /**
     * Sets the value of the editCondition property.
     * 
     * @param value
     *     allowed object is
     *     {@link EditConditionType }
     *     
     */
    public void setEditCondition(EditConditionType value) {
        this.editCondition = value;
    }

}
