/*
 * Maps a JAXB-bound search result with two optional elements, date then list in the order that
 * propOrder fixes on the wire. Each element is held as a JAXBElement and read or written through
 * plain accessors.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Result of a message search: the entries found and the date to continue the search from.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageSearchReturnValue", propOrder = {"date", "list"})
public class MessageSearchReturnValue {

    // A null field means no date element; a present one comes from
    // ObjectFactory.createMessageSearchReturnValueDate, which is scoped to this class.
    @XmlElementRef(name = "date", namespace = "urn:DefaultNamespace", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> date;

    // Built with ObjectFactory.createMessageSearchReturnValueList; null leaves the element out.
    @XmlElementRef(name = "list", namespace = "urn:DefaultNamespace", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfAdapterFrameworkData> list;

    public JAXBElement<XMLGregorianCalendar> getDate() {
        return date;
    }

    public void setDate(JAXBElement<XMLGregorianCalendar> value) {
        this.date = value;
    }

    public JAXBElement<ArrayOfAdapterFrameworkData> getList() {
        return list;
    }

    public void setList(JAXBElement<ArrayOfAdapterFrameworkData> value) {
        this.list = value;
    }
}
