package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB type with one element. Marshalling order follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateProfileCreateRequest", propOrder = {
    "certificateProfile"
})
public class CertificateProfileCreateRequest {

    // Serialised as the element "CertificateProfile". If this is null, the element is left out.
    @XmlElement(name = "CertificateProfile")
    protected TPMCertificateProfile certificateProfile;

    /**
     * Gets the value of the certificateProfile property.
     *
     * @return possible object is
     * {@link TPMCertificateProfile }
     */
    public TPMCertificateProfile getCertificateProfile() {
        return certificateProfile;
    }

    /**
     * Sets the value of the certificateProfile property.
     *
     * @param value allowed object is
     *              {@link TPMCertificateProfile }
     */
    public void setCertificateProfile(TPMCertificateProfile value) {
        this.certificateProfile = value;
    }

}
