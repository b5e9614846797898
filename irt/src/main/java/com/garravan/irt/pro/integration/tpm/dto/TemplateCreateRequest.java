package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A request wrapper holding one Template element. That element is optional and may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateCreateRequest", propOrder = {
    "template"
})
public class TemplateCreateRequest {

    @XmlElement(name = "Template")
    protected TPMTemplate template;

    /**
     * Gets the value of the template property.
     *
     * @return possible object is
     * {@link TPMTemplate }
     */
    public TPMTemplate getTemplate() {
        return template;
    }

    /**
     * Sets the value of the template property.
     *
     * @param value allowed object is
     *              {@link TPMTemplate }
     */
    public void setTemplate(TPMTemplate value) {
        this.template = value;
    }

}
