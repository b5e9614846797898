package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound JAXB delete request keyed only by the template name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteTemplate", propOrder = {
    "templateName"
})
public class DeleteTemplate {

    // If this is null, the TemplateName element is left out.
    @XmlElement(name = "TemplateName")
    protected String templateName;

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

}
