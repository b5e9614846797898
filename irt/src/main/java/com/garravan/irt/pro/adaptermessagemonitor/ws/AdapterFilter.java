/*
 * Binds the AdapterFilter XML type with JAXB: its four own fields are marshalled after those
 * inherited from AdapterFrameworkData, in the propOrder given on the class. Each getter and setter
 * reads or replaces a field's wrapper as it is.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Search filter of getMessageList: the message fields it inherits narrow the search, and the time range,
 * scenario ids and statuses are its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFilter", propOrder = {"fromTime", "scenarioIDs", "statuses", "toTime"})
public class AdapterFilter extends AdapterFrameworkData {

    // With field access, JAXB reads these fields directly rather than through the accessors. Each
    // field holds a JAXBElement rather than a plain value: a null field leaves the element out of
    // the XML, while a wrapper with no value can stand for an element sent as nil.
    @XmlElementRef(name = "fromTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> fromTime;

    // Scenario ids are sent as an ArrayOfString that is itself wrapped in a JAXBElement, so the
    // whole list can be left out.
    @XmlElementRef(name = "scenarioIDs", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfString> scenarioIDs;

    @XmlElementRef(name = "statuses", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfString> statuses;

    @XmlElementRef(name = "toTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> toTime;

    public JAXBElement<XMLGregorianCalendar> getFromTime() {
        return fromTime;
    }

    // Setting null removes the lower time bound from the request instead of sending an empty
    // element.
    public void setFromTime(JAXBElement<XMLGregorianCalendar> value) {
        this.fromTime = value;
    }

    public JAXBElement<ArrayOfString> getScenarioIDs() {
        return scenarioIDs;
    }

    public void setScenarioIDs(JAXBElement<ArrayOfString> value) {
        this.scenarioIDs = value;
    }

    public JAXBElement<ArrayOfString> getStatuses() {
        return statuses;
    }

    public void setStatuses(JAXBElement<ArrayOfString> value) {
        this.statuses = value;
    }

    public JAXBElement<XMLGregorianCalendar> getToTime() {
        return toTime;
    }

    public void setToTime(JAXBElement<XMLGregorianCalendar> value) {
        this.toTime = value;
    }
}
