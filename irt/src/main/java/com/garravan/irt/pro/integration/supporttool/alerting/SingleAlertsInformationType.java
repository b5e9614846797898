package com.garravan.irt.pro.integration.supporttool.alerting;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for SingleAlertsInformation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SingleAlertsInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AlertPayload" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AlertRuleID" type="{http://www.w3.org/2001/XMLSchema}normalizedString"/>
 *         &lt;element name="ComponentID" type="{http://www.w3.org/2001/XMLSchema}normalizedString"/>
 *         &lt;element name="IntegrationFlowID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AlertsDeleted" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *         &lt;element name="ErrorLabelID" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleAlertsInformation", propOrder = {
    "alertPayload",
    "alertRuleID",
    "componentID",
    "integrationFlowID",
    "alertsDeleted",
    "errorLabelID"
})
public class SingleAlertsInformationType
    implements Serializable {

    // Every element here is marked required, yet JAXB leaves a field null when its element is
    // missing, so none of the getters can be assumed to return a value.
    @XmlElement(name = "AlertPayload", required = true)
    protected String     alertPayload;
    // normalizedString in the schema; the adapter trims leading and trailing whitespace and
    // collapses inner runs, so "  a   b " is read as "a b".
    @XmlElement(name = "AlertRuleID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String     alertRuleID;
    // Same collapsing as AlertRuleID applies, so comparing against raw input can differ in
    // whitespace.
    @XmlElement(name = "ComponentID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String     componentID;
    // Plain string with no adapter, so whitespace in IntegrationFlowID is kept exactly as
    // received.
    @XmlElement(name = "IntegrationFlowID", required = true)
    protected String     integrationFlowID;
    // xs:integer is unbounded, which is why BigInteger is used instead of int or long; converting
    // it down can overflow.
    @XmlElement(name = "AlertsDeleted", required = true)
    protected BigInteger alertsDeleted;
    // Also an unbounded xs:integer, so the same caution about narrowing the value applies here.
    @XmlElement(name = "ErrorLabelID", required = true)
    protected BigInteger errorLabelID;

    /**
     * Gets the value of the alertPayload property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlertPayload() {
        return alertPayload;
    }

    /**
     * Sets the value of the alertPayload property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlertPayload(String value) {
        this.alertPayload = value;
    }

    /**
     * Gets the value of the alertRuleID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlertRuleID() {
        return alertRuleID;
    }

    /**
     * Sets the value of the alertRuleID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlertRuleID(String value) {
        this.alertRuleID = value;
    }

    /**
     * Gets the value of the componentID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComponentID() {
        return componentID;
    }

    /**
     * Sets the value of the componentID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComponentID(String value) {
        this.componentID = value;
    }

    /**
     * Gets the value of the integrationFlowID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIntegrationFlowID() {
        return integrationFlowID;
    }

    /**
     * Sets the value of the integrationFlowID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIntegrationFlowID(String value) {
        this.integrationFlowID = value;
    }

    /**
     * Gets the value of the alertsDeleted property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getAlertsDeleted() {
        return alertsDeleted;
    }

    /**
     * Sets the value of the alertsDeleted property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setAlertsDeleted(BigInteger value) {
        this.alertsDeleted = value;
    }

    /**
     * Gets the value of the errorLabelID property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getErrorLabelID() {
        return errorLabelID;
    }

    /**
     * Sets the value of the errorLabelID property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setErrorLabelID(BigInteger value) {
        this.errorLabelID = value;
    }

    // The output includes the full alert payload, so log lines built from this can be long.
    @Override
    public String toString() {
        return "SingleAlertsInformationType(alertPayload=" + this.getAlertPayload() + ", alertRuleID=" + this.getAlertRuleID() + ", componentID=" + this.getComponentID() + ", integrationFlowID=" + this.getIntegrationFlowID( ) + ", alertsDeleted=" + this.getAlertsDeleted() + ", errorLabelID=" + this.getErrorLabelID() + ")";
    }
}
