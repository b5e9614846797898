package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB delete request that identifies the codelist only by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteCodelist", propOrder = {
    "codelistName"
})
public class DeleteCodelist {

    // If this is null, the CodelistName element is not written.
    @XmlElement(name = "CodelistName")
    protected String codelistName;

    /**
     * Gets the value of the codelistName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodelistName() {
        return codelistName;
    }

    /**
     * Sets the value of the codelistName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodelistName(String value) {
        this.codelistName = value;
    }

}
