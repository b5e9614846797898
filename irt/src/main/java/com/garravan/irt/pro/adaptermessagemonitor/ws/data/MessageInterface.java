/*
 * Holds a name and namespace pair, each an optional JAXBElement of String, written in that order;
 * both setters take wrappers from the data ObjectFactory methods scoped to MessageInterface.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * A message interface given by name and namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageInterface", propOrder = {"name", "namespace"})
public class MessageInterface {

    // A null wrapper omits the element; reading the text takes getName().getValue(), so both
    // levels need a null check.
    @XmlElementRef(name = "name", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    @XmlElementRef(name = "namespace", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> namespace;

    public JAXBElement<String> getName() {
        return name;
    }

    public void setName(JAXBElement<String> value) {
        this.name = value;
    }

    public JAXBElement<String> getNamespace() {
        return namespace;
    }

    public void setNamespace(JAXBElement<String> value) {
        this.namespace = value;
    }
}
