package com.garravan.irt.pro.bpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Details of one process version, including its automated activities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processDetails", propOrder = {
    "activeVersionId",
    "name",
    "description",
    "automatedActivities"
})
public class ProcessDetails {
    
    protected String activeVersionId;
    protected String name;
    protected String description;
    // Nillable lets the service send an empty element marked as nil inside the list.
    @XmlElement(nillable = true)
    protected List<AutomatedActivity> automatedActivities;
    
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
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the automatedActivities property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the automatedActivities property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAutomatedActivities().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AutomatedActivity }
     * 
     * 
     */
    public List<AutomatedActivity> getAutomatedActivities() {
        // Created lazily, so a response without activities yields an empty, mutable list rather
        // than null.
        if (automatedActivities == null) {
            automatedActivities = new ArrayList<AutomatedActivity>();
        }
        return this.automatedActivities;
    }
}
