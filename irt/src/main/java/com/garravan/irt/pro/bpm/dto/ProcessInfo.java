package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Summary of one active process as listed by getActiveProcesses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processInfo", propOrder = {
    "displayName",
    "dcVendor",
    "dcName",
    "process",
    "activeVersionId",
    "hasDescription"
})
public class ProcessInfo {
    
    protected String displayName;
    protected String dcVendor;
    protected String dcName;
    protected String process;
    // Value to pass to GetProcessDetails.setActiveVersionId to fetch this process's details.
    protected String activeVersionId;
    // A primitive, so a missing element reads as false, which cannot be told apart from an
    // explicit false.
    protected boolean hasDescription;
    
    /**
     * Gets the value of the displayName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the dcVendor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDcVendor() {
        return dcVendor;
    }

    /**
     * Sets the value of the dcVendor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDcVendor(String value) {
        this.dcVendor = value;
    }

    /**
     * Gets the value of the dcName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDcName() {
        return dcName;
    }

    /**
     * Sets the value of the dcName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDcName(String value) {
        this.dcName = value;
    }

    /**
     * Gets the value of the process property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProcess() {
        return process;
    }

    /**
     * Sets the value of the process property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProcess(String value) {
        this.process = value;
    }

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
     * Gets the value of the hasDescription property.
     * 
     */
    public boolean isHasDescription() {
        // The accessor starts with "is" because the field is a primitive boolean.
        return hasDescription;
    }

    /**
     * Sets the value of the hasDescription property.
     * 
     */
    public void setHasDescription(boolean value) {
        this.hasDescription = value;
    }
}
