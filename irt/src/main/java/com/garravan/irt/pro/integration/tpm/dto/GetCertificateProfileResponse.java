package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetCertificateProfileResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetCertificateProfileResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMCertificateProfile" type="TPMCertificateProfile" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetCertificateProfileResponse",
        propOrder = {
                "tpmCertificateProfile"
        }
)
public class GetCertificateProfileResponse {

    // The element is optional, so the getter returns null when the response carries no profile.
    @XmlElement(name = "TPMCertificateProfile")
    protected TPMCertificateProfile tpmCertificateProfile;

    /**
     * Gets the value of the tpmCertificateProfile property.
     *
     * @return possible object is
     * {@link TPMCertificateProfile }
     */
    public TPMCertificateProfile getTPMCertificateProfile() {
        // Callers must treat null as "no profile returned" rather than as an error.
        return tpmCertificateProfile;
    }

    /**
     * Sets the value of the tpmCertificateProfile property.
     *
     * @param value allowed object is
     *              {@link TPMCertificateProfile }
     */
    public void setTPMCertificateProfile(TPMCertificateProfile value) {
        this.tpmCertificateProfile = value;
    }
}
