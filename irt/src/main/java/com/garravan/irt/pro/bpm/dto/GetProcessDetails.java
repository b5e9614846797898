package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for one process's details; propOrder puts activeVersionId before locale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProcessDetails", propOrder = {
    "activeVersionId",
    "locale"
})
public class GetProcessDetails {
    
    // Likely taken from ProcessInfo.getActiveVersionId of an active-processes result; null is sent
    // as an absent element.
    protected String activeVersionId;
    protected String locale;
    
    /**
     * Gets the value of the activeVersionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getActiveVersionId() {
        return activeVersionId;
    }

    /**
     * Sets the value of the activeVersionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setActiveVersionId(String value) {
        this.activeVersionId = value;
    }

    /**
     * Gets the value of the locale property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Sets the value of the locale property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocale(String value) {
        this.locale = value;
    }

}
