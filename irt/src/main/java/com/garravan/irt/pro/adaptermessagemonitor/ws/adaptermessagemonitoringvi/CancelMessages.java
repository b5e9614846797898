/*
 * Holds the cancelMessages request, whose one element carries the keys of the messages to cancel;
 * with no root element annotation it is marshalled through the JAXBElement wrapper that
 * ObjectFactory.createCancelMessages builds.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of cancelMessages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cancelMessages", propOrder = {"messageKeys"})
public class CancelMessages {

    @XmlElement(name = "messageKeys")
    protected ArrayOfString messageKeys;

    public ArrayOfString getMessageKeys() {
        return messageKeys;
    }

    public void setMessageKeys(ArrayOfString value) {
        this.messageKeys = value;
    }
}
