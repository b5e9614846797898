package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One automated step of a process. Fields are bound directly, and propOrder fixes the order of the
 * child elements in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "automatedActivity", propOrder = {
    "activityName",
    "serviceInterfaceNamespace",
    "serviceInterfaceName",
    "operation",
    "serviceGroupName",
    "logicalDestination"
})
public class AutomatedActivity {
    
    // All fields are plain strings and stay null when the element is absent from the response.
    protected String activityName;
    protected String serviceInterfaceNamespace;
    protected String serviceInterfaceName;
    protected String operation;
    protected String serviceGroupName;
    // Last in propOrder, so on the wire it follows serviceGroupName; reordering the list changes
    // the XML element order.
    protected String logicalDestination;
    
    /**
     * Gets the value of the activityName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Sets the value of the activityName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setActivityName(String value) {
        this.activityName = value;
    }

    /**
     * Gets the value of the serviceInterfaceNamespace property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceInterfaceNamespace() {
        return serviceInterfaceNamespace;
    }

    /**
     * Sets the value of the serviceInterfaceNamespace property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceInterfaceNamespace(String value) {
        this.serviceInterfaceNamespace = value;
    }

    /**
     * Gets the value of the serviceInterfaceName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceInterfaceName() {
        return serviceInterfaceName;
    }

    /**
     * Sets the value of the serviceInterfaceName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceInterfaceName(String value) {
        this.serviceInterfaceName = value;
    }

    /**
     * Gets the value of the operation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperation(String value) {
        this.operation = value;
    }

    /**
     * Gets the value of the serviceGroupName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceGroupName() {
        return serviceGroupName;
    }

    /**
     * Sets the value of the serviceGroupName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceGroupName(String value) {
        this.serviceGroupName = value;
    }

    /**
     * Gets the value of the logicalDestination property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLogicalDestination() {
        return logicalDestination;
    }

    /**
     * Sets the value of the logicalDestination property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLogicalDestination(String value) {
        this.logicalDestination = value;
    }
}
