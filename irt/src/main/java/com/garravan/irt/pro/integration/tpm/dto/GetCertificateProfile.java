package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetCertificateProfile complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetCertificateProfile"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CertificateProfileName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="AdapterEngineName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="AdapterEngineUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetCertificateProfile",
        propOrder = {
                "certificateProfileName",
                "adapterEngineName",
                "adapterEngineUrl"
        }
)
public class GetCertificateProfile {

    // All three lookup fields are optional, and this class enforces no rule about which of them
    // must be set. Any combination, including none, marshals without error.
    @XmlElement(name = "CertificateProfileName")
    protected String certificateProfileName;
    @XmlElement(name = "AdapterEngineName")
    protected String adapterEngineName;
    // The URL is kept as a plain string with no parsing or format check, so a malformed value
    // passes through unchanged.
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
        // The value is stored as given. Null leaves the CertificateProfileName element out.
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
        // This is not validated as a URL. Null leaves the AdapterEngineUrl element out.
        this.adapterEngineUrl = value;
    }
}
