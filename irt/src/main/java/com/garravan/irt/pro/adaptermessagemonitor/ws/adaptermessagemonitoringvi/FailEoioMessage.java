/*
 * Holds the failEoioMessage request: the key of one message and the retriggerSuccessor flag,
 * written in that order; it has no root element annotation, so it is marshalled through
 * ObjectFactory.createFailEoioMessage.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of failEoioMessage: fails one exactly-once-in-order message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "failEoioMessage", propOrder = {"messageKey", "retriggerSuccessor"})
public class FailEoioMessage {

    @XmlElement(name = "messageKey")
    protected String messageKey;

    // A primitive, so it is always written, and it reads as false when the element is missing from
    // an incoming document.
    @XmlElement(name = "retriggerSuccessor")
    protected boolean retriggerSuccessor;

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    public boolean isRetriggerSuccessor() {
        return retriggerSuccessor;
    }

    public void setRetriggerSuccessor(boolean value) {
        this.retriggerSuccessor = value;
    }
}
