/*
 * Holds one optional name, wrapped in a JAXBElement through an element reference; a null wrapper
 * leaves the element out, and createMessagePartyName in the data ObjectFactory builds a wrapper
 * scoped to this class.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * A communication party of a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageParty", propOrder = {"name"})
public class MessageParty {

    @XmlElementRef(name = "name", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    public JAXBElement<String> getName() {
        return name;
    }

    public void setName(JAXBElement<String> value) {
        this.name = value;
    }
}
