package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response holding a single ProcessDetails under the "return" element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProcessDetailsResponse", propOrder = {
    "_return"
})
public class GetProcessDetailsResponse {
    
    // Null when the response carries no "return" element; callers must check before use.
    @XmlElement(name = "return")
    protected ProcessDetails _return;
    
    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link ProcessDetails }
     *     
     */
    public ProcessDetails getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProcessDetails }
     *     
     */
    public void setReturn(ProcessDetails value) {
        this._return = value;
    }

}
