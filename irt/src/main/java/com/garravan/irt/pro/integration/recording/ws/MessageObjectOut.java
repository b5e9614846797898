/*
 * Shared reply holding a response message and a string response code. ObjectFactory uses it for
 * five responses, among them ActivateRecordingResponse and DeleteStoredMessagesResponse.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageObjectOut", propOrder = {
    "responseMessage",
    "responseCode"
})
public class MessageObjectOut {

    @XmlElement(name = "ResponseMessage")
    protected String responseMessage;
    @XmlElement(name = "ResponseCode")
    protected String responseCode;
}
