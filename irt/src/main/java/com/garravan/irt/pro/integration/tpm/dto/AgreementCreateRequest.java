package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB binds the annotated fields directly and does not go through the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgreementCreateRequest", propOrder = {
    "agreement"
})
public class AgreementCreateRequest {

    // Serialised as the element "Agreement". A null value leaves the element out.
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
