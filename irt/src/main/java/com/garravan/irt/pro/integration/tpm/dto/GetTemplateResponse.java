package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetTemplateResponse complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTemplateResponse", propOrder = {
    "tpmTemplate"
})
public class GetTemplateResponse {

    // Optional element; a response without TPMTemplate leaves this null, so callers must handle
    // that case.
    @XmlElement(name = "TPMTemplate")
    protected TPMTemplate tpmTemplate;

    /**
     * Gets the value of the tpmTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link TPMTemplate }
     *     
     */
    public TPMTemplate getTPMTemplate() {
        // May return null when the response held no template.
        return tpmTemplate;
    }

    /**
     * Sets the value of the tpmTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link TPMTemplate }
     *     
     */
    public void setTPMTemplate(TPMTemplate value) {
        this.tpmTemplate = value;
    }

}
