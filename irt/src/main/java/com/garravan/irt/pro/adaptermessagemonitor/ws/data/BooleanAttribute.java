/*
 * Holds one optional Boolean as a JAXBElement, so a missing element (null wrapper) can be told
 * apart from a wrapped true or false; build the wrapper with
 * ObjectFactory.createBooleanAttributeValue.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * A flag of a message, such as whether it can be restarted or cancelled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BooleanAttribute", propOrder = {"value"})
public class BooleanAttribute {

    @XmlElementRef(name = "value", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> value;

    public JAXBElement<Boolean> getValue() {
        return value;
    }

    public void setValue(JAXBElement<Boolean> value) {
        this.value = value;
    }
}
