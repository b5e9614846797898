/*
 * Holds the optional resultList element of a JAXB-bound response in the urn:DefaultNamespace
 * namespace, exposed through a plain getter and setter.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdminActionResult;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Results of an administrative action on several messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminActionResultMap", propOrder = {"resultList"})
public class AdminActionResultMap {

    // A null field means the element is absent; build a present one with
    // ObjectFactory.createAdminActionResultMapResultList.
    @XmlElementRef(name = "resultList", namespace = "urn:DefaultNamespace", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfAdminActionResult> resultList;

    public JAXBElement<ArrayOfAdminActionResult> getResultList() {
        return resultList;
    }

    public void setResultList(JAXBElement<ArrayOfAdminActionResult> value) {
        this.resultList = value;
    }
}
