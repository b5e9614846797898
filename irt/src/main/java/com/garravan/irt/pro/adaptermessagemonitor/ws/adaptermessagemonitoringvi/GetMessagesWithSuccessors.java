/*
 * Holds the getMessagesWithSuccessors root element, a list of message ids sent as one messageIds
 * child; the answer comes back in GetMessagesWithSuccessorsResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of getMessagesWithSuccessors: the messages whose successors are wanted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"messageIds"})
@XmlRootElement(name = "getMessagesWithSuccessors")
public class GetMessagesWithSuccessors {

    // A null list omits the messageIds element, leaving the request with no ids.
    @XmlElement(name = "messageIds")
    protected ArrayOfString messageIds;

    public ArrayOfString getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(ArrayOfString value) {
        this.messageIds = value;
    }
}
