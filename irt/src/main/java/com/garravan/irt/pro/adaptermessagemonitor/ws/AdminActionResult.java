/*
 * Binds the result of an administrative action on one message: three optional text elements
 * resolved through ObjectFactory declarations scoped to this class, plus a plain success flag.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of an administrative action (cancel, fail) on one message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminActionResult", propOrder = {"messageKey", "resultCode", "resultText", "successful"})
public class AdminActionResult {

    // Shares its element name with the messageKey of AdapterFrameworkData; the separate
    // declaration scoped to this class keeps the two apart.
    @XmlElementRef(name = "messageKey", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> messageKey;

    @XmlElementRef(name = "resultCode", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> resultCode;

    @XmlElementRef(name = "resultText", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> resultText;

    // A primitive, so a response without this element leaves it false, and marshalling writes it
    // whether or not it was set. A value of false alone does not show whether the element was
    // sent.
    @XmlElement(name = "successful")
    protected boolean successful;

    public JAXBElement<String> getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(JAXBElement<String> value) {
        this.messageKey = value;
    }

    public JAXBElement<String> getResultCode() {
        return resultCode;
    }

    public void setResultCode(JAXBElement<String> value) {
        this.resultCode = value;
    }

    public JAXBElement<String> getResultText() {
        return resultText;
    }

    public void setResultText(JAXBElement<String> value) {
        this.resultText = value;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean value) {
        this.successful = value;
    }
}
