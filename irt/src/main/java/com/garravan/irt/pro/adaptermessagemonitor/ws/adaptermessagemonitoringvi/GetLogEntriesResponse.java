/*
 * Holds the getLogEntriesResponse root element, whose Response child is an
 * ArrayOfAuditLogEntryData listing the audit log entries of the message asked for in
 * GetLogEntries.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAuditLogEntryData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of getLogEntries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "getLogEntriesResponse")
public class GetLogEntriesResponse {

    // Null when the reply has no Response element; the list inside ArrayOfAuditLogEntryData is
    // instead created on first access.
    @XmlElement(name = "Response")
    protected ArrayOfAuditLogEntryData response;

    public ArrayOfAuditLogEntryData getResponse() {
        return response;
    }

    public void setResponse(ArrayOfAuditLogEntryData value) {
        this.response = value;
    }
}
