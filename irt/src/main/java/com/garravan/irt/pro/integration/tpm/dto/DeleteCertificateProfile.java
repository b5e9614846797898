package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound type. propOrder fixes the element order as name, then engine name, then engine URL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteCertificateProfile", propOrder = {
    "certificateProfileName",
    "adapterEngineName",
    "adapterEngineUrl"
})
public class DeleteCertificateProfile {

    // Profile name element. A null value leaves the element out of the request.
    @XmlElement(name = "CertificateProfileName")
    protected String certificateProfileName;
    // Adapter engine name element. It is written only when set.
    @XmlElement(name = "AdapterEngineName")
    protected String adapterEngineName;
    // Adapter engine URL element. If it is null, it is left out like the other elements.
    @XmlElement(name = "AdapterEngineUrl")
    protected String adapterEngineUrl;

    /**
     * Gets the value of the certificateProfileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCertificateProfileName() {
        return certificateProfileName;
    }

    /**
     * Sets the value of the certificateProfileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCertificateProfileName(String value) {
        this.certificateProfileName = value;
    }

    /**
     * Gets the value of the adapterEngineName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAdapterEngineName() {
        return adapterEngineName;
    }

    /**
     * Sets the value of the adapterEngineName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAdapterEngineName(String value) {
        this.adapterEngineName = value;
    }

    /**
     * Gets the value of the adapterEngineUrl property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAdapterEngineUrl() {
        return adapterEngineUrl;
    }

    /**
     * Sets the value of the adapterEngineUrl property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAdapterEngineUrl(String value) {
        this.adapterEngineUrl = value;
    }

}
