package com.garravan.irt.pro.bpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapping the list of active processes under repeated "return" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getActiveProcessesResponse", propOrder = {
    "_return"
})
public class GetActiveProcessesResponse {
    
    // The leading underscore avoids the Java keyword; the XML name stays "return".
    @XmlElement(name = "return")
    protected List<ProcessInfo> _return;
    
    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcessInfo }
     * 
     * 
     * @return
     *     The value of the return property.
     */
    public List<ProcessInfo> getReturn() {
        // Created lazily, so callers get an empty list rather than null when the response had no
        // entries.
        if (_return == null) {
            _return = new ArrayList<ProcessInfo>();
        }
        return this._return;
    }
}
