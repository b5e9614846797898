/*
 * Holds the getMessageList root element: an AdapterFilter that chooses the messages and an
 * optional cap on how many come back, answered by GetMessageListResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFilter;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of getMessageList: a filter and the most entries to return.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"filter", "maxMessages"})
@XmlRootElement(name = "getMessageList")
public class GetMessageList {

    @XmlElement(name = "filter")
    protected AdapterFilter filter;

    // Wrapped in a JAXBElement through an element reference, so a missing maxMessages element can
    // be told apart from a present one. Build the value with
    // ObjectFactory.createGetMessageListMaxMessages, which sets the matching name and the
    // GetMessageList scope. Null omits the element.
    @XmlElementRef(name = "maxMessages", namespace = "urn:AdapterMessageMonitoringVi", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> maxMessages;

    public AdapterFilter getFilter() {
        return filter;
    }

    public void setFilter(AdapterFilter value) {
        this.filter = value;
    }

    public JAXBElement<Integer> getMaxMessages() {
        return maxMessages;
    }

    public void setMaxMessages(JAXBElement<Integer> value) {
        this.maxMessages = value;
    }
}
