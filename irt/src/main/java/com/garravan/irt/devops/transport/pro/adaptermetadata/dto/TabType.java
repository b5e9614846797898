package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TabType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="TabType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AttributeReference" type="{}AttributeReferenceType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="AttributeGroup" type="{}AttributeGroupType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TabType", propOrder = {
    "attributeReference",
    "attributeGroup"
})
public class TabType {

    // Two independent lists. In the output, all AttributeReference elements come before all
    // AttributeGroup elements, so any interleaving in the input is lost on a round trip.
    @XmlElement(name = "AttributeReference")
    protected List<AttributeReferenceType> attributeReference;
    @XmlElement(name = "AttributeGroup")
    protected List<AttributeGroupType> attributeGroup;
    // Attribute binding, written on the Tab element itself. It stays null unless the attribute is
    // present.
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Gets the value of the attributeReference property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the attributeReference property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeReference().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AttributeReferenceType }
     */
    public List<AttributeReferenceType> getAttributeReference() {
        // Lazy creation so callers can add items right away. A null field and an empty list
        // marshal the same way.
        if (attributeReference == null) {
            attributeReference = new ArrayList<AttributeReferenceType>();
        }
        return this.attributeReference;
    }

    /**
     * Gets the value of the attributeGroup property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the attributeGroup property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeGroup().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AttributeGroupType }
     */
    public List<AttributeGroupType> getAttributeGroup() {
        // Same live-list contract: changes to the returned list are what gets marshalled.
        if (attributeGroup == null) {
            attributeGroup = new ArrayList<AttributeGroupType>();
        }
        return this.attributeGroup;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
