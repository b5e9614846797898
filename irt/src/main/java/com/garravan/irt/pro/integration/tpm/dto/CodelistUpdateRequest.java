package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB type with the same shape as CodelistCreateRequest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistUpdateRequest", propOrder = {
    "codelist"
})
public class CodelistUpdateRequest {

    // Bound to the element "Codelist". A null value is not written.
    @XmlElement(name = "Codelist")
    protected TPMCodelist codelist;

    /**
     * Gets the value of the codelist property.
     *
     * @return possible object is
     * {@link TPMCodelist }
     */
    public TPMCodelist getCodelist() {
        return codelist;
    }

    /**
     * Sets the value of the codelist property.
     *
     * @param value allowed object is
     *              {@link TPMCodelist }
     */
    public void setCodelist(TPMCodelist value) {
        this.codelist = value;
    }

}
