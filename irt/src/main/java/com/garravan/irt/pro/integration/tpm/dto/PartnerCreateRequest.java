package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PartnerCreateRequest complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartnerCreateRequest", propOrder = {
    "partner"
})
public class PartnerCreateRequest {

    // Optional element; a create request built without a partner marshals with no Partner element
    // at all.
    @XmlElement(name = "Partner")
    protected TPMPartner partner;

    /**
     * Gets the value of the partner property.
     * 
     * @return
     *     possible object is
     *     {@link TPMPartner }
     *     
     */
    public TPMPartner getPartner() {
        // Null until set or when the XML omitted Partner.
        return partner;
    }

    /**
     * Sets the value of the partner property.
     * 
     * @param value
     *     allowed object is
     *     {@link TPMPartner }
     *     
     */
    public void setPartner(TPMPartner value) {
        this.partner = value;
    }

}
