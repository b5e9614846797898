/*
 * Request body for alert retrieval that JAXB maps field by field to a ConsumerID element followed
 * by an optional MaxAlerts element, in the order propOrder fixes.
 */
package com.garravan.irt.pro.integration.supporttool.alerting;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the alert retrieval: the alert consumer whose alerts are wanted and the most alerts
 * to return.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveSingleAlertsIn", propOrder = {
    "consumerID",
    "maxAlerts"
})
public class RetrieveSingleAlertsInType {

    @XmlElement(name = "ConsumerID", required = true)
    protected String consumerID;

    // Without required, the element may be absent and the field then stays null. The
    // positiveInteger type is only declared for the schema: the setter stores zero or negative
    // values unchecked.
    @XmlElement(name = "MaxAlerts")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxAlerts;

    public String getConsumerID() {
        return consumerID;
    }

    public void setConsumerID(String value) {
        this.consumerID = value;
    }

    public BigInteger getMaxAlerts() {
        return maxAlerts;
    }

    public void setMaxAlerts(BigInteger value) {
        this.maxAlerts = value;
    }
}
