/*
 * Binds one integration flow entry with an optional id and name, both element references resolved
 * through declarations in ObjectFactory scoped to this class.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * An integration flow known to the adapter engine; its id is the scenario id of the messages it runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegrationFlow", propOrder = {"id", "name"})
public class IntegrationFlow {

    @XmlElementRef(name = "id", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> id;

    @XmlElementRef(name = "name", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    // Null when the response had no id element; a nil id gives a JAXBElement whose getValue() is
    // null, so both cases need checking.
    public JAXBElement<String> getId() {
        return id;
    }

    public void setId(JAXBElement<String> value) {
        this.id = value;
    }

    public JAXBElement<String> getName() {
        return name;
    }

    // Passing null removes the name element from marshalled output.
    public void setName(JAXBElement<String> value) {
        this.name = value;
    }
}
