/*
 * Holds the getLoggedMessageBytesResponse root element, which carries the raw bytes of one logged
 * message version.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of getLoggedMessageBytes: the message bytes, base64 on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "getLoggedMessageBytesResponse")
public class GetLoggedMessageBytesResponse {

    // JAXB maps byte[] to xs:base64Binary, so the bytes are decoded on unmarshal, and the getter
    // hands out the stored array itself.
    @XmlElement(name = "Response")
    protected byte[] response;

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] value) {
        this.response = value;
    }
}
