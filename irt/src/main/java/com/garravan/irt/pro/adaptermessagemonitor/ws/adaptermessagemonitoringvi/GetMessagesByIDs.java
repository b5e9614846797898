/*
 * Holds the getMessagesByIDs request: three optional id lists, written in the order message,
 * reference, correlation ids. It has no root element annotation, so it must be wrapped by
 * ObjectFactory.createGetMessagesByIDs before marshalling; the result arrives in
 * GetMessagesByIDsResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of getMessagesByIDs: message, reference and correlation ids, each optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getMessagesByIDs", propOrder = {"messageIds", "referenceIds", "correlationIds"})
public class GetMessagesByIDs {

    // Any of the three lists may be left null, which drops its element from the request, so a
    // caller can search by any subset of id kinds.
    @XmlElement(name = "messageIds")
    protected ArrayOfString messageIds;

    @XmlElement(name = "referenceIds")
    protected ArrayOfString referenceIds;

    @XmlElement(name = "correlationIds")
    protected ArrayOfString correlationIds;

    public ArrayOfString getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(ArrayOfString value) {
        this.messageIds = value;
    }

    public ArrayOfString getReferenceIds() {
        return referenceIds;
    }

    public void setReferenceIds(ArrayOfString value) {
        this.referenceIds = value;
    }

    public ArrayOfString getCorrelationIds() {
        return correlationIds;
    }

    public void setCorrelationIds(ArrayOfString value) {
        this.correlationIds = value;
    }
}
