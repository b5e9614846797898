/*
 * Holds the failEoioMessageResponse root element, whose Response child is a single
 * AdminActionResult for the one message named in the request, unlike the map that cancelMessages
 * returns.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of failEoioMessage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "failEoioMessageResponse")
public class FailEoioMessageResponse {

    // Left null when the reply carries no Response element.
    @XmlElement(name = "Response")
    protected AdminActionResult response;

    public AdminActionResult getResponse() {
        return response;
    }

    public void setResponse(AdminActionResult value) {
        this.response = value;
    }
}
