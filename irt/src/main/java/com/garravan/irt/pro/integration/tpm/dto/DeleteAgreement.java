package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB delete request with one element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteAgreement", propOrder = {
    "agreementName"
})
public class DeleteAgreement {

    // The element is named AgreementName, but it carries a whole TPMAgreement object rather than a
    // String.
    @XmlElement(name = "AgreementName")
    protected TPMAgreement agreementName;

    /**
     * Gets the value of the agreementName property.
     *
     * @return possible object is
     * {@link TPMAgreement }
     */
    public TPMAgreement getAgreementName() {
        return agreementName;
    }

    /**
     * Sets the value of the agreementName property.
     *
     * @param value allowed object is
     *              {@link TPMAgreement }
     */
    public void setAgreementName(TPMAgreement value) {
        this.agreementName = value;
    }

}
