package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetPartnerResponse complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetPartnerResponse", propOrder = {
    "tpmPartner"
})
public class GetPartnerResponse {

    // Optional element; a response that lacks TPMPartner yields a null field, so callers must
    // check it before use.
    @XmlElement(name = "TPMPartner")
    protected TPMPartner tpmPartner;

    /**
     * Gets the value of the tpmPartner property.
     * 
     * @return
     *     possible object is
     *     {@link TPMPartner }
     *     
     */
    public TPMPartner getTPMPartner() {
        // May return null when no partner element was present.
        return tpmPartner;
    }

    /**
     * Sets the value of the tpmPartner property.
     * 
     * @param value
     *     allowed object is
     *     {@link TPMPartner }
     *     
     */
    public void setTPMPartner(TPMPartner value) {
        this.tpmPartner = value;
    }

}
