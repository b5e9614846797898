/*
 * Holds one audit log entry: a text, a status and a time stamp. Each is wrapped in a JAXBElement
 * through an element reference in the data namespace, so an absent child stays null while a
 * present one keeps its element name. Values for the setters come from the data ObjectFactory
 * methods scoped to this class.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One audit log entry of a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditLogEntryData", propOrder = {"localizedText", "status", "timeStamp"})
public class AuditLogEntryData {

    @XmlElementRef(name = "localizedText", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> localizedText;

    @XmlElementRef(name = "status", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> status;

    // Kept as an XMLGregorianCalendar, so the time zone and fields are held as sent; reading it
    // takes getTimeStamp().getValue() after a null check on the wrapper.
    @XmlElementRef(name = "timeStamp", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> timeStamp;

    public JAXBElement<String> getLocalizedText() {
        return localizedText;
    }

    public void setLocalizedText(JAXBElement<String> value) {
        this.localizedText = value;
    }

    public JAXBElement<String> getStatus() {
        return status;
    }

    public void setStatus(JAXBElement<String> value) {
        this.status = value;
    }

    public JAXBElement<XMLGregorianCalendar> getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(JAXBElement<XMLGregorianCalendar> value) {
        this.timeStamp = value;
    }
}
