package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OrConditionType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="OrConditionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EditCondition" type="{}EditConditionType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="AndCondition" type="{}AndConditionType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrConditionType", propOrder = {
    "editCondition",
    "andCondition"
})
public class OrConditionType {

    // Repeating element bound to a list. The field stays null until the getter or unmarshalling
    // creates it.
    @XmlElement(name = "EditCondition")
    protected List<EditConditionType> editCondition;
    // Optional, so null when absent. With propOrder, all EditCondition elements are written before
    // this one.
    @XmlElement(name = "AndCondition")
    protected AndConditionType andCondition;

    /**
     * Gets the value of the editCondition property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the editCondition property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEditCondition().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EditConditionType }
     */
    public List<EditConditionType> getEditCondition() {
        // Lazy creation means callers never get null. An empty list marshals to no elements, the
        // same as never having called the getter.
        if (editCondition == null) {
            editCondition = new ArrayList<EditConditionType>();
        }
        // Returns the live list, so there is no setter. To replace the contents, clear the list
        // and then addAll.
        return this.editCondition;
    }

    /**
     * Gets the value of the andCondition property.
     * 
     * @return
     *     possible object is
     *     {@link AndConditionType }
     *     
     */
    public AndConditionType getAndCondition() {
        return andCondition;
    }

    /**
     * Sets the value of the andCondition property.
     * 
     * @param value
     *     allowed object is
     *     {@link AndConditionType }
     *     
     */
    public void setAndCondition(AndConditionType value) {
        this.andCondition = value;
    }

}
