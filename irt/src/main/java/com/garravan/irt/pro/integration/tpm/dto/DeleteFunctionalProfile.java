package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB delete request that identifies the functional profile only by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteFunctionalProfile", propOrder = {
    "functionalProfileName"
})
public class DeleteFunctionalProfile {

    // If this is null, the FunctionalProfileName element is not written.
    @XmlElement(name = "FunctionalProfileName")
    protected String functionalProfileName;

    /**
     * Gets the value of the functionalProfileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFunctionalProfileName() {
        return functionalProfileName;
    }

    /**
     * Sets the value of the functionalProfileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFunctionalProfileName(String value) {
        this.functionalProfileName = value;
    }

}
