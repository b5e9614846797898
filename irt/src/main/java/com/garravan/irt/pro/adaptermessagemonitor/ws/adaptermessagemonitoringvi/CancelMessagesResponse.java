/*
 * Holds the cancelMessagesResponse root element, whose one Response child is an
 * AdminActionResultMap with the outcome of the cancel request.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of cancelMessages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "cancelMessagesResponse")
public class CancelMessagesResponse {

    // The XML element is named Response with a capital R, so renaming the field leaves the wire
    // format alone, but the propOrder entry must follow the new field name.
    @XmlElement(name = "Response")
    protected AdminActionResultMap response;

    public AdminActionResultMap getResponse() {
        return response;
    }

    public void setResponse(AdminActionResultMap value) {
        this.response = value;
    }
}
