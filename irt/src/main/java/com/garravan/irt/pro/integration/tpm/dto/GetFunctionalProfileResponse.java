package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetFunctionalProfileResponse complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFunctionalProfileResponse", propOrder = {
    "tpmFunctionalProfile"
})
public class GetFunctionalProfileResponse {

    // Optional element; a response without TPMFunctionalProfile unmarshals with this field null,
    // so callers must check before reading profile data.
    @XmlElement(name = "TPMFunctionalProfile")
    protected TPMFunctionalProfile tpmFunctionalProfile;

    /**
     * Gets the value of the tpmFunctionalProfile property.
     * 
     * @return
     *     possible object is
     *     {@link TPMFunctionalProfile }
     *     
     */
    public TPMFunctionalProfile getTPMFunctionalProfile() {
        // May be null when the response carried no profile element.
        return tpmFunctionalProfile;
    }

    /**
     * Sets the value of the tpmFunctionalProfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link TPMFunctionalProfile }
     *     
     */
    public void setTPMFunctionalProfile(TPMFunctionalProfile value) {
        this.tpmFunctionalProfile = value;
    }

}
