package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access with a fixed order: TemplateName, Description, TemplatePropertyList.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMTemplate", propOrder = {
    "templateName",
    "description",
    "templatePropertyList"
})
public class TPMTemplate {

    @XmlElement(name = "TemplateName", required = true)
    protected String templateName;

    @XmlElement(name = "Description")
    protected String description;

    // Each property is written as a repeated TemplatePropertyList element. There is no setter, so
    // callers fill the list from the getter.
    @XmlElement(name = "TemplatePropertyList")
    protected List<TPMTemplateProperty> templatePropertyList;

    /**
     * Gets the value of the templateName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * Sets the value of the templateName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTemplateName(String value) {
        this.templateName = value;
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
     * Gets the value of the templatePropertyList property.
     *
     * @return possible object is
     * {@link TPMTemplateProperty }
     */
    public List<TPMTemplateProperty> getTemplatePropertyList() {
        // Creates the list lazily, so the getter never returns null. Changes to the returned list
        // stay on this template.
        if (templatePropertyList == null) {
            templatePropertyList = new ArrayList<>();
        }
        return this.templatePropertyList;
    }

}
