package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB reads and writes them without going through the getters and
 * setters. propOrder fixes the element order on output, and a change to it changes the XML that is
 * produced.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMFunctionalProfile", propOrder = {
    "functionalProfileName",
    "description",
    "templatesList",
    "codelistPropertyList"
})
public class TPMFunctionalProfile {

    // Nothing checks required = true at runtime. It only feeds the generated schema, so the field
    // can still be null.
    @XmlElement(required = true)
    protected String functionalProfileName;

    @XmlElement(name = "Description")
    protected String description;

    // No setter exists. Callers add entries through the live list that the getter returns.
    @XmlElement(required = true)
    protected List<String> templatesList;

    // AdaptedMap is the type the XML carries. Any conversion to or from a map is done outside this
    // class.
    @XmlElement(name = "CodelistPropertyList")
    protected AdaptedMap codelistPropertyList;

    /**
     * Gets the value of the functionalProfileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFunctionalProfileName() {
        return functionalProfileName;
    }

    /**
     * Sets the value of the functionalProfileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFunctionalProfileName(String value) {
        this.functionalProfileName = value;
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
     * Gets the value of the templatesList property.
     *
     * @return possible object is
     * {@link String }
     */
    public List<String> getTemplatesList() {
        // Creates the list lazily, so this getter never returns null. Mutations made to the
        // returned list are stored in this object.
        if (templatesList == null) {
            templatesList = new ArrayList<>();
        }
        return this.templatesList;
    }

    /**
     * Gets the value of the codelistPropertyList property.
     *
     * @return possible object is
     * {@link AdaptedMap }
     */
    public AdaptedMap getCodelistPropertyList() {
        return codelistPropertyList;
    }

    /**
     * Sets the value of the codelistPropertyList property.
     *
     * @param value allowed object is
     *              {@link AdaptedMap }
     */
    public void setCodelistPropertyList(AdaptedMap value) {
        this.codelistPropertyList = value;
    }

}
