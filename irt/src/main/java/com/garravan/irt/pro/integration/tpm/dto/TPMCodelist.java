package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TPMCodelist complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMCodelist", propOrder = {
        "codelistName",
        "description",
        "codelistPropertyList"
})
public class TPMCodelist {

    // CodelistName is required; the description may be null.
    @XmlElement(name = "CodelistName", required = true)
    protected String codelistName;
    @XmlElement(name = "Description")
    protected String description;
    // Repeated element: each CodelistPropertyList entry in the XML becomes one list item, in
    // document order.
    @XmlElement(name = "CodelistPropertyList")
    protected List<TPMCodeListProperty> codelistPropertyList;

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
     * Gets the value of the codelistPropertyList property.
     */
    public List<TPMCodeListProperty> getCodelistPropertyList() {
        // Lazily creates the list so callers never get null; with no setter, entries are added to
        // the returned list.
        if (codelistPropertyList == null) {
            codelistPropertyList = new ArrayList<>();
        }
        return this.codelistPropertyList;
    }

}
