package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for TPMCertificateProfile complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMCertificateProfile", propOrder = {
        "profileName",
        "description",
        "partnerName",
        "adapterEngineName",
        "adapterEngineUrl",
        "activeCertView",
        "activeCertName",
        "rolloverCertView",
        "rolloverCertName",
        "rolloverTimestamp",
        "backupViewName"
})
public class TPMCertificateProfile {

    // ProfileName, PartnerName and the active certificate view and name are required; the rollover
    // fields and backup view are optional and may be null.
    @XmlElement(name = "ProfileName", required = true)
    protected String profileName;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "PartnerName", required = true)
    protected String partnerName;
    // No XmlElement annotation, so the element name is the field name, adapterEngineName, not the
    // capitalised form the other fields use.
    protected String adapterEngineName;
    // Like adapterEngineName, bound under its field name, adapterEngineUrl.
    protected String adapterEngineUrl;
    @XmlElement(name = "ActiveCertView", required = true)
    protected String activeCertView;
    @XmlElement(name = "ActiveCertName", required = true)
    protected String activeCertName;
    @XmlElement(name = "RolloverCertView")
    protected String rolloverCertView;
    @XmlElement(name = "RolloverCertName")
    protected String rolloverCertName;
    // Bound as xs:dateTime; the calendar keeps the timezone, if any, from the XML.
    @XmlElement(name = "RolloverTimestamp")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar rolloverTimestamp;
    @XmlElement(name = "BackupViewName")
    protected String backupViewName;

    /**
     * Gets the value of the profileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * Sets the value of the profileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProfileName(String value) {
        this.profileName = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the partnerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartnerName() {
        return partnerName;
    }

    /**
     * Sets the value of the partnerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartnerName(String value) {
        this.partnerName = value;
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

    /**
     * Gets the value of the activeCertView property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActiveCertView() {
        return activeCertView;
    }

    /**
     * Sets the value of the activeCertView property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActiveCertView(String value) {
        this.activeCertView = value;
    }

    /**
     * Gets the value of the activeCertName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActiveCertName() {
        return activeCertName;
    }

    /**
     * Sets the value of the activeCertName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActiveCertName(String value) {
        this.activeCertName = value;
    }

    /**
     * Gets the value of the rolloverCertView property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRolloverCertView() {
        return rolloverCertView;
    }

    /**
     * Sets the value of the rolloverCertView property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRolloverCertView(String value) {
        this.rolloverCertView = value;
    }

    /**
     * Gets the value of the rolloverCertName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRolloverCertName() {
        return rolloverCertName;
    }

    /**
     * Sets the value of the rolloverCertName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRolloverCertName(String value) {
        this.rolloverCertName = value;
    }

    /**
     * Gets the value of the rolloverTimestamp property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getRolloverTimestamp() {
        // Null when no rollover timestamp was sent.
        return rolloverTimestamp;
    }

    /**
     * Sets the value of the rolloverTimestamp property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setRolloverTimestamp(XMLGregorianCalendar value) {
        // The calendar object is stored as given, not copied, so later changes to it show through
        // this profile.
        this.rolloverTimestamp = value;
    }

    /**
     * Gets the value of the backupViewName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getBackupViewName() {
        return backupViewName;
    }

    /**
     * Sets the value of the backupViewName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setBackupViewName(String value) {
        this.backupViewName = value;
    }

}
