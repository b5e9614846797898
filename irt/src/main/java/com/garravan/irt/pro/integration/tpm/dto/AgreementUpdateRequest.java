package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access. JAXB reads and writes the field without calling the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgreementUpdateRequest", propOrder = {
    "agreement"
})
public class AgreementUpdateRequest {

    // Bound to the element "Agreement", the same name the create request uses.
    @XmlElement(name = "Agreement")
    protected TPMAgreement agreement;

    /**
     * Gets the value of the agreement property.
     *
     * @return possible object is
     * {@link TPMAgreement }
     */
    public TPMAgreement getAgreement() {
        return agreement;
    }

    /**
     * Sets the value of the agreement property.
     *
     * @param value allowed object is
     *              {@link TPMAgreement }
     */
    public void setAgreement(TPMAgreement value) {
        this.agreement = value;
    }

}
