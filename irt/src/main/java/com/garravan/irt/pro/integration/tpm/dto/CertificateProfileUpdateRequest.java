package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB type. The update request has the same shape as the create request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateProfileUpdateRequest", propOrder = {
    "certificateProfile"
})
public class CertificateProfileUpdateRequest {

    // Uses the same element name as the create request, "CertificateProfile".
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
