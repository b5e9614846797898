package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB delete request keyed only by the partner name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeletePartner", propOrder = {
    "partnerName"
})
public class DeletePartner {

    // If this is null, the PartnerName element is left out.
    @XmlElement(name = "PartnerName")
    protected String partnerName;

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

}
