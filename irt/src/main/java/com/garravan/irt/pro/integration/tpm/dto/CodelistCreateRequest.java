package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB type with the single element "Codelist".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCreateRequest", propOrder = {
    "codelist"
})
public class CodelistCreateRequest {

    // If this is null, the Codelist element is not written.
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
