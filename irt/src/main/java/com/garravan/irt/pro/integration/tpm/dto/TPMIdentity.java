package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access with a fixed element order: Identifier, AgencyCode, AgencyScheme.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMIdentity", propOrder = {
    "identifier",
    "agencyCode",
    "agencyScheme"
})
public class TPMIdentity {

    // All three elements are marked required only in the schema. Unmarshalling leaves a missing
    // element as null.
    @XmlElement(name = "Identifier", required = true)
    protected String identifier;

    @XmlElement(name = "AgencyCode", required = true)
    protected String agencyCode;

    @XmlElement(name = "AgencyScheme", required = true)
    protected String agencyScheme;

    /**
     * Gets the value of the identifier property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the agencyCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAgencyCode() {
        return agencyCode;
    }

    /**
     * Sets the value of the agencyCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAgencyCode(String value) {
        this.agencyCode = value;
    }

    /**
     * Gets the value of the agencyScheme property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAgencyScheme() {
        return agencyScheme;
    }

    /**
     * Sets the value of the agencyScheme property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAgencyScheme(String value) {
        this.agencyScheme = value;
    }

}
