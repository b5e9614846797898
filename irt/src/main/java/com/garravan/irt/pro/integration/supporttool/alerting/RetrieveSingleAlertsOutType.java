package com.garravan.irt.pro.integration.supporttool.alerting;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RetrieveSingleAlertsOut complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RetrieveSingleAlertsOut">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Alert" type="{http://sap.com/xi/BASIS/alerting}SingleAlertsInformation" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="StatusDetails" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveSingleAlertsOut", propOrder = {
    "alert",
    "statusDetails"
})
public class RetrieveSingleAlertsOutType {

    // The list has minOccurs 0, so a response with no Alert elements leaves this field null until
    // getAlert is called.
    @XmlElement(name = "Alert")
    protected List<SingleAlertsInformationType> alert;
    // Marked required in the schema, but a missing StatusDetails still leaves it null after
    // unmarshalling, so callers should check it.
    @XmlElement(name = "StatusDetails", required = true)
    protected String                            statusDetails;

    /**
     * Gets the value of the alert property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the alert property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAlert().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SingleAlertsInformationType }
     * 
     * 
     */
    public List<SingleAlertsInformationType> getAlert() {
        // Lazy creation means callers never see null and get an empty list when there were no
        // alerts; the list returned is the live field, not a copy.
        if (alert == null) {
            alert = new ArrayList<SingleAlertsInformationType>();
        }
        return this.alert;
    }

    /**
     * Gets the value of the statusDetails property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatusDetails() {
        return statusDetails;
    }

    /**
     * Sets the value of the statusDetails property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatusDetails(String value) {
        this.statusDetails = value;
    }

}
