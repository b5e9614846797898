package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the list of active processes; locale is its only element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getActiveProcesses", propOrder = {
    "locale"
})
public class GetActiveProcesses {
    
    // Null leaves the element out of the request.
    protected String locale;
    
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
