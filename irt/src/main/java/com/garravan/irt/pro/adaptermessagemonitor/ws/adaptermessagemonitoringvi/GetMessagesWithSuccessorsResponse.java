/*
 * Holds the getMessagesWithSuccessorsResponse root element; its Response child is unmarshalled
 * into the same MessageSearchReturnValue type that the other two message searches return.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of getMessagesWithSuccessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "getMessagesWithSuccessorsResponse")
public class GetMessagesWithSuccessorsResponse {

    // Null when the Response element is absent; the getter does not create an empty value.
    @XmlElement(name = "Response")
    protected MessageSearchReturnValue response;

    public MessageSearchReturnValue getResponse() {
        return response;
    }

    public void setResponse(MessageSearchReturnValue value) {
        this.response = value;
    }
}
