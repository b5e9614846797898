/*
 * Holds the getLogEntries root element, which asks for the audit log of one message; propOrder
 * fixes the order of its three children as messageKey, archive, olderThan, and the reply arrives
 * as GetLogEntriesResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Request of getLogEntries: the audit log of one message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"messageKey", "archive", "olderThan"})
@XmlRootElement(name = "getLogEntries")
public class GetLogEntries {

    @XmlElement(name = "messageKey")
    protected String messageKey;

    // A primitive: it is always sent and is false unless set, so a request can never leave the
    // archive choice out.
    @XmlElement(name = "archive")
    protected boolean archive;

    // Optional; when null, the olderThan element is omitted.
    @XmlElement(name = "olderThan")
    protected XMLGregorianCalendar olderThan;

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }

    public XMLGregorianCalendar getOlderThan() {
        return olderThan;
    }

    public void setOlderThan(XMLGregorianCalendar value) {
        this.olderThan = value;
    }
}
