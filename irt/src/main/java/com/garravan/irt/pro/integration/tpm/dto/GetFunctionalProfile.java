package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetFunctionalProfile complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFunctionalProfile", propOrder = {
    "functionalProfileName"
})
public class GetFunctionalProfile {

    // The element is optional, so an unmarshalled request without FunctionalProfileName leaves
    // this null; nothing here checks that a name was given before the request is sent.
    @XmlElement(name = "FunctionalProfileName")
    protected String functionalProfileName;

    /**
     * Gets the value of the functionalProfileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFunctionalProfileName() {
        // Returns null when the element was absent from the XML.
        return functionalProfileName;
    }

    /**
     * Sets the value of the functionalProfileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFunctionalProfileName(String value) {
        this.functionalProfileName = value;
    }

}
