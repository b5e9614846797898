package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ModuleSequenceType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ModuleSequenceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ModuleSequenceItem" type="{}ModuleSequenceItemType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleSequenceType", propOrder = {
    "moduleSequenceItem"
})
public class ModuleSequenceType {

    // Required only tells the schema generator and validator that one item must exist; plain
    // unmarshalling still leaves this field null when the element is absent, so callers should
    // check it.
    @XmlElement(name = "ModuleSequenceItem", required = true)
    protected ModuleSequenceItemType moduleSequenceItem;

    /**
     * Gets the value of the moduleSequenceItem property.
     * 
     * @return
     *     possible object is
     *     {@link ModuleSequenceItemType }
     *     
     */
    public ModuleSequenceItemType getModuleSequenceItem() {
        // Returns the single item itself, not a copy, so changes made through it show up in the
        // marshalled output.
        return moduleSequenceItem;
    }

    /**
     * Sets the value of the moduleSequenceItem property.
     * 
     * @param value
     *     allowed object is
     *     {@link ModuleSequenceItemType }
     *     
     */
    public void setModuleSequenceItem(ModuleSequenceItemType value) {
        this.moduleSequenceItem = value;
    }

}
